/*
 * Speaks text through the platform TextToSpeech service in a locale derived from the engine's
 * language code. getLanguageCode creates the service lazily. Because the service starts up
 * asynchronously, onInit applies the locale and the stored settings, or calls callback.onFinished
 * when the locale is unavailable. speakSegment queues one utterance and blocks its calling thread,
 * polling isSpeaking until playback ends. stopPlayback and release halt or shut down the shared
 * tts instance.
 */
package jp.co.dalvozo.speech.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

import jp.co.dalvozo.common.support.DeviceUtils;

/**
 * AndroidTtsEngine
 */
class AndroidTtsEngine extends SpeechEngine implements TextToSpeech.OnInitListener {
	/**
	 * Every utterance uses this one id, and the progress listener ignores ids, so it never needs
	 * to be unique.
	 */
	private static final String UTTERANCE_ID = "f";

	private final Locale locale;

	/**
	 * Null until the first getLanguageCode call and again after release; speakSegment dereferences
	 * it without a check, so getLanguageCode must run first.
	 */
	private TextToSpeech tts;

	/**
	 * Constructor
	 *
	 * @param language 言語
	 * @param callback コールバック
	 */
	AndroidTtsEngine(String language, SpeechCallback callback) {
		super(callback);

		this.language = language;
		locale = toLocale(language);
	}

	/**
	 * Locale
	 */
	private static Locale toLocale(String code) {
		// A null or empty code gives Japanese; any code not matched below gives US English;
		// matching ignores case.
		if (TextUtils.isEmpty(code)) {
			return Locale.JAPAN;

		} else if (code.equalsIgnoreCase("ja")) {
			return Locale.JAPAN;

		} else if (code.equalsIgnoreCase("ko")) {
			return Locale.KOREA;

		} else if (code.equalsIgnoreCase("zh-Hans")) {
			return Locale.CHINA;

		} else if (code.equalsIgnoreCase("zh-Hant")) {
			return Locale.TRADITIONAL_CHINESE;

		} else if (code.equalsIgnoreCase("th")) {
			return new Locale("th");

		} else if (code.equalsIgnoreCase("pt-BR")) {
			// The region is dropped, so "pt-BR" yields plain Portuguese.
			return new Locale("pt");

		} else if (code.equalsIgnoreCase("es")) {
			return new Locale("es");

		} else if (code.equalsIgnoreCase("id")) {
			// Indonesian is built from the legacy ISO 639 code "in" rather than "id".
			return new Locale("in");

		} else if (code.equalsIgnoreCase("vi")) {
			return new Locale("vi");
		}

		return Locale.US;
	}

	@Override
	int getLanguageCode(Context context) {
		super.getLanguageCode(context);
		// The first call only creates the service, and whether the locale is supported is learned
		// later in onInit; later calls check it at once and call onFinished when the result is
		// negative; either way 0 is returned.
		if (tts == null) {
			tts = new TextToSpeech(context, this);
			// These callbacks do nothing; completion is detected by polling isSpeaking in
			// speakSegment instead.
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
					/* do nothing */
				}

				@Override
				public void onDone(String utteranceId) {
					/* do nothing */
				}

				@Override
				public void onError(String utteranceId) {
					/* do nothing */
				}
			});

		} else {
			if (tts.isLanguageAvailable(locale) < 0) {
				callback.onFinished();
			}
		}
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	int speakSegment(String text, int next) {
		// A negative availability result gives -1; every other path returns 0, even when the speak
		// call itself fails.
		if (tts.isLanguageAvailable(locale) >= 0) {
			int result = -1;
			// API 21 and later take the utterance id directly; older releases pass the music
			// stream and the id through a parameter map.
			if (DeviceUtils.isLollipopOrLater()) {
				result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
			} else {
				@SuppressWarnings("deprecation") HashMap<String, String> myHashAlarm = new HashMap<>();
				myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
						String.valueOf(AudioManager.STREAM_MUSIC));
				myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID);
				@SuppressWarnings("deprecation")
				int api = TextToSpeech.QUEUE_FLUSH;
				result = tts.speak(text, api, myHashAlarm);
			}

			if (result == TextToSpeech.SUCCESS) {
				boolean isSpeeching = true;
				// The first isSpeaking check comes only after pauseDuration ms; after that the
				// loop polls every 10 ms and ends when speech stops, when stopPlayback halts it,
				// or when release sets tts to null.
				try { Thread.sleep(pauseDuration); } catch ( InterruptedException e ) { /* */ }
				while (isSpeeching) {
					if (tts == null || !tts.isSpeaking()) {
						isSpeeching = false;
					}
					if(isSpeeching){
						try { Thread.sleep(10); } catch ( InterruptedException e ) { /* */ }
					}
				}
				return 0;
			}
			return 0;

		} else {
			// error not available speech
			return -1;
		}
	}

	@Override
	void release() {
		super.release();
		// Stopping before shutdown ends any utterance in progress; clearing tts lets the polling
		// loop exit and lets a later getLanguageCode create a fresh service.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	@Override
	void setVolume(double volume) {
		this.volume = (float) volume;
		if (tts != null) {
			tts.setPitch((float) this.volume);
		}
	}

	@Override
	void setSpeechRate(double rate) {
		// Stored even before the service exists, so onInit can apply it after initialization.
		this.speechRate = rate;
		if (tts != null) {
			tts.setSpeechRate((float) speechRate);
		}

	}

	@Override
	protected boolean isEngineReady() {
		// Ready only once the service exists and reports the locale as available.
		return tts != null && tts.isLanguageAvailable(locale) >= 0;
	}

	@Override
	boolean isDataAvailable(Context context) {
		return false; // not support
	}

	@Override
	void setSpeaker(int index) {
		/* do nothing */
	}

	@Override
	String[] getFileKeys() {
		return null; // not support
	}

    @Override
    String[] getFileNames() {
        return null; // not support
    }

	@Override
	VoiceInfo.Speaker[] getSpeakers() {
		return null; // not support
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		// Halting speech makes isSpeaking false, which frees the thread blocked in speakSegment.
		if (tts != null) {
			tts.stop();
		}
	}

	@Override
	public double getPitch() {
		return 0.5;
	}

	@Override
	public double getVolume() {
        return 4;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// On success the locale is set and the volume and rate stored earlier are applied.
			if (tts.isLanguageAvailable(locale) >= 0) {
				tts.setLanguage(locale);
				tts.setPitch((float) this.volume);
				tts.setSpeechRate((float) speechRate);
			} else {
				callback.onFinished();
			}
		}
	}
}
