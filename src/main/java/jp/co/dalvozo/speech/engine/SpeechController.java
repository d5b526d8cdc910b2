/*
 * Static facade holding the one speech engine for the opened content. initialize picks a language
 * (empty becomes "ja") and builds an AndroidTtsEngine for the codes in LEGACY_LANGUAGES or a
 * VoiceTextEngine for the rest. It then applies the content's TTS settings and the viewer's saved
 * rate and speaker. Later calls such as speakFrom, pause and stopPlayback forward to that engine
 * and do nothing while no engine exists. Voice data is downloaded into a "Temporary" folder under
 * the app's files directory, checked there by file name and key, and removed by key. All state
 * sits in static fields, so every caller shares one engine, one language and one pending download.
 */
package jp.co.dalvozo.speech.engine;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.co.dalvozo.common.Callbacks.OnPlaybackListener;
import jp.co.dalvozo.common.Callbacks.OnResourceListener;
import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.task.FileDownloadTask;
import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.document.IssueSettings;

public class SpeechController {
	private static final String					TAG = "a" ;

	private static LibraryManager				library = null ;
	/**
	 * Download in progress; the resource listener clears it after any result, and cancelDownload
	 * cancels it.
	 */
	private static FileDownloadTask				currentTask = null;
	/**
	 * Null until initialize creates an engine; isInitialized tests this, and most forwarding
	 * methods do nothing while it is null.
	 */
	private static SpeechEngine					engine = null ;
	/**
	 * Set only when initialize accepts a code; until then isLegacyLanguage falls back to the
	 * manager's languages.
	 */
	private static String						language = null ;
	/**
	 * Controller-level gate set through setPaused and read only by speakFrom, separate from the
	 * engine's own paused flag.
	 */
	private static boolean						paused = false ;

	/**
	 * Codes accepted by initialize, compared ignoring case.
	 */
	private static final String[]	SUPPORTED_LANGUAGES = {
		"ja", "en", "ko", "zh-Hans", "zh-Hant", "th", "pt-BR", "es", "id", "vi"
	} ;
	/**
	 * Codes spoken through AndroidTtsEngine; any other supported code uses VoiceTextEngine and its
	 * downloadable voice data.
	 */
	private static final String[]	LEGACY_LANGUAGES = {
		"th", "pt-BR", "es", "id", "vi"
	} ;

	/**
	 * Called by deleteVoiceData after deletion has run, whether or not an engine existed.
	 */
	public interface CompletionListener {
		void onComplete() ;
	}

	static {
		library = LibraryManager.getInstance() ;
	}

	public static boolean initialize(Context context, String languageCode, IssueSettings.TtsSettings settings, SpeechCallback callback) {
		// Each content opened makes a new manager (LibraryManager.create); the engine works for the
		// one opened now.
		library = LibraryManager.getInstance() ;
		// Null or empty becomes Japanese, e.g. "" gives "ja".
		languageCode = TextUtils.isEmpty(languageCode) ? "ja" : languageCode ;
		// An unsupported code leaves language and engine as they were, so the result then reflects
		// whatever engine an earlier call left.
		if (isSupportedLanguage(languageCode)) {
			language = languageCode ;

			// The folder is created first because VoiceTextEngine is given its path.
			File dir = new File(getTempDir(context)) ;
			if (!dir.exists()) {
				dir.mkdirs() ;
			}

			try {
				// isLegacyLanguage now sees the language just stored, so the engine choice follows
				// languageCode.
				if (isLegacyLanguage()) {
					engine = new AndroidTtsEngine(languageCode, callback) ;
					// Chooses the sentence separator ahead of time; speakFrom calls this again
					// before each new start.
					engine.getLanguageCode(context) ;
				} else {
					String jtalk = null ;
					// A user dictionary applies only to Japanese and is resolved through the
					// manager; otherwise null is passed.
					if (!TextUtils.isEmpty(settings.getUserDictionary()) && languageCode.equals("ja")) {
						jtalk = library.resolvePath(settings.getUserDictionary()) ;
					}

					engine = new VoiceTextEngine(context, getTempDir(context), jtalk, languageCode, callback) ;
				}

				engine.setVolume(Double.valueOf(settings.getPitch()).doubleValue()) ;
				engine.setPitch(Double.valueOf(settings.getVolume()).doubleValue()) ;
				engine.setPauseDuration(Integer.valueOf(settings.getCommaPause()).intValue()) ;
				engine.setSegmentLength(Integer.valueOf(settings.getEndPause()).intValue()) ;

				// A saved rate of zero or below keeps the engine's current rate.
				if (library.getViewerPreferences().getSpeechPlaybackRate() > 0) {
					setSpeechRate(library.getViewerPreferences().getSpeechPlaybackRate()) ;
				}
				int speaker = library.getViewerPreferences().getSpeechSpeaker() ;

				// The saved speaker counts only if the content allows changing speakers and one
				// was saved (-1 means none); otherwise the content's default is parsed, e.g. "2"
				// gives 2.
				setSpeaker(settings.isChangeableSpeaker() && speaker != -1 ? speaker : Integer.valueOf(settings.getDefaultSpeaker()).intValue()) ;
			} catch (Exception e) {
				// Failures are ignored; the result tells whether an engine was created
			}
		}

		return isInitialized() ;
	}

	/**
	 * Linear, case-insensitive lookup; languageCode must not be null, which initialize ensures by
	 * defaulting to "ja".
	 */
	private static boolean isSupportedLanguage(String languageCode) {
		boolean result = false ;
		for (String code : SUPPORTED_LANGUAGES) {
			if (languageCode.equalsIgnoreCase(code)) {
				result = true ;
				break ;
			}
		}

		return result ;
	}

	/**
	 * Both Chinese scripts share one display name; an unset or unknown code gives an empty string.
	 */
	public static String getLanguageName(Context context) {
		int id = -1 ;
		if (!TextUtils.isEmpty(language)) {
			if (language.equalsIgnoreCase("ja")) {
				id = R.string.mrsw_speech_language_japanese ;
			} else if (language.equalsIgnoreCase("en")) {
				id = R.string.mrsw_speech_language_english ;
			} else if (language.equalsIgnoreCase("ko")) {
				id = R.string.mrsw_speech_language_korean ;
			} else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
				id = R.string.mrsw_speech_language_chinese ;
			} else if (language.equalsIgnoreCase("th")) {
				id = R.string.mrsw_speech_language_thai ;
			} else if (language.equalsIgnoreCase("pt-BR")) {
				id = R.string.mrsw_speech_language_portuguese ;
			} else if (language.equalsIgnoreCase("es")) {
				id = R.string.mrsw_speech_language_spanish ;
			} else if (language.equalsIgnoreCase("id")) {
				id = R.string.mrsw_speech_language_indonesian ;
			} else if (language.equalsIgnoreCase("vi")) {
				id = R.string.mrsw_speech_language_vietnamese ;
			}
		}

		return id != -1 ? context.getString(id) : "" ;
	}

	/**
	 * Files are deleted only when an engine exists, since the keys come from it; the listener and
	 * the success toast run either way.
	 */
	public static boolean deleteVoiceData(Context context, CompletionListener listener) {
		if (isInitialized()) {
			// 登録された音声データを削除する
			for (String path : getVoiceFilePaths(context)) {
				FileUtils.delete2(new File(path)) ;
			}
		}

		if (listener != null) {
			listener.onComplete() ;
		}

		Toast.makeText(context, R.string.mrsw_message_common_success, Toast.LENGTH_SHORT).show() ;

		return false ;
	}

	/**
	 * True when, for each index, the temp dir holds joinPath(name, key); a null name array counts
	 * as present, and fileKeys must be at least as long as fileNames.
	 */
	private static boolean areVoiceFilesPresent(Context context, String[] fileNames, String[] fileKeys) {
		if (fileNames != null) {
			for (int i = 0; i < fileNames.length; i++) {
				String key = FileUtils.joinPath(fileNames[i], fileKeys[i]) ;

				if (!new File(getTempDir(context), key).exists()) {
					return false ;
				}
			}
		}

		return true ;
	}

	/**
	 * Collects absolute paths of every file FileUtils.findFiles returns for each key; a file
	 * matched by two keys is listed twice.
	 */
	private static ArrayList<String> collectFilePaths(Context context, String[] fileKeys) {
		ArrayList<String> result = new ArrayList<String>() ;

		for (String key : fileKeys) {
			for (File file : FileUtils.findFiles(getTempDir(context), key)) {
				result.add(file.getAbsolutePath()) ;
			}
		}

		return result ;
	}

	public static boolean isInitialized() {
		return engine != null ;
	}

	/**
	 * A legacy language is reported not ready without touching the engine; otherwise an engine
	 * must exist because the name and key lists come from it.
	 */
	public static boolean isVoiceDataReady(Context context) {
		return !isLegacyLanguage() && areVoiceFilesPresent(context, getFileNames(), getFileKeys()) ;
	}

	public static ArrayList<String> getVoiceFilePaths(Context context) {
		return collectFilePaths(context, getFileKeys()) ;
	}

	/**
	 * Null when there is no engine or no speaker list; speakers that are neither female nor male
	 * are left out, so the list can be shorter than the speaker array.
	 */
	public static ArrayList<String> getSpeakerGenderNames(Context context) {
		ArrayList<String> result = null ;

		if (isInitialized()) {
			VoiceInfo.Speaker[] speakers = engine.getSpeakers() ;
			if (speakers != null) {
				result = new ArrayList<String>() ;

				for (VoiceInfo.Speaker speaker : speakers) {
					int strId ;

					if (speaker.isFemale()) {
						strId = R.string.mrsw_speech_gender_female ;
					} else if (speaker.isMale()) {
						strId = R.string.mrsw_speech_gender_male ;
					} else {
						continue ;
					}

					result.add(context.getString(strId)) ;
				}
			}
		}

		return result ;
	}

	/**
	 * Reads the current manager, not the cached one: speech is offered only when enabled and the
	 * text is vertical.
	 */
	public static boolean isReady() {
		LibraryManager manager = LibraryManager.getInstance() ;
		return manager.isSpeechEnabled() && manager.getViewerPreferences().isTextModeVertical() ;
	}

	/**
	 * Ignored without an engine or while setPaused(true) holds; the end is passed with
	 * hasEndPosition false, so the engine reads on past it.
	 */
	public static void speakFrom(final Context context, final int startPos, final int endPos) {
		if (isInitialized() && !paused) {
			engine.speakFrom(context, startPos, endPos, false) ;
		}
	}

	/**
	 * 音声データをダウンロードする
	 */
	public static void downloadVoiceData(final Context context, final OnPlaybackListener listener) {
		// Both lists come from the engine, so initialize must have succeeded before a download.
		final String[] fileNames = getFileNames() ;
		final String[] fileKeys = getFileKeys() ;

		// Every result is first forwarded as progress; 0 means success, -10000 cancellation,
		// anything else an error, and currentTask is cleared after each case.
		final OnResourceListener resourceListener = new OnResourceListener() {
			@Override public void onResourceLoaded(int result, String message) {
				listener.onPlaybackProgress(result) ;

				switch (result) {
				case 0:
					// If the engine already reports its data available, the files found by key are
					// deleted before the state change; otherwise success needs isVoiceDataReady to
					// find every file.
					if (engine.isDataAvailable(context)) {
						ArrayList<String> paths = collectFilePaths(context, fileKeys) ;

						if (!paths.isEmpty()) {
							for (String path : paths) {
								FileUtils.delete2(new File(getTempDir(context), path)) ;
							}
						}

						listener.onPlaybackStateChanged() ;
					} else {
						if (!isVoiceDataReady(context)) {
							Toast.makeText(context, R.string.mrsw_message_common_error, Toast.LENGTH_SHORT).show() ;
						} else {
							listener.onPlaybackStateChanged() ;
						}
					}

					break ;
				case -10000:	// cancelled
					Toast.makeText(context, R.string.mrsw_message_common_cancel, Toast.LENGTH_SHORT).show() ;
					break ;
				default:
					Toast.makeText(context, R.string.mrsw_message_common_error, Toast.LENGTH_SHORT).show() ;
					break ;
				}

				currentTask = null ;
			}
		} ;

		ServerConfig config = new ServerConfig(
				VoiceTextEngine.VOICE_URL,
				-1,
				"kaihatsu",
				"vtdb"
		) ;

		// One Pair per file, in getFileNames order: the file name and its name-plus-key path.
		Object[] params = new Object[fileNames.length] ;
		for (int i = 0; i < fileNames.length; i++) {
			String key = FileUtils.joinPath(fileNames[i], fileKeys[i]) ;
			params[i] = new Pair<String, String>(fileNames[i], key) ;
		}

		// Kept so cancelDownload can cancel it until the listener clears it.
		currentTask = new FileDownloadTask(config, getTempDir(context), resourceListener) ;
		HttpUtils.executeParallel(currentTask, params) ;
	}

	public static boolean isLegacyLanguage() {
		boolean result = false ;
		// Before a supported initialize, the open content's language counts, as its viewer passes it.
		LibraryManager manager = LibraryManager.getInstance() ;
		// A non-empty primary language wins over getLanguage, e.g. language null, primary "" and
		// language "th" gives true.
		String current = language != null ? language : (!TextUtils.isEmpty(manager.getPrimaryLanguage()) ? manager.getPrimaryLanguage() : manager.getLanguage()) ;
		for (String code : LEGACY_LANGUAGES) {
			if (code.equalsIgnoreCase(current)) {
				result = true ;
				break ;
			}
		}

		return result ;
	}

	/**
	 * Reports the engine's isEngineReady, and false without an engine.
	 */
	public static boolean isPlaying() {
		return engine != null ? engine.isEngineReady() : false ;
	}

	public static boolean isSpeaking() {
		return isInitialized() ? engine.isSpeaking() : false;
	}

	public static boolean isPaused() {
		return isInitialized() ? engine.isPaused() : false;
	}

	public static void pause() {
		if (isInitialized()) {
			engine.pause() ;
		}
	}

	public static void stopPlayback() {
		if (isInitialized()) {
			engine.stopPlayback() ;
		}
	}

	public static void release() {
		if (engine != null) {
			engine.release() ;
		}
	}

	/**
	 * Affects only later speakFrom calls; it does not pause the running engine.
	 */
	public static void setPaused(boolean pause) {
		paused = pause ;
	}

	public static void setPlaybackListener(EngineControl listener) {
		if (isInitialized()) {
			engine.setPlaybackListener(listener) ;
		}
	}

	/**
	 * 0 without an engine, while pitch and volume below fall back to 1.0.
	 */
	public static double getSpeechRate() {
		return isInitialized() ? engine.getSpeechRate() : 0 ;
	}

	public static void setSpeechRate(double value) {
		if (isInitialized()) {
			engine.setSpeechRate(value) ;
		}
	}

	public static double getPitch() {
		return isInitialized() ? engine.getPitch() : 1.0 ;
	}

	public static double getVolume() {
		return isInitialized() ? engine.getVolume() : 1.0 ;
	}

	/**
	 * Reads preferences rather than the engine, so it works before initialize; -1 means no saved
	 * choice and falls back to the book session's default speaker.
	 */
	public static int getSpeaker() {
		int speaker = library.getViewerPreferences().getSpeechSpeaker() ;

		return speaker == -1 ? Integer.valueOf(library.getBookSession().getOptions().getDefaultSpeaker()).intValue() : speaker ;
	}

	public static void setSpeaker(int no) {
		if (isInitialized()) {
			engine.setSpeaker(no);
		}
	}

	/**
	 * Cancels the running task, then deletes every file found for the engine's keys, so a partial
	 * download is removed; an engine must exist for the key list.
	 */
	public static void cancelDownload(Context context) {
		if (currentTask != null) {
			currentTask.cancel(true) ;
		}

		// ファイル削除
		for (String path : getVoiceFilePaths(context)) {
			FileUtils.delete2(new File(path)) ;
		}
	}

	/**
	 * All voice data lives under <files dir>/Temporary.
	 */
	private static String getTempDir(Context context) {
		return FileUtils.joinPath(context.getFilesDir().getAbsolutePath(), "Temporary") ;
	}

	/**
	 * Requires an engine; used by the download and readiness helpers.
	 */
	private static String[] getFileNames() {
		return engine.getFileNames() ;
	}

	private static String[] getFileKeys() {
		return engine.getFileKeys() ;
	}
}
