/*
 * REPLACEMENT for the native codec wrapper, with the static members that AudioProcess calls:
 * MPEG audio through javazoom's JLayer, to 16-bit little-endian PCM. The stream runs on from call
 * to call, as layer III frames lean on the ones before.
 */
package com.decoder.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class DecMp3 {
	private static Decoder sDecoder;
	private static Bitstream sBitstream;
	private static Input sInput;

	/** The bytes given so far and not yet read by the bitstream; empty reads as the end for now. */
	private static class Input extends InputStream {
		private byte[] mBuf = new byte[0];
		private int mPos;

		synchronized void add(byte[] data, int size) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(mBuf, mPos, mBuf.length - mPos);
			out.write(data, 0, size);
			mBuf = out.toByteArray();
			mPos = 0;
		}

		@Override
		public synchronized int read() {
			return mPos < mBuf.length ? mBuf[mPos++] & 0xff : -1;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) {
			if (len > 0 && mPos >= mBuf.length)
				return -1;
			len = Math.min(len, mBuf.length - mPos);
			System.arraycopy(mBuf, mPos, b, off, len);
			mPos += len;
			return len;
		}
	}

	public static int InitDecoder(int sampleRate, int bitRate) {
		sDecoder = new Decoder();
		sInput = new Input();
		sBitstream = null;
		return 1;
	}

	public static void UninitDecoder() {
		sDecoder = null;
		sBitstream = null;
		sInput = null;
	}

	/** Decodes the whole frames given so far; returns the PCM bytes written, at most out.length. */
	public static int Decode(byte[] in, int inSize, byte[] out) {
		int len = 0;
		sInput.add(in, inSize);
		if (sBitstream == null)
			sBitstream = new Bitstream(sInput);
		try {
			Header header;
			while ((header = sBitstream.readFrame()) != null) {
				SampleBuffer pcm = (SampleBuffer) sDecoder.decodeFrame(header, sBitstream);
				short[] samples = pcm.getBuffer();
				for (int i = 0; i < pcm.getBufferLength() && len + 1 < out.length; i++) {
					out[len++] = (byte) samples[i];
					out[len++] = (byte) (samples[i] >> 8);
				}
				sBitstream.closeFrame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return len;
	}
}
