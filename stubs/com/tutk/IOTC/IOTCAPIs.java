/*
 * STAND-IN, not the real library: replaces the native P2P library's session calls in process, so
 * that Camera and the download managers run without a network or a camera. See AVAPIs for the
 * camera it plays.
 */
package com.tutk.IOTC;

public class IOTCAPIs {
	private static int sNextSID = 0;

	/** Opens a session to the camera of that UID; an empty UID fails with a negative code. */
	public static int IOTC_Connect_ByUID(String uid) {
		if (uid == null || uid.length() == 0)
			return AVAPIs.ERR_INVALID;
		synchronized (AVAPIs.LOCK) {
			int sid = sNextSID++;
			AVAPIs.sSessions.put(sid, new AVAPIs.Session());
			return sid;
		}
	}

	public static void IOTC_Session_Close(int sid) {
		synchronized (AVAPIs.LOCK) {
			AVAPIs.sSessions.remove(sid);
			AVAPIs.LOCK.notifyAll();
		}
	}
}
