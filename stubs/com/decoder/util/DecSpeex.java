/*
 * REPLACEMENT for the native codec wrapper, with the static members that AudioProcess calls:
 * Speex narrowband through org.xiph.speex, one frame a call.
 */
package com.decoder.util;

import org.xiph.speex.SpeexDecoder;

public class DecSpeex {
	private static SpeexDecoder sDecoder;

	public static int InitDecoder(int sampleRate) {
		sDecoder = new SpeexDecoder();
		return sDecoder.init(0, sampleRate, 1, true) ? 1 : -1;
	}

	public static void UninitDecoder() {
		sDecoder = null;
	}

	/** Decodes one frame into out; returns the samples written, or -1 on a corrupt frame. */
	public static int Decode(byte[] in, int inSize, short[] out) {
		try {
			sDecoder.processData(in, 0, inSize);
			return sDecoder.getProcessedData(out, 0);
		} catch (java.io.StreamCorruptedException e) {
			return -1;
		}
	}
}
