/*
 * Builds the text-to-speech toolbar: a stash button, an optional speaker button, a play/pause
 * button and a playback-rate seek bar, all inflated once in the constructor through initViews.
 * Clicks go to the SpeechListener given to the constructor, and setPlaybackState changes the
 * play/pause button from outside. The seek bar uses a logarithmic scale: toProgress and toRate
 * convert between rates and progress relative to rateOffset. Drags near 1.0 snap to it, and the
 * released value is written to SpeechController and LibraryManager. show() and size changes
 * re-sync the displayed rate and the width-dependent layout.
 */
package jp.co.dalvozo.toolbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.speech.engine.SpeechController;

public class SpeechToolbar extends FadingLayout
{
	private static final String TAG = "d";
	
	public interface SpeechListener
	{
		public void onPlayPause();
		public void onSpeaker();
		public void onStashAway();
	}
	
	private ImageButton playPauseButton = null;
	private ImageButton speakerButton = null;
	private SeekBar rateSeekBar = null;
	private SpeechListener listener = null;

	/**
	 * Progress value subtracted from every converted rate, so the rate used to compute it maps to
	 * progress 0.
	 */
	private int rateOffset = 0;
	
	/**
	 * Progress positions of rates 0.9, 1.0 and 1.1, computed once rateOffset is known and used to
	 * snap drags.
	 */
	private int lowerSnapProgress = 0;
	private int snapProgress = 0;
	private int upperSnapProgress = 0;
	
	/**
	 * Visibility the speaker button should have when the toolbar is wide enough; initViews sets it
	 * to GONE when choosing a speaker is not possible.
	 */
	private int speakerVisibility = View.VISIBLE;
	
	protected View mainLayout;
	
	public SpeechToolbar(Context context, boolean visible, SpeechListener l)
	{
		super(context);

		hostId = 1;
		
		listener = l;
		initViews();
		
		if(visible) {
			show();
		}
	}
	
	private int toProgress(float r) {
		// Progress is 100 times log10 of ten times the rate, minus rateOffset. With rateOffset 70,
		// a rate of 1.0 gives round(100) - 70 = 30 and 2.0 gives round(130.1) - 70 = 60.
		return (int)Math.round(Math.log10(r * 10.0) * 100.0) - rateOffset;
	}
	
	private void updateRateLabel(double r)
	{
		View label = contentView.findViewById(R.id.mrsw_text_toolbar_speech_playback_rate);
		if(label instanceof TextView) {
			String text = getResources().getString(R.string.mrsw_speech_common_message_format_playback_rate, r);
			((TextView)label).setText(text);
		}
	}
	
	private float toRate(int p) {
		// Inverse of toProgress, rounded to one decimal. With rateOffset 70, progress 60 gives
		// 10^1.30 = 19.95, rounded to 20, so 2.0.
		return (float)Math.round(Math.pow(10, (p + rateOffset) / 100.0)) / 10.0f;
	}
	
	private void updateLayout()
	{
		final float MIN_WIDTH_FOR_SEEKBAR = 480;
		final float MIN_WIDTH_FOR_SPEAKER = 320;
		
		// Converts the pixel width to dp so the thresholds hold on any density; 400 px at density
		// 2.0 is 200 dp.
		float width_dp = getWidth() / getResources().getDisplayMetrics().density;
		
		// ツールバーの横幅に応じてシークバーのレイアウトを変更
		if(rateSeekBar != null) {
			ViewGroup.LayoutParams lp = rateSeekBar.getLayoutParams();
			
			if(lp instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)lp;
				
				// Below 480 dp the seek bar gets weight 1 and stretches over the free space; at
				// 480 dp or more it keeps weight 0 and its own size.
				if(width_dp < MIN_WIDTH_FOR_SEEKBAR) {
					llp.weight = 1.0f;
				} else {
					llp.weight = 0.0f;
				}
				
				rateSeekBar.setLayoutParams(llp);
			}
		}
		
		// スピーカーの表示・非表示
		if(speakerButton != null) {
			// Below 320 dp the speaker button is always GONE; otherwise it takes
			// speakerVisibility, which may itself be GONE.
			speakerButton.setVisibility(width_dp < MIN_WIDTH_FOR_SPEAKER ? View.GONE : speakerVisibility);
		}
	}
	
	private void initViews()
	{
		if(contentView == null) {
			LibraryManager libraryManager = LibraryManager.getInstance();
			
			// ルートビューの生成
			contentView = inflate(getContext(), R.layout.mrsw_toolbar_speech, null);
			// The root starts hidden and fully transparent, so nothing shows until the toolbar is
			// explicitly shown.
			contentView.setVisibility(View.INVISIBLE);
			contentView.setAlpha(0.0f);
			addView(contentView);

			// メインレイアウト (操作ボタンが存在するビュー)
			mainLayout = contentView.findViewById(R.id.mrsw_layout_main);
			mainLayout.setOnTouchListener(touchBlocker);
			mainLayout.bringToFront();

			// 格納／展開ボタンの設定
			ImageButton b = (ImageButton)contentView.findViewById(R.id.mrsw_button_stash_away);
			ColorHelper.tintButton(getContext(), b, R.color.mrsw_colorPrimary);
			b.setOnClickListener(this);

			// スピーカー設定ボタンの設定
			speakerButton = (ImageButton)contentView.findViewById(R.id.mrsw_button_speaker);
			ColorHelper.tintButtonPrimary(getContext(), speakerButton);
			speakerButton.setOnClickListener(this);
			ArrayList<String> ar = SpeechController.getSpeakerGenderNames(getContext());
			// The speaker button stays visible only when gender names exist, there are at least
			// two of them and the book options allow changing the speaker.
			if(ar != null) {
				if (!libraryManager.getBookSession().getOptions().isChangeableSpeaker()) {
				    speakerVisibility = View.GONE;
				}
				if(ar.size() < 2) speakerVisibility = View.GONE;
			} else speakerVisibility = View.GONE;

			// 再生／停止ボタンの設定
			playPauseButton = (ImageButton)mainLayout.findViewById(R.id.mrsw_button_play_pause);
			ColorHelper.tintButtonPrimary(getContext(), playPauseButton);
			playPauseButton.setOnClickListener(this);
			playPauseButton.setImageResource(R.drawable.mrsw_tool_media_play);
			playPauseButton.setEnabled(false);
			ColorHelper.tintButtonPassive(getContext(), playPauseButton, true);

			float speechRate = (float)SpeechController.getSpeechRate();
			float speechPitch = (float)SpeechController.getPitch();
			float speechVolume = (float)SpeechController.getVolume();
			
			// rateOffset is reset to 0 first because toProgress subtracts it. The value from
			// getPitch then becomes the origin: a value of 0.5 gives round(69.9) = 70.
			rateOffset = 0;
			rateOffset = toProgress(speechPitch);
			
			// With rateOffset 70 these are 95 - 70 = 25, 100 - 70 = 30 and 104 - 70 = 34.
			lowerSnapProgress = toProgress(0.9f);
			snapProgress = toProgress(1.0f);
			upperSnapProgress = toProgress(1.1f);

			//set speech rate if config hold
            if ( libraryManager.getViewerPreferences().getSpeechPlaybackRate() > 0) {
                // A stored preference above 0 overrides the controller's rate and is pushed into
                // SpeechController so both agree before the seek bar is positioned; 0 or below
                // keeps the controller's rate.
                speechRate = libraryManager.getViewerPreferences().getSpeechPlaybackRate();
                SpeechController.setSpeechRate(speechRate);
            }
            
			// 再生レートのシークバーの設定
			rateSeekBar = (SeekBar)contentView.findViewById(R.id.mrsw_seekbar_playback_rate);
			// The maximum is the progress of the value from getVolume; 3.0 with offset 70 gives
			// round(147.7) - 70 = 78.
			rateSeekBar.setMax(toProgress(speechVolume));
			// This is set before the listener is attached, so the initial value causes no
			// applyRate call.
			rateSeekBar.setProgress(toProgress(speechRate));
			rateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				private void applyRate(int p, boolean commit) {
					
					double r = toRate(p);
					
					if(commit) {
						SpeechController.setSpeechRate(r);
						LibraryManager.getInstance().setSpeechPlaybackRate((float)r);
					}
					
					updateRateLabel(r);
				}

				@Override
				public void onProgressChanged(SeekBar seek, int progress, boolean dragging) {
					
					if(dragging) {
						// During a drag, any progress between the 0.9 and 1.1 marks is replaced by
						// the 1.0 mark. Calling setProgress here reports a non-user change, so it
						// does not reenter this branch. The label updates but nothing is saved
						// yet.
						if(progress >= lowerSnapProgress && progress <= upperSnapProgress) {
							progress = snapProgress;
							seek.setProgress(progress);
						}
						applyRate(progress, false);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seek) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seek) {
					// Only releasing the thumb saves the rate, both to the speech engine and to
					// LibraryManager.
					applyRate(seek.getProgress(), true);
				}
			});
						
			updateRateLabel(speechRate);

			updateLayout();
		}
	}
	
	@Override
	public void show()
	{
		float speechRate = (float)SpeechController.getSpeechRate();

		if(rateSeekBar != null) {
		    LibraryManager libraryManager = LibraryManager.getInstance();
            //set speech rate if config hold
            if ( libraryManager.getViewerPreferences().getSpeechPlaybackRate() > 0) {
                speechRate = libraryManager.getViewerPreferences().getSpeechPlaybackRate();
                SpeechController.setSpeechRate(speechRate);
            }
		    rateSeekBar.setProgress(toProgress(speechRate));
		} 
		updateRateLabel(speechRate);

		super.show();
	}

	public void setPlaybackState(int state)
	{
		switch(state) {
		
		// State 1 shows a disabled play icon, 4 shows an enabled pause unless the language is
		// legacy, and 2 shows an enabled play icon. Any other value leaves the button unchanged.
		case 1:
			// 再生ボタンを無効化
			playPauseButton.setImageResource(R.drawable.mrsw_tool_media_play);
			playPauseButton.setEnabled(false);

			ColorHelper.tintButtonPassive(getContext(), playPauseButton, true);
			break;
			
		case 4:

			if(SpeechController.isLegacyLanguage()) {
				// ボタンを無効化
				playPauseButton.setImageResource(R.drawable.mrsw_tool_media_play);
				playPauseButton.setEnabled(false);
				ColorHelper.tintButtonPassive(getContext(), playPauseButton, true);
			} else {
				// 一時停止ボタンを表示
				playPauseButton.setImageResource(R.drawable.mrsw_tool_media_pause);
				playPauseButton.setEnabled(true);
				ColorHelper.tintButtonPassive(getContext(), playPauseButton, false);
			}
			break;
			
		case 2:
			// リスタートボタンを表示
			playPauseButton.setImageResource(R.drawable.mrsw_tool_media_play);
			playPauseButton.setEnabled(true);
			ColorHelper.tintButtonPassive(getContext(), playPauseButton, false);
			break;
		}		
	}

	public int getLayoutHeight()
	{
		int h = 0;
		// Returns 0 until mainLayout exists and counts only the main control row, not the whole
		// toolbar.
		if(mainLayout != null) h += mainLayout.getHeight();
		return h;
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		if(id == R.id.mrsw_button_stash_away) {
			listener.onStashAway();
		} else if(id == R.id.mrsw_button_play_pause) {
			listener.onPlayPause();
		} else if(id == R.id.mrsw_button_speaker) {
			listener.onSpeaker();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
		super.onSizeChanged(w, h, ow, oh);
		
		// サイズが変更された際にレイアウトを更新
		post(new Runnable()
		{
			@Override
			public void run()
			{
				updateLayout();
			}
		});
	}
}
