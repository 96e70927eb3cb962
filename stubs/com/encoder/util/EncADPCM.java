/*
 * REPLACEMENT for the native codec wrapper, with the static members that AudioProcess calls:
 * IMA ADPCM at 4 bits a sample, 640 PCM bytes to 160.
 */
package com.encoder.util;

public class EncADPCM {
	private static ImaAdpcm sState = new ImaAdpcm();

	public static int ResetEncoder() {
		sState = new ImaAdpcm();
		return 1;
	}

	public static int Encode(byte[] in, int inSize, byte[] out) {
		return sState.encode(in, inSize, out);
	}
}
