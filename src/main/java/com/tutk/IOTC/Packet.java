/*
 * Converts little-endian byte arrays to and from 16-bit shorts, and reads a 32-bit int at an
 * offset.
 */
package com.tutk.IOTC;

/**
 * Conversions between bytes and numbers, all little-endian.
 */
public class Packet {
	public static short[] byteArray2shortArray_Little(byte[] data, int len) {
		short[] out = new short[len / 2];
		for (int i = 0; i < out.length; i++) {
			// Only the low byte is masked, so the high byte keeps its sign: bytes 0x00, 0x80 give
			// -32768. An odd len drops the last byte.
			out[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
		}
		return out;
	}

	public static byte[] shortArray2byteArray_Little(short[] data, int len) {
		byte[] out = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			out[2 * i] = (byte) data[i];
			out[2 * i + 1] = (byte) (data[i] >> 8);
		}
		return out;
	}

	public static int byteArrayToInt_Little(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
				| (data[offset + 3] & 0xff) << 24;
	}
}
