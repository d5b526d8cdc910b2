/*
 * Plays a playlist of AudioItem tracks in a started service driven only by intent actions, and
 * reports to the rest of the package through "action.SEND_STATE" broadcasts. PREPARE_PLAYLIST
 * loads the list through SearchResultTask, and the callback either starts the current track or
 * parks in Prepared under an idle watchdog. Play, pause, skip and stop change state, position and
 * currentIndex and post startTrack to the main-thread handler, which reuses or creates the player,
 * seeks and starts it. While playing, progressUpdater broadcasts state every 100 ms, and when a
 * track completes onCompletion rewinds and posts startTrack again after 500 ms. A static instance
 * count drives the running-state broadcast that the receiver listens for.
 */
package jp.co.dalvozo.library;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

import jp.co.dalvozo.common.model.content.AudioItem;
import jp.co.dalvozo.common.support.DensityUtils;
import jp.co.dalvozo.common.task.SearchResultTask;
import jp.co.dalvozo.opensles.OpenSLESPlayer;
import jp.co.dalvozo.opensles.SimplePlayer;

public class MrswServiceAudioController extends Service implements SimplePlayer.OnErrorListener, SimplePlayer.OnCompletionListener
{
	/**
	 * Each state carries a PlaybackStateCompat code, and the checks compare codes, so Preparing
	 * maps to STATE_BUFFERING and Prepared to STATE_CONNECTING.
	 */
	public enum PlaybackState
	{
		Stopped(PlaybackStateCompat.STATE_STOPPED),
		Preparing(PlaybackStateCompat.STATE_BUFFERING),
		Prepared(PlaybackStateCompat.STATE_CONNECTING),
		Playing(PlaybackStateCompat.STATE_PLAYING),
		Paused(PlaybackStateCompat.STATE_PAUSED);
		
		private int code = 0;
		
		private PlaybackState(int code)
		{
			this.code = code;
		}
		
		public boolean isStopped()
		{
			return this.code == PlaybackStateCompat.STATE_STOPPED;
		}
		
		/**
		 * With false, only Playing and Paused count, which the skip methods use so that skipping
		 * is ignored in Stopped, Preparing and Prepared.
		 */
		public boolean isActive(boolean includePrepared)
		{
			if (includePrepared)
			{
				return (isPrepared() || isPlaying() || isPaused());
			}
			else
			{
				return (isPlaying() || isPaused());
			}
		}
		
		public boolean isPreparing()
		{
			return this.code == PlaybackStateCompat.STATE_BUFFERING;
		}
		
		
		public boolean isPrepared()
		{
			return this.code == PlaybackStateCompat.STATE_CONNECTING;
		}
		
		public boolean isPlaying()
		{
			return this.code == PlaybackStateCompat.STATE_PLAYING;
		}
		
		public boolean isPaused()
		{
			return this.code == PlaybackStateCompat.STATE_PAUSED;
		}
	}
	
	private static final String logTag = MrswServiceAudioController.class.getSimpleName();
	
	private static String audioPrefsName = "dalvozo_viewer_audio";
	
	/**
	 * Counts creations minus destructions; reaching 1 in onCreate broadcasts running=true, and
	 * reaching 0 in onDestroy broadcasts false.
	 */
	private static int instanceCount = 0;
	private static boolean unusedFlag;
	
	private List<AudioItem> playlist;
	
	private SimplePlayer player = null;
	/**
	 * Volatile because idleWatchdog reads it from its own thread.
	 */
	private volatile PlaybackState state = PlaybackState.Stopped;
	
	/**
	 * Decides in startTrack whether the track starts playing or stays Paused; requests that arrive
	 * while Preparing only change this flag.
	 */
	private boolean playWhenReady = false;
	/**
	 * Applied with seekTo when a track starts, and set to 0 by stop, skip, completion and a new
	 * playlist.
	 */
	private int position = 0;
	private boolean repeat = false;
	/**
	 * Stays 0 until PREPARE_PLAYLIST stores the extra, with a default of 1.0.
	 */
	private float playbackRate = 0;
	private int currentIndex = 0;
	private int encryptType = 0;
	
	private String coverArtPath = null;
	private String title = null;
	
	private MediaSessionCompat mediaSession;

	/**
	 * Refreshed by play and releasePlayer; the watchdog measures idle time from it.
	 */
	private long lastActivityTime = System.currentTimeMillis();
	
	/**
	 * Stops the service once it has sat in Prepared with no activity for
	 * DensityUtils.toMillis(10), checking every toMillis(1). stopSelf runs only if the state is
	 * still Prepared when the loop ends.
	 */
	private Thread idleWatchdog = new Thread()
	{
		@Override
		public void run()
		{
			// 準備完了状態で一定時間操作がなければサービスを停止する
			while (state.isPrepared() && (lastActivityTime + DensityUtils.toMillis(10)) > System.currentTimeMillis())
			{
				try
				{
					// An interrupt is ignored and the loop checks its condition again.
					Thread.sleep(DensityUtils.toMillis(1));
				}
				catch (InterruptedException e)
				{
				}
			}
			
			// Checked again so a play that began during the wait keeps the service alive.
			if (state.isPrepared())
			{
				stopSelf();
			}
		}
	};
	
	
	private NotificationManagerCompat notificationManager;
	
	private String filePath = null;
	
	/**
	 * A single shared instance lets removeCallbacks in onDestroy cancel any pending start.
	 */
	private Runnable startPlaybackTask = new Runnable()
	{
		@Override
		public void run()
		{
			startTrack();
		}
	};
	private boolean progressUpdating = false;
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (player != null)
			{
				int currentPosition = player.getCurrentPosition();
				int duration = player.getDuration();
				
				// A negative duration skips the check; a position past a known duration stops
				// playback.
				if (duration >= 0 && currentPosition > duration)
				{
					stop();
				}
				else
				{
					requestState();
				}
			}
			
			// Re-posts itself while the flag is true; stopProgressUpdates(false) lets one pending
			// run finish and end the chain.
			if (progressUpdating == true)
			{
				handler.postDelayed(progressUpdater, 100);
			}
		}
	};
	
	/**
	 * Bound to the thread that builds the service, which for a Service is the main thread.
	 */
	private Handler handler = new Handler();
	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		++instanceCount;
		
		mediaSession = new MediaSessionCompat(this, logTag);
		notificationManager = NotificationManagerCompat.from(this);
		
		if (instanceCount == 1)
		{
			broadcastRunningState(true);
		}
	}
	
	@Override
	public void onDestroy()
	{
		--instanceCount;
		
		// Only the last live instance announces that the service is no longer running.
		if (instanceCount == 0)
		{
			broadcastRunningState(false);
		}
		
		setState(PlaybackState.Stopped);
		releasePlayer(true);
		stopProgressUpdates(true);
		handler.removeCallbacks(startPlaybackTask);
		mediaSession.release();
	}
	
	@Override
	public int onStartCommand(Intent intent, int unused, int startId)
	{
		// Actions are compared as literal strings in a fixed order, and unknown actions fall
		// through to the return.
		String action = intent.getAction();
		
		if (action.equals("action.PREPARE_PLAYLIST") == true)
		{
			repeat = intent.getBooleanExtra("extra.REPEAT", false);
			playbackRate = intent.getFloatExtra("extra.PLAYBACK_RATE", 1.0f);
			
			title = intent.getStringExtra("extra.TITLE");
			encryptType = intent.getIntExtra("extra.ENCRYPT_TYPE", 0);
			
			coverArtPath = intent.getStringExtra("extra.COVER_ART");
			
			// Set so the first track starts from the beginning as soon as the list loads.
			playWhenReady = true;
			filePath = intent.getStringExtra("extra.FILE_PATH");
			position = 0;
			
			loadPlaylist(filePath);
		}
		else if (action.equals("action.CONTROLLER_PLAYPAUSE") == true)
		{
			togglePlayPause();
		}
		else if (action.equals("action.CONTROLLER_PLAY") == true)
		{
			// -1 means the caller gave no position, so the stored one is kept.
			int newPosition = intent.getIntExtra("extra.POSITION", -1);
			
			if (newPosition != -1)
			{
				position = newPosition;
			}
			
			play();
		}
		else if (action.equals("action.CONTROLLER_PAUSE") == true)
		{
			pause2();
		}
		else if (action.equals("action.CONTROLLER_BACKSKIP") == true)
		{
			skipToPrevious();
		}
		else if (action.equals("action.CONTROLLER_SKIP") == true)
		{
			skipToNext();
		}
		else if (action.equals("action.CONTROLLER_STOP") == true)
		{
			stop();
		}
		else if (action.equals("action.CONTROLLER_REPEAT") == true)
		{
			repeat = intent.getBooleanExtra("extra.REPEAT", false);
		}
		else if (action.equals("action.REQUEST_STATE") == true)
		{
			requestState();
		}
		else if (action.equals("action.PLAYBACK_SPEED_CHANGED") == true)
		{
			if (player != null)
			{
				// Only the live player changes; a player created later still uses the stored
				// playbackRate.
				player.setPlaybackRate(intent.getFloatExtra("extra.PLAYBACK_RATE", 1.0f));
			}
		}
		else if (action.equals("action.POSITION_CHANGED") == true || action.equals("action.UPDATE_NOTIFICATION") == true)
		{
			// Both actions only store the position, which the next startTrack seeks to.
			position = intent.getIntExtra("extra.POSITION", 0);
		}
		
		// START_NOT_STICKY: the system does not recreate the service after a kill unless intents
		// are pending.
		return START_NOT_STICKY;
	}
	
	private void setState(PlaybackState newState)
	{
		this.state = newState;
	}
	
	private void broadcastRunningState(boolean running)
	{
		Intent intent = new Intent("action.UPDATE_RUNNING_STATE");
		
		intent.setPackage(getPackageName());
		intent.putExtra("extra.RUNNING_STATE", running);
		
		sendBroadcast(intent);
	}
	
	/**
	 * With full=false this only leaves the foreground and refreshes lastActivityTime; full=true
	 * also releases the player and cancels the notification with id logTag.hashCode().
	 */
	private void releasePlayer(boolean full)
	{
		stopForeground(true);
		
		if (full == true)
		{
			if (player != null)
			{
				player.reset();
				player.release();
				player = null;
			}
			
			if (notificationManager != null)
			{
				notificationManager.cancel(logTag.hashCode());
			}
		}
		
		lastActivityTime = System.currentTimeMillis();
	}
	
	private void togglePlayPause()
	{
		// Any other state, including Preparing and Prepared, goes to pause2.
		if (state == PlaybackState.Paused || state == PlaybackState.Stopped)
		{
			play();
		}
		else
		{
			pause2();
		}
	}
	
	private void loadPlaylist(String filePath)
	{
		// While Preparing, play and pause2 only flip playWhenReady until the callback runs.
		state = PlaybackState.Preparing;
		
		SearchResultTask.Callback callback = new SearchResultTask.Callback()
		{
			@Override
			public void onResults(List<AudioItem> playlist)
			{
				MrswServiceAudioController.this.playlist = playlist;
				
				// Tells the viewer's audio controller that the playlist is ready, so its toolbar is enabled.
				Intent prepared = new Intent("action.PREPARE_PLAYLIST");
				prepared.setPackage(getPackageName());
				sendBroadcast(prepared);
				
				if (playWhenReady == true)
				{
					handler.post(startPlaybackTask);
				}
				else
				{
					setState(PlaybackState.Prepared);
					
					// The watchdog can run only once, so a later playlist in Prepared finds it
					// started already.
					if (idleWatchdog.getState() == Thread.State.NEW)
					{
						idleWatchdog.start();
					}
				}
			}
		};
		new SearchResultTask(callback, filePath).execute();
	}
	
	private void play()
	{
		if (state.isPreparing())
		{
			playWhenReady = true;
			return;
		}
		
		lastActivityTime = System.currentTimeMillis();
		
		// Only Prepared or Paused posts startTrack; in Playing the current playback is left as is.
		if (state.isPrepared() || state.isPaused())
		{
			playWhenReady = true;

			handler.post(startPlaybackTask);
		}
		
		// The media session gets the stored position and the player's rate, and only when a player
		// exists.
		if (mediaSession != null && player != null)
		{
			PlaybackStateCompat.Builder playbackState = new PlaybackStateCompat.Builder();
			playbackState.setState(PlaybackStateCompat.STATE_PLAYING, position, player.getPlaybackRate());
			mediaSession.setPlaybackState(playbackState.build());
		}
	}
	
	private void startTrack()
	{
		// releasePlayer(false) keeps the player object, so it is reset and reused below.
		releasePlayer(false);
		
		try
		{
			AudioItem audio = playlist.get(currentIndex);
			
			// A null entry in the playlist stops playback rather than starting a track.
			if (audio == null)
			{
				stop();
				return;
			}
			
			if (player == null)
			{
				player = new OpenSLESPlayer();
				player.setPlaybackRate(playbackRate);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
			}
			else
			{
				player.reset();
			}
			
			player.setDataSource(audio.getPath());
			player.prepare();
			
			if (playWhenReady == true)
			{
				setState(PlaybackState.Playing);
				
				// Seeks and starts only if the player is not already running.
				if (!player.isPlaying())
				{
					player.seekTo(position);
					player.start();
					
					broadcastState(true);
				}
				
				startProgressUpdates();
			}
			else
			{
				setState(PlaybackState.Paused);
				broadcastState(true);
				stopProgressUpdates(false);
			}
			
			onPlaybackIdle();
		}
		catch (IllegalStateException e)
		{
		}
	}
	
	private void onPlaybackIdle()
	{
	}
	
	private void startProgressUpdates()
	{
		progressUpdating = true;
		
		// Removing first keeps a single update chain even when this is called repeatedly.
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}
	
	private void stopProgressUpdates(boolean resetPosition)
	{
		progressUpdating = false;
		
		// True also drops a pending run, so no further broadcast happens.
		if (resetPosition == true)
		{
			handler.removeCallbacks(progressUpdater);
		}
	}
	
	private void pause2()
	{
		if (state.isPreparing())
		{
			playWhenReady = false;
			return;
		}
		
		// Only Playing saves the current position before pausing, so a later play resumes from
		// there.
		if (state == PlaybackState.Playing)
		{
			state = PlaybackState.Paused;
			position = player.getCurrentPosition();
			
			player.pause();
			
			releasePlayer(false);
			broadcastState(true);
		}
		
		if (mediaSession != null && player != null)
		{
			PlaybackStateCompat.Builder playbackState = new PlaybackStateCompat.Builder();
			playbackState.setState(PlaybackStateCompat.STATE_PAUSED, position, player.getPlaybackRate());
			mediaSession.setPlaybackState(playbackState.build());
		}
		
		stopProgressUpdates(false);
	}
	
	private void skipToPrevious()
	{
		position = 0;
		
		if (state.isActive(false) == true && player != null)
		{
			// At position 0 this moves to the previous track with wrap-around, so index 0 of 3
			// gives (0-1+3)%3 = 2; otherwise the same track restarts from 0.
			if (player.getCurrentPosition() == 0)
			{
				// 先頭の曲からは末尾の曲へ戻る
				currentIndex = (currentIndex - 1 + playlist.size()) % playlist.size();
				playWhenReady = state.isPlaying();
			}
			
			handler.post(startPlaybackTask);
		}
	}
	
	private void skipToNext()
	{
		position = 0;
		
		if (state.isActive(false) == true)
		{
			// Wraps around, so index 2 of 3 gives 0.
			currentIndex = (currentIndex + 1) % playlist.size();
			playWhenReady = state.isPlaying();
			
			handler.post(startPlaybackTask);
		}
	}
	
	private void stop()
	{
		position = 0;
		
		setState(PlaybackState.Stopped);
		releasePlayer(true);
		
		if (mediaSession != null && player != null)
		{
			PlaybackStateCompat.Builder playbackState = new PlaybackStateCompat.Builder();
			playbackState.setState(PlaybackStateCompat.STATE_STOPPED, position, player.getPlaybackRate());
			mediaSession.setPlaybackState(playbackState.build());
		}
		
		stopProgressUpdates(true);
	}
	
	private void requestState()
	{
		broadcastState(false);
	}
	
	private void broadcastState(boolean callOnIdle)
	{
		Intent intent = new Intent("action.SEND_STATE");
		intent.setPackage(getPackageName());
		
		// The enum goes in as a Serializable extra.
		intent.putExtra("extra.STATE", state);
		
		if (player != null)
		{
			intent.putExtra("extra.POSITION", player.getCurrentPosition());
			intent.putExtra("extra.DURATION", player.getDuration());
			intent.putExtra("extra.MIN_PLAYBACK_RATE", player.getMinPlaybackRate());
			intent.putExtra("extra.MAX_PLAYBACK_RATE", player.getMaxPlaybackRate());
		}
		
		sendBroadcast(intent);
		
		if (callOnIdle == true)
		{
			onPlaybackIdle();
		}
	}
	
	
	
	@Override
	public void onCompletion(SimplePlayer mp)
	{
		// Ignores completions that arrive after the last instance has been destroyed.
		if (instanceCount <= 0)
		{
			return;
		}
		
		position = 0;
		
		if (player != null)
		{
			player.seekTo(0);
		}
		
		if (repeat == true)
		{
			playWhenReady = true;
		}
		else
		{
			// Without repeat, the last track of 3 gives (2+1) != 3, which is false, so that track
			// reloads Paused at 0 instead of playing again.
			playWhenReady = (currentIndex + 1) != playlist.size();
		}
		
		// The same currentIndex is started again after 500 ms.
		handler.postDelayed(startPlaybackTask, 500);
	}
	
	@Override
	public boolean onError(SimplePlayer mp, int what, int extra)
	{
		// Tears down like stop, but leaves position and currentIndex unchanged.
		setState(PlaybackState.Stopped);
		releasePlayer(true);
		stopProgressUpdates(true);
		
		return true;
	}
}
