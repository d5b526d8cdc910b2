/*
 * Embeds a media element in a view: it loads a file through LibraryManager, plays it with a
 * MediaPlayer and, for MP4 types, draws onto a SurfaceView under an overlay of playback controls.
 * The usual order is setIconSize, then open, which may start a load whose result arrives in
 * onTextSelected, then play. Play waits for that load and for the surface before preparing the
 * player, and the OnPreparedListener then calls startPlayback. The flags active, ready,
 * pendingPlay and pendingSurfaceStart are shared by these callbacks and decide whether a deferred
 * play is retried. The inner Controller owns the control bar, its timers and the seek bar.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.FileInputStream;
import java.io.IOException;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.model.content.PlaybackState;
import jp.co.dalvozo.common.support.AnimationHelper;
import jp.co.dalvozo.common.support.DensityUtils;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.view.ProgressOverlay;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

/**
 * 動画管理クラス
 * 
 */
public class MoviePlayerView extends ProgressOverlay implements PlaybackControl, Callbacks.OnTextSelectedListener {

	/** TAG **/
	private static final String TAG = "n";

	/**
	 * Shared by every instance and reassigned from LibraryManager.getInstance() by each
	 * constructor.
	 */
	private static LibraryManager libraryManager;
	
	private String path = null;
	private int mediaType = 0;
	
	private ImageView iconView = null;
	private MediaPlayer mediaPlayer = null;
	
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;

	private Controller controller = null;
	
	/**
	 * True from play until stop, showIcon or release; the prepared and size callbacks and the
	 * background writer's retry do nothing while it is false.
	 */
	private boolean active = false;
	/**
	 * Set when onTextSelected reports a successful load for this path; open clears it, and play
	 * defers through pendingPlay until it is set.
	 */
	private boolean ready = false;
	/**
	 * Set when the load reports a failure; play then returns before touching the file.
	 */
	private boolean error = false;
	/**
	 * Records a play call made before the load finished, so onTextSelected can either rerun it or
	 * just drop the progress overlay.
	 */
	private boolean pendingPlay = false;
	/**
	 * Set by surfaceCreated, or up front by open for types 1025–1028, which never create a
	 * surface.
	 */
	private boolean surfaceReady = false;
	/**
	 * Asks surfaceCreated to rerun play once drawing becomes possible.
	 */
	private boolean pendingSurfaceStart = false;

	/**
	 * Only true when the play state is fullscreen; onTouchEvent ignores touches otherwise.
	 */
	private boolean touchEnabled = false;

	private int videoWidth = 0;
	private int videoHeight = 0;

	/**
	 * Position and play state to restore; startPlayback applies it once and then clears it, so
	 * later resumes do not seek back.
	 */
	private PlaybackState startPosition = null;
	
	/**
	 * Background job that writes the local copy in play; it is checked with isAlive so only one
	 * runs at a time for this view.
	 */
	private Thread prepareThread = null;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
			// play is posted rather than called so it runs after this callback returns; the flag
			// is cleared so a later surface recreation does not start playback again.
			surfaceReady = true;
			
			if (pendingSurfaceStart) {
				
				post(new Runnable() {
					
					@Override
					public void run() {
						
						play(startPosition);
					}
				});
				
				pendingSurfaceStart = false;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
    };
	
    private EditorCallback listener = null;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public MoviePlayerView(Context context) {

		super(context);
		libraryManager = LibraryManager.getInstance();
		controller = new Controller();
	}

	/**
	 * Maps a load or playback code to a localized message and inserts the code with String.format,
	 * except for -100 and the default. For example, -12 selects the not-played-params text
	 * formatted with "-12", while -50 falls to the generic playback-failed text.
	 */
	public static String getErrorMessage(Context context, int errorCode) {
		
		String message = null;
		
		switch (errorCode) {
		
			case -31:
				
				message = context.getResources().getString(R.string.mrsw_media_message_error_streaming_not_found);
				message = String.format(message, errorCode+"");
				break;
				
			case -32:
				
				message = context.getResources().getString(R.string.mrsw_media_message_error_streaming_not_configured);
				message = String.format(message, errorCode+"");
				break;
				
			case 10:
			case 11:
				
				message = context.getResources().getString(R.string.mrsw_media_message_error_streaming_expired);
				message = String.format(message, errorCode+"");
				break;
				
			case -10:
			case -11:
			case -12:
			case -13:
			case -14:
			case -15:
			case -16:
				
				message = context.getResources().getString(R.string.mrsw_media_message_error_streaming_not_played_params);
				message = String.format(message, errorCode+"");
				break;
			
			case -1:
				
				message = context.getResources().getString(R.string.mrsw_media_message_error_streaming_not_played_params);
				message = String.format(message, errorCode+"");
				break;
			
			case -99:
				
				message = context.getResources().getString(R.string.mrsw_media_message_error_streaming_server_maintenance);
				message = String.format(message, errorCode+"");
				break;
			
			case -100:
				
				message = context.getResources().getString(R.string.mrsw_media_message_error_streaming_network_non_connection);
				break;
			
			default:
				
				message = context.getResources().getString(R.string.mrsw_media_message_error_streaming_playback_failed);
				break;
		}
		
		return message;
	}

	/**
	 * Codes above -200 count as recoverable: -150 gives true, while -200 and lower give false.
	 */
	public static boolean isRecoverableError(int errorCode) {
		
		if (errorCode > -200) {
			
			return true;
			
		} else {
			
			return false;
		}
	}
	
	/**
	 * MediaPlayerの初期化処理
	 */
	private void initMediaPlayer() {

		// Listeners are attached only when the player is first built; later plays reuse the
		// instance after reset, which returns it to the idle state so a new data source can be
		// set.
		if (mediaPlayer == null) {

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {

					// A prepare that finishes after stop must not restart playback.
					if (!active) {
						return;
					}

					controller.setControlsEnabled(true);
					hideProgress();

					// Only MP4 types get the black backdrop; showIcon makes it transparent again.
					if (ElementInfo.isMp4Type(mediaType)) {
						
						setBackgroundColor(Color.BLACK);
					}

					startPlayback();
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

					// Completion runs a full stop: the icon returns, the control bar is removed
					// and the listener is notified.
					stop();
				}
			});
			mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					
					if (!active) {
						return;
					}

					videoWidth = width;
					videoHeight = height;

					updateVideoLayout();
				}
			});

		} else {
			
			mediaPlayer.reset();
		}
	}

	/**
	 * Surfaceの初期化処理
	 */
	private void setupSurface() {

		// The surface is created once at 1×1 and sized later by updateVideoLayout; the holder
		// callback tells when drawing can begin.
		if (surfaceView == null) {
			
			surfaceView = new SurfaceView(getContext());
			addView(surfaceView, new RelativeLayout.LayoutParams(1, 1));

			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(surfaceCallback);
		}

		showSurface();
	}

	/**
	 * 動画再生開始処理
	 */
	private void startPlayback() {

		if (mediaPlayer == null) {
			return;
		}
		
		if (surfaceHolder != null) {
			
			// Both sizes stay 0 until onVideoSizeChanged has reported them.
			surfaceHolder.setFixedSize(videoWidth, videoHeight);
		}

		// A call while playing acts as a toggle and pauses instead.
		if (!mediaPlayer.isPlaying()) {

			if (startPosition != null && startPosition.getPlayPosition() > 0) {

				mediaPlayer.seekTo(startPosition.getPlayPosition());
				controller.updateProgress();
			}

			mediaPlayer.start();

			// With no saved state, or a saved state that was playing, the UI switches to pause
			// icons; otherwise the player is started and a pause is posted, leaving it paused at
			// the restored position with the icons unchanged.
			if (startPosition == null || startPosition.isPlaying()) {

				if (controller.playPauseButton != null) {
					controller.playPauseButton.setImageResource(R.drawable.mrsw_tool_media_pause);
				}

				if (iconView != null) {
					iconView.setImageResource(R.drawable.mrsw_asset_media_pause);
				}

            } else {

    			post(new Runnable() {
    				
    				@Override
    				public void run() {
    					
                        mediaPlayer.pause();
    				}
    			});
            }

			startPosition = null;

			// progressRunnable reposts itself every updateDelay ms while the player is playing.
			post(controller.progressRunnable);

		} else {
			
			pausePlayback();
		}

		if (!controller.controlsVisible) {
			
			controller.toggleControls(true);
		}
	}

	/**
	 * 動画一時停止処理
	 */
	private void pausePlayback() {

		if (mediaPlayer == null) {
			return;
		}
		
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}

		controller.updateProgress();

		if (controller.playPauseButton != null) {
			
			controller.playPauseButton.setImageResource(R.drawable.mrsw_tool_media_play);
		}

        if (iconView != null) {
        	
    		// After a pause the icon shows the media kind again: streaming or video for MP4 types,
    		// audio for all others.
    		if (ElementInfo.isMp4Type(mediaType)) {

    			if (ElementInfo.isHlsType(mediaType)) {

    				iconView.setImageResource(R.drawable.mrsw_asset_media_streaming);

    			} else {

    				iconView.setImageResource(R.drawable.mrsw_asset_media_video);
    			}
    			
    		} else {

    			iconView.setImageResource(R.drawable.mrsw_asset_media_audio);
    		}
        }
	}
	
	/**
	 * 動画のサイズを更新
	 */
	private void updateVideoLayout() {
		
		// Scales the video uniformly to fit the view and centres it with margins.
		if (surfaceView != null) {
			
			float ratioWidth = 1;
			float ratioHeight = 1;
			
			// Both sides must be known; while either is 0 the ratios stay 1.
			if (videoWidth * videoHeight > 0) {
				
		        // A floor of 160 px per side keeps the ratio positive before the view has a size.
		        final int maxWidth = Math.max(getWidth(),  160);
		        final int maxHeight = Math.max(getHeight(), 160);
				
		        ratioWidth = maxWidth / (float)videoWidth;
		        ratioHeight = maxHeight / (float)videoHeight;
				
		        // With an 800×600 view and a 1920×1080 video the ratios are 0.417 and 0.556; the
		        // smaller one keeps the whole frame visible, giving 800×450.
		        ratioWidth = ratioHeight = Math.min(ratioWidth, ratioHeight);
			}

	        // The leftover space becomes margins, with the odd pixel on the left or top: an
	        // offsetY of 151 gives 76 above and 75 below, and the 800×450 case gives 75 and 75.
	        final int offsetX = getWidth() - Math.round(videoWidth * ratioWidth);
	        final int offsetY = getHeight() - Math.round(videoHeight * ratioHeight);
	        
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        params.setMargins(offsetX - (offsetX/2), offsetY - (offsetY/2), (offsetX/2), (offsetY/2));
	        params.addRule(RelativeLayout.CENTER_IN_PARENT);
	        
	        surfaceView.setLayoutParams(params);
		}
    }

	/**
	 * Surfaceを表示
	 */
	private void showSurface() {
		
		if (iconView != null) {
			
			iconView.setVisibility(LinearLayout.INVISIBLE);
		}
		
		if (surfaceView != null) {
			
			surfaceView.setVisibility(LinearLayout.VISIBLE);
		}
	}

	/**
	 * メディアアイコンを表示
	 */
	private void showIcon() {

		if (iconView != null) {
			
			iconView.setVisibility(LinearLayout.VISIBLE);
		}

		if (surfaceView != null) {
			
			surfaceView.setVisibility(LinearLayout.INVISIBLE);
		}

		setBackgroundColor(Color.TRANSPARENT);

		// Showing the icon also deactivates the view and hides the controls without animation.
		active = false;

		controller.hideControls(false);
	}

	/**
	 * アイコンのサイズを設定
	 * @param size サイズ（ピクセル単位）
	 */
	public void setIconSize(int size) {
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		// The first call creates the icon and picks its image from mediaType; a type not listed
		// below gets no image.
		if (iconView == null) {
			
			int padding = DensityUtils.dpToPx(getContext(), 6);
			iconView = new ImageView(getContext());
			iconView.setTag(size+"");
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconView.setPadding(padding, padding, padding, padding);
			
			switch (mediaType) {

				case 1025:
				case 1026:
				case 1027:
				case 1028:

					iconView.setImageResource(R.drawable.mrsw_asset_media_audio);
					break;

				case 769:
				case 770:

					iconView.setImageResource(R.drawable.mrsw_asset_media_video);
					break;

				case 771:
					
					iconView.setImageResource(R.drawable.mrsw_asset_media_streaming);
					break;
			}
			
			addView(iconView, params);

		} else {
			// The tag holds the last size as a string, so the layout is only replaced when the
			// size changes.
			if (!iconView.getTag().equals(size+"")) {
				
				iconView.setTag(size+"");
				iconView.setLayoutParams(params);
			}
		}
	}

	/* (非 Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean flag = false;

		// When touch is off the event is declined so it reaches views below; when on, every event
		// is consumed, which Android requires for ACTION_UP to be delivered after ACTION_DOWN.
		if (touchEnabled) {
			
			flag = true;

			switch (event.getActionMasked()) {
			
				case MotionEvent.ACTION_UP:

					// Taps are ignored while the progress overlay shows, i.e. while loading.
					if (!isProgressVisible()) {
						
						if (ElementInfo.isMp4Type(mediaType)) {
							
							controller.toggleControls(true);

						} else {

							if (mediaPlayer.isPlaying()) {
								
								pausePlayback();

							} else {
								
								startPlayback();
							}
						}
					}
					break;
			}
		}

		return flag;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		// Only a real size change refits the video and re-evaluates which controls fit the new
		// width.
		if (changed) {
			
			updateVideoLayout();
			controller.updateControlsVisibility(r - l);
		}
	}

	@Override
	public void release() {

		libraryManager.unregisterListener(this);

		active = false;
		pendingPlay = false;
		pendingSurfaceStart = false;

		if (mediaPlayer != null) {
			
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		surfaceHolder = null;
		surfaceView = null;
		// The controller is dropped along with the player, so release must be the last call on
		// this view.
		controller = null;
	}

	@Override
	public boolean stop() {

		// Returns true only if the view was active when stop was called.
		boolean flag = false;

		if (active) {
			flag = true;
			active = false;
		}

		pendingPlay = false;
		pendingSurfaceStart = false;

		if (mediaPlayer != null) {
			// pausePlayback runs first so the progress display and icons are updated before the
			// player is stopped.
			pausePlayback();
			mediaPlayer.stop();
		}

		showIcon();

		if (listener != null) {
			listener.onEditingStarted();
		}

		// The control bar is removed and forgotten, so the next play inflates a fresh one through
		// createControls.
		removeView(controller.container);
		controller.container = null;

		hideProgress();
		
		return flag;
	}

	@Override
	public boolean togglePlayback() {

		boolean flag = true;

		if (!active) {
			// An inactive view starts again from the saved start position; an active one behaves
			// like a tap in onTouchEvent.
			play(startPosition);
			
		} else {
			
			if (!isProgressVisible()) {

				if (ElementInfo.isMp4Type(mediaType)) {
					controller.toggleControls(true);

				} else {

					if (mediaPlayer.isPlaying()) {
						pausePlayback();
					} else {
						startPlayback();
					}
				}
			}
		}

		return flag;
	}

	@Override
	public void onTextSelected(String path, int offset, int length) {

		// Results for other paths are ignored. A length of 0 marks success and reruns a waiting
		// play; any other value is passed as an error code to onNoteSelected, and a waiting play
		// only drops its progress overlay.
		if (path.equals(this.path)) {
			
			if (length == 0) {
				
				ready = true;
				
				if (pendingPlay) {

					pendingPlay = false;
					play(startPosition);
				}
				
			} else {

				error = true;
				
				if (listener != null) {
					listener.onNoteSelected(length);
				}
				
				if (pendingPlay) {
					
					pendingPlay = false;
					hideProgress();
				}
			}
		}
	}

	/**
	 * 動画を開く
	 * このメソッドでダウンロードを開始する
	 * @param path   ファイルパス
	 * @param type   メディアタイプ
	 * @param listener
	 */
	public void open(String path, int type, EditorCallback listener) {

		this.path = path;
		this.mediaType = type;
		this.listener = listener;
		
		// Readiness is reset for the new path; a load passing 30000 starts for type 770 and types
		// 1025–1028, while 769 and 771 start none.
		ready = false;
		pendingPlay = false;
		
		switch (this.mediaType) {
		
			case 769:
			case 771:
				
				break;
				
			case 770:
				
				libraryManager.downloadFile(this.path, 30000, this);
				break;
				
			case 1025:
			case 1026:
			case 1027:
			case 1028:
	
				surfaceReady = true;
				
				libraryManager.downloadFile(path, 30000, this);
				break;
		}
	}

	public void play(PlaybackState playbackState) {

		startPosition = playbackState;
		// Touch handling and the saved state are both taken from the argument, so play(null)
		// disables touch.
		touchEnabled = (startPosition != null && startPosition.isFullscreen());

		active = true;

		initMediaPlayer();

		// MP4 types set up the surface and controls even before the data is ready; HLS types stop
		// after that, with no file load here.
		if (ElementInfo.isMp4Type(mediaType)) {
			
			setupSurface();
			controller.createControls();
			
            if (ElementInfo.isHlsType(mediaType)) {
            	
            	return;
            }
		}

		if (error) {
			
			return;
		}
		
		// Not ready yet: the request is remembered and control falls through to showProgress, and
		// onTextSelected calls play again.
		if (!ready) {
			
			pendingPlay = true;

		} else {

			// Controls stay disabled until onPrepared enables them with the real duration.
			controller.setControlsEnabled(false);
			
			if (surfaceReady) {
				
				if (surfaceHolder != null) {
					
					mediaPlayer.setDisplay(surfaceHolder);
				}
				
				try {
					final String resolvedPath = libraryManager.resolvePath(path);

					FileInputStream fileInputStream;

					// When isLandscape is false, the player reads a local copy under the app files
					// directory, keyed by book id and path; otherwise it opens the resolved path
					// directly.
					if (!libraryManager.isLandscape()) {

						final String filePath = FileUtils.getFilesPath(getContext(), FileUtils.joinPath(libraryManager.getBookIdOrDefault(), path));

	        			FileUtils.createParentDirectory(filePath);

						if (FileUtils.exists(filePath)) {

							fileInputStream = new FileInputStream(filePath);

						} else {

							// If the copy is missing, one background thread writes it; a repeated
							// play while that thread runs only returns.
							if (prepareThread == null || !prepareThread.isAlive()) {

								showProgress(this);

	        					prepareThread = new Thread(new Runnable() {
									
	        						public void run() {
	        							
	        							int result = 0;
	        							
	        						    try {
	        								// A nonzero result is a failure code for
	        								// onNoteSelected, and an OutOfMemoryError only hides
	        								// the progress overlay. On success, play is posted
	        								// back to the UI thread and rerun only if still
	        								// active, and this time it finds the file.
	        								result = MrswMeCLSupporter.writeEncryptFile(resolvedPath, filePath, libraryManager.getDisplayMode());

	        							} catch(OutOfMemoryError ignored) {
	        					
	        							post(new Runnable() {
	        								
			        						public void run() {

			        							hideProgress();
			        						}
			        					});
	        							return;
	        							
	        						} finally {
	        							
		        						if (result != 0) {

		        							final int code = result;
		        							post(new Runnable() {

		        								public void run() {

		        									hideProgress();

		        									if (listener != null) {
		        										listener.onNoteSelected(code);
		        									}
		        								}
		        							});

		        							return;
		        						}
	        						}

	        						post(new Runnable() {
	        							
		        						public void run() {
		        							
		        							if (active) {
		        							
		        								play(startPosition);
		        							}
		        						}
		        					});
								}
							});

	        					prepareThread.setPriority(Thread.MIN_PRIORITY);
	        					prepareThread.start();
							}
							
							// Returns with the progress overlay still showing; the posted play
							// finishes the work.
							return;
						}

					} else {
						
						fileInputStream = new FileInputStream(resolvedPath);
					}

					mediaPlayer.setDataSource(fileInputStream.getFD());

					hideProgress();
					// prepare runs synchronously on the calling thread.
					mediaPlayer.prepare();

				} catch (IllegalStateException ignored) {
					// Both failure kinds report MEDIA_ERROR_UNKNOWN to the listener.
					hideProgress();
					if (listener != null) {
						listener.onNoteSelected(MediaPlayer.MEDIA_ERROR_UNKNOWN);
					}
				} catch (IOException ignored2) {
					hideProgress();
					if (listener != null) {
						listener.onNoteSelected(MediaPlayer.MEDIA_ERROR_UNKNOWN);
					}
				}

				return;

			} else {
				
				// Surface not created yet: surfaceCreated reruns play, and the progress overlay
				// shows until then.
				pendingSurfaceStart = true;
			}
		}

		showProgress(this);
	}

	/**
	 * Owns the control bar: createControls inflates it lazily, it is kept in front of the surface,
	 * hidden automatically after fadeOutDelay and refreshed by progressRunnable. It reads and
	 * drives the outer player and flags directly.
	 */
	protected class Controller {
		
		private LinearLayout container = null;
		private ImageButton backButton = null;
		private ImageButton playPauseButton = null;
		private ImageButton fullscreenButton = null;

		private Chronometer currentTime = null;
		private SeekBar seekBar = null;
		private Chronometer totalTime = null;

		private boolean controlsVisible = false;

		private final Runnable hideRunnable = new Runnable() {
			@Override
			public void run() {
				hideControls(true);
			}
		};

		private final Runnable progressRunnable = new Runnable() {
			public void run() {
				if (mediaPlayer != null) {
					updateProgress();
					if (mediaPlayer.isPlaying()) {
						// The loop stops rescheduling once paused; startPlayback posts it again.
						postDelayed(progressRunnable, updateDelay);
					}
				}
			}
		};
		
		/**
		 * Read when the Controller is built, which happens in the outer constructor after super,
		 * so the resources are available.
		 */
		private int fadeOutDelay = getResources().getInteger(R.integer.mrsw_mediaplayer_controller_delaytime_fadeout);
		private int updateDelay = getResources().getInteger(R.integer.mrsw_mediaplayer_controller_delaytime_update);
		private int animationDuration = getResources().getInteger(R.integer.mrsw_mediaplayer_controller_duration_animation);

		Controller() {
			
		}
		
		private void updateControlsVisibility(int containerWidth) {
			
			if (container != null) {
				
				// Widths of 280 dp or more show everything; 180–280 dp hide the back button; below
				// 180 dp the times and seek bar are hidden too.
				if (containerWidth >= DensityUtils.dpToPx(getContext(), 280)) {
					
					backButton.setVisibility(LinearLayout.VISIBLE);
					
				} else if (containerWidth >= DensityUtils.dpToPx(getContext(), 180)) {
					
					backButton.setVisibility(LinearLayout.GONE);
					
				} else {
					
					backButton.setVisibility(LinearLayout.GONE);
					currentTime.setVisibility(LinearLayout.GONE);
					totalTime.setVisibility(LinearLayout.GONE);
					seekBar.setVisibility(LinearLayout.GONE);
					
					return;
				}

				currentTime.setVisibility(LinearLayout.VISIBLE);
				totalTime.setVisibility(LinearLayout.VISIBLE);
				seekBar.setVisibility(LinearLayout.VISIBLE);
			}
		}
		
		protected void createControls() {

			// Inflated once per container; stop clears container, so a later play builds a new
			// bar.
			if (container == null) {

				container = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.mrsw_widget_controller_movie, null, false);
				container.setVisibility(LinearLayout.INVISIBLE);
				container.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Touching the bar cancels the pending auto-hide.
						removeCallbacks(hideRunnable);
						return true;
					}
				});

				backButton = (ImageButton)container.findViewById(R.id.mrsw_button_back_skip);
				backButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						removeCallbacks(hideRunnable);

						if (active && mediaPlayer != null) {
							// Back to the start; a base of now makes the current-time chronometer
							// read zero.
							mediaPlayer.seekTo(0);

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							if (currentTime != null) {
								currentTime.setBase(SystemClock.elapsedRealtime());
							}
						}
					}
				});

				playPauseButton = (ImageButton)container.findViewById(R.id.mrsw_button_play_pause);
				playPauseButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						removeCallbacks(hideRunnable);

						if (active && mediaPlayer != null) {
	
							if (mediaPlayer.isPlaying()) {

								pausePlayback();

							} else {

								startPlayback();
							}
						}
					}
				});

				currentTime = (Chronometer)container.findViewById(R.id.mrsw_chronometer_current);
				currentTime.setBase(SystemClock.elapsedRealtime());

				seekBar = (SeekBar)container.findViewById(R.id.mrsw_seekbar_play_position);
				// Disabled until setControlsEnabled(true) gives it a maximum from the duration.
				seekBar.setEnabled(false);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Remembers whether the drag paused playback, so only then is playback resumed
					// when the drag ends.
					private boolean tracking = false;

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (tracking) {
							tracking = false;
							startPlayback();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

						removeCallbacks(hideRunnable);
						
						if (mediaPlayer.isPlaying()) {
							
							tracking = true;
							pausePlayback();
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (mediaPlayer == null) {
							return;
						}
						
						if (fromUser) {
							
							// Progress is converted to a position with DensityUtils.toMillis; the
							// chronometer base is moved so it reads that position.
							final int position = DensityUtils.toMillis(progress); 
						    mediaPlayer.seekTo(position);
						    
						    if (currentTime != null) {
						    	
								currentTime.setBase(SystemClock.elapsedRealtime() - position);
							}
						}
					}
				});

				totalTime = (Chronometer)container.findViewById(R.id.mrsw_chronometer_total);
				totalTime.setBase(SystemClock.elapsedRealtime());
				
				fullscreenButton = (ImageButton)container.findViewById(R.id.mrsw_button_fullscreen);
				fullscreenButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (listener != null && mediaPlayer != null) {

							// Rounded down to a whole second, e.g. 12345 ms becomes 12000.
							int playPosition = (int)Math.floor(mediaPlayer.getCurrentPosition() / 1000.0f) * 1000;
							PlaybackState playbackState = new PlaybackState(playPosition, mediaPlayer.isPlaying(), true);
							listener.onNoteCreated(playbackState);
						}
					}
				});

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				addView(container, params);
				updateControlsVisibility(getWidth());
			}

			// Brought in front on every call, including reuse, so it sits above the surface and
			// icon.
			container.bringToFront();

			// A fullscreen start state hides the fullscreen button and pads the bar with the
			// toolbar margins.
			boolean isNoteMovie = (startPosition != null && startPosition.isFullscreen());

			fullscreenButton.setVisibility(isNoteMovie ? LinearLayout.GONE : LinearLayout.VISIBLE);

			if (isNoteMovie) {
				int marginH = getResources().getDimensionPixelSize(R.dimen.mrsw_toolbar_horizontal_margin);
				int marginV = getResources().getDimensionPixelSize(R.dimen.mrsw_toolbar_vertical_margin);

				container.setPadding(marginH, marginV, marginH, marginV);
			}
		}

		protected void setControlsEnabled(boolean enabled) {
			
			if (playPauseButton != null) {
				playPauseButton.setEnabled(enabled);
			}
			
			if (fullscreenButton != null) {
				fullscreenButton.setEnabled(enabled);
			}
			
			// Enabling reads the duration, so it is only valid on a prepared player, as in
			// onPrepared. A Chronometer shows now minus its base, so a base of now minus the
			// duration makes totalTime read the duration.
			if (enabled) {

				if (seekBar != null) {
					seekBar.setEnabled(true);
					seekBar.setMax(DensityUtils.toProgress(mediaPlayer.getDuration()));
				}
				
				if (totalTime != null) {
			    	
					totalTime.setBase(SystemClock.elapsedRealtime() - mediaPlayer.getDuration());
				}
			}
		}

		void updateProgress() {

			if (mediaPlayer == null) {
				return;
			}
			
			// The position is rounded down to whole seconds and clamped to the duration, so 61500
			// ms in a 61000 ms clip shows 61000.
			int playPosition = (int)Math.floor(mediaPlayer.getCurrentPosition() / 1000.0f) * 1000;
			int duration = mediaPlayer.getDuration();
			
			if (playPosition > duration) {
				playPosition = duration;
			}
			
			if (currentTime != null) {
		    	
				currentTime.setBase(SystemClock.elapsedRealtime() - playPosition);
			}
			
			if (seekBar != null) {
				seekBar.setProgress(DensityUtils.toProgress(playPosition));
			}
		}

		void toggleControls(boolean animated) {

			if (container != null) {

				if (!controlsVisible) {
					
					showControls(animated);
					
				} else {
					
					hideControls(animated);
				}
			}
		}

		protected void showControls(boolean animated) {
			
			// Every show schedules an automatic hide after fadeOutDelay.
			postDelayed(hideRunnable, fadeOutDelay);
			controlsVisible = true;

			if (container.getVisibility() != LinearLayout.VISIBLE) {

				container.clearAnimation();

				if (animated) {

					container.startAnimation(AnimationHelper.fadeIn(container, animationDuration));

				} else {

					container.setVisibility(LinearLayout.VISIBLE);
				}
			}
			
			container.bringToFront();
		}

		protected void hideControls(boolean animated) {
			
			// Cancels any pending auto-hide so a later show starts a fresh delay.
			removeCallbacks(hideRunnable);
			controlsVisible = false;

			if (container != null) {

				if (container.getVisibility() != LinearLayout.INVISIBLE) {

					container.clearAnimation();

					if (animated) {

						container.startAnimation(AnimationHelper.fadeOut(container, animationDuration));

					} else {

						container.setVisibility(LinearLayout.INVISIBLE);
					}
				}
			}
		}
	}
}
