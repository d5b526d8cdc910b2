/*
 * Shows a book in a SpeechView and reads its elements aloud through SpeechController. onCreate
 * builds the view, registers the audio receiver and runs initialize, which opens the dataset, sets
 * up speech, the action bar and the page view, then checks the cache. View events go to
 * PlaybackCallback. It creates one SpeechSessionController per element, which downloads the
 * element's content and an optional user dictionary and starts speaking only once both have
 * arrived. Engine events come back through the SessionListener, so the callback can start a parked
 * element or the next one. Dialog actions set by BaseActivity are carried out in onDialogResult.
 */
package jp.co.dalvozo.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.NetworkUtils;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.library.document.ContentsData;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.viewer2.SpeechView;
import jp.co.dalvozo.dialog.BaseDialogFragment;
import jp.co.dalvozo.dialog.MessageDialog;
import jp.co.dalvozo.dialog.ProgressDialogFragment;
import jp.co.dalvozo.speech.engine.EngineControl;
import jp.co.dalvozo.speech.engine.SpeechCallback;
import jp.co.dalvozo.speech.engine.SpeechController;

public class SpeechActivity extends BaseActivity implements BaseDialogFragment.DialogListener
{
	private static final String	TAG = "b";
	
	/**
	 * This screen's manager, set by initDataset and read by every later step.
	 */
	private LibraryManager controller2 = null;
	
	/**
	 * Runs delayed and posted playback steps; dismissRunnable is removed from it whenever new
	 * content arrives.
	 */
	private Handler				handler2 = new Handler();

	/**
	 * One reading of one element. The constructor starts the downloads, the two ready flags
	 * collect their results, and showSheetIfReady speaks once both are set; release ends the
	 * session.
	 */
	private static class SpeechSessionController
	{
		private final Context						context;
		private final LibraryManager				controller;
		private final ContentsData.Section.Item		dictionaryInfo;	// 読み上げ対象のメディア情報
		private final String						dictionaryId;	// 音声合成用辞書のID
		private final ElementInfo				content;	// 読み上げ対象のコンテンツ
		private final MrswMeCLSupporter				meclSupporter;
		private final SpeechSessionController.SessionListener		callback;
		private final int							minWidth;
		private final int							minHeight;
		
		/**
		 * Stays -1 unless the element has a default entry; then it holds the saved index passed to
		 * the sheet lookup.
		 */
		private int									sheetIndex = -1;
		
		/**
		 * Both flags must be true before showSheetIfReady speaks. Each is set by a successful
		 * download result, and dictionaryReady is also set at once when no dictionary id exists.
		 */
		private boolean								contentReady = false;
		private boolean								dictionaryReady = false;
		/**
		 * Set by release; after that downloadListener ignores any late result.
		 */
		private boolean								released = false;
		
		/**
		 * セッションのコールバック確認用
		 */
		public interface SessionListener
		{
			/**
			 * 読み上げが終了した
			 */
			void onSessionReady();
			
			/**
			 * エラーが発生した
			 * @param result エラーの種類
			 */
			void onSessionError(int result);

			/**
			 * プログレス状態が変化した
			 * @param progress プログレス状態
			 */
			void onSessionProgress(int progress);
		}
		
		/**
		 * 読み上げ対象と辞書のデータをダウンロードする
		 * @param context コンテキスト
		 * @param image 表示データ
		 * @param callback コールバック
		 */
		public SpeechSessionController(Context context, ElementInfo image,
									   SpeechSessionController.SessionListener callback)
		{
			this.context	= context;
			this.content	= image;
			this.callback	= callback;
			
			// The session uses the LibraryManager singleton and the MeCL supporter singleton, not
			// the activity's controller2 field.
			this.controller		= LibraryManager.getInstance();
			this.meclSupporter = MrswMeCLSupporter.getInstance();
			this.dictionaryInfo	= controller.getBookSession().getDefaultEntry(image.getAssetId());
			this.dictionaryId	= controller.getBookSession().getOptions().getUserDictionary();
			this.minWidth		= context.getResources().getDimensionPixelSize(R.dimen.mrsw_floatwindow_min_width);
			this.minHeight		= context.getResources().getDimensionPixelSize(R.dimen.mrsw_floatwindow_min_height);
					
			// An empty dictionary id needs no download, so that half of the readiness holds at
			// once; otherwise the dictionary download is requested with 30000 as its second
			// argument.
			if (!TextUtils.isEmpty(dictionaryId))
			{
				controller.downloadFile(dictionaryId, 30000, this.downloadListener);
			}
			else
			{
				dictionaryReady = true;
			}
			
			// Without a default entry for the asset, no content download starts and no playback
			// listener is set, so contentReady stays false and this session never speaks.
			if (dictionaryInfo != null)
			{
				sheetIndex = controller.getBookSession().getIntValue(
								image.getAssetId(),
								image.getRangeId()
							);
				
				String id	= dictionaryInfo.getId();
				
				// Playback is unpaused and this session's engine listener installed before the
				// download starts, so engine events reach this session's callback.
				SpeechController.setPaused(false);
				SpeechController.setPlaybackListener(speechListener);
				
				controller.downloadFile(id, 30000, downloadListener);
			}
		}

		private void showSheetIfReady()
		{
			// Called after each successful download, and only the later of the two passes this
			// check. For example, if the dictionary arrives first, the content result is the one
			// that triggers the lookup and the speaking.
			if (contentReady && dictionaryReady)
			{
				// Half the minimum float window width and height serve as the text position,
				// together with the stored sheet index; the return value is not used.
				meclSupporter.getSheetInfoByTextPosition(
						dictionaryInfo.getId(), dictionaryInfo.toMeclTables(),
						minWidth / 2, minHeight / 2, sheetIndex);
				updateFloatWindow();
			}
		}
		
		/**
		 * Drops this session's queued downloads and marks the
		 * session released, so a result of a download already running is ignored. Then it stops
		 * any speaking or paused playback.
		 */
		public void release()
		{
			released = true;
			controller.unregisterListener(downloadListener);
			stopDictionary();
		}
		
		//--------------------------------------------------------------------
		
		/**
		 * 現在の位置から読み上げる
		 */
		public void updateFloatWindow()
		{
			// Speaks from the index saved for the element's range and from the position saved for
			// the asset under a null name.
			int index = controller.getBookSession().getIntValue(content.getAssetId(), content.getRangeId());
			int pos = controller.getBookSession().getIntValueForName(content.getAssetId(), null);
			
			SpeechController.speakFrom(context, index, pos);
		}
		
		/**
		 * 読み上げを停止する
		 */
		public void stopDictionary()
		{
			// Stops only when the engine is speaking or paused; an idle engine is left alone.
			if (SpeechController.isSpeaking() || SpeechController.isPaused())
				SpeechController.stopPlayback();
		}

		/**
		 * 位置を指定せずに読み上げる
		 */
		public void hideFloatWindow()
		{
			// restartSession calls this when playback is paused, so resuming speaks from index 0,
			// position 0 rather than from the saved place.
			SpeechController.speakFrom(context, 0, 0);
		}
		
		/**
		 * ダウンロードの状態確認用リスナー
		 */
		private final Callbacks.OnTextSelectedListener	downloadListener = new Callbacks.OnTextSelectedListener()
		{
			@Override
			public void onTextSelected(String itemGuid, int index, int result)
			{
				if (released)
					return;
				
				// Results are matched by item id: the content entry is checked first, then the
				// dictionary id, and any other id is ignored. Result 0 is success; any other code
				// goes to onSessionError and leaves the flag false.
				if (dictionaryInfo != null && itemGuid.equals(dictionaryInfo.getId()))
				{
					if (result == 0)
					{
						contentReady = true;						
						showSheetIfReady();
					}
					else
					{
						callback.onSessionError(result);
					}
				}
				else if (itemGuid.equals(dictionaryId))
				{
					if (result == 0)
					{
						dictionaryReady = true;						
						showSheetIfReady();
					}
					else
					{
						callback.onSessionError(result);
					}
				}
			}
		};
		
		/**
		 * 音声の再生状態の確認用リスナー
		 */
		private final EngineControl	speechListener = new EngineControl()
		{
			// close reports progress 1 and then onSessionReady; isReady reports 2 and release
			// reports 4. Pitch, speed and volume changes are ignored.
			@Override
			public void setPitchAndSpeed(int pitch, int speed) {}
			
			@Override
			public void close()
			{
				if (callback != null)
				{
					callback.onSessionProgress(1);
					callback.onSessionReady();
				}
			}
			
			@Override
			public void isReady()
			{
				if (callback != null)
					callback.onSessionProgress(2);
			}
			
			@Override
			public void release()
			{
				if (callback != null)
					callback.onSessionProgress(4);
			}
			
			@Override
			public void setVolume(int volume) {}
		};
	}
	
	/**
	 * Holds at most one active session, plus one parked element that waits until the current
	 * session ends or the voice data arrives.
	 */
	private class PlaybackCallback implements SpeechSessionController.SessionListener
	{
		private SpeechSessionController							session = null;
		private ElementInfo								pendingContent = null;
		
		/**
		 * Moves the view to its next element, unless the activity is finishing; onSessionReady
		 * posts this 1000 ms after a session ends during playback.
		 */
		private final Runnable						dismissRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (isFinishing())
					return;
				
				speechView.playNext();
			}
		};
		
		//--------------------------------------------------------------------
		
		/**
		 * 読み上げ対象を初期化する
		 * @param content コンテンツ
		 */
		private void handleContent(final ElementInfo content)
		{
			// A queued move to the next element is cancelled first, because the new content
			// replaces it.
			handler2.removeCallbacks(dismissRunnable);
			
			// Elements with an empty asset id are dropped, and elements that are not MeCL get no
			// session.
			if (TextUtils.isEmpty(content.getAssetId()))
				return;
			
			if (content.isMecl())
			{
				// While a session exists, the new element is parked and playback is stopped. The
				// parked element is later handed back to this method by onSessionReady or by the
				// download listener's state change.
				if (session != null)
				{
					pendingContent = content;	// 初期化済みの場合は保留
					SpeechController.stopPlayback();
					return;
				}
				else
				{
					stopSpeech();
				}
				
				// For a legacy language a session starts without a voice data check. Otherwise
				// missing voice data parks the element and shows the download dialog (action 22).
				if (SpeechController.isLegacyLanguage())
				{
					session = new SpeechSessionController(SpeechActivity.this, content, this);
					return;
				}
				
				if (!SpeechController.isVoiceDataReady(getApplicationContext()))
				{
					pendingContent = content;					
					showDictionaryDialog();
					return;
				}
				
				session = new SpeechSessionController(SpeechActivity.this, content, this);
			}
		}
		
		private void resetPlayback()
		{
			if (session != null)
			{
				// Stops speaking or paused playback before the session is released.
				if (SpeechController.isSpeaking() || SpeechController.isPaused())
					SpeechController.stopPlayback();

				releaseSession();
			}
		}

		private boolean hasPendingContent()
		{
			return (pendingContent != null);
		}

		private void releaseSession()
		{
			if (session != null)
			{
				// The paused flag is set before release, and the reference is cleared so the next
				// handleContent creates a fresh session.
				SpeechController.setPaused(true);
				session.release();
				session = null;
			}
		}
		
		/**
		 * 再生状態を切り替える
		 */
		private void restartSession()
		{
			if (session != null)
			{
				// Acts as a toggle. Speaking pauses; paused restarts from the beginning through
				// hideFloatWindow; idle speaks from the saved place through updateFloatWindow.
				// Both onPlay and onPause of the view come here.
				if (SpeechController.isSpeaking())
					SpeechController.pause();
				else if (SpeechController.isPaused())
					session.hideFloatWindow();
				else
					session.updateFloatWindow();
			}
		}
		
		private void clearPending()
		{
			// Dropping the parked element and the session means a play-state change in the view
			// discards queued work.
			pendingContent = null;
			
			if (session != null)
				resetPlayback();
		}
		
		//--------------------------------------------------------------------
		
		@Override
		public void onSessionReady()
		{
			if (isFinishing())
				return;
			
			// The finished session is torn down before anything new starts, so handleContent finds
			// no session and creates one instead of parking.
			resetPlayback();
			
			if (hasPendingContent())
			{
				final ElementInfo content = pendingContent;
									
				pendingContent = null;
				// The parked element is started on a later handler turn rather than inside the
				// engine callback.
				handler2.post(new Runnable()
				{
					@Override
					public void run()
					{
						ArrayList<String> rangeList = new ArrayList<>();
						
						rangeList.add(content.getRangeId());
						handleContent(content);
					}
				});
			}
			else if (speechView.isPlaying())	// 再生時のみ
			{
				if (SpeechController.isPlaying())
				{
					handler2.postDelayed(dismissRunnable, 1000);
				}
			}
		}

		@Override
		public void onSessionError(int result)
		{
			if (isFinishing())
				return;
			
			// Result -20212 shows a long toast and drops the session so a later element can start
			// a new one. Any other code opens BaseActivity's error dialog, where -20222 gets its
			// own text and action 1.
			if (result == -20212)
			{
				Toast.makeText(SpeechActivity.this, R.string.mrsw_message_warning_while_retrieving_files, Toast.LENGTH_LONG).show();
				releaseSession();
			}
			else
			{
				showErrorDialog(result);
			}
		}
		
		@Override
		public void onSessionProgress(int code)
		{
			if (isFinishing())
				return;
			
			switch (code)
			{
			case 4:
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * Shown while voice data downloads; the download listener dismisses it and onDialogClosed
	 * cancels the download when it closes.
	 */
	private ProgressDialogFragment	progressDialog;
	private SpeechView										speechView = null;
	private MrswReceiverAudioController						audioReceiver = null;
	private PlaybackCallback								playbackCallback = null;
	
	/**
	 * Any progress report dismisses the progress dialog. A state change hands a parked element
	 * back to handleContent and then clears it.
	 */
	private final Callbacks.OnPlaybackListener downloadListener = new Callbacks.OnPlaybackListener()
	{
		@Override
		public void onPlaybackProgress(int percent)
		{
			if (progressDialog != null)
				progressDialog.dismissAllowingStateLoss();
		}
		
		@Override
		public void onPlaybackStateChanged()
		{
			if (playbackCallback.hasPendingContent())
			{
				playbackCallback.handleContent(playbackCallback.pendingContent);
				playbackCallback.pendingContent = null;
			}
		}
	};
	
	/**
	 * Page changes from the view are recorded to the cache. Item playback goes to handleContent,
	 * and both play and pause toggle through restartSession. canPlay mirrors the engine's paused
	 * state, and isPlayingItem is false for a legacy language.
	 */
	private final SpeechView.SpeechListener viewCallback = new SpeechView.SpeechListener()
	{
		@Override
		public void onStateChanged(SpeechView speechView)
		{
			showPage(
					speechView.getCurrentPageIndex(),
					speechView.getSpreadMode(),
					speechView.getCurrentAssetId()
				);
		}
		
		@Override
		public void onPlayItem(SpeechView speechView, ElementInfo info)
		{
			if (playbackCallback != null)
				playbackCallback.handleContent(info);
		}
		
		@Override
		public void onSetPlaying(SpeechView speechView, boolean playing)
		{
			if (playbackCallback != null)
				playbackCallback.clearPending();
		}
		
		@Override
		public void onPlay(SpeechView speechView)
		{
			if (playbackCallback != null)
				playbackCallback.restartSession();
		}
		
		@Override
		public void onPause(SpeechView speechView)
		{
			if (playbackCallback != null)
				playbackCallback.restartSession();
		}
		
		@Override
		public boolean canPlay(SpeechView speechView)
		{
			return SpeechController.isPaused();
		}
		
		@Override
		public boolean isPlayingItem(SpeechView speechView)
		{
			return !SpeechController.isLegacyLanguage();
		}
	};
	
	/**
	 * 表示中のページを記録する
	 * @param index ページ番号
	 * @param spreadMode 見開きモード
	 * @param assetId メディアID
	 */
	private void showPage(int index, boolean spreadMode, String assetId)
	{
		// The first text path on the page, or on the spread in spread mode, identifies the page
		// that gets recorded.
		String path = controller2.getBookSession().getFirstText(index, spreadMode);
		
		openViewer(path, assetId);		
	}
	
	/**
	 * 表示中のページ情報を記録する
	 * @param path ページのパス
	 * @param assetId メディアID
	 */
	private void openViewer(String path, String assetId)
	{
		// The stored page is the path's order plus one, for example order 4 is saved as page 5,
		// together with the book id and the asset id.
		int page = controller2.getBookSession().getPageOrder(path) + 1;
		String bookId = controller2.getBookIdOrDefault();
		ContentCacheManager.insertPageWithImage(getApplicationContext(), bookId, path, page, assetId);
	}
	
	//------------------------------------------------------------------------
	
	// 音声合成
	
	private void initialize()
	{
		// initDataset must run first because every later step reads controller2. initPageView
		// creates playbackCallback, so view callbacks that arrive before it are dropped by their
		// null checks.
		initDataset();
		initSpeech();
		initActionBar();
		initPageView();
		
		checkCache();
	}
	
	/**
	 * 初期化済みの表示データを使用する
	 */
	private void initDataset()
	{
		controller2 = openDataset();
	}
	
	/**
	 * 読み上げに必要な情報を初期化する
	 */
	private void initSpeech()
	{
		controller2.initCache(getApplicationContext());
		// The index is opened with a listener that ignores every page event.
		controller2.openIndex(new Callbacks.OnPageChangeListener(){
			@Override
			public void onPageSelected(int index) {}

			@Override
			public void onPageScrolled(int index) {}

			@Override
			public void onPageReleased(int index) {}
		});
		
		// When the speech engine finishes setting up, a confirm dialog (action 24) is shown, whose
		// positive answer opens voice data installation.
		SpeechCallback listener	= new SpeechCallback(){
			@Override
			public void onFinished()
			{
				Bundle bundle = new Bundle();
				
				bundle.putString("title", getString(R.string.mrsw_speech_system_title));
				bundle.putString("message", getString(R.string.mrsw_speech_system_message_settings));
				showConfirmDialog(bundle);
			}
		};
		
		String language = controller2.getLanguage();
		// Falls back to the language when no primary language is set.
		String primaryLanguage = (!TextUtils.isEmpty(controller2.getPrimaryLanguage()) ? controller2.getPrimaryLanguage() : language);
		
		// The engine is set up with the primary language and the session options.
		SpeechController.initialize(getApplicationContext(), primaryLanguage, controller2.getBookSession().getOptions(), listener);
	}
	
	/**
	 * アクションバーを表示する
	 */
	private void initActionBar()
	{
		ActionBar actionBar	= getSupportActionBar();
		
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// The back arrow icon is tinted through ColorHelper, and the title comes from the
			// manager.
			actionBar.setHomeAsUpIndicator(ColorHelper.tintDrawable(getApplicationContext(), R.drawable.mrsw_menu_back));
			actionBar.setTitle(controller2.getTitle());
		}
	}
	
	/**
	 * ビューアを表示する
	 */
	private void initPageView()
	{
		// 前回終了時のページ番号を取得
		String cachePath	= ContentCacheManager.getCachePath(getApplicationContext(), controller2.getBookIdOrDefault());
		String imagePath	= ContentCacheManager.getPageImagePath(getApplicationContext(), controller2.getBookIdOrDefault());
		// The start page is looked up from the cache path of this book, and the view is loaded
		// with it and the cached page image path.
		int					page = controller2.getBookSession().getPageNumberFor(cachePath, true);

		speechView.load(page, true, imagePath);		
		// Created only after the view is loaded; until then viewCallback ignores play events.
		playbackCallback = new PlaybackCallback();
	}
	
	/**
	 * キャッシュを更新する
	 */
	private void checkCache()
	{
		// A complete cache cancels loading. A paged book that is offline without a complete cache
		// only shows a warning that cached pages alone can be viewed.
		if (ContentCacheManager.isComplete(getApplicationContext(), controller2.getBookIdOrDefault(), controller2.getLanguage()))
		{
			controller2.cancelLoading();
		}
		else if (controller2.isPaged() && !NetworkUtils.isOnline(getApplicationContext()))
		{
			showMessageDialog(getString(R.string.mrsw_message_warning_view_only_cached));
		}
	}
	
	/**
	 * 読み上げを停止する
	 */
	private void stopSpeech()
	{
		if (SpeechController.isSpeaking())
			SpeechController.pause();
	}

	
	@Override
	public void onDialogResult(Bundle bundle, int result)
	{
		// Only type 100 dialogs are handled. Action 1 enables retry and 22 downloads voice data;
		// 23 deletes voice data and 24 opens installation. The last three act only on -1, the
		// platform's positive button value.
		int action = bundle.getInt("action", 0);
		int	type	= bundle.getInt("type", 0);
		
		if (type == 100)
		{
			switch (action)
			{
				case 1:
					controller2.enableRetry();
					break;

				case 22:
					if (result == -1)
					{
						// The progress dialog is posted to the UI thread while the download starts
						// at once; its cancel button closes it, which cancels the download in
						// onDialogClosed.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Bundle dialogArguments = new Bundle();
								
								dialogArguments.putString("message", getString(R.string.mrsw_message_progress_processing));
								dialogArguments.putInt("negativeResourceId", R.string.mrsw_button_cancel);
								progressDialog = ProgressDialogFragment.newInstance(dialogArguments);
								progressDialog.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
							}
						});
						
						SpeechController.downloadVoiceData(getApplicationContext(), downloadListener);
					}
						
					break;

				case 23:
					{
						if (result == -1)
							SpeechController.deleteVoiceData(this, null);
					}
					break;
				case 24://音声データがない場合のダイアログ
					{
						if (result == -1)
						{
							installSpeechData();
						}
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDialogClosed(String tag)
	{
		// Closing the progress dialog cancels the voice download, and closing a message dialog
		// also dismisses any progress dialog still held.
		if (tag.equals(ProgressDialogFragment.TAG))
			SpeechController.cancelDownload(getApplicationContext());
		
		if (tag.equals(MessageDialog.TAG) &&
			progressDialog != null)
			progressDialog.dismiss();
	}
	
	@Override
	public void onDestroyDialog(View dialog){}
	
	//------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		// The page menu item opens the voice data delete dialog (action 23).
		if (id ==  R.id.mrsw_action_page)
		{
			Bundle bundle = new Bundle();
			
			bundle.putInt("type", 100);
			bundle.putInt("action", 23);
			bundle.putString("title", getString(R.string.mrsw_speech_hoya_title_format_dictionary, SpeechController.getLanguageName(SpeechActivity.this)));
			bundle.putString("message", getString(R.string.mrsw_speech_hoya_message_dictionary_delete));
			bundle.putInt("positiveResourceId", R.string.mrsw_action_delete);
			bundle.putInt("negativeResourceId", R.string.mrsw_button_cancel);
			bundle.putBoolean("canceledOnTouchOutside", true);
			
			MessageDialog.newInstance(bundle, null).show(getSupportFragmentManager(), MessageDialog.TAG);
		}
		else if (id == android.R.id.home)
		{
			// Home, like back, goes through markFinished, which finishes the screen.
			markFinished();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	//------------------------------------------------------------------------
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{}
	
	@Override
	public void onBackPressed()
	{
		markFinished();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		speechView	= new SpeechView(this, viewCallback);
				
		setContentView(speechView);
		
		// On API 28 and later, the cutout mode field is set to 2 by reflection; any failure is
		// ignored and the attributes are applied again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowManager.LayoutParams attribs = getWindow().getAttributes();
			
			try
			{
				Field fLayoutInDisplayCutoutMode = WindowManager.LayoutParams.class.getField("layoutInDisplayCutoutMode");
				fLayoutInDisplayCutoutMode.setInt(attribs, 2);
			}
			catch (Exception e){}
			
			getWindow().setAttributes(attribs);
		}
		
		// Listens for audio-becoming-noisy and media button intents, and for the service's running state,
		// which gates them. An earlier receiver is unregistered before a new one is registered.
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver	= null;
		}
		
		audioReceiver = new MrswReceiverAudioController();
		
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(Intent.ACTION_MEDIA_BUTTON);
		filter.addAction("action.UPDATE_RUNNING_STATE");
		registerReceiver(audioReceiver, filter);		
		
		initialize();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mrsw_activity_speech, menu);		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver	= null;
		}
		
		// The view, the speech engine and MeCL are released before the whole process is ended.
		if (speechView != null)
			speechView.release();
						
		SpeechController.release();
		MrswMeCLSupporter.getInstance().finalizeMeCL();
		
		Process.killProcess(Process.myPid());
		
		super.onDestroy();
	}
	
	
	@Override
	protected void markFinished()
	{
		// Unlike the base version, this one does not cancel the toast or set the flag. It pauses
		// speech, stops loading, returns both extras from the same isFlagSet value with RESULT_OK,
		// and finishes.
		stopSpeech();//読み上げを停止
		
		if (controller2 != null)
			controller2.stopLoading();
		
		Intent intent = new Intent();

		intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_BOOKMARK", controller2.isFlagSet());
		intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_EDITOR", controller2.isFlagSet());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
