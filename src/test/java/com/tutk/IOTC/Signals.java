package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Test tones, and a check that PCM holds one. */
public class Signals {
	public static final int RATE = 8000;
	public static final int FREQ = 400; // 20 samples a period at 8000 Hz

	/** A 400 Hz tone of n samples at 8000 Hz, 16-bit little-endian. */
	public static byte[] tone(int n) {
		return tone(n, RATE);
	}

	public static byte[] tone(int n, int rate) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++)
			s[i] = (short) (8000 * Math.sin(2 * Math.PI * FREQ * i / rate));
		return Packet.shortArray2byteArray_Little(s, n);
	}

	/** Asserts that the PCM, past its first quarter, is mostly the tone, at about its level. */
	public static void assertTone(String what, byte[] pcm) {
		short[] s = Packet.byteArray2shortArray_Little(pcm, pcm.length);
		// The first quarter is skipped to leave out codec start-up. n is rounded down to whole
		// 20-sample periods, so the sums below are exact for a pure tone.
		int from = s.length / 4, n = (s.length - from) / 20 * 20;
		double re = 0, im = 0, energy = 0;
		for (int i = 0; i < n; i++) {
			double x = s[from + i];
			re += x * Math.cos(2 * Math.PI * FREQ * i / RATE);
			im += x * Math.sin(2 * Math.PI * FREQ * i / RATE);
			energy += x * x;
		}
		// For a pure sine of amplitude A over n samples, re² + im² = (A n / 2)² and energy = A² n
		// / 2, so the share is 1.
		double toneShare = (re * re + im * im) * 2 / n / energy;
		double rms = Math.sqrt(energy / n);
		assertTrue(what + ": tone share " + toneShare, toneShare > 0.9);
		// The level must be within 20% of 5657.
		assertEquals(what + ": level", 8000 / Math.sqrt(2), rms, 0.2 * 8000 / Math.sqrt(2));
	}

	/** Runs a tool of this machine (ffmpeg, ffprobe) and returns what it printed. */
	public static byte[] run(String... command) throws Exception {
		// The tool's stderr goes to the test's. stdout is read in full before waitFor, so a full
		// pipe cannot stall the tool.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			in.transferTo(out);
		}
		// A non-zero exit fails the test, with the command line as the message.
		assertEquals(String.join(" ", command), 0, process.waitFor());
		return out.toByteArray();
	}
}
