/*
 * REPLACEMENT for the native codec wrapper, with the static members that AudioProcess calls.
 * G.711: flag 1 is mu-law, flag 0 is A-law. G.726: g726_dec_state_create(0, 2) is 32 kbit/s to
 * 16-bit linear PCM, as EncG726 says.
 */
package com.decoder.util;

import com.encoder.util.G726;
import com.tutk.IOTC.Packet;

public class DecG726 {
	private static G726 sState;

	public static int g726_dec_state_create(byte law, byte rate) {
		if (law != 0 || rate != 2)
			return -1;
		sState = new G726();
		return 1;
	}

	public static void g726_dec_state_destroy() {
		sState = null;
	}

	public static int g726_decode(byte[] in, int inSize, byte[] out, long[] outLen) {
		short[] pcm = new short[sState == null ? 0 : inSize * 2];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (short) Math.max(-32768, Math.min(32767, sState.decode(in[i / 2] >> ((i & 1) * 4))));
		System.arraycopy(Packet.shortArray2byteArray_Little(pcm, pcm.length), 0, out, 0, pcm.length * 2);
		outLen[0] = pcm.length * 2;
		return (int) outLen[0];
	}

	public static int g711_decode(byte[] out, byte[] in, int inSize, int flag) {
		short[] pcm = new short[inSize];
		for (int i = 0; i < inSize; i++)
			pcm[i] = (short) (flag == 1 ? ulaw2linear(in[i] & 0xff) : alaw2linear(in[i] & 0xff));
		System.arraycopy(Packet.shortArray2byteArray_Little(pcm, inSize), 0, out, 0, inSize * 2);
		return inSize * 2;
	}

	private static int ulaw2linear(int u) {
		u = ~u & 0xff;
		int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
	}

	private static int alaw2linear(int a) {
		a ^= 0x55;
		int seg = (a & 0x70) >> 4;
		int t = ((a & 0x0f) << 4) + (seg == 0 ? 8 : 0x108);
		if (seg > 1)
			t <<= seg - 1;
		return (a & 0x80) != 0 ? t : -t;
	}
}
