/*
 * Plays a file through native OpenSL ES code behind the SimplePlayer interface. One native engine
 * handle is shared by all instances and counted in engineRefCount. Each instance owns one native
 * player handle, made by createPlayer2 for the current playerKind and recreated on stop and reset.
 * The public on* methods re-post each event to the Handler, and there, under the instance lock,
 * pass it to the matching native static method or to the listeners. Callers set a path with
 * setDataSource, then call prepare and start; a second path needs reset or release first.
 */
package jp.co.dalvozo.opensles;

import android.os.Build;
import android.os.Handler;

public class OpenSLESPlayer implements SimplePlayer {
    static {

        // A load failure is swallowed, and the first native call, createEngine in the constructor,
        // then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("mecl");
        } catch(UnsatisfiedLinkError e) {
        }
    }

    /**
     * Shared by every instance: engineHandle is created by the first constructor that finds it
     * zero and released when engineRefCount drops to zero or below in release.
     */
    private static long engineHandle;
    private static int engineRefCount;

    /**
     * Created on the constructing thread, so posted callbacks run on that thread's Looper;
     * construction needs a thread with a Looper.
     */
    private final Handler handler = new Handler();
    private long playerHandle = 0;
    private String dataSource = null;
    /**
     * 0 for the first kind; restartRunnable switches it to 1, and resetState puts it back to 0.
     */
    private int playerKind = 0;
    /**
     * Rate in thousandths: 1000 means normal speed and setPlaybackRate(1.5f) stores 1500; it is
     * re-sent to the native player on each prefetch event.
     */
    private int playbackRate = 1000;

    private boolean completed = false;
    /**
     * -1 means no pending seek; a seek made after completion is stored here so start can apply it
     * again.
     */
    private int pendingSeekPosition = -1;

    private boolean bufferQueued = false;
    /**
     * Bitwise OR of every prefetch status received; releasePlayerHandle waits while bit 1 or bit 2
     * is still unset after start.
     */
    private int prefetchFlags = 0;
    private boolean started = false;
    /**
     * True only during the wait in releasePlayerHandle, when prefetch events are recorded but not
     * posted.
     */
    private boolean suppressPrefetch = false;

    private OnCompletionListener completionListener = null;
    private OnErrorListener errorListener = null;

    public OpenSLESPlayer() {
        int sdkVersion = Build.VERSION.SDK_INT;

        synchronized(this) {
            if(engineHandle == 0) {
                engineHandle = createEngine(sdkVersion);
                engineRefCount = 0;
            }

            playerHandle = createPlayer2(engineHandle, playerKind);

            if(playerHandle != 0)
                setCallback(playerHandle, this);

            ++engineRefCount;
        }
    }

    private void releasePlayerHandle() {
        if(playerHandle != 0) {
            // 再生開始後、プリフェッチが完了していなければ少し待ってから解放する
            if(started && ((prefetchFlags & 1) == 0 || (prefetchFlags & 2) == 0)) {
                // wait gives up this object's monitor for up to 200 ms, so callers must hold it,
                // as the synchronized release, reset and stop do; prefetch events arriving
                // meanwhile only update prefetchFlags.
                suppressPrefetch = true;

                try {
                    wait(200);
                } catch(InterruptedException e) {
                }

                suppressPrefetch = false;
            }

            releasePlayer(playerHandle);
        }
    }

    /**
     * Clears per-source state and cancels any pending restart; completed, pendingSeekPosition and
     * playbackRate are left as they are.
     */
    private void resetState(String dataSource) {
        this.dataSource = dataSource;
        playerKind = 0;

        bufferQueued = false;

        prefetchFlags = 0;
        started = false;

        handler.removeCallbacks(restartRunnable);
    }

    private static native long createEngine(int sdkVersion);

    private static native long createPlayer2(long engineHandle, int playerKind);

    private static native int getDuration(long playerHandle);

    private static native int getMaxPlaybackRate(long playerHandle);

    private static native int getMinPlaybackRate(long playerHandle);

    private static native int getPlaybackRate(long playerHandle);

    private static native boolean getPlaying(long playerHandle);

    private static native int getPosition(long playerHandle);

    private static native void onBufferQueuePlayerBufferQueueCallback(long playerHandle);

    private static native void onURIPlayerBufferQueueCallback(long playerHandle);

    private static native void onURIPlayerPlayCallback(long playerHandle, int event);

    private static native void onURIPlayerPrefetchCallback(long playerHandle, int status);

    private static native void releaseEngine(long engineHandle);

    private static native void releasePlayer(long playerHandle);

    private static native void setCallback(long playerHandle, OpenSLESPlayer listener);

    private static native void setDataSource(long playerHandle, String uri);

    private static native void setPlaybackRate(long playerHandle, int rate);

    private static native void setPlaying(long playerHandle, boolean playing);

    private static native void setPosition(long playerHandle, int msec);

    @Override
    public synchronized int getCurrentPosition() {
        return playerHandle != 0 ? getPosition(playerHandle) : 0;
    }

    @Override
    public synchronized int getDuration() {
        return playerHandle != 0 ? getDuration(playerHandle) : 0;
    }

    @Override
    public synchronized float getMaxPlaybackRate() {
        int maxRate = playerHandle != 0 ? getMaxPlaybackRate(playerHandle) : 1000;
        return maxRate / 1000.0f;
    }

    @Override
    public synchronized float getMinPlaybackRate() {
        int minRate = playerHandle != 0 ? getMinPlaybackRate(playerHandle) : 1000;
        return minRate / 1000.0f;
    }

    @Override
    public synchronized float getPlaybackRate() {
        int rate = playerHandle != 0 ? getPlaybackRate(playerHandle) : 1000;
        return rate / 1000.0f;
    }

    public int getPlayerKind() {
        return playerKind;
    }

    @Override
    public synchronized boolean isPlaying() {
        return playerHandle != 0 ? getPlaying(playerHandle) : false;
    }

    public void onBufferQueuePlayerBufferQueueCallback() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(OpenSLESPlayer.this) {
                    if(playerHandle != 0)
                        OpenSLESPlayer.onBufferQueuePlayerBufferQueueCallback(playerHandle);
                }
            }
        });
    }

    public void onCompletion() {
        // The listener runs 100 ms later, after completed is set and any pending seek cleared; the
        // pending restart is cancelled right away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized(OpenSLESPlayer.this) {
                    completed = true;
                    pendingSeekPosition = -1;

                    if(completionListener != null)
                        completionListener.onCompletion(OpenSLESPlayer.this);
                }
            }
        }, 100);

        handler.removeCallbacks(restartRunnable);
    }

    public void onError(final int what, final int extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(OpenSLESPlayer.this) {
                    if(errorListener != null)
                        errorListener.onError(OpenSLESPlayer.this, what, extra);
                }
            }
        });

        handler.removeCallbacks(restartRunnable);
    }

    public void onURIPlayerBufferQueueCallback() {
        // Set before posting, so a restartRunnable that runs afterwards sees it and leaves the
        // player kind alone.
        bufferQueued = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(OpenSLESPlayer.this) {
                    if(playerHandle != 0)
                        OpenSLESPlayer.onURIPlayerBufferQueueCallback(playerHandle);
                }
            }
        });
    }

    public void onURIPlayerPlayCallback(final int event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(OpenSLESPlayer.this) {
                    if(playerHandle != 0)
                        OpenSLESPlayer.onURIPlayerPlayCallback(playerHandle, event);
                }
            }
        });
    }

    public void onURIPlayerPrefetchCallback(final int status) {
        // Flags are merged before the suppress check so the wait in releasePlayerHandle still sees
        // the progress. Otherwise the posted step re-applies the stored rate, forwards the status
        // and restarts the 500 ms timer, so restartRunnable checks 500 ms after the latest
        // prefetch event.
        prefetchFlags |= status;

        if(suppressPrefetch)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(OpenSLESPlayer.this) {
                    if(playerHandle != 0) {
                        OpenSLESPlayer.setPlaybackRate(playerHandle, playbackRate);

                        OpenSLESPlayer.onURIPlayerPrefetchCallback(playerHandle, status);
                    }

                    handler.removeCallbacks(restartRunnable);
                    handler.postDelayed(restartRunnable, 500);
                }
            }
        });
    }

    public void onURIPlayerSeekCallback(int start, int end) {
        // Each seek event restarts the 50 ms timer, so only the last event of a burst resumes
        // playback through seekRunnable.
        handler.removeCallbacks(seekRunnable);
        handler.postDelayed(seekRunnable, 50);
    }

    @Override
    public synchronized void pause() {
        if(playerHandle != 0)
            setPlaying(playerHandle, false);
    }

    @Override
    public synchronized void prepare() {
        if(playerHandle != 0) {
            if(dataSource == null)
                throw new IllegalStateException();

            completed = false;
            setDataSource(playerHandle, dataSource);
        }
    }

    @Override
    public synchronized void release() {
        if(playerHandle != 0) {
            releasePlayerHandle();
            playerHandle = 0;

            --engineRefCount;
        }

        resetState(null);

        if(engineHandle != 0 && engineRefCount <= 0) {
            releaseEngine(engineHandle);
            engineHandle = 0;
        }
    }

    @Override
    public synchronized void reset() {
        if(playerHandle != 0 && engineHandle != 0) {
            releasePlayerHandle();
            playerHandle = 0;

            // resetState sets playerKind to 0 first, so the replacement player is always of kind
            // 0, unlike in stop.
            resetState(null);
            playerHandle = createPlayer2(engineHandle, playerKind);

            if(playerHandle != 0)
                setCallback(playerHandle, this);
        } else {
            resetState(null);
        }
    }

    @Override
    public synchronized void seekTo(int msec) {
        if(playerHandle != 0) {
            // After completion the position is also remembered, and start sets it again before
            // playing: seekTo(5000) then start() sets 5000 twice and puts the pending value back
            // to -1.
            if(completed)
                pendingSeekPosition = msec;

            setPosition(playerHandle, msec);
        }
    }

    @Override
    public synchronized void setDataSource(String path) {
        String uri;

        // One source per player state: a second call throws until reset or release clears
        // dataSource.
        if(dataSource != null)
            throw new IllegalStateException();

        stop();

        uri = "file://" + path;

        resetState(uri);
    }

    @Override
    public synchronized void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public synchronized void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public synchronized void setPlaybackRate(float rate) {
        if(playerHandle != 0) {
            playbackRate = Math.round(rate * 1000.0f);
            setPlaybackRate(playerHandle, playbackRate);
        }
    }

    @Override
    public synchronized void start() {
        if(playerHandle != 0) {
            if(completed && pendingSeekPosition >= 0) {
                setPosition(playerHandle, pendingSeekPosition);
                pendingSeekPosition = -1;
            }

            setPlaying(playerHandle, true);

            started = true;
        }
    }

    public synchronized void stop() {
        // Keeps dataSource and playerKind, so prepare and start can play the same file again on
        // the new native player.
        if(playerHandle != 0 && engineHandle != 0) {
            releasePlayerHandle();
            playerHandle = 0;

            playerHandle = createPlayer2(engineHandle, playerKind);

            if(playerHandle != 0) {
                setCallback(playerHandle, this);

                handler.removeCallbacks(restartRunnable);
            }
        }
    }

    // シーク完了後に再生を再開する
    private final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized(OpenSLESPlayer.this) {
                if(playerHandle != 0)
                    setPlaying(playerHandle, true);
            }
        }
    };

    // バッファキューが使われないまま再生中の場合、別種別のプレイヤーで再生し直す
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            boolean playing = isPlaying();

            // Acts at most once per source: after it sets kind 1, the guard returns on later runs.
            // It also does nothing when a buffer-queue event has arrived, no source is set, or
            // playback has stopped.
            if(playerKind != 0 || bufferQueued || dataSource == null || !playing)
                return;

            playerKind = 1;
            prefetchFlags = 0;
            started = false;

            stop();
            prepare();
            start();
        }
    };
}
