/*
 * Drives an audio toolbar and a separate audio service only through intents and broadcasts. The
 * constructor shows the toolbar, turns each toolbar action into a startService call on
 * MrswServiceAudioController, and registers a receiver for the service's broadcasts. prepare sends
 * the playlist set-up, first writing a local file on a background thread when it is missing. The
 * BusyListener gets true when preparation or play starts and false only on a PREPARE_PLAYLIST
 * broadcast. release stops the service and unregisters the receiver.
 */
package jp.co.dalvozo.viewer2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;

import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.MrswServiceAudioController;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.toolbar.AudioToolbar;

public class AudioPlayerController {
	
	private final static String TAG = "a";
	
	private final Context context;
	private final AudioToolbar controller;
	private final BusyListener listener;
	/**
	 * Created on the constructing thread, so receiver handling and the writer's retry both run on
	 * that thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept so that prepare does not start a second writer while one is still alive.
	 */
	private Thread writerThread = null;
	private BroadcastReceiver receiver;
	
	public static interface BusyListener {
		public void onBusyChanged(boolean isBusy);
	}
	
	public AudioPlayerController(Context context, BusyListener listener) {
		this.context = context;
		this.listener = listener;
		
		AudioToolbar.AudioToolbarListener controllerListener = new AudioToolbar.AudioToolbarListener() {
			
			@Override
			public void onSkipBack() {
				Intent mIntent = new Intent(context, MrswServiceAudioController.class);
				mIntent.setAction("action.CONTROLLER_BACKSKIP");
				context.startService(mIntent);
			}
			
			@Override
			public void onRateChanged(float value) {
				Intent mIntent = new Intent(context, MrswServiceAudioController.class);
				mIntent.setAction("action.PLAYBACK_SPEED_CHANGED");
				mIntent.putExtra("extra.PLAYBACK_RATE", value);
				context.startService(mIntent);
			}
			
			@Override
			public void onPlay(int position) {
				// Play is the only toolbar action that raises busy; only a later PREPARE_PLAYLIST
				// broadcast lowers it.
				listener.onBusyChanged(true);
				Intent mIntent = new Intent(context, MrswServiceAudioController.class);
				mIntent.setAction("action.CONTROLLER_PLAY");
				mIntent.putExtra("extra.POSITION", position);
				context.startService(mIntent);
			}
			
			@Override
			public void onSeek(int progress, MrswServiceAudioController.PlaybackState newState) {
				// Seeking sends UPDATE_NOTIFICATION with the new position and state rather than a
				// dedicated seek action.
				Intent mIntent = new Intent(context, MrswServiceAudioController.class);
				mIntent.setAction("action.UPDATE_NOTIFICATION");
				mIntent.putExtra("extra.POSITION", progress);
				mIntent.putExtra("extra.STATE", newState);
				context.startService(mIntent);
			}
			
			@Override
			public void onRepeatChanged(boolean isRepeat) {
				Intent mIntent = new Intent(context, MrswServiceAudioController.class);
				mIntent.setAction("action.CONTROLLER_REPEAT");
				mIntent.putExtra("extra.REPEAT", isRepeat);
				context.startService(mIntent);
			}
			
			@Override
			public void onPause() {
				Intent mIntent = new Intent(context, MrswServiceAudioController.class);
				mIntent.setAction("action.CONTROLLER_PAUSE");
				context.startService(mIntent);
			}
			
			@Override
			public void onStop() {
				Intent mIntent = new Intent(context, MrswServiceAudioController.class);
				mIntent.setAction("action.CONTROLLER_STOP");
				context.startService(mIntent);
			}
			
		};
		
		controller = new AudioToolbar(this.context);
		controller.showWithListener(true, controllerListener);
		
		registerReceivers();
	}
	
	private void registerReceivers() {
		// Skips registration while a receiver exists; release sets it back to null.
		if(receiver == null) {
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction("action.PREPARE_PLAYLIST");
			mFilter.addAction("action.SEND_STATE");
			mFilter.addAction("action.UPDATE_RUNNING_STATE");
			
			receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(final Context arg0, final Intent arg1) {
					// Acts only when the receiving context's package matches this controller's
					// context, and moves the work onto the handler's thread before touching the
					// toolbar.
					if(context.getPackageName().equals(arg0.getPackageName())) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								String action = arg1.getAction();
								
								if(action.equals("action.PREPARE_PLAYLIST")) {
									listener.onBusyChanged(false);
									if(controller != null) {
										controller.setEnabledSoundController(true);
									}
								} else if(action.equals("action.SEND_STATE")) {
									if(controller != null) {
										// The whole broadcast intent, extras included, is passed
										// to the toolbar.
										controller.setStateSoundController(arg1);
									}
								} else if(action.equals("action.UPDATE_RUNNING_STATE")) {
									// A missing running-state extra counts as false, so the
									// toolbar is then disabled and hidden.
									if(!arg1.getBooleanExtra("extra.RUNNING_STATE", false)) {
										if(controller != null) {
											controller.setEnabledSoundController(false);
											controller.hide();
										}
									}
								}
							}
						});
					}
				}
			};
			
			context.registerReceiver(receiver, mFilter);
		}
	}
	
	public void release() {
		// Does nothing once released; otherwise the service is stopped before the receiver is
		// removed.
		if(receiver != null) {
			Intent mIntent = new Intent(context, MrswServiceAudioController.class);
			context.stopService(mIntent);
			
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	public void prepare(final String contentId) {
		LibraryManager manager = LibraryManager.getInstance();
		// Busy is raised before any work and stays raised through the early return below until the
		// service broadcasts PREPARE_PLAYLIST.
		listener.onBusyChanged(true);
		
		try {
			Intent mIntent = new Intent(context, MrswServiceAudioController.class);
			mIntent.setAction("action.PREPARE_PLAYLIST");
			mIntent.putExtra("extra.REPEAT", manager.getViewerPreferences().isAudioIsLooping());
			mIntent.putExtra("extra.PLAYBACK_RATE", manager.getViewerPreferences().getAudioPlaybackRate());
			mIntent.putExtra("extra.TITLE", manager.getTitle());
			mIntent.putExtra("extra.COVER_ART", manager.resolvePath(manager.getCoverPath()));
			mIntent.putExtra("extra.ENCRYPT_TYPE", manager.getDisplayMode());
			
			final String resolvedPath = manager.resolvePath(contentId);
			
			// When isLandscape is false, the service gets a local copy under the app's files path;
			// otherwise it gets the resolved content path directly.
			if(!manager.isLandscape()) {
				final String filesPath = FileUtils.getFilesPath(context, contentId);
				FileUtils.createParentDirectory(filesPath);
				
				if(!FileUtils.exists(filesPath)) {
					// Write the file in the background, then prepare again once it exists.
					if(writerThread == null || !writerThread.isAlive()) {
						writerThread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								LibraryManager manager = LibraryManager.getInstance();
								
								try {
									// Only a return value of 0 posts the retry; when it runs, the
									// file exists and the intent is sent. Any other result, or an
									// OutOfMemoryError, sends nothing and leaves busy raised.
									if(MrswMeCLSupporter.writeEncryptFile(resolvedPath, filesPath, manager.getDisplayMode()) == 0) {
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												prepare(contentId);
											}
										});
									}
								} catch(OutOfMemoryError e) {
								}
							}
						});
						
						writerThread.setPriority(Thread.MIN_PRIORITY);
						writerThread.start();
					}
					
					return;
				}
				
				mIntent.putExtra("extra.FILE_PATH", filesPath);
			} else {
				mIntent.putExtra("extra.FILE_PATH", resolvedPath);
			}
			
			context.startService(mIntent);
		} catch(Exception e) {
		}
	}
	
	public View getView() {
		return controller;
	}
	
	public int getControllerHeight() {
		return controller.getLayoutHeight();
	}
	
	public void show() {
		controller.show();
	}
	
	/**
	 * Only hides the toolbar and sends nothing to the service; sendPauseIntent is the call that
	 * asks the service to pause.
	 */
	public void pause() {
		if(controller != null) {
			controller.hide();
		}
	}
	
	public boolean isVisible() {
		return controller.isShown();
	}
	
	public void sendPauseIntent() {
		Intent mIntent = new Intent(context, MrswServiceAudioController.class);
		mIntent.setAction("action.CONTROLLER_PAUSE");
		context.startService(mIntent);
	}
	
}
