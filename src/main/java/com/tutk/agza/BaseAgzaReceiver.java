/*
 * Base for an app's push receiver. An intent carrying uid, alert and eventType extras becomes a
 * NotifyInfo passed to onReceiveNotify. Any other intent saves the broker connection options and
 * starts AgzaDispatcher if it isn't connected. Subclasses supply the credentials and handle the
 * notifications.
 */
package com.tutk.agza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import util.NetworkUtils;

public abstract class BaseAgzaReceiver extends BroadcastReceiver {
	private static final String TAG = "BaseAgzaReceiver";
	/**
	 * Context from the most recent onReceive; null until the first broadcast arrives.
	 */
	private Context context;
	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.i(TAG, "!!!!!! onReceive: " + context);
		this.context = context;
		if (intent != null) {
			String action = intent.getAction();
			// On a connectivity change with no network the dispatcher is stopped, and handling
			// then goes on to the steps below.
			if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
					&& !NetworkUtils.isNetworkAvailable(context)) {
				Log.i(TAG, "!!!!!! Not connected to Internet, stop AgzaDispatcher");
				AgzaDispatcher.actionStop(context);
			}
		}

		String uid = null;
		String alert = null;
		String eventType = null;
		long eventTime = 0;
		String sound = null;
		String filename = null;
		String mime = null;

		// Missing extras leave isAppStart false and eventTime 0, the Bundle getters' defaults.
		Boolean isAppStart = false;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			isAppStart = bundle.getBoolean(AgzaPushUtil.START_WITH_APP);
		}

		if (!isAppStart && bundle != null) {
			uid = bundle.getString(AgzaPushUtil.EXTRA_NAME_UID);
			alert = bundle.getString(AgzaPushUtil.EXTRA_NAME_ALERT);
			eventType = bundle.getString(AgzaPushUtil.EXTRA_NAME_EVENTTYPE);
			eventTime = bundle.getLong(AgzaPushUtil.EXTRA_NAME_EVENTTIME);
			sound = bundle.getString(AgzaPushUtil.EXTRA_NAME_SOUND);
			filename = bundle.getString(AgzaPushUtil.EXTRA_NAME_FILE);
			mime = bundle.getString(AgzaPushUtil.EXTRA_NAME_MIME);
			Log.i(TAG, "onReceiveNotify " + "uid:" + uid + ", alert: " + alert + ", evenType: " + eventType + ", sound: " + sound + ", eventTime: " + eventTime + ", filename" + filename + ", mime" + mime);

			// A notification needs all three of uid, alert and eventType; if any is missing the
			// intent falls through to the connection path.
			if (uid != null && alert != null && eventType != null) {
				NotifyInfo notifyInfo = new NotifyInfo();
				notifyInfo.setUID(uid);
				notifyInfo.setAlert(alert);
				notifyInfo.setEventType(eventType);
				notifyInfo.setEventTime(eventTime);
				notifyInfo.setSound(sound);
				notifyInfo.setFile(filename);
				notifyInfo.setMIME(mime);
				onReceiveNotify(notifyInfo);
				return;
			}
		}

		// Throws instead of saving empty credentials. getUsername and getPassword are called
		// several times here, so they should return the same values on each call.
		if (!isAuthInfoNotEmpty()) {
			throw new NullPointerException(
					"user name or password is null or its length is zero, please confirm implementation of getUsername() and getPassword().");
		}

		AgzaDispatcher.saveConnectOptions(context, AgzaConfig.AGZA_HOST, AgzaConfig.AGZA_PORT, getUsername(),
				getPassword());

		// On app start, an already connected dispatcher is told via notifyAppConnected instead of
		// being started again; other broadcasts do nothing while it is connected.
		if (!AgzaDispatcher.isConnected()) {
			if (isAppStart)
				AgzaDispatcher.actionStartWithApp(context);
			else
				AgzaDispatcher.actionStart(context);

		}
		else {
			if (isAppStart)
				AgzaDispatcher.notifyAppConnected(context, false);
			Log.i(TAG, "!!!!!! AgzaDispatcher is connected");
		}
	}

	private boolean isAuthInfoNotEmpty() {
		return getUsername() != null && getUsername().length() > 0 && getPassword() != null
				&& getPassword().length() > 0;
	}

	protected Context getContext() {
		return this.context;
	}

	protected abstract String getUsername();

	protected abstract String getPassword();

	public abstract void onReceiveNotify(NotifyInfo notifyInfo);

}
