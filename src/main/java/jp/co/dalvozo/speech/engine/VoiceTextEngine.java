/*
 * Synthesizes speech with native VoiceText voice libraries and streams the 16 kHz, 16-bit mono PCM
 * output to an AudioTrack. The constructor picks the speaker list for the language, decodes a raw
 * resource into voiceData and creates the track. getLanguageCode loads the selected speaker's
 * voice data. When a user dictionary asset is set, it also copies that asset into dataDir and
 * loads it. speakSegment runs synthesis twice per segment: once to measure its duration and once
 * to write chunks to the track, checking the stop, pause and rate-change flags as it goes. The
 * nested VoiceTextNative class routes each call to the static native class for the language and
 * voice type.
 */
package jp.co.dalvozo.speech.engine;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.BitmapCache;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

import kr.co.voiceware.HIKARI;
import kr.co.voiceware.HONG;
import kr.co.voiceware.HYERYUN;
import kr.co.voiceware.JULIE;
import kr.co.voiceware.RYO;

/**
 * VoiceTextEngine
 */
class VoiceTextEngine extends SpeechEngine {
	private static final String TAG = "e";

	/**
	 * Fixed to the constructor's language; every native call goes through it.
	 */
	private final VoiceTextNative nativeVoice;

	private final String dataDir;
	/**
	 * Set to null once copying the asset fails, so later loads skip the user dictionary.
	 */
	private String userDictAsset;

    static final String VOICE_URL = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? "http://tts.example/voice" : "https://tts.example/voice";

	/**
	 * Decoded raw resource with a trailing zero byte, handed to the native loader; null when the
	 * resource was missing or decoded to nothing.
	 */
	private byte[] voiceData = null;
	/**
	 * Position in voiceInfo.speakers, not the native speaker index; setSpeaker translates one into
	 * the other.
	 */
	private int voiceIndex = 0;
	/**
	 * Position whose voice data is currently loaded; -1 forces getLanguageCode to load again, and
	 * a failed load resets it to -1.
	 */
	private int lastVoiceIndex = -1;

    private VoiceInfo voiceInfo = null;

	/**
	 * Constructor
	 *
	 * @param context Context
	 * @param dataDir データ展開先ディレクトリ
	 * @param userDictAsset ユーザー辞書アセット
	 * @param language 言語
	 * @param callback コールバック
	 */
	VoiceTextEngine(Context context, String dataDir, String userDictAsset, String language, SpeechCallback callback) {
		super(callback);

		nativeVoice = new VoiceTextNative(language);
		this.dataDir = dataDir;
		this.userDictAsset = userDictAsset;
		this.language = language;

        // buildVoiceInfo never returns null, but speakers stays null for a language code other
        // than ja, en, ko or zh, which skips all setup below and leaves audioTrack unset.
        voiceInfo = buildVoiceInfo(notifyStopped());

        if (voiceInfo != null && TextUtils.equals(voiceInfo.type, "voicetext") && voiceInfo.speakers != null) {
            if (voiceInfo.speakers.length > 0) {
                // The first speaker becomes the native voice type, so the unload below targets a
                // concrete voice.
                nativeVoice.setVoiceType(voiceInfo.speakers[0].index);
            }

            // An Error from the native call ends construction early, leaving voiceData and
            // audioTrack unset.
            try {
                nativeVoice.unloadTts();
            }
            catch (Error e) {
                return;
            }

            voiceData = readVoiceData(context, nativeVoice.getEngineType());
            if (voiceData == null) {
                return;
            }

            // The buffer is the platform minimum or 16000 bytes, whichever is larger; 16000 bytes
            // is half a second of this 16 kHz 16-bit mono audio.
            int minBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int bufSize = 16000 < minBufSize ? minBufSize : 16000;

            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    16000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufSize,
                    AudioTrack.MODE_STREAM);
        }
	}

    private static VoiceInfo buildVoiceInfo(String code) {
        // Speaker indexes become native voice types: for ja, 0 selects HIKARI and 1 selects RYO in
        // VoiceTextNative.
        VoiceInfo voiceInfo = new VoiceInfo();

        voiceInfo.type = "voicetext";

        if (code.equals("ja")) {
            voiceInfo.speakers = new VoiceInfo.Speaker[2];
            voiceInfo.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_ja01.dat", "Female", "HIKARI");
            voiceInfo.speakers[1] = new VoiceInfo.Speaker(1, "3.11.15.0_ja02.dat", "Male", "RYO");
        }
        else if (code.equals("en")) {
            voiceInfo.speakers = new VoiceInfo.Speaker[1];
            voiceInfo.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_en01.dat", "Female", null);
        }
        else if (code.equals("ko")) {
            voiceInfo.speakers = new VoiceInfo.Speaker[1];
            voiceInfo.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_ko01.dat", "Female", null);
        }
        else if (code.equals("zh")) {
            voiceInfo.speakers = new VoiceInfo.Speaker[1];
            voiceInfo.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_zh01.dat", "Female", null);
        }

        return voiceInfo;
    }

    /**
     * Returns null when the resource is not found, which includes the id 0 that getEngineType
     * gives for an unsupported language, or when decoding yields no bytes.
     */
    private byte[] readVoiceData(Context context, int resourceId) {
        byte[] voiceData = null;
        InputStream in = null;
        ByteArrayOutputStream bout = null;

        try {
            try {
                in = context.getResources().openRawResource(resourceId);
                bout = new ByteArrayOutputStream();

                MrswMeCLSupporter.decodeMcryptStreamToStream(in, bout);

                if (bout.size() != 0) {
                    // A zero byte is appended after non-empty output before it becomes voiceData.
                    bout.write(0);
                    voiceData = bout.toByteArray();
                }
            }
            catch (Resources.NotFoundException e) {
                // not found
            }
        }
        finally {
            // Both streams are closed on every path, even when decoding throws.
            FileUtils.closeQuietly(bout);
            FileUtils.closeQuietly(in);
        }

        return voiceData;
    }

	private String resolvePath(String file) {
		return FileUtils.joinPath(dataDir, file);
	}

	/**
	 * Native codes -5, -4, 0 and 1 map to 0; any other code maps to -1.
	 */
	private int mapResultCode(int code) {
		int result = -1;
		switch (code) {
		case -5:
		case -4:
		case 0:
		case 1:
			result = 0;
			break;
		}
		return result;
	}

	@Override
	int getLanguageCode(Context context) {
		super.getLanguageCode(context);

		// Loading happens only when the selected speaker changed; repeated calls for the same
		// speaker return 0 at once.
		if (lastVoiceIndex == voiceIndex) {
			return 0;
		}

		// These unload calls run before voiceType changes, so they release the previously selected
		// voice.
		nativeVoice.unloadTts();
		nativeVoice.unloadUserDict(1);

		lastVoiceIndex = voiceIndex;
		nativeVoice.setVoiceType(notifyPaused());

		// TTS読み込み
		if (!startProgress()) {
			lastVoiceIndex = -1;
			// Resetting lastVoiceIndex makes the next call retry the load.
			return -5;
		}

		// UserDic読み込み
		if (reportProgress()) {
			// The dictionary is loaded only after its asset was copied to disk; its load result is
			// ignored and 0 is returned.
			notifyStarted();
		}

		return 0;
	}

	// ネイティブ用ユーザー辞書セット
	private boolean reportProgress() {
		// The asset is copied to dataDir under the name from resetState, for example
		// "ja_userdictionary.csv"; true is returned only when the copy completes.
		if (!TextUtils.isEmpty(userDictAsset)) {
			// アセットファイルから展開
			String filePath = resolvePath(resetState());

			InputStream in = null;
			FileOutputStream out = null;
			try {
				in = BitmapCache.getInstance().openStream(userDictAsset);
				out = new FileOutputStream(filePath);
				FileUtils.copyStream(in, out);
				return true;
			}
			catch (FileNotFoundException e) {
				// Either failure clears userDictAsset, so no later call tries again.
				userDictAsset = null;
			}
			catch (IOException e) {
				userDictAsset = null;
			}
			finally {
				FileUtils.closeQuietly(out);
				FileUtils.closeQuietly(in);
			}
		}
		return false;
	}

	private boolean startProgress() {
		try {
			// When voiceIndex is out of range, notifyPaused gives -1 and the array access throws;
			// that, like a null speakers array, is caught and reported as false.
			String filePath = resolvePath(voiceInfo.speakers[notifyPaused()].dataFile);
			// The native voice loader signals success with 0.
			return nativeVoice.loadTtsData(filePath, voiceData) == 0;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean notifyStarted() {
		if (!TextUtils.isEmpty(userDictAsset)) {
			try {
				String fileName = resolvePath(resetState());
				// The native dictionary loader signals success with 1, unlike the voice loader.
				return nativeVoice.loadUserDict(1, fileName) == 1;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Gives the native speaker index at voiceIndex, or -1 when voiceInfo or its speakers are
	 * missing or the index is out of range.
	 */
	private int notifyPaused() {
		return (voiceInfo != null && voiceInfo.speakers != null && voiceIndex >= 0 && voiceIndex < voiceInfo.speakers.length) ? voiceInfo.speakers[voiceIndex].index : -1;
	}

	/**
	 * Returns the short code from VoiceTextNative: ja, en, ko, zh or "unknown".
	 */
	private String notifyStopped() {
		return nativeVoice.getLangCode();
	}

	/**
	 * ユーザー辞書ファイル名
	 */
	private String resetState() {
		// For example, language zh-Hant gives "zh_userdictionary.csv".
		return String.format("%s_%s", notifyStopped(), "userdictionary.csv");
	}

	@Override
	int speakSegment(String text, int next) {
		synchronized (this) {
			// Japanese text is converted to Shift_JIS bytes and decoded back into a String; a null
			// conversion or a missing charset skips the segment with 0.
			if (nativeVoice.lang.equalsIgnoreCase("ja")) {
				byte[] sjis = MrswMeCLSupporter.unicodeToSJIS(text);
				if (null == sjis) {
					return 0;
				}

				// Shift_JISに変換
				try {
					int byteCount = sjis.length;
					// A trailing zero byte is dropped: for 5 bytes ending in 0, only the first 4
					// are decoded.
					byteCount = (sjis[sjis.length - 1] == 0) ? sjis.length - 1 : byteCount;
					text = new String(sjis, 0, byteCount, "Shift_JIS");
				} catch (UnsupportedEncodingException e) {
					return 0; // not support sjis
				}
			}

			synchronized (this) {
				// Clearing the flag here means only a rate change made during this segment's
				// playback interrupts it.
				rateChanged = false;

				int pit = Math.round((float) volume * 100);
				int spd = Math.round((float) speechRate * 100);
				int vol = Math.round((float) pitch * 100);
				// next is passed as the native pause value and is also the sleep taken after the
				// final chunk.
				nativeVoice.setProsody(pit, spd, vol, next);
				nativeVoice.setCommaPause(pauseDuration);
				int len = 0;
				byte[] buf = null;
				// 全体の再生時間(ms)を算出
				int morphFlag = 0;
				int rtnMorph = 0;
				// First pass: the whole segment is synthesized to total its length without playing
				// it; flag 0 starts the text, flag 1 continues it, and the pass stops when
				// pollBufferResult returns 1.
				while (rtnMorph != 1) {
					buf = nativeVoice.textToBuffer(text, morphFlag);
					rtnMorph = nativeVoice.pollBufferResult();
					if (buf == null) {
						return mapResultCode(rtnMorph);
					}
					// Each buffer adds bytes*1000/32000 ms, because the track plays 32000 bytes
					// per second; a 64000-byte buffer adds 2000 ms.
					len += buf.length * 1000 / 32000;
					morphFlag = 1;
				}
				segmentDuration = len;
				// Text that produced no audio ends the segment without playback.
				if (segmentDuration <= 0) {
					return 0;
				}
				int dataLen = 0;
				int rtn = 0;
				int cnt = 0;
				// 再生データを変換して、オーディオに流す。
				morphFlag = 0;
				// Second pass: synthesis restarts with flag 0 and is played; the loop ends on
				// stop, on a rate change or after the final chunk.
				while (!stopped) {
					if (rateChanged) {
						break;
					}

					// ポーズ時間
					if (paused) {
						// While paused, the loop sleeps in 100 ms steps and keeps its position in
						// the current buffer.
						try {Thread.sleep(100);} catch (InterruptedException e) {}
						continue;
					}

					// A new buffer is fetched only after the current one is fully written; once
					// the buffer whose poll returned 1 is drained, the method sleeps next ms and
					// returns without the flush below.
					if (cnt >= dataLen) {
						if (rtn == 1) {
							try {Thread.sleep(next);} catch (InterruptedException e) {}
							return 0;
						}
						buf = nativeVoice.textToBuffer(text, morphFlag);
						rtn = nativeVoice.pollBufferResult();
						if (buf == null) {
							// エラー時の処理
							return mapResultCode(rtn);
						}
						dataLen = buf.length;
						cnt = 0;
					}

					// At most 4000 bytes go out per step, so the flags are rechecked between
					// chunks: a 9000-byte buffer is written as 4000, 4000 and 1000.
					int size = (dataLen - cnt < 4000) ? dataLen - cnt : 4000;
					if (audioTrack != null) {
						audioTrack.write(buf, cnt, size);
					}
					cnt += size;
					morphFlag = 1;
				}
				// Reached only when the loop exits through stop or a rate change.
				nativeVoice.flush();
			}
		}
		return 0;
	}

	@Override
	void release() {
		super.release();
		// Errors from the native libraries are swallowed; the base release has already run by
		// then.
		try {
			nativeVoice.unloadTts();
			nativeVoice.unloadUserDict(1);
		} catch (Error e) {
			/* */
		}
	}

	@Override
	protected boolean isEngineReady() {
		return true;
	}

	@Override
	boolean isDataAvailable(Context context) {
		return false; // not support
	}

	@Override
	void setSpeaker(int index) {
        // Stores the position of the speaker with this native index; an unknown index leaves the
        // selection unchanged. The next getLanguageCode call loads the new speaker because
        // lastVoiceIndex no longer matches.
        if (voiceInfo != null && voiceInfo.speakers != null) {
            for (int i = 0; i < voiceInfo.speakers.length; ++i) {
                if (voiceInfo.speakers[i].index == index) {
                    voiceIndex = i;
                    break;
                }
            }
        }
	}

	@Override
	String[] getFileKeys() {
		return nativeVoice.getVoiceDbFiles();
	}

    @Override
    String[] getFileNames() {
        String[] fileNames = null;

        // Entry i is the data file of speaker i; null when there are no speakers.
        if (voiceInfo != null && voiceInfo.speakers != null) {
            fileNames = new String[voiceInfo.speakers.length];
            for (int i = 0; i < voiceInfo.speakers.length; ++i) {
                fileNames[i] = voiceInfo.speakers[i].dataFile;
            }
        }

        return fileNames;
    }

    @Override
    VoiceInfo.Speaker[] getSpeakers() {
        return voiceInfo == null ? null : voiceInfo.speakers;
    }

	@Override
	public double getPitch() {
		return 0.5;
	}

	@Override
	public double getVolume() {
		return 4.0;
	}

	/**
	 * VoiceText ネイティブ呼び出し
	 */
	private static class VoiceTextNative {
		/**
		 * Compared ignoring case; zh-Hans and zh-Hant both use HONG.
		 */
		private final String lang;
		/**
		 * Read only for Japanese, where 0 selects HIKARI and 1 selects RYO; any other value,
		 * including the initial -1, makes Japanese calls fall through to the unsupported result.
		 */
		private int voiceType = -1;

		VoiceTextNative(String lang) {
			this.lang = lang;
		}

		int loadUserDict(int dicType, String path) {
			// Any dictionary of this type already loaded is unloaded first, so a second load
			// replaces it.
			unloadUserDict(dicType);
			if (lang.equalsIgnoreCase("ja")) {
				switch (voiceType) {
				case 0:
					return HIKARI.LOADUserDict(dicType, path);
				case 1:
					return RYO.LOADUserDict(dicType, path);
				}
			} else if (lang.equalsIgnoreCase("en")) {
				return JULIE.LOADUserDict(dicType, path);
			} else if (lang.equalsIgnoreCase("ko")) {
				return HYERYUN.LOADUserDict(dicType, path);
			} else if (lang.equalsIgnoreCase("zh-Hans") || lang.equalsIgnoreCase("zh-Hant")) {
				return HONG.LOADUserDict(dicType, path);
			}
			return -4;
		}

		int loadTtsData(String path, byte[] data) {
			if (lang.equalsIgnoreCase("ja")) {
				switch (voiceType) {
				case 0:
					return HIKARI.LOADTTS(path, data);
				case 1:
					return RYO.LOADTTS(path, data);
				}
			} else if (lang.equalsIgnoreCase("en")) {
				return JULIE.LOADTTS(path, data);
			} else if (lang.equalsIgnoreCase("ko")) {
				return HYERYUN.LOADTTS(path, data);
			} else if (lang.equalsIgnoreCase("zh-Hans") || lang.equalsIgnoreCase("zh-Hant")) {
				return HONG.LOADTTS(path, data);
			}
			// 11 is returned for an unsupported language or voice type; startProgress treats
			// anything but 0 as failure.
			return 11;
		}

		String getLangCode() {
			if (lang.equalsIgnoreCase("ja")) {
				return "ja";
			} else if (lang.equalsIgnoreCase("en")) {
				return "en";
			} else if (lang.equalsIgnoreCase("ko")) {
				return "ko";
			} else if (lang.equalsIgnoreCase("zh-Hans")
					|| lang.equalsIgnoreCase("zh-Hant")) {
				return "zh";
			}
			// Any other language yields "unknown", for which buildVoiceInfo creates no speakers.
			return "unknown";
		}

		void setVoiceType(int voiceType) {
			this.voiceType = voiceType;
		}

		void setProsody(int pitch, int speed, int vol, int pause) {
			if (lang.equalsIgnoreCase("ja")) {
				switch (voiceType) {
				case 0:
					HIKARI.SetPitchSpeedVolumePause(pitch, speed, vol, pause);
					// no break
				case 1:
					RYO.SetPitchSpeedVolumePause(pitch, speed, vol, pause);
					break;
				}
			} else if (lang.equalsIgnoreCase("en")) {
				JULIE.SetPitchSpeedVolumePause(pitch, speed, vol, pause);
			} else if (lang.equalsIgnoreCase("ko")) {
				HYERYUN.SetPitchSpeedVolumePause(pitch, speed, vol, pause);
			} else if (lang.equalsIgnoreCase("zh-Hans")
					|| lang.equalsIgnoreCase("zh-Hant")) {
				HONG.SetPitchSpeedVolumePause(pitch, speed, vol, pause);
			}
		}

		/**
		 * Returns the next block of PCM data, or null for an unsupported language or voice type;
		 * the status of the call is read afterwards with pollBufferResult.
		 */
		byte[] textToBuffer(String text, int flag) {
			if (lang.equalsIgnoreCase("ja")) {
				switch (voiceType) {
				case 0:
					return HIKARI.TextToBuffer(HIKARI.O, text, flag, -1, -1, -1, -1, 1, -1);
				case 1:
					return RYO.TextToBuffer(RYO.O, text, flag, -1, -1, -1, -1, 1, -1);
				}
			} else if (lang.equalsIgnoreCase("en")) {
				return JULIE.TextToBuffer(JULIE.O, text, flag, -1, -1, -1, -1, 1, -1);
			} else if (lang.equalsIgnoreCase("ko")) {
				return HYERYUN.TextToBuffer(HYERYUN.O, text, flag, -1, -1, -1, -1, 1, -1);
			} else if (lang.equalsIgnoreCase("zh-Hans") || lang.equalsIgnoreCase("zh-Hant")) {
				return HONG.TextToBuffer(HONG.O, text, flag, -1, -1, -1, -1, 1, -1);
			}
			return null;
		}

		int getEngineType() {
			if (lang.equalsIgnoreCase("ja")) {
				// All four supported languages share one raw resource; 0 means no resource.
				return R.raw.mrsw_vt1;
			} else if (lang.equalsIgnoreCase("en")) {
				return R.raw.mrsw_vt1;
			} else if (lang.equalsIgnoreCase("ko")) {
				return R.raw.mrsw_vt1;
			} else if (lang.equalsIgnoreCase("zh-Hans") || lang.equalsIgnoreCase("zh-Hant")) {
				return R.raw.mrsw_vt1;
			}
			return 0;
		}

		int unloadUserDict(int dicType) {
			if (lang.equalsIgnoreCase("ja")) {
				switch (voiceType) {
				case 0:
					return HIKARI.UNLOADUserDict(dicType);
				case 1:
					return RYO.UNLOADUserDict(dicType);
				}
			} else if (lang.equalsIgnoreCase("en")) {
				return JULIE.UNLOADUserDict(dicType);
			} else if (lang.equalsIgnoreCase("ko")) {
				return HYERYUN.UNLOADUserDict(dicType);
			} else if (lang.equalsIgnoreCase("zh-Hans") || lang.equalsIgnoreCase("zh-Hant")) {
				return HONG.UNLOADUserDict(dicType);
			}
			return -4;
		}

		void setCommaPause(int pause) {
			if (lang.equalsIgnoreCase("ja")) {
				switch (voiceType) {
				case 0:
					HIKARI.SetCommaPause(pause);
					// no break
				case 1:
					RYO.SetCommaPause(pause);
					break;
				}
			} else if (lang.equalsIgnoreCase("en")) {
				JULIE.SetCommaPause(pause);
			} else if (lang.equalsIgnoreCase("ko")) {
				HYERYUN.SetCommaPause(pause);
			} else if (lang.equalsIgnoreCase("zh-Hans") || lang.equalsIgnoreCase("zh-Hant")) {
				HONG.SetCommaPause(pause);
			}
		}

		/**
		 * One database file name per voice; null for an unsupported language.
		 */
		String[] getVoiceDbFiles() {
			if (lang.equalsIgnoreCase("ja")) {
				return new String[]{"tts_single_db_hikari.vtdb", "tts_single_db_ryo.vtdb"};
			} else if (lang.equalsIgnoreCase("en")) {
				return new String[]{"tts_single_db_julie.vtdb"};
			} else if (lang.equalsIgnoreCase("ko")) {
				return new String[]{"tts_single_db_hyeryun.vtdb"};
			} else if (lang.equalsIgnoreCase("zh-Hans") || lang.equalsIgnoreCase("zh-Hant")) {
				return new String[]{"tts_single_db_hong.vtdb"};
			}
			return null;
		}

		void unloadTts() {
			if (lang.equalsIgnoreCase("ja")) {
				switch (voiceType) {
				case 0:
					HIKARI.UNLOADTTS();
					// no break
				case 1:
					RYO.UNLOADTTS();
					break;
				}
			} else if (lang.equalsIgnoreCase("en")) {
				JULIE.UNLOADTTS();
			} else if (lang.equalsIgnoreCase("ko")) {
				HYERYUN.UNLOADTTS();
			} else if (lang.equalsIgnoreCase("zh-Hans") || lang.equalsIgnoreCase("zh-Hant")) {
				HONG.UNLOADTTS();
			}
		}

		// TextToBuffer をフラグ 2 で呼び出す
		void flush() {
			textToBuffer(null, 2);
		}

		/**
		 * speakSegment treats a result of 1 as the end of the current text.
		 */
		int pollBufferResult() {
			if (lang.equalsIgnoreCase("ja")) {
				switch (voiceType) {
				case 0:
					return HIKARI.TextToBufferRTN();
				case 1:
					return RYO.TextToBufferRTN();
				}
			} else if (lang.equalsIgnoreCase("en")) {
				return JULIE.TextToBufferRTN();
			} else if (lang.equalsIgnoreCase("ko")) {
				return HYERYUN.TextToBufferRTN();
			} else if (lang.equalsIgnoreCase("zh-Hans") || lang.equalsIgnoreCase("zh-Hant")) {
				return HONG.TextToBufferRTN();
			}
			// For an unsupported language, textToBuffer returns null and speakSegment passes this
			// -101 to mapResultCode, which yields -1.
			return -101;
		}
	}
}
