package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioProcessTest {
	private static final int RATE = 8000;
	private static final int FREQ = 400; // 20 samples a period at 8000 Hz

	/** A 400 Hz tone of n samples, 16-bit little-endian. */
	static byte[] tone(int n) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++)
			s[i] = (short) (8000 * Math.sin(2 * Math.PI * FREQ * i / RATE));
		return Packet.shortArray2byteArray_Little(s, n);
	}

	/** Asserts that the PCM, past its first quarter, is mostly the tone, at about its level. */
	static void assertTone(String what, byte[] pcm) {
		short[] s = Packet.byteArray2shortArray_Little(pcm, pcm.length);
		int from = s.length / 4, n = (s.length - from) / 20 * 20;
		double re = 0, im = 0, energy = 0;
		for (int i = 0; i < n; i++) {
			double x = s[from + i];
			re += x * Math.cos(2 * Math.PI * FREQ * i / RATE);
			im += x * Math.sin(2 * Math.PI * FREQ * i / RATE);
			energy += x * x;
		}
		double toneShare = (re * re + im * im) * 2 / n / energy;
		double rms = Math.sqrt(energy / n);
		assertTrue(what + ": tone share " + toneShare, toneShare > 0.9);
		assertEquals(what + ": level", 8000 / Math.sqrt(2), rms, 0.2 * 8000 / Math.sqrt(2));
	}

	@Test
	public void encodeAndDecodeGiveTheToneBack() throws Exception {
		AudioProcess audio = new AudioProcess();
		for (int codec : new int[] { 137, 138, 139, 140, 141, 143 }) {
			assertTrue(audio.mEncode.init(codec));
			audio.mDecode.init(codec, RATE, 0, 0);
			int in = audio.mEncode.getInputBufferSize();
			byte[] pcm = tone(in * 25);
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			for (int off = 0; off < pcm.length; off += in) {
				byte[] coded = new byte[audio.mEncode.getOutputBufferSize()];
				int len = audio.mEncode.encode(Arrays.copyOfRange(pcm, off, off + in), in, coded);
				assertTrue(codec + " encodes", len > 0 && len <= in);
				byte[] out = new byte[audio.mDecode.getOutputBufferSize()];
				back.write(out, 0, audio.mDecode.decode(Arrays.copyOf(coded, len), len, out));
			}
			audio.mEncode.UnInit();
			audio.mDecode.UnInit();
			if (codec == 140)
				assertArrayEquals(pcm, back.toByteArray());
			else
				assertTone("codec " + codec, back.toByteArray());
		}
	}

	@Test
	public void decodesMp3AndAac() throws Exception {
		File mp3 = File.createTempFile("tone", ".mp3");
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
				"sine=frequency=" + FREQ + ":sample_rate=" + RATE + ":duration=1", "-af", "volume=1.953", // the source is at 1/8 of full scale
				"-c:a", "libmp3lame", "-b:a", "32k", "-write_xing", "0", "-id3v2_version", "0", mp3.getPath())
				.inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		byte[] data = Files.readAllBytes(mp3.toPath());
		AudioProcess audio = new AudioProcess();
		audio.mDecode.init(142, RATE, 32000, 0);
		byte[] out = new byte[audio.mDecode.getOutputBufferSize()];
		assertTone("mp3", Arrays.copyOf(out, audio.mDecode.decode(data, data.length, out)));
		audio.mDecode.UnInit();

		// Robolectric's MediaCodec hands back what it is given.
		audio.mDecode.init(136, RATE, 0, 0);
		ByteArrayOutputStream drained = new ByteArrayOutputStream();
		byte[] frames = tone(3000);
		for (int off = 0; off < frames.length; off += 200) {
			int len = audio.mDecode.decode(Arrays.copyOfRange(frames, off, off + 200), 200, out);
			drained.write(out, 0, len);
		}
		for (int i = 0; i < 3 && drained.size() < frames.length; i++)
			drained.write(out, 0, audio.mDecode.decode(new byte[0], 0, out));
		assertArrayEquals(frames, drained.toByteArray());
	}

	@Test
	public void unknownCodecIsRefused() {
		AudioProcess audio = new AudioProcess();
		assertFalse(audio.mEncode.init(99));
		assertEquals(0, audio.mEncode.encode(tone(160), 320, new byte[640]));
	}
}
