package com.tutk.IOTC;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One camera: a P2P session and the AV clients started on its channels. Each client has a thread
 * that reads its IO control replies and hands each to every registered listener.
 */
public class Camera {
	private int mSID = -1;
	private String mAccount;
	private String mPassword;
	/**
	 * Copy-on-write lets receive threads iterate while listeners are added or removed.
	 */
	private List<IRegisterIOTCListener> mIOTCListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private HashMap<Integer, ThreadRecvIOCtrl> mChannels = new HashMap<Integer, ThreadRecvIOCtrl>();

	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		// A listener already present is refused, and false is returned.
		return !mIOTCListeners.contains(listener) && mIOTCListeners.add(listener);
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		return mIOTCListeners.remove(listener);
	}

	/** The P2P session id, -1 while not connected. */
	public int getMSID() {
		return mSID;
	}

	/** The account and password that start was given, for the AV clients of other channels. */
	public String getAccount() {
		return mAccount;
	}

	public String getPassword() {
		return mPassword;
	}

	public synchronized void connect(String uid) {
		// A negative id means the connect failed; start then does nothing.
		mSID = IOTCAPIs.IOTC_Connect_ByUID(uid);
	}

	public synchronized void start(int avChannel, String account, String password) {
		// There is one client per channel. A second start on a started channel is ignored, as is a
		// start before a successful connect.
		if (mSID < 0 || mChannels.containsKey(avChannel))
			return;
		// The account and password are stored whether or not the client below starts.
		mAccount = account;
		mPassword = password;
		int avIndex = AVAPIs.avClientStart2(mSID, account, password, 30, new int[1], avChannel, new int[1]);
		if (avIndex >= 0) {
			ThreadRecvIOCtrl thread = new ThreadRecvIOCtrl(avChannel, avIndex);
			mChannels.put(avChannel, thread);
			thread.start();
		}
	}

	public synchronized void sendIOCtrl(int avChannel, int type, byte[] data) {
		ThreadRecvIOCtrl channel = mChannels.get(avChannel);
		// Data for a channel that has no client is dropped without notice.
		if (channel != null)
			AVAPIs.avSendIOCtrl(channel.avIndex, type, data, data.length);
	}

	public synchronized void disconnect() {
		for (ThreadRecvIOCtrl thread : mChannels.values()) {
			// The flag is cleared first, so the thread stops delivering once its pending receive
			// returns.
			thread.mIsRunning = false;
			AVAPIs.avClientStop(thread.avIndex);
		}
		mChannels.clear();
		if (mSID >= 0)
			IOTCAPIs.IOTC_Session_Close(mSID);
		// Always reset, so calling disconnect twice does nothing further.
		mSID = -1;
	}

	private class ThreadRecvIOCtrl extends Thread {
		private final int avChannel;
		private final int avIndex;
		private volatile boolean mIsRunning = true;

		ThreadRecvIOCtrl(int avChannel, int avIndex) {
			this.avChannel = avChannel;
			this.avIndex = avIndex;
		}

		@Override
		public void run() {
			byte[] buf = new byte[1024];
			int[] type = new int[1];
			while (mIsRunning) {
				// The bounded wait lets the loop see mIsRunning cleared even when no reply comes.
				int size = AVAPIs.avRecvIOCtrl(avIndex, type, buf, buf.length, 100);
				// Checked again, so a reply that arrives during disconnect is not delivered.
				if (size >= 0 && mIsRunning) {
					// Copied because buf is overwritten by the next receive.
					byte[] data = Arrays.copyOf(buf, size);
					for (IRegisterIOTCListener listener : mIOTCListeners)
						listener.receiveIOCtrlData(Camera.this, avChannel, type[0], data);
				}
			}
		}
	}
}
