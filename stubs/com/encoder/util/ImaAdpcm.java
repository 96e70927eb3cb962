/*
 * REPLACEMENT for the IMA ADPCM core of the native codec library, shared by EncADPCM and DecADPCM:
 * 4 bits a sample, two codes a byte, the first in the low nibble.
 */
package com.encoder.util;

import com.tutk.IOTC.Packet;

public class ImaAdpcm {
	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8 };
	private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
			41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
			371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
			2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442,
			11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	private int mPredicted;
	private int mIndex;

	/** Packs 16-bit little-endian samples into codes; returns the bytes written. */
	public int encode(byte[] in, int inSize, byte[] out) {
		short[] pcm = Packet.byteArray2shortArray_Little(in, inSize);
		for (int i = 0; i < pcm.length; i++) {
			int step = STEP_TABLE[mIndex];
			int diff = pcm[i] - mPredicted;
			int code = diff < 0 ? 8 : 0;
			diff = Math.abs(diff);
			for (int bit = 4; bit > 0; bit >>= 1) {
				if (diff >= step) {
					code |= bit;
					diff -= step;
				}
				step >>= 1;
			}
			next(code);
			out[i / 2] = (byte) ((i & 1) == 0 ? code : (out[i / 2] & 0x0f) | (code << 4));
		}
		return (pcm.length + 1) / 2;
	}

	/** Unpacks codes into 16-bit little-endian samples; returns the bytes written. */
	public int decode(byte[] in, int inSize, byte[] out) {
		short[] pcm = new short[inSize * 2];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (short) next((in[i / 2] >> ((i & 1) * 4)) & 0x0f);
		System.arraycopy(Packet.shortArray2byteArray_Little(pcm, pcm.length), 0, out, 0, inSize * 4);
		return inSize * 4;
	}

	/** Adapts the predictor and step to one code, as encoder and decoder both do; returns the new sample. */
	private int next(int code) {
		int step = STEP_TABLE[mIndex];
		int diff = step >> 3;
		if ((code & 4) != 0)
			diff += step;
		if ((code & 2) != 0)
			diff += step >> 1;
		if ((code & 1) != 0)
			diff += step >> 2;
		mPredicted += (code & 8) != 0 ? -diff : diff;
		mPredicted = Math.max(-32768, Math.min(32767, mPredicted));
		mIndex = Math.max(0, Math.min(88, mIndex + INDEX_TABLE[code & 7]));
		return mPredicted;
	}
}
