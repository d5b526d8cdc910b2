/*
 * Stand-in for the VoiceText TTS SDK (kr.co.voiceware), which no registry serves. Each voice class
 * (HIKARI, RYO, JULIE, HYERYUN, HONG) has these static calls. A voice loads only with its voice
 * database file and the SDK's data blob; once loaded it "speaks" silence: 16 kHz mono 16-bit PCM,
 * about 125 ms a character at speed 100, in chunks of at most half a second. The five voices share
 * one engine state, as they would share one native library.
 */
package kr.co.voiceware;

import java.io.File;

abstract class VoiceTextVoice {
	/** Output format handed back to TextToBuffer. */
	public static int O = 0;

	private static final int CHUNK = 16000;

	private static String database = null;
	private static int speed = 100;
	private static int remaining = 0;
	private static int result = 0;

	/** 0 when the voice database exists and the data blob is given; -1 otherwise. */
	public static int LOADTTS(String databasePath, byte[] data) {
		if (databasePath == null || !new File(databasePath).isFile() || data == null || data.length == 0) {
			return -1;
		}
		database = databasePath;
		return 0;
	}

	public static void UNLOADTTS() {
		database = null;
		remaining = 0;
	}

	/** 1 when a voice is loaded and the dictionary file exists. */
	public static int LOADUserDict(int type, String path) {
		return database != null && path != null && new File(path).isFile() ? 1 : 0;
	}

	public static int UNLOADUserDict(int type) {
		return 1;
	}

	public static void SetPitchSpeedVolumePause(int pitch, int speed, int volume, int pause) {
		VoiceTextVoice.speed = speed > 0 ? speed : 100;
	}

	public static void SetCommaPause(int pause) {
	}

	/**
	 * Flag 0 starts a text, 1 continues it and 2 drops what is left. Answers the next chunk, or null
	 * when there is none; TextToBufferRTN then tells 1 for the last chunk, 0 for more and -1 when no
	 * voice is loaded.
	 */
	public static byte[] TextToBuffer(int format, String text, int flag, int a, int b, int c, int d, int e, int f) {
		if (flag == 2 || database == null) {
			remaining = 0;
			result = database == null ? -1 : 1;
			return null;
		}
		if (flag == 0) {
			remaining = (text != null ? text.length() : 0) * 4000 * 100 / speed / 2 * 2;
		}
		if (remaining <= 0) {
			result = 1;
			return null;
		}
		byte[] chunk = new byte[Math.min(remaining, CHUNK)];
		remaining -= chunk.length;
		result = remaining == 0 ? 1 : 0;
		return chunk;
	}

	public static int TextToBufferRTN() {
		return result;
	}
}
