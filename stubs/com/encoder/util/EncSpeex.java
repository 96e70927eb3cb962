/*
 * REPLACEMENT for the native codec wrapper, with the static members that AudioProcess calls:
 * Speex narrowband at 8000 Hz through org.xiph.speex; quality 8 gives 38 bytes a 160-sample frame.
 */
package com.encoder.util;

import org.xiph.speex.SpeexEncoder;

public class EncSpeex {
	private static SpeexEncoder sEncoder;

	public static int InitEncoder(int quality) {
		sEncoder = new SpeexEncoder();
		return sEncoder.init(0, quality, 8000, 1) ? 1 : -1;
	}

	public static void UninitEncoder() {
		sEncoder = null;
	}

	/** Encodes whole frames of samples; returns the bytes written. */
	public static int Encode(short[] in, int len, byte[] out) {
		int size = 0;
		int frame = sEncoder.getFrameSize();
		for (int off = 0; off + frame <= len; off += frame) {
			sEncoder.processData(in, off, frame);
			size += sEncoder.getProcessedData(out, size);
		}
		return size;
	}
}
