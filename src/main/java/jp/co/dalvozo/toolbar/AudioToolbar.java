/*
 * Builds and drives an audio playback bar. It has a main row of transport buttons, time
 * chronometers and a position seek bar, plus a slide-up optional panel with a repeat button and a
 * rate seek bar. showWithListener stores the listener and then inflates the views once, so the
 * listener is set before any control can fire. User actions only ask the listener to act (the
 * notify=true paths). The widgets switch to playing, paused or stopped only when
 * setStateSoundController receives an Intent with state, duration, position and rate limits. All
 * handlers share positionMillis and playbackState; the current-time chronometer's base is kept at
 * now minus positionMillis, and its ticks move the position seek bar.
 */
package jp.co.dalvozo.toolbar;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.DensityUtils;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.MrswServiceAudioController.PlaybackState;
import jp.co.dalvozo.library.R;

/**
 * 音声の再生ツールをホストするコンポーネント。
 */
public class AudioToolbar extends FadingLayout {
    private static final String logTag3 = "c";

    /**
     * Callbacks through which the toolbar reports user requests; positions and start times are in
     * milliseconds, and onSeek also carries the playback state last received when the seek ended.
     */
    public interface AudioToolbarListener {
        public void     onSkipBack();
        public void     onRateChanged(float rate);
        public void     onPlay(int startMillis);
        public void     onSeek(int positionMillis, PlaybackState state);
        public void     onRepeatChanged(boolean repeat);
        public void     onPause();
        public void     onStop();
    }

    private ImageButton replayButton        = null;
    private ImageButton backSkipButton      = null;
    private ImageButton playPauseButton     = null;
    
    protected ImageButton optionalButton    = null;

    private Chronometer currentTimeView     = null;
    private SeekBar positionSeekBar         = null;
    private Chronometer totalTimeView       = null;

    private ImageButton repeatButton        = null;
    private SeekBar rateSeekBar             = null;

    protected View mainLayout;
    protected View optionalLayout;

    /**
     * True while the optional panel is slid into view; getLayoutHeight adds the panel's height
     * only then.
     */
    private boolean optionalShown           = false;

    /**
     * Last state received through setStateSoundController; user actions never change it
     * themselves, so right after a pause request it still reads as playing until a new state
     * Intent arrives.
     */
    private PlaybackState playbackState     = PlaybackState.Stopped;
    /**
     * Playback position in milliseconds used when resuming, seeking and replaying; chronometer
     * bases are derived as elapsedRealtime minus this value so the chronometer displays it.
     */
    private int positionMillis              = 0;

    private AudioToolbarListener listener   = null;

    /**
     * Rate seek bar mapping: rateOffset is the absolute log-scale progress of the minimum rate, so
     * progress 0 means the minimum; the other three hold the progress of rates 0.9, 1.0 and 1.1,
     * all computed in setStateSoundController.
     */
    private int rateOffset                  = 0;
    private int slowRateProgress            = 0;
    private int normalRateProgress          = 0;
    private int fastRateProgress            = 0;

    public AudioToolbar(Context context) {
        super(context);
        // Reported to the host as this toolbar's id in onShown.
        hostId = 0;
    }

    /**
     * Maps progress to rate on a log scale of 100 steps per decade, rounded to one decimal:
     * round(10^((progress+rateOffset)/100))/10. With rateOffset 70, progress 30 gives
     * round(10^1.0)/10 = 1.0 and progress 0 gives round(10^0.7 ≈ 5.01)/10 = 0.5.
     */
    private float progressToRate(int progress) {
        double base = 10.0;
        double exp = (double)(progress + rateOffset) / 100.0;
        return Math.round(Math.pow(base, exp)) / 10.0f;
    }

    /**
     * Inverse of progressToRate: round(100·log10(10·rate)) minus rateOffset. For rate 2.0 with
     * rateOffset 70, round(130.1) − 70 = 60. Because it subtracts rateOffset, the offset must be 0
     * while the offset itself is being computed.
     */
    private int rateToProgress(float rate) {
        double base = 10.0;
        return (int) Math.round(100.0 * Math.log10(base * (double)rate)) - rateOffset;
    }

    /**
     * Inflates and wires the views only on the first call; later calls just schedule
     * showAfterDelay(0). Controls start disabled and wait for a state Intent.
     */
    private void inflateToolbar() {
        long delay = 0;

        if (contentView == null) {
            LibraryManager lm = LibraryManager.getInstance();

            contentView = View.inflate(getContext(), R.layout.mrsw_toolbar_audio, null);
            // Starts invisible and fully transparent so FadingLayout.show can fade it in from
            // alpha 0.
            contentView.setVisibility(INVISIBLE);
            contentView.setAlpha(0f);
            addView(contentView);

            mainLayout = contentView.findViewById(R.id.mrsw_layout_main);
            // Touches on the bar are consumed so they don't reach views beneath; bringToFront
            // keeps the main row drawn above the optional panel where they overlap.
            mainLayout.setOnTouchListener(touchBlocker);
            mainLayout.bringToFront();

            ImageButton hideBtn = (ImageButton)contentView.findViewById(R.id.mrsw_button_stash_away);
            ColorHelper.tintButton(getContext(), hideBtn, R.color.mrsw_colorPrimary);
            hideBtn.setOnClickListener(this);

            optionalLayout = contentView.findViewById(R.id.mrsw_layout_optional);
            optionalLayout.setOnTouchListener(touchBlocker);
            // 初期は不可視にしておく
            optionalLayout.setVisibility(INVISIBLE);

            repeatButton = (ImageButton) optionalLayout.findViewById(R.id.mrsw_button_repeat);
            ColorHelper.tintButtonPrimary(getContext(), repeatButton);
            repeatButton.setOnClickListener(this);

            rateSeekBar = (SeekBar) optionalLayout.findViewById(R.id.mrsw_seekbar_playback_rate);
            // Stays disabled until setStateSoundController receives a nonzero maximum rate and
            // sets the range.
            rateSeekBar.setEnabled(false);
            rateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Remembers whether this drag paused playback, so release can resume it.
                private boolean resumeOnStop = false;

                // Updates the rate label from progress; only with notify true does it store the
                // rate in LibraryManager and tell the listener, so dragging changes just the text
                // and release applies the rate.
                private void applyRate(int progress, boolean notify) {
                    float rate = progressToRate(progress);

                    if(notify) {
                        LibraryManager.getInstance().setAudioPlaybackRate(rate);
                        listener.onRateChanged(rate);
                    }

                    View v = optionalLayout.findViewById(R.id.mrsw_text_toolbar_audio_playback_rate);
                    if(v instanceof TextView) {
                        String text = getResources().getString(R.string.mrsw_media_message_format_playback_rate, rate);
                        ((TextView)v).setText(text);
                    }
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Snaps user drags inside the 0.9–1.1 band to exactly 1.0: with rateOffset
                        // 70 the band is progress 25 to 34, all set to 30. Programmatic progress
                        // changes skip this handler's work entirely.
                        if (progress >= slowRateProgress && progress <= fastRateProgress) {
                            progress = normalRateProgress;
                            seekBar.setProgress(progress);
                        }
                        applyRate(progress, false);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // If playing, asks the listener to pause for the duration of the drag.
                    if (playbackState.isPlaying()) {
                        resumeOnStop = true;
                        setStatePausedSoundController(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Applies the final rate, then resumes with onPlay at positionMillis if the
                    // drag had paused playback.
                    applyRate(seekBar.getProgress(), true);

                    if (resumeOnStop) {
                        setStatePlayingSoundController(true);
                    }
                    resumeOnStop = false;
                }
            });

            // Shows the saved preference rate before any state Intent has set the seek bar.
            View v = optionalLayout.findViewById(R.id.mrsw_text_toolbar_audio_playback_rate);
            if(v instanceof TextView) {
                String text = getResources().getString(R.string.mrsw_media_message_format_playback_rate,
                                                       lm.getViewerPreferences().getAudioPlaybackRate() );
                ((TextView)v).setText(text);
            }

            // again button
            replayButton = (ImageButton) mainLayout.findViewById(R.id.mrsw_button_replay);
            ColorHelper.tintButtonPrimary(getContext(), replayButton);
            replayButton.setOnClickListener(this);
            // skip back button
            backSkipButton = (ImageButton) mainLayout.findViewById(R.id.mrsw_button_back_skip);
            ColorHelper.tintButtonPrimary(getContext(), backSkipButton);
            backSkipButton.setOnClickListener(this);
            // play/pause button
            playPauseButton = (ImageButton) mainLayout.findViewById(R.id.mrsw_button_play_pause);
            ColorHelper.tintButtonPrimary(getContext(), playPauseButton);
            playPauseButton.setOnClickListener(this);

            // optional button
            optionalButton = (ImageButton) mainLayout.findViewById(R.id.mrsw_button_optional);
            ColorHelper.tintButtonPrimary(getContext(), optionalButton);
            optionalButton.setOnClickListener(this);

            // current time
            currentTimeView = (Chronometer) mainLayout.findViewById(R.id.mrsw_chronometer_current);
            currentTimeView.setClickable(false);
            currentTimeView.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // The time since the base equals the play position, so each tick converts it
                    // into seek bar progress and the position bar follows the running chronometer.
                    int elapse = (int)(SystemClock.elapsedRealtime() - chronometer.getBase());
                    positionSeekBar.setProgress(DensityUtils.millisToProgress(elapse));
                }
            });
            // position seek bar
            positionSeekBar = (SeekBar) mainLayout.findViewById(R.id.mrsw_seekbar_play_position);
            positionSeekBar.setEnabled(false);
            positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private boolean resumeOnStop = false;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While paused, dragging moves positionMillis and the current-time display
                    // live; while playing, only release applies the new position.
                    if (fromUser && playbackState.isPaused()) {
                        positionMillis = DensityUtils.progressToMillis(progress);
                        currentTimeView.setBase(SystemClock.elapsedRealtime() - positionMillis);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (playbackState.isPlaying()) {
                        resumeOnStop = true;
                        setStatePausedSoundController(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release, resumes from the new position with onPlay if the drag paused
                    // playback, otherwise reports onSeek with the current state.
                    positionMillis = DensityUtils.progressToMillis(seekBar.getProgress());
                    if (resumeOnStop) {
                        setStatePlayingSoundController(true);
                    }
                    else {
                        listener.onSeek(positionMillis, playbackState);
                    }
                    resumeOnStop = false;
                }
            });
            // total time
            totalTimeView = (Chronometer) mainLayout.findViewById(R.id.mrsw_chronometer_total);
            totalTimeView.setClickable(false);

            // Playback controls stay disabled until setStatePlayingSoundController enables them.
            setEnabledSoundController(false);

            // Repeat button tint reflects the stored looping preference.
            boolean isLooping = lm.getViewerPreferences().isAudioIsLooping();
            ColorHelper.tintButtonState(getContext(), repeatButton, isLooping);

            // The first show is deferred by the short animation duration; hideOptional offsets the
            // panel by getHeight, which a newly added view reports as 0 until it has been laid
            // out.
            delay = lm.shortAnimDuration;
        }

        showAfterDelay(delay);
    }

    /**
     * With notify true this only asks the listener to pause. With false it updates the widgets: it
     * freezes the chronometer at positionMillis and switches the button to the play icon and
     * description, which onClick reads back as state.
     */
    private void setStatePausedSoundController(boolean notify) {
        if (notify) {
            listener.onPause();
        }
        else {
            if (currentTimeView != null) {
                currentTimeView.setBase(SystemClock.elapsedRealtime() - positionMillis);
                currentTimeView.stop();
            }
            if (playPauseButton != null) {
                playPauseButton.setImageResource(R.drawable.mrsw_tool_media_play);
                playPauseButton.setContentDescription(getResources().getText(
                        R.string.mrsw_content_description_play));
            }
        }
    }

    /**
     * Same split as the pause method, but both paths enable the playback controls, so it requires
     * the toolbar to be inflated.
     */
    private void setStatePlayingSoundController(boolean notify) {
        if (notify) {
            listener.onPlay(positionMillis);
        }
        else {
            if (currentTimeView != null) {
                currentTimeView.setBase(SystemClock.elapsedRealtime() - positionMillis);
                currentTimeView.start();
            }

            if (playPauseButton != null) {
                playPauseButton.setImageResource(R.drawable.mrsw_tool_media_pause);
                playPauseButton.setContentDescription(getResources().getText(
                        R.string.mrsw_content_description_pause));
            }
        }

        setEnabledSoundController(true);
    }

    /**
     * The UI path resets the current-time chronometer to zero and shows play; positionMillis
     * itself is left unchanged.
     */
    private void setStateStoppedSoundController(boolean notify) {
        if (notify) {
            listener.onStop();
        }
        else {
            if (currentTimeView != null) {
                currentTimeView.setBase(SystemClock.elapsedRealtime());
                currentTimeView.stop();
            }
            if (playPauseButton != null) {
                playPauseButton.setImageResource(R.drawable.mrsw_tool_media_play);
                playPauseButton.setContentDescription(getResources().getText(
                        R.string.mrsw_content_description_play));
            }
        }
    }

    /**
     * Posts hideOptional(false) on a Handler of the calling thread's looper after delay
     * milliseconds, parking the panel below its shown position.
     */
    protected void showAfterDelay(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOptional(false);
            }
        }, delay);
    }

    /**
     * The listener is stored before inflation so every handler built there can call it; the
     * toolbar fades in only when show is true.
     */
    public void showWithListener(boolean show, AudioToolbarListener listener) {
        this.listener = listener;
        inflateToolbar();
        super.showIf(show);
    }

    /**
     * Shifts the panel down by its own height, animated or at once; the flag clears immediately
     * rather than at animation end, and visibility is left as is.
     */
    protected void hideOptional(boolean smoothly) {
        if(optionalLayout != null) {
            if (smoothly) {
                optionalLayout.animate().translationY(optionalLayout.getHeight()).setListener(animationListener);
            }
            else {
                optionalLayout.setTranslationY(optionalLayout.getHeight());
            }

            optionalShown = false;
        }
    }

    protected void toggleOptional() {
        // Ignored while a panel animation runs, so the shown flag and the panel's position stay in
        // step.
        if(animating) {
            return;
        }

        if(optionalShown) {
            hideOptionalAnimated();
        }
        else {
            showOptional();
        }

        // The button tint follows the state just chosen, and the host is told the layout toggled.
        ColorHelper.tintButtonState(getContext(), optionalButton, optionalShown);

        if(host != null) {
            host.onToggled();
        }
    }

    protected void showOptional() {
        if (optionalLayout != null) {
            // Made visible here because inflation left it INVISIBLE, then slid back to translation
            // 0.
            optionalLayout.setVisibility(VISIBLE);
            optionalLayout.animate().translationY(0).setListener(animationListener);

            optionalShown = true;
        }
    }

    protected void hideOptionalAnimated() {
        hideOptional(true);
    }

    /**
     * Height currently covered: main row plus the panel only while shown; 0 before inflation.
     */
    public int getLayoutHeight() {
        int height = 0;
        if(mainLayout != null) {
            height += mainLayout.getHeight();
        }
        if(optionalLayout != null && optionalShown) {
            height += optionalLayout.getHeight();
        }
        return height;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.mrsw_button_stash_away) {
            // Stash: asks the listener to pause, disables the controls and fades out.
            setStatePausedSoundController(true);
            setEnabledSoundController(false);
            hide();
        }
        else if (id == R.id.mrsw_button_replay) {
            // Replay: if playing, captures the position from the seek bar and pauses, moves back,
            // then resumes there; otherwise reports the new position with onSeek.
            synchronized (this) {
                LibraryManager lm = LibraryManager.getInstance();
                boolean playPause = false;

                if (playbackState.isPlaying()) {
                    positionMillis = DensityUtils.progressToMillis(positionSeekBar.getProgress());
                    setStatePausedSoundController(true);
                    playPause = true;
                }

                // relocate
                int millis = lm.getViewerPreferences().getAudioReplaySec();
                // Steps seek bar progress back by the replay preference value, clamped at 0:
                // progress 12 with value 5 gives progressToMillis(7), progress 3 gives
                // progressToMillis(0).
                if (positionSeekBar.getProgress() >= millis) {
                    positionMillis = DensityUtils.progressToMillis(positionSeekBar.getProgress() - millis);
                }
                else {
                    positionMillis = DensityUtils.progressToMillis(0);
                }

                // The current-time display jumps to the new position at once, before any state
                // Intent.
                currentTimeView.setBase(SystemClock.elapsedRealtime() - positionMillis);

                if (playPause) {
                    setStatePlayingSoundController(true);
                }
                else {
                    listener.onSeek(positionMillis, playbackState);
                }
            }
        }
        else if (id == R.id.mrsw_button_back_skip) {
            // Back-skip resets position and display to 0 before notifying.
            positionMillis = 0;
            currentTimeView.setBase(SystemClock.elapsedRealtime());

            listener.onSkipBack();
        }
        else if (id == R.id.mrsw_button_play_pause) {
            // The content description set by the state methods tells whether the button currently
            // offers play or pause.
            if (v.getContentDescription().equals(
                    getResources().getText(R.string.mrsw_content_description_play))) {
                setStatePlayingSoundController(true);
            }
            else {
                setStatePausedSoundController(true);
            }
        }
        else if (id == R.id.mrsw_button_optional) {
            toggleOptional();
        }
        else if (id == R.id.mrsw_button_repeat) {
            LibraryManager lm = LibraryManager.getInstance();

            // Repeat: flips the stored looping preference, retints, saves and notifies.
            boolean isLooping = ! lm.getViewerPreferences().isAudioIsLooping();
            ColorHelper.tintButtonState(getContext(), repeatButton, isLooping);
            
            lm.setAudioIsLooping(isLooping);
            listener.onRepeatChanged(isLooping);
        }
    }

    /**
     * Requires inflation; the rate seek bar and repeat button are not affected.
     */
    public void setEnabledSoundController(boolean enabled) {
        positionSeekBar.setEnabled(enabled);
        replayButton.setEnabled(enabled);
        backSkipButton.setEnabled(enabled);
        playPauseButton.setEnabled(enabled);
    }

    /**
     * Applies a state Intent: extra.STATE as a PlaybackState, optional rate limits, and
     * extra.DURATION and extra.POSITION in milliseconds. Requires the toolbar to be inflated.
     */
    public void setStateSoundController(Intent intent) {
        playbackState = (PlaybackState)intent.getSerializableExtra("extra.STATE");

        // The rate range is set once: only while the rate bar is still disabled and only when a
        // nonzero maximum is supplied; later Intents leave it alone.
        if(!rateSeekBar.isEnabled()) {
            float minRate = intent.getFloatExtra("extra.MIN_PLAYBACK_RATE", 0.0f);
            float maxRate = intent.getFloatExtra("extra.MAX_PLAYBACK_RATE", 0.0f);
            if (maxRate != 0.0f) {
                LibraryManager lm = LibraryManager.getInstance();

                // Reset first because rateToProgress subtracts rateOffset; with minRate 0.5,
                // round(100·log10 5) = 70 becomes the offset.
                rateOffset = 0;
                rateOffset = rateToProgress(minRate);

                // With offset 70: 0.9 → 95−70 = 25, 1.0 → 100−70 = 30, 1.1 → 104−70 = 34; a
                // maximum of 2.0 gives max 60.
                slowRateProgress = rateToProgress(0.9f);
                normalRateProgress = rateToProgress(1.0f);
                fastRateProgress = rateToProgress(1.1f);

                rateSeekBar.setMax(rateToProgress(maxRate));
                float rate = lm.getViewerPreferences().getAudioPlaybackRate();
                rateSeekBar.setProgress(rateToProgress(rate));
                rateSeekBar.setEnabled(true);
            }
        }

        int duration = intent.getIntExtra("extra.DURATION", 0);
        // Applied only for a positive duration. The total chronometer is never started, so its
        // base makes it show the duration.
        if (duration > 0) {
            totalTimeView.setBase(SystemClock.elapsedRealtime() - duration);
            positionSeekBar.setMax(DensityUtils.millisToProgress(duration));

            positionMillis = intent.getIntExtra("extra.POSITION", 0);
            currentTimeView.setBase(SystemClock.elapsedRealtime() - positionMillis);
        }

        // Widgets update with notify false, so applying a received state triggers no listener
        // callback.
        if (playbackState.isPlaying()) {
            setStatePlayingSoundController(false);
        }
        else if (playbackState.isPaused()) {
            setStatePausedSoundController(false);
        }
        else if (playbackState.isStopped()) {
            setStateStoppedSoundController(false);
        }
    }
}
