/*
 * Base class for the library's screens that gives subclasses shared UI helpers and session setup.
 * It keeps a single live toast, and builds message dialogs from Bundles that carry type 100 plus
 * an action code; a subclass's onDialogResult switches on that code to act on the button pressed.
 * openDataset builds the LibraryManager from the launching intent, sets the bitmap cache density
 * and, when the book needs it, starts font setup. The remaining helpers add a tiled tablet
 * background and send the user to voice data installation.
 */
package jp.co.dalvozo.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import jp.co.dalvozo.common.model.content.ContentRequest;
import jp.co.dalvozo.common.model.content.MediaAsset;
import jp.co.dalvozo.common.model.content.ViewerState;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.dialog.MessageDialog;
import jp.co.dalvozo.library.cache2.BitmapCache;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.font.MrswFontComponents;
import jp.co.dalvozo.mecl.font.MrswFontManager;
import jp.co.dalvozo.speech.engine.SpeechController;

import java.util.ArrayList;

abstract class BaseActivity extends AppCompatActivity
{
	private static final String	TAG = "d";
	
	/**
	 * Static, so it is shared by every instance of every subclass; addBackground reads it without
	 * a null check, so it must be set before that call.
	 */
	protected static LibraryManager		controller;
	/**
	 * The one toast this screen owns; each show call cancels the previous toast first, so only the
	 * latest message is visible.
	 */
	private Toast						toast = null;
	protected final Handler		handler	= new Handler();
	
	private boolean						finishing = false;
	
	/**
	 * トーストをキャンセルする
	 */
	private void cancelToast()
	{
		if (toast != null)
			toast.cancel();
	}
	
	/**
	 * エラーダイアログを表示する
	 * @param result エラーの種類
	 */
	public void showErrorDialog(int result)
	{
		Context activity = getApplicationContext();
		Bundle	 bundle	 = new Bundle();
		
		// Every dialog built in this class uses type 100 with an action code, and
		// SpeechActivity.onDialogResult acts only on type 100, switching on the action.
		bundle.putInt("type", 100);
		
		// Result -20222 gets the storage-full text and action 1. Any other code gets the common
		// error text with the code appended, for example -5 gives the common text followed by "
		// :-5", with action 2.
		if (result == -20222)
		{
			bundle.putInt("action", 1);
			bundle.putString("message", activity.getString(R.string.mrsw_message_warning_storage_is_full));
		}
		else
		{
			bundle.putInt("action", 2);
			bundle.putString("message", activity.getString(R.string.mrsw_message_common_error) + " :" + result);
		}
		
		bundle.putInt("positiveResourceId", R.string.mrsw_button_yes);
		bundle.putBoolean("canceledOnTouchOutside", true);
		
		// The dialog is shown under MessageDialog.TAG, which onDialogClosed compares against to
		// tell it apart from the progress dialog.
		MessageDialog.newInstance(bundle, null).show(getSupportFragmentManager(), MessageDialog.TAG);
	}
	
	/**
	 * トーストを表示する
	 * @param resId 文言
	 * @param gravity 表示する場所
	 */
	protected void showToast(int resId, int gravity)
	{
		cancelToast();
		toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
		
		// Only a positive gravity is applied; showToastResource and showToastMessage pass -1 so
		// the toast keeps its default position.
		if (gravity > 0)
			toast.setGravity(gravity, 0, 0);
		
		toast.show();
	}
	
	/**
	 * 呼び出し元画面の移行 処理
	 * @param bundle 呼び出し元に返す値
	 */
	protected void setResultAndFinish(Bundle bundle)
	{		
		// A subclass may override markFinished; SpeechActivity's version itself sets a result and
		// calls finish. This method does not call finish.
		markFinished();
		
		// A non-null bundle returns RESULT_OK with its extras; null returns RESULT_CANCELED with
		// no data.
		if (bundle != null)
		{
			Intent intent = new Intent().putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	protected void addBackground(ViewGroup parent)
	{
		// Only tablets get a background image; on other devices the parent is left unchanged.
		if (controller.isTablet())
		{
			MediaAsset mediaAsset = controller.getBackgroundImage();
			ImageView	imageView = new ImageView(getApplicationContext());
			
			imageView.setBackgroundColor(Color.TRANSPARENT);
			
			BitmapDrawable drawable	 = null;
			
			// Media type 1 decodes a bundled resource by its item id and type 2 decodes a file
			// path. Any other type leaves drawable null, so no view is added.
			switch (mediaAsset.getMediaType())
			{
			case 1:
				drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), mediaAsset.getItemId()));
				break;
			
			case 2:
				drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(mediaAsset.getPath()));
				break;
				
			default:
				break;
			}
			
			if (drawable != null)
			{
				// The bitmap is tiled in both directions and the view fills the parent through
				// MATCH_PARENT RelativeLayout params.
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				
				imageView.setDrawingCacheEnabled(true);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageDrawable(drawable);
				
				parent.addView(imageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
		}		
	}
	
	/**
	 * Empty hook that subclasses can override; it does nothing here.
	 */
	protected void attachOverlay(ViewGroup parent){}
	
	/**
	 * カスタマイズ可能なトーストを表示する
	 * @param message メッセージ
	 * @param gravity 表示する場所
	 */
	protected void showToast(String message, int gravity)
	{
		cancelToast();
		toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		
		if (gravity > 0)
			toast.setGravity(gravity, 0, 0);
		
		toast.show();
	}
	
	/**
	 * トーストを表示する
	 * @param resId 文言
	 */
	protected void showToastResource(int resId)
	{
		showToast(resId, -1);
	}
	
	/**
	 * メッセージダイアログを表示する。
	 * @param message　メッセージ
	 */
	protected void showMessageDialog(String message)
	{
		Bundle bundle = new Bundle();
		
		bundle.putInt("type", 100);
		bundle.putInt("action", 3);
		bundle.putString("message", message);
		bundle.putInt("positiveResourceId", R.string.mrsw_button_yes);
		bundle.putBoolean("canceledOnTouchOutside", true);
		
		MessageDialog.newInstance(bundle, null).show(getSupportFragmentManager(), MessageDialog.TAG);
	}
	
	/**
	 * トーストメッセージを表示する
	 * @param message メッセージ
	 */
	protected void showToastMessage(String message)
	{
		showToast(message, -1);
	}
	
	/**
	 * 終了する前に必要な処理を行う
	 */
	protected void markFinished()
	{
		// Sets the finishing flag and drops any visible toast.
		finishing = true;
		cancelToast();
	}
	
	protected int getDisplayMode()
	{
		// Returns the status bar height as computed by DisplayUtils.
		return DisplayUtils.getStatusBarHeight(getApplicationContext());
	}

	/**
	 * Opens the viewer session that the intent hands over (DATASET_VIEWER, DATASET_CONTENT).
	 */
	protected LibraryManager openDataset()
	{
		// Both intent extras are read as Serializable and cast; a missing extra is passed on as
		// null.
		LibraryManager manager = LibraryManager.create(
				getApplicationContext(),
				(ViewerState)getIntent().getSerializableExtra("DATASET_VIEWER"),
				(ContentRequest)getIntent().getSerializableExtra("DATASET_CONTENT"));
		
		// The bitmap cache is given the manager's display mode before anything is loaded through
		// it.
		BitmapCache.withDensity(manager.getDisplayMode());
		
		MeCLTables meclTables = manager.getBookSession().getTables();
		
		// Fonts are set up only when the tables carry a non-empty viewer setting; the listener
		// ignores both progress and finish events.
		if (!TextUtils.isEmpty(meclTables.getViewerSetting()))
		{
			int				bookType	= manager.getBookType();
			int				displayMode = manager.getDisplayMode();
			String			language	= manager.getLanguage();
			String			fontPath	= manager.resolvePath(meclTables.getFont());
			MrswFontManager.DownloadListener listener	= new MrswFontManager.DownloadListener(){				
				@Override
				public void onProgressUpdate(MrswFontComponents fontComponents, int totalCharCount) {}

				@Override
				public void onFinish(MrswFontComponents fontComponents, int totalCharCount) {}
			};
			
			MrswFontManager.initialize(getApplicationContext(),
					bookType, displayMode, language, fontPath, listener);
		}
		
		return manager;
	}
	
	protected void showDictionaryDialog()
	{
		Bundle bundle = new Bundle();
		
		bundle.putInt("type", 100);
		bundle.putInt("action", 22);
		
		ArrayList<String> list = SpeechController.getVoiceFilePaths(getApplicationContext());
		String title = getString(R.string.mrsw_speech_hoya_title_format_dictionary,
								 SpeechController.getLanguageName(getApplicationContext()));
		// With no voice files present the dialog offers a download, otherwise an update; action 22
		// makes a positive answer start the download in onDialogResult.
		String message = getString((list.isEmpty()) ? R.string.mrsw_speech_hoya_message_dictionary_download :
													   R.string.mrsw_speech_hoya_message_dictionary_update);

		bundle.putString("title", title);
		bundle.putString("message", message);
		bundle.putInt("positiveResourceId", R.string.mrsw_button_yes);
		bundle.putInt("negativeResourceId", R.string.mrsw_button_no);
		bundle.putBoolean("canceledOnTouchOutside", true);
		
		MessageDialog.newInstance(bundle, null).show(getSupportFragmentManager(), MessageDialog.TAG);
	}
	
	/**
	 * 音声データのインストールを確認するダイアログを表示する
	 * @param bundle 表示内容
	 */
	protected void showConfirmDialog(Bundle bundle)
	{
		// The fixed keys are written into the caller's bundle, overwriting any that are already
		// there. The caller supplies the title and message, and action 24 sends a positive answer
		// to installSpeechData.
		bundle.putInt("type", 100);
		bundle.putInt("action", 24);
		bundle.putInt("positiveResourceId", R.string.mrsw_button_yes);
		bundle.putInt("negativeResourceId", R.string.mrsw_button_no);
		bundle.putBoolean("canceledOnTouchOutside", true);
		
		MessageDialog.newInstance(bundle, null).show(getSupportFragmentManager(), MessageDialog.TAG);
	}
	
	/**
	 * Opens the platform's voice data install.
	 */
	protected void installSpeechData()
	{
		try
		{
			// ダウンロード
			Intent  downloadIntent = new Intent();
			
			// Asks the installed text-to-speech engine to install its voice data, in a new task.
			downloadIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(downloadIntent);
		} 
		catch (ActivityNotFoundException e)
		{
			// Google Play へ誘導
			StringBuilder url = new StringBuilder();

			url.append("https://play.google.com/store/apps/details?id=");
			url.append("com.google.android.tts");
			
			Intent  installIntent = new Intent(Intent.ACTION_VIEW);
			
			installIntent.setData(Uri.parse(url.toString()));
			installIntent.setPackage("com.android.vending");
			startActivity(installIntent);
		}
	}
}
