/*
 * Holds the seven fields of one push event as plain get and set pairs with no checks. Every string
 * starts null and the event time starts at 0.
 */
package com.tutk.agza;

/**
 * One push event, as BaseAgzaReceiver hands it to onReceiveNotify.
 */
public class NotifyInfo {
	private String mUID;
	private String mAlert;
	private String mEventType;
	/**
	 * A long, because the event_time number of the JSON event, for example 1700000000, is stored
	 * here.
	 */
	private long mEventTime;
	private String mSound;
	private String mFile;
	private String mMIME;

	public String getUID() {
		return mUID;
	}

	public void setUID(String uid) {
		mUID = uid;
	}

	public String getAlert() {
		return mAlert;
	}

	public void setAlert(String alert) {
		mAlert = alert;
	}

	public String getEventType() {
		return mEventType;
	}

	public void setEventType(String eventType) {
		mEventType = eventType;
	}

	public long getEventTime() {
		return mEventTime;
	}

	public void setEventTime(long eventTime) {
		mEventTime = eventTime;
	}

	public String getSound() {
		return mSound;
	}

	public void setSound(String sound) {
		mSound = sound;
	}

	public String getFile() {
		return mFile;
	}

	public void setFile(String file) {
		mFile = file;
	}

	public String getMIME() {
		return mMIME;
	}

	public void setMIME(String mime) {
		mMIME = mime;
	}
}
