package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * IO control messages to the camera. Ints are little-endian.
 */
public class AVIOCTRLDEFs {

	/** 2130706434: the client is ready to receive on a channel. 8 bytes: int channel, 4 reserved. */
	public static class SMsgAVIoctrlSetClientRecvReadyReq {
		public static byte[] parseContent(int channel) {
			// Only the first 4 bytes are written; the other 4 stay zero. For example, channel 1
			// gives 01 00 00 00 00 00 00 00.
			return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).array();
		}
	}

	/**
	 * 2130706436: download a file. 80 bytes: int channel, the path in 72 zero-padded bytes, byte
	 * purpose, 3 reserved. The reply, 2130706437, holds int camera channel, int AV channel to
	 * download on, byte purpose echoed, 3 reserved.
	 */
	public static class SMsgAVIoctrlDownloadReq {
		public static byte[] parseContent(int channel, String path, byte purpose) {
			byte[] name = path.getBytes();
			ByteBuffer bb = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN).putInt(channel);
			// Path bytes use the platform charset. A path longer than 72 bytes is cut to 72, and
			// one of exactly 72 gets no terminating zero.
			bb.put(name, 0, Math.min(name.length, 72));
			// The purpose byte goes at absolute offset 76 (4 + 72), whatever the path length.
			return bb.put(76, purpose).array();
		}
	}
}
