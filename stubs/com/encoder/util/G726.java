/*
 * REPLACEMENT for the G.726 core of the native codec library, shared by EncG726 and DecG726.
 * Written from the ITU-T G.726 algorithm for the one rate that the callers ask for: 32 kbit/s,
 * 4 bits a sample (the G.721 tables), on 16-bit linear PCM.
 */
package com.encoder.util;

public class G726 {
	private static final int[] POWER2 = { 1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000,
			0x2000, 0x4000 };
	/** Quantizer decision levels, log2 of the normalized difference. */
	private static final int[] QTAB = { -124, 80, 178, 246, 300, 349, 400, 2048 };
	/** Reconstruction levels, log2 of the quantized difference, by code. */
	private static final int[] DQLN = { -2048, 4, 135, 213, 273, 323, 373, 425, 425, 373, 323, 273, 213, 135, 4,
			-2048 };
	/** Scale factor multipliers W(I), by code. */
	private static final int[] WI = { -12, 18, 41, 64, 112, 198, 355, 1122, 1122, 355, 198, 112, 64, 41, 18, -12 };
	/** Transition functions F(I), by code. */
	private static final int[] FI = { 0, 0, 0, 0x200, 0x200, 0x200, 0x600, 0xE00, 0xE00, 0x600, 0x200, 0x200,
			0x200, 0, 0, 0 };

	private int yl = 34816; // locked scale factor
	private int yu = 544; // unlocked scale factor
	private int dms, dml; // short- and long-term averages of F(I)
	private int ap; // speed control
	private short[] a = new short[2]; // pole coefficients
	private short[] b = new short[6]; // zero coefficients
	private int[] pk = new int[2]; // signs of the last partial reconstructions
	private short[] dq = { 32, 32, 32, 32, 32, 32 }; // last quantized differences, floating format
	private short[] sr = { 32, 32 }; // last reconstructed signals, floating format
	private int td; // tone detected

	/** Encodes one 16-bit sample to a 4-bit code. */
	public int encode(int sample) {
		int sezi = predictorZero();
		int se = (sezi + predictorPole()) >> 1;
		int y = stepSize();
		int i = quantize((sample >> 2) - se, y);
		step(i, y, sezi >> 1, se);
		return i;
	}

	/** Decodes one 4-bit code to a 16-bit sample. */
	public int decode(int code) {
		int sezi = predictorZero();
		int se = (sezi + predictorPole()) >> 1;
		return step(code & 0x0f, stepSize(), sezi >> 1, se) << 2;
	}

	/** Reconstructs the signal from code i and adapts the state to it, as encoder and decoder both do. */
	private int step(int i, int y, int sez, int se) {
		int d = reconstruct((i & 8) != 0, DQLN[i], y);
		int s = d < 0 ? se - (d & 0x3FFF) : se + d;
		update(y, WI[i] << 5, FI[i], d, s, s + sez - se);
		return s;
	}

	private static int quan(int val, int[] table, int size) {
		int i = 0;
		while (i < size && val >= table[i])
			i++;
		return i;
	}

	/** Multiplies a predictor coefficient by a value in the 4-bit exponent, 6-bit mantissa format. */
	private static int fmult(int an, int srn) {
		int anmag = an > 0 ? an : (-an) & 0x1FFF;
		int anexp = quan(anmag, POWER2, 15) - 6;
		int anmant = anmag == 0 ? 32 : anexp >= 0 ? anmag >> anexp : anmag << -anexp;
		int wanexp = anexp + ((srn >> 6) & 0xF) - 13;
		int wanmant = (anmant * (srn & 077) + 0x30) >> 4;
		int retval = wanexp >= 0 ? (wanmant << wanexp) & 0x7FFF : wanmant >> -wanexp;
		return (an ^ srn) < 0 ? -retval : retval;
	}

	private int predictorZero() {
		int sezi = 0;
		for (int i = 0; i < 6; i++)
			sezi += fmult(b[i] >> 2, dq[i]);
		return sezi;
	}

	private int predictorPole() {
		return fmult(a[1] >> 2, sr[1]) + fmult(a[0] >> 2, sr[0]);
	}

	private int stepSize() {
		if (ap >= 256)
			return yu;
		int y = yl >> 6;
		int dif = yu - y;
		int al = ap >> 2;
		if (dif > 0)
			y += (dif * al) >> 6;
		else if (dif < 0)
			y += (dif * al + 0x3F) >> 6;
		return y;
	}

	private static int quantize(int d, int y) {
		int dqm = Math.abs(d);
		int exp = quan(dqm >> 1, POWER2, 15);
		int mant = ((dqm << 7) >> exp) & 0x7F;
		int dln = (exp << 7) + mant - (y >> 2);
		int i = quan(dln, QTAB, 7);
		if (d < 0)
			return 15 - i;
		return i == 0 ? 15 : i;
	}

	private static int reconstruct(boolean sign, int dqln, int y) {
		int dql = dqln + (y >> 2);
		if (dql < 0)
			return sign ? -0x8000 : 0;
		int dex = (dql >> 7) & 15;
		int dqt = 128 + (dql & 127);
		int d = (dqt << 7) >> (14 - dex);
		return sign ? d - 0x8000 : d;
	}

	private static short toFloat(int value) {
		int mag = Math.abs(value);
		int exp = quan(mag, POWER2, 15);
		return (short) ((exp << 6) + ((mag << 6) >> exp) - (value < 0 ? 0x400 : 0));
	}

	private void update(int y, int wi, int fi, int d, int s, int dqsez) {
		int pk0 = dqsez < 0 ? 1 : 0;
		int mag = d & 0x7FFF;

		// transition detector
		int ylint = yl >> 15;
		int ylfrac = (yl >> 10) & 0x1F;
		int thr1 = (32 + ylfrac) << ylint;
		int thr2 = ylint > 9 ? 31 << 10 : thr1;
		int dqthr = (thr2 + (thr2 >> 1)) >> 1;
		boolean tr = td != 0 && mag > dqthr;

		// quantizer scale factor adaptation
		yu = Math.min(5120, Math.max(544, y + ((wi - y) >> 5)));
		yl += yu + ((-yl) >> 6);

		// adaptive predictor coefficients
		int a2p = 0;
		if (tr) {
			a[0] = a[1] = 0;
			b = new short[6];
		} else {
			int pks1 = pk0 ^ pk[0];
			a2p = a[1] - (a[1] >> 7);
			if (dqsez != 0) {
				int fa1 = pks1 != 0 ? a[0] : -a[0];
				if (fa1 < -8191)
					a2p -= 0x100;
				else if (fa1 > 8191)
					a2p += 0xFF;
				else
					a2p += fa1 >> 5;
				if ((pk0 ^ pk[1]) != 0)
					a2p = a2p <= -12160 ? -12288 : a2p >= 12416 ? 12288 : a2p - 0x80;
				else
					a2p = a2p <= -12416 ? -12288 : a2p >= 12160 ? 12288 : a2p + 0x80;
			}
			a[1] = (short) a2p;
			int a1 = a[0] - (a[0] >> 8);
			if (dqsez != 0)
				a1 += pks1 == 0 ? 192 : -192;
			int a1ul = 15360 - a2p;
			a[0] = (short) Math.max(-a1ul, Math.min(a1ul, a1));
			for (int i = 0; i < 6; i++) {
				int bi = b[i] - (b[i] >> 8);
				if (mag != 0)
					bi += (d ^ dq[i]) >= 0 ? 128 : -128;
				b[i] = (short) bi;
			}
		}

		// delay lines, in floating format
		System.arraycopy(dq, 0, dq, 1, 5);
		dq[0] = mag == 0 ? (short) (d >= 0 ? 0x20 : 0xFC20) : toFloat(d >= 0 ? mag : -mag);
		sr[1] = sr[0];
		sr[0] = s == 0 ? 0x20 : s <= -32768 ? (short) 0xFC20 : toFloat(s);
		pk[1] = pk[0];
		pk[0] = pk0;

		// tone detector and adaptation speed control
		td = !tr && a2p < -11776 ? 1 : 0;
		dms += (fi - dms) >> 5;
		dml += ((fi << 2) - dml) >> 7;
		if (tr)
			ap = 256;
		else if (y < 1536 || td == 1 || Math.abs((dms << 2) - dml) >= (dml >> 3))
			ap += (0x200 - ap) >> 4;
		else
			ap += (-ap) >> 4;
	}
}
