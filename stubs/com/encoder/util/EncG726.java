/*
 * REPLACEMENT for the native codec wrapper, with the static members that AudioProcess calls.
 * G.711: flag 1 is mu-law, flag 0 is A-law, one byte a 16-bit little-endian sample.
 * G.726: g726_enc_state_create(0, 2) picks 16-bit linear PCM in and rate 2 of 16, 24, 32 and
 * 40 kbit/s, that is 32 kbit/s: 4 bits a sample, two codes a byte, the first in the low nibble.
 */
package com.encoder.util;

import com.tutk.IOTC.Packet;

public class EncG726 {
	private static G726 sState;

	public static int g726_enc_state_create(byte law, byte rate) {
		if (law != 0 || rate != 2)
			return -1;
		sState = new G726();
		return 1;
	}

	public static void g726_enc_state_destroy() {
		sState = null;
	}

	public static int g726_encode(byte[] in, int inSize, byte[] out, long[] outLen) {
		short[] pcm = Packet.byteArray2shortArray_Little(in, inSize);
		for (int i = 0; sState != null && i < pcm.length; i++) {
			int code = sState.encode(pcm[i]);
			out[i / 2] = (byte) ((i & 1) == 0 ? code : (out[i / 2] & 0x0f) | (code << 4));
		}
		outLen[0] = sState == null ? 0 : (pcm.length + 1) / 2;
		return (int) outLen[0];
	}

	public static int g711_encode(byte[] out, byte[] in, int inSize, int flag) {
		short[] pcm = Packet.byteArray2shortArray_Little(in, inSize);
		for (int i = 0; i < pcm.length; i++)
			out[i] = (byte) (flag == 1 ? linear2ulaw(pcm[i]) : linear2alaw(pcm[i]));
		return pcm.length;
	}

	private static int linear2ulaw(int pcm) {
		int sign = pcm < 0 ? 0x80 : 0;
		int mag = Math.min(Math.abs(pcm), 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (mag & mask) == 0 && exp > 0; mask >>= 1)
			exp--;
		return ~(sign | (exp << 4) | ((mag >> (exp + 3)) & 0x0f)) & 0xff;
	}

	private static int linear2alaw(int pcm) {
		int val = pcm >> 3;
		int mask = 0xD5;
		if (val < 0) {
			mask = 0x55;
			val = -val - 1;
		}
		int seg = 0;
		while (seg < 8 && val >= (0x20 << seg))
			seg++;
		if (seg >= 8)
			return 0x7F ^ mask;
		return ((seg << 4) | ((seg < 2 ? val >> 1 : val >> seg) & 0x0f)) ^ mask;
	}
}
