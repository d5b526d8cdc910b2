/*
 * Plays a silent 500 ms WAV file through OpenSLESPlayer and checks its duration, its position at
 * the end, that playback stops, and that the completion listener runs exactly once. writeWav
 * builds the file in a temporary folder. The test sleeps past the file's length on its own thread,
 * then advances the main looper by 200 ms before counting completions. The player is released at
 * the end.
 */
package jp.co.dalvozo.opensles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// libmecl binds to one sandbox a JVM: its tests share the viewer tests' NATIVE graphics sandbox.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenSLESPlayerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void playsAFileToItsEndAndReportsCompletion() throws Exception {
		// 500 ms of 16 kHz mono 16-bit audio is 16000 samples a second × 2 bytes × 0.5 s = 16000
		// data bytes.
		File wav = writeWav(folder.newFile("tone.wav"), 500);
		final int[] completions = new int[1];
		OpenSLESPlayer player = new OpenSLESPlayer();
		player.setOnCompletionListener(new SimplePlayer.OnCompletionListener() {
			@Override
			public void onCompletion(SimplePlayer mp) {
				completions[0]++;
			}
		});

		player.setDataSource(wav.getPath());
		player.prepare();
		player.start();

		assertTrue(player.isPlaying());
		assertEquals(500, player.getDuration());
		// 700 ms leaves 200 ms of margin over the 500 ms length.
		Thread.sleep(700);
		// Once finished, the position stays at the full length.
		assertEquals(500, player.getCurrentPosition());
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, completions[0]);
		player.release();
	}

	/** A silent 16 kHz mono 16-bit WAV file of the given length. */
	private static File writeWav(File file, int milliseconds) throws IOException {
		// Multiplying before dividing keeps whole milliseconds: 16000 × 2 × 500 / 1000 = 16000;
		// the int product overflows past about 67108 ms, where 32000 × ms exceeds 2^31.
		int dataSize = 16000 * 2 * milliseconds / 1000;
		// The 44-byte RIFF/WAVE header, in little-endian as the format requires.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file size minus 8: the 36 header bytes after this field plus the
		// data.
		header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataSize).put("WAVEfmt ".getBytes("US-ASCII"));
		// fmt chunk of 16 bytes: format 1 (PCM), 1 channel, 16000 Hz, and a byte rate of 16000 × 1
		// channel × 2 bytes = 32000.
		header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000);
		// Block align is 2 bytes for one 16-bit mono sample, then 16 bits per sample, then the
		// data chunk header with its size.
		header.putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(dataSize);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(header.array());
			// A zero-filled array is silence in 16-bit PCM.
			out.write(new byte[dataSize]);
		} finally {
			out.close();
		}
		return file;
	}
}
