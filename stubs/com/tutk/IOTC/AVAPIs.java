/*
 * STAND-IN, not the real library: replaces the native AV library in process and plays the camera
 * at the far end. A download request (2130706436) arms the session's one download channel with the
 * file that the path names on this machine and is answered (2130706437) about 100 ms later, as
 * across a network; a path that names no readable file is answered with channel -1. A receive-ready
 * request (2130706434) streams the armed file from its start, readable about 100 ms later, in
 * chunks of at most 64 KiB: the first chunk is the 72-byte path field and the file's first bytes;
 * frame info byte 12 flags the first chunk, byte 13 the last. AV indexes count up from 0 and are
 * never reused; any account is taken.
 */
package com.tutk.IOTC;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public class AVAPIs {
	static final int ERR_INVALID = -1;
	static final int ERR_TIMEOUT = -2;
	static final int ERR_NO_DATA = -3;
	private static final int CHUNK_SIZE = 64 * 1024;
	private static final int PATH_SIZE = 72;
	private static final int REPLY_DELAY_MS = 100;
	private static final int DOWNLOAD_CHANNEL = 1;

	static final Object LOCK = new Object();
	static final HashMap<Integer, Session> sSessions = new HashMap<Integer, Session>();
	private static final HashMap<Integer, Client> sClients = new HashMap<Integer, Client>();
	private static int sNextAVIndex = 0;

	static class Session {
		/** Per channel: the file armed there, and the stream of it being sent. */
		final HashMap<Integer, File> armed = new HashMap<Integer, File>();
		final HashMap<Integer, Stream> streams = new HashMap<Integer, Stream>();
	}

	private static class Stream {
		final LinkedList<byte[]> chunks = new LinkedList<byte[]>();
		final long readyAt = System.currentTimeMillis() + REPLY_DELAY_MS;
		int frameNo;
	}

	private static class Reply {
		final long readyAt = System.currentTimeMillis() + REPLY_DELAY_MS;
		final int type;
		final byte[] data;

		Reply(int type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	private static class Client {
		final Session session;
		final int channel;
		final LinkedList<Reply> replies = new LinkedList<Reply>();

		Client(Session session, int channel) {
			this.session = session;
			this.channel = channel;
		}
	}

	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType,
			int channel, int[] resend) {
		synchronized (LOCK) {
			Session session = sSessions.get(sid);
			if (session == null || (channel != 0 && !session.armed.containsKey(channel)))
				return ERR_INVALID;
			sClients.put(sNextAVIndex, new Client(session, channel));
			return sNextAVIndex++;
		}
	}

	public static void avClientStop(int avIndex) {
		synchronized (LOCK) {
			sClients.remove(avIndex);
			LOCK.notifyAll();
		}
	}

	public static int avSendIOCtrl(int avIndex, int type, byte[] data, int size) {
		synchronized (LOCK) {
			Client client = sClients.get(avIndex);
			if (client == null || !sSessions.containsValue(client.session))
				return ERR_INVALID;
			if (type == 2130706436 && size >= 77) {
				int end = 4;
				while (end < 4 + PATH_SIZE && data[end] != 0)
					end++;
				File file = new File(new String(data, 4, end - 4));
				int ch = file.isFile() && file.canRead() ? DOWNLOAD_CHANNEL : -1;
				if (ch > 0)
					client.session.armed.put(ch, file);
				byte[] reply = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
						.putInt(Packet.byteArrayToInt_Little(data, 0)).putInt(ch).put(data[76]).array();
				client.replies.add(new Reply(2130706437, reply));
				LOCK.notifyAll();
			} else if (type == 2130706434 && size >= 4) {
				int ch = Packet.byteArrayToInt_Little(data, 0);
				File file = client.session.armed.get(ch);
				if (file != null)
					client.session.streams.put(ch, chunks(file));
			}
			return 0;
		}
	}

	/** The 72-byte path field and the file's bytes, cut into chunks of at most 64 KiB. */
	private static Stream chunks(File file) {
		Stream stream = new Stream();
		byte[] all;
		try {
			byte[] content = Files.readAllBytes(file.toPath());
			byte[] path = file.getPath().getBytes();
			all = new byte[PATH_SIZE + content.length];
			System.arraycopy(path, 0, all, 0, Math.min(path.length, PATH_SIZE));
			System.arraycopy(content, 0, all, PATH_SIZE, content.length);
		} catch (IOException e) {
			return stream;
		}
		for (int off = 0; off < all.length; off += CHUNK_SIZE) {
			byte[] chunk = new byte[Math.min(CHUNK_SIZE, all.length - off)];
			System.arraycopy(all, off, chunk, 0, chunk.length);
			stream.chunks.add(chunk);
		}
		return stream;
	}

	public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxSize, int timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		synchronized (LOCK) {
			while (true) {
				Client client = sClients.get(avIndex);
				if (client == null)
					return ERR_INVALID;
				long now = System.currentTimeMillis();
				Reply reply = client.replies.peek();
				if (reply != null && reply.readyAt <= now) {
					client.replies.remove();
					if (reply.data.length > maxSize)
						return ERR_INVALID;
					type[0] = reply.type;
					System.arraycopy(reply.data, 0, buf, 0, reply.data.length);
					return reply.data.length;
				}
				long wake = reply == null ? deadline : Math.min(deadline, reply.readyAt);
				if (now >= deadline)
					return ERR_TIMEOUT;
				try {
					LOCK.wait(Math.max(1, wake - now));
				} catch (InterruptedException e) {
					return ERR_TIMEOUT;
				}
			}
		}
	}

	/** The next chunk of the stream on this client's channel, or a negative code at once if none is ready. */
	public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMaxSize, int[] outBufSize, int[] outFrmSize,
			byte[] pFrmInfoBuf, int inFrmInfoBufSize, int[] outFrmInfoBufSize, int[] pFrmNo) {
		synchronized (LOCK) {
			Client client = sClients.get(avIndex);
			if (client == null)
				return ERR_INVALID;
			Stream stream = client.session.streams.get(client.channel);
			if (stream == null || stream.chunks.isEmpty() || stream.readyAt > System.currentTimeMillis())
				return ERR_NO_DATA;
			if (stream.chunks.peek().length > bufMaxSize || inFrmInfoBufSize < 16)
				return ERR_INVALID;
			byte[] chunk = stream.chunks.remove();
			System.arraycopy(chunk, 0, buf, 0, chunk.length);
			Arrays.fill(pFrmInfoBuf, 0, 16, (byte) 0);
			pFrmInfoBuf[12] = (byte) (stream.frameNo == 0 ? 1 : 0);
			pFrmInfoBuf[13] = (byte) (stream.chunks.isEmpty() ? 1 : 0);
			outBufSize[0] = outFrmSize[0] = chunk.length;
			outFrmInfoBufSize[0] = 16;
			pFrmNo[0] = stream.frameNo++;
			return chunk.length;
		}
	}
}
