/*
 * REPLACEMENT for the native codec wrapper, with the static members that AudioProcess calls:
 * IMA ADPCM at 4 bits a sample, 160 bytes to 640 PCM bytes.
 */
package com.decoder.util;

import com.encoder.util.ImaAdpcm;

public class DecADPCM {
	private static ImaAdpcm sState = new ImaAdpcm();

	public static int ResetDecoder() {
		sState = new ImaAdpcm();
		return 1;
	}

	public static int Decode(byte[] in, int inSize, byte[] out) {
		return sState.decode(in, inSize, out);
	}
}
