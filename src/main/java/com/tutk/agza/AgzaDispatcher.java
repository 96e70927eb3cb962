/*
 * Runs an Android background service that keeps one MQTT connection to a push broker, subscribes
 * to a per-install token topic kept in shared preferences, sends an acknowledgement for each
 * message it receives, and turns event JSON into broadcasts within the app. Static entry points
 * send action intents, and onStartCommand rebuilds the connect options on each call before it
 * dispatches on the action. Network work runs on a dedicated handler thread, while AlarmManager
 * delivers a repeating KEEPALIVE intent and a one-shot RECONNECT intent. When a message on the
 * bare token topic carries a different token, the token is saved, the client is stopped, and the
 * stop runnable reconnects under the new topic. The client, the started flag and the cached topics
 * are static and are shared by the main thread, the handler thread and the MQTT callback thread,
 * which the synchronized methods coordinate.
 */
package com.tutk.agza;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONException;
import org.json.JSONObject;

import util.NetworkUtils;

/**
 * Runs as a started, not bound, service and also acts as the client's MqttCallback, so
 * connectionLost and messageArrived are delivered to this instance. Its synchronized methods all
 * lock the same service object, which serialises start, stop, keep-alive, acknowledgements and
 * connection loss.
 */
public class AgzaDispatcher extends Service implements MqttCallback {

	private static final String TAG = "AgzaDispatcher";

	// /////////////////////////////////////////////////////////////////////////
	// Default settings
	// /////////////////////////////////////////////////////////////////////////

	private static final int MQTT_QOS_0 = 0; // QOS Level 0 (at most once)

	private static final int MQTT_QOS_1 = 1;
	private static final int MQTT_QOS_2 = 2; // QOS Level 2 ( Delivery exactly
	                                         // once)
	private static final String MQTT_URL_FORMAT = "tcp://%s:%d";
	/**
	 * The client id is "andr_" followed by the device's ANDROID_ID, so every connect from this
	 * device uses the same id. Under the MQTT standard, a broker drops an older session that holds
	 * the same id.
	 */
	private static final String DEVICE_ID_FORMAT = "andr_%s";

	/**
	 * A clean session keeps no subscriptions on the broker between connects, so connect() has to
	 * subscribe again after each connect.
	 */
	private static final boolean MQTT_CLEAN_SESSION = true; // Start a clean
	                                                        // session?

	private static final int MQTT_KEEP_ALIVE = 1000 * 60 * 4; // KeepAlive
	                                                           // interval,
	                                                           // 4 mins
	private static final String MQTT_KEEP_ALIVE_TOPIC_FORAMT = "/users/%s/keepalive"; // Topic
	                                                                                  // format
	private static final int MQTT_KEEP_ALIVE_QOS = MQTT_QOS_0; // Default
	                                                           // keepalive
	                                                           // level

	// Send response after recv data.
	private static final String RECEIVE_MSG_BCK_TOPIC = "BCK";

	private static final String MQTT_THREAD_NAME = "MqttService[AgzaDispatcher]"; // Handler
	                                                                              // Thread
	                                                                              // ID

	// /////////////////////////////////////////////////////////////////////////
	// Internal
	// /////////////////////////////////////////////////////////////////////////

	private static final String ACTION_START = "AgzaDispatcher.START"; // Action
	                                                                    // to
	                                                                    // start
	                                                                    // the
	                                                                    // Service
	private static final String ACTION_STOP = "AgzaDispatcher.STOP"; // Action
	                                                                  // to
	                                                                  // stop
	                                                                  // the
	                                                                  // Service
	private static final String ACTION_KEEPALIVE = "AgzaDispatcher.KEEPALIVE"; // Action
	                                                                            // to
	                                                                            // broadcast
	                                                                            // a
	                                                                            // Keepalive
	                                                                            // operation
	private static final String ACTION_START_WITH_APP = "AgzaDispatcher.START_WITH_APP";
	/**
	 * This action is scheduled only by the one-shot alarm that connect() sets after a failed
	 * connect. onStartCommand acts on it only while the network is available.
	 */
	private static final String ACTION_RECONNECT = "AgzaDispatcher.RECONNECT";// Action
	                                                                           // to
	                                                                           // broadcast
	                                                                           // a
	                                                                           // reconnect
	                                                                           // operation

	private static final String JSON_KEY_UID = "uid";
	private static final String JSON_KEY_ALERT = "alert";
	private static final String JSON_KEY_EVENT_TYPE = "event_type";
	private static final String JSON_KEY_SOUND = "sound";
	private static final String JSON_KEY_EVENT_TIME = "event_time";
	private static final String JSON_KEY_FILE = "file";
	private static final String JSON_KEY_FILENAME = "filename";
	private static final String JSON_KEY_FILETOKEN = "filetoken";
	private static final String JSON_KEY_MIME = "mime";
	private static final String JSON_KEY_TAG = "tag";

	private static final String JSON_KEY_TOKEN = "token";
	private static final String JSON_KEY_DATA = "data";

	private static final byte[] MQTT_KEEP_ALIVE_MESSAGE = { 0 }; // Send a
	                                                             // ping, just a
	                                                             // 0 byte

	private static final int TEMP_TOPIC_LENGTH = 24;

	/**
	 * One shared generator supplies the characters of temporary topics in getRandomTopic.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * These defaults last only until the first onStartCommand, because loadConnectOptions
	 * overwrites host and port there and restores these same values when no host is saved.
	 */
	private String mMQTTBroker = "mqtt.push.example";
	private int mMQTTPort = 1883;
	/**
	 * The token topic, which is never null after onCreate. The client subscribes to it and to
	 * every level below it, sends acknowledgements that name it, and replaces it when the broker
	 * sends a different token.
	 */
	private String mTopicFilter = null;

	// Whether or not the service has been started.
	private static boolean mStarted = false;

	/**
	 * Both values are filled only by loadConnectOptions and are null when no auth info is saved,
	 * in which case the connect options carry no password.
	 */
	private String mMQTTUsername;
	private String mMQTTPassword;

	// Uniquely identified device id
	private static String mDeviceId;

	/**
	 * Runnables posted here run one at a time in the order they were posted, so a queued
	 * disconnect always finishes before the connect it chains.
	 */
	private static Handler mConnHandler; // Seperate handler thread for
	                                     // networking tasks.

	private static MqttClient mClient; // Main Library MQTT Client
	/**
	 * connect() uses this file store when it is non-null and otherwise uses mMemStore; onCreate
	 * leaves it null only if creating it threw.
	 */
	private static MqttDefaultFilePersistence mDataStore; // File persistence
	                                                      // for the MQTT client.
	private static MemoryPersistence mMemStore; // On fail, we fallback to a
	                                            // memory persistence.

	private static MqttTopic mRecvAckTopic;
	/**
	 * Created lazily from the current client and cleared by stopKeepAlives, so after a disconnect
	 * the next keep-alive builds it again from the new client.
	 */
	private static MqttTopic mKeepAliveTopic;

	/**
	 * Non-null while a token switch is in progress. It makes stop() reconnect instead of
	 * unregistering the receiver, and makes connect() send the bare-token acknowledgement and
	 * parse mData before clearing both fields.
	 */
	private static String mNewToken = null;
	private static String mData = null;

	/**
	 * Thrown by sendKeepAlive and sendBack when isConnected() is false, so a caller can tell a
	 * missing connection apart from a publish that failed.
	 */
	private class MqttConnectivityException extends Exception {
		private static final long serialVersionUID = -7385866796799469420L;

		// Basic Constructor
		public MqttConnectivityException() {
		}
	}

	// Static entry point to start service
	static void actionStartWithApp(Context ctx) {
		// Each entry point only sends an intent, and the work happens in onStartCommand.
		// START_WITH_APP differs from START only in that the first successful connect skips the
		// initial acknowledgement.
		Intent i = new Intent(ctx, AgzaDispatcher.class);
		i.setAction(ACTION_START_WITH_APP);
		ctx.startService(i);
		Log.d("Agza", "1actionStartWithApp" +i
				+ACTION_START_WITH_APP);
	}
	
	// Static entry point to start service
	static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, AgzaDispatcher.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
		Log.d("Agza", "2actionStart" +i
				+ACTION_START);
	}

	// Static entry point to stop service
	static void actionStop(Context ctx) {
		// Stopping also goes through startService, so the service itself keeps running and only
		// the MQTT client is torn down.
		Intent i = new Intent(ctx, AgzaDispatcher.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
		Log.d("Agza", "actionStop" +i
				+ACTION_STOP);
	}

	/**
	 * Runs once per service instance before any onStartCommand, so the topic, device id, handler
	 * and persistence are all ready before start() can connect.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// we need to load session token
		// if we cannot load session token, generate a temp session token.
		mTopicFilter = loadTopic(this);
		Log.i(TAG, "TopicFilter: " + mTopicFilter);
		Log.d("Agza", "TopicFilter  old token " + mTopicFilter);

		mDeviceId = String.format(DEVICE_ID_FORMAT, Settings.Secure.getString(
				getContentResolver(), Settings.Secure.ANDROID_ID));

		// Create a handler thread for answering connect messages.
		// This way, the service won't be blocking the UI thread.
		HandlerThread thread = new HandlerThread(MQTT_THREAD_NAME);
		// The thread must be started before getLooper is called, because getLooper returns null
		// for a thread that has not started.
		thread.start();

		mConnHandler = new Handler(thread.getLooper());

		try {
			// If the file store cannot be created, the code falls back to memory persistence, and
			// anything held there is lost when the process dies.
			mDataStore = new MqttDefaultFilePersistence(getCacheDir()
					.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			mDataStore = null;
			mMemStore = new MemoryPersistence(); // fallback
		}
	}


	/**
	 * Get the AlarmManager system service
	 */
	private AlarmManager getAlarmManager(Context context) {
		Log.d("Agza", "AlarmManager");
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Rebuilt by every onStartCommand from the most recently saved options. connect() does nothing
	 * while this is still null.
	 */
	private MqttConnectOptions mOpts;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d("Agza", "onStartCommandintent:" +intent
				+"flags:"+flags
				+"startId:"+startId);

		// Must run before the options are built so that the host, port, username and password are
		// the ones saveConnectOptions stored last.
		loadConnectOptions(this);

		mOpts = new MqttConnectOptions();
		mOpts.setCleanSession(MQTT_CLEAN_SESSION);
		mOpts.setUserName(mMQTTUsername);

		// The password is set only when one is present, because calling toCharArray on null would
		// throw.
		if (mMQTTPassword != null) {
			mOpts.setPassword(mMQTTPassword.toCharArray());
		}

		// A null intent is what a START_STICKY restart delivers, and the else branch treats it
		// like ACTION_START. An intent with a null action only logs and connects nothing.
		if (intent != null) {
			String action = intent.getAction();
			Log.d("Agza", "onStartCommandReceived action of " + action);
			Log.i(TAG, "Received action of " + action);
			if (action == null){
				Log.i(TAG, "Starting service with no action\n Probably from a crash");
				Log.d("Agza", "onStartCommandStarting service with no action\n Probably from a crash");
			} else if (action.equals(ACTION_START)) {
				Log.i(TAG, "Received ACTION_START");
					Log.d("Agza", "Received ACTION_START");
				// Start Getting token.
				start(false);
			} else if (action.equals(ACTION_START_WITH_APP)) {
				Log.i(TAG, "Received ACTION_START_WITH_APP");
			Log.d("Agza", "Received ACTION_START_WITH_APP");
				// Start Getting token.
				start(true);
			} else if (action.equals(ACTION_STOP)) {
				stop();
			} else if (action.equals(ACTION_KEEPALIVE)) {
				keepAlive();
			} else if (action.equals(ACTION_RECONNECT)) {
				// Without a network the alarm is simply used up, and nothing is rescheduled on
				// this path.
				if (NetworkUtils.isNetworkAvailable(this)) {
					reconnectIfNecessary();
				}
			}
		} else {
			// Restarted by the system without an intent.
			start(false);

		}

		// Sticky, so the system restarts the service after killing it.
		return Service.START_STICKY;
	}

	/**
	 * Only sends a broadcast with a fixed app-defined action, so other components learn that the
	 * service is gone.
	 */
	@Override
	public void onDestroy() {
		Intent intent = new Intent();
		intent.setAction("com.tutk.CloudBell.android.action.broadcast");
		sendBroadcast(intent);
	}

	/**
	 * Start MQTT Client
	 */
	private synchronized void start(boolean isStartWithApp) {
			
		// mStarted becomes true only after a queued connect has subscribed successfully, so this
		// guard blocks only the starts that come after that point.
		if (mStarted) {
				Log.i(TAG, "Attempt to start while already started");
				Log.d("Agza", "Attempt to start while already started");
		} else {
			// Cancels any keep-alive alarm left over before connecting, and the connect schedules
			// a fresh one once it succeeds.
			if (hasScheduledKeepAlives()) {
				stopKeepAlives();
			}

			Log.i(TAG, "start to connect MQTT Server");
				Log.d("Agza", "start to connect MQTT Server ");
			connect(isStartWithApp);

			// Registered by each start that passes the guard. stop() unregisters it except during
			// a token switch, when a new connection follows straight away.
			registerReceiver(mConnectivityReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * Stop MQTT Client
	 */
	private synchronized void stop() {
		// Nothing can be stopped before a connect has succeeded and set mStarted.
		if (!mStarted) {
			Log.i(TAG, "Attemtpign to stop connection that isn't running");
				Log.d("Agza", "synchronized void stopAttemtpign to stop connection that isn't running");
		} else {
			// The disconnect runs on the handler thread, and the reconnect for a token switch is
			// chained from there, so it starts only after the old client is closed. For example,
			// messageArrived sets mNewToken to "abc" and calls stop(), then this runnable closes
			// the client, clears mStarted, sees "abc" and calls connect(), which subscribes to
			// "abc/#".
			if (mClient != null) {
				mConnHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							mClient.disconnect();
							mClient.close();
						} catch (MqttException ex) {
							ex.printStackTrace();
						}
						mClient = null;
						mStarted = false;
						mRecvAckTopic = null;

						// We can also stop pinging.
						stopKeepAlives();
						Log.i(TAG, "!!!!!!! disconnect");
						Log.d("Agza", "synchronized void stopdisconnect");
						if (mNewToken != null) {
							Log.i(TAG, "!!!!!!! Ready to reconnect!!");
								Log.d("Agza", "synchronized void stopReady to reconnect!!");
							connect();
						}
					}
				});
			}

			// This check runs on the calling thread before the posted runnable, so it sees the
			// token that messageArrived has just set.
			if (mNewToken == null) {
				unregisterReceiver(mConnectivityReceiver);
				Log.d("Agza", "mNewToken == nullunregisterReceiver"
						+mConnectivityReceiver);
			}
		}
	}

	/**
	 * Used for reconnects and token switches, so these connects send the "token/" acknowledgement
	 * unless a token switch is in progress.
	 */
	private synchronized void connect() {
		connect(false);
	}

	/**
	 * Connects to the broker with the appropriate datastore
	 */
	private synchronized void connect(final boolean isStartWithApp) {
		if (mOpts != null) {
			String mqttConnSpec = String.format(Locale.US, MQTT_URL_FORMAT,
					mMQTTBroker, mMQTTPort);
			// Create connection spec
			Log.i(TAG, "Connecting with URL: " + mqttConnSpec);
			Log.i(TAG, "Connecting with UserName: " + mOpts.getUserName());
			Log.i(TAG,
					"Connecting with Password: "
							+ (mOpts.getPassword() != null ? "****" : null));
			Log.i(TAG, "Connecting with Topic: " + mTopicFilter);
			Log.d("Agza", "Connecting with Topic new token : " + mTopicFilter);

			try {
				// Create the client and connect
				if (mDataStore != null) {
					Log.i(TAG, "Connecting with DataStore");
					mClient = new MqttClient(mqttConnSpec, mDeviceId,
							mDataStore);
				} else {
					Log.i(TAG, "Connecting with MemStore");
					mClient = new MqttClient(mqttConnSpec, mDeviceId, mMemStore);
				}
			} catch (MqttException e) {
				e.printStackTrace();
			}

			// Connecting and subscribing block on network I/O, so they run on the handler thread
			// and not on the main thread.
			mConnHandler.post(new Runnable() {
				@Override
				public void run() {

					try {

						mClient.connect(mOpts);
						// Subscribe to everything under the topic filter.

						Log.i(TAG, "subscribe topic:" + mTopicFilter + "/#");

						// Under MQTT wildcard rules "token/#" also matches the bare "token" topic,
						// so control messages on the token itself arrive through this one
						// subscription too.
						mClient.subscribe(mTopicFilter + "/#", MQTT_QOS_0);
						mClient.setCallback(AgzaDispatcher.this);

						// Set only after the subscribe succeeds. stop, keepAlive and
						// reconnectIfNecessary all depend on it.
						mStarted = true; // Service is now connected

						Log.i(TAG,
								"Successfully connected and subscribed starting keep alives");
						// The first keep-alive fires MQTT_KEEP_ALIVE, which is four minutes, after
						// this call and then repeats at that interval.
						startKeepAlives();

						// 檢查是否為換token
						boolean isNewTokenReconnect = (mNewToken != null);

						// For token "abc", ACTION_START and plain reconnects publish
						// {"token":"abc/"} here. ACTION_START_WITH_APP publishes nothing here, and
						// a token switch publishes {"token":"abc"} further down instead.
						if (!isStartWithApp && !isNewTokenReconnect) {
							sendBack(mTopicFilter + "/");
						}

						// The broadcast carries eventType "onNewTokenReconnect" after a token
						// switch and "onServiceStart" otherwise.
						notifyAppConnected( AgzaDispatcher.this,  isNewTokenReconnect);

						// 換token
						if (isNewTokenReconnect) {
							// Acknowledges the new token, then delivers the data that came with
							// it. Clearing both fields afterwards makes later reconnects behave as
							// plain ones.
							sendBack(mTopicFilter);
							// parse the data that came with the new token
							parseData(mData);
							mData = null;
							mNewToken = null;
						}
					} catch (MqttException e) {
						e.printStackTrace();
						// The failed client is closed and dropped under the service's lock, as in
						// connectionLost, and ACTION_RECONNECT tries again after one keep-alive
						// interval.
						synchronized (AgzaDispatcher.this) {
							try {
								mClient.close();
							} catch (MqttException ex) {
								ex.printStackTrace();
							}
							mClient = null;
						}
						// Uses request code 0 like the keep-alive intent but a different action,
						// so the two PendingIntents are distinct and cancelling one leaves the
						// other in place.
						Intent i = new Intent();
						i.setClass(AgzaDispatcher.this, AgzaDispatcher.class);
						i.setAction(ACTION_RECONNECT);
						PendingIntent pi = PendingIntent.getService(AgzaDispatcher.this, 0, i, 0);
						// A one-shot alarm that delivers ACTION_RECONNECT four minutes later, and
						// that reconnects only if mStarted is true and mClient is null at that
						// time.
						getAlarmManager(AgzaDispatcher.this).set(AlarmManager.RTC_WAKEUP,
								System.currentTimeMillis() + MQTT_KEEP_ALIVE, pi);
					} catch (MqttConnectivityException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * An alarm set with an equal PendingIntent replaces any earlier one, so calling this again
	 * does not stack alarms.
	 */
	private void startKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, AgzaDispatcher.class);
		i.setAction(ACTION_KEEPALIVE);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = getAlarmManager(this);
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System
				.currentTimeMillis() + MQTT_KEEP_ALIVE, MQTT_KEEP_ALIVE, pi);
	}

	/**
	 * Cancelling needs a PendingIntent equal to the scheduled one, which is why the intent is
	 * rebuilt with the same class, action and request code.
	 */
	private void stopKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, AgzaDispatcher.class);
		i.setAction(ACTION_KEEPALIVE);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = getAlarmManager(this);
		alarmMgr.cancel(pi);
		mKeepAliveTopic = null;
	}

	/**
	 * Send a request to the message broker to be sent a ping
	 */
	private synchronized void keepAlive() {
		// Does nothing while disconnected, and the next alarm tries again. Persistence errors and
		// other MQTT errors end in stop(), which treats the link as lost.
		if (isConnected()) {
			try {

				// Send Keep alive packet
				sendKeepAlive();
			} catch (MqttConnectivityException ex) {
				ex.printStackTrace();
				reconnectIfNecessary();
			} catch (MqttPersistenceException ex) {
				ex.printStackTrace();
				stop();
			} catch (MqttException ex) {
				ex.printStackTrace();
				// Assume we've lost the connection
				stop();
			}
		}
	}

	/**
	 * Reconnects if the service is started but the client is gone
	 */
	private synchronized void reconnectIfNecessary() {
		// True only when a connect once succeeded and was not stopped (mStarted), but the client
		// has since been dropped by connectionLost or by a failed connect.
		if (mStarted && mClient == null) {
			Log.i(TAG, "reconnect MQTT Server");
			connect();
		}
	}

	/**
	 * Checks if the MQTT client is started and connected
	 */
	static boolean isConnected() {
		
		// Logs when the flag and the client disagree, for example when the link has dropped but
		// connectionLost has not run yet. The result is true only when both report connected.
		if (mStarted && mClient != null && !mClient.isConnected()) {
			Log.i(TAG,"Mismatch between what we think is connected and what is connected");
		}

		if (mClient != null) {
			return mStarted && mClient.isConnected();
		}
		return false;
	}

	/**
	 * Sends a Keep Alive message to the specified topic
	 * 
	 * @return MqttDeliveryToken specified token you can choose to wait for
	 *         completion
	 */
	private synchronized MqttDeliveryToken sendKeepAlive()
			throws MqttConnectivityException, MqttPersistenceException,
			MqttException {
		if (!isConnected())
			throw new MqttConnectivityException();

		if (mKeepAliveTopic == null) {
			// For device id andr_x the topic is "/users/andr_x/keepalive".
			mKeepAliveTopic = mClient.getTopic(String.format(Locale.US,
					MQTT_KEEP_ALIVE_TOPIC_FORAMT, mDeviceId));
		}

		Log.i(TAG, "Sending Keepalive to " + mMQTTBroker);

		MqttMessage message = new MqttMessage(MQTT_KEEP_ALIVE_MESSAGE);
		message.setQos(MQTT_KEEP_ALIVE_QOS);

		return mKeepAliveTopic.publish(message);
	}

	/**
	 * Query's the AlarmManager to check if there is a keep alive currently
	 * scheduled
	 * 
	 * @return true if there is currently one scheduled, false otherwise
	 */
	private synchronized boolean hasScheduledKeepAlives() {
		// FLAG_NO_CREATE makes getService return null instead of creating an intent, so a non-null
		// result means a matching keep-alive PendingIntent still exists.
		Intent i = new Intent();
		i.setClass(this, AgzaDispatcher.class);
		i.setAction(ACTION_KEEPALIVE);
		PendingIntent pi = PendingIntent.getService(this, 0, i,
				PendingIntent.FLAG_NO_CREATE);
		return pi != null;
	}

	/**
	 * Binding is not supported, so clients can reach the service only through startService
	 * intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Connectivity lost from broker
	 */
	@Override
	public synchronized void connectionLost(Throwable cause) {
		// Called by the MQTT client when the link breaks. Holding the service lock keeps it from
		// interleaving with start, stop or keepAlive.
		Log.i(TAG, "!!!!!! connection Lost");

		// Closes the client and drops the cached ack topic so that the next connect builds them
		// again.
		stopKeepAlives();
		if (mClient != null) {
			try {
				mClient.close();
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
		mClient = null;
		mRecvAckTopic = null;

		// Reconnect only while the network is available.
		if (NetworkUtils.isNetworkAvailable(this)) {
			// mStarted is still true at this point, so reconnectIfNecessary queues a new connect.
			reconnectIfNecessary();
		} else { 
			// Clearing the flag turns later RECONNECT and keep-alive intents into no-ops, so only
			// a new start command connects again.
			mStarted = false;
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// Only reads the response, and no delivery is tracked beyond that.
		token.getResponse();
	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		// The payload is decoded with the platform default charset, which is UTF-8 on Android.
		String jsonStr = new String(message.getPayload());
		Log.d("Agza", "messageArrivedjsonStr   new token  " + jsonStr);

		String msg = " old Topic:\t" + topic + "   new token  " + "Message:\t"
				+ jsonStr + "  QoS:\t" + message.getQos();
		Log.i(TAG, "messageArrived: " + msg);
		Log.d("Agza", "messageArrived  msg  " + msg);
		
		// A topic without "/" is the bare token topic, which carries control or data messages. Any
		// deeper topic carries a single event.
		if (topic.indexOf("/") == -1){
			// This is a plain substring test, so any payload that contains the text goes to
			// parseJSON, which returns null when the key is missing. For example,
			// {"token":"abc","data":{...}} under filter "xyz" saves "abc", keeps the payload in
			// mData, calls stop() and returns.
			if (jsonStr.indexOf(JSON_KEY_TOKEN) != -1 ){
				Log.d("Agza", "JSON_KEY_TOKENtoken");
				String newToken = parseJSON(jsonStr, JSON_KEY_TOKEN);
				Log.i(TAG, "!!!!!! get new token: " + newToken);
				Log.d("Agza", "get new token  " + newToken);
				// A token equal to the current one is handled like an ordinary data message.
				if ( newToken != null &&
				!newToken.equals(mTopicFilter) ) {
					// set new token
					mNewToken = newToken;
					saveTopic(this, newToken);
					mData = jsonStr;
					mTopicFilter = newToken;
					stop();
					return;
				}
			}
			
			// Acknowledges on the bare token and then passes every entry under "data" to
			// parseEvent.
			sendBack(mTopicFilter);
			Log.d("Agza", "sendBack  new token" + mTopicFilter);
			parseData(jsonStr);
		}else{
			// A substring match, so topic "abc/cam1" under filter "abc" publishes
			// {"token":"abc/cam1"} and is parsed as a single event.
			if (topic.indexOf( mTopicFilter ) != -1){
				Log.d("Agza", "indexOf mTopicFilter   " + mTopicFilter);
				sendBack(topic);
				parseEvent(jsonStr);
			}
		}
	}

	// 回送
	private synchronized MqttDeliveryToken sendBack(String topicFilter)
			throws MqttConnectivityException, MqttPersistenceException,
			MqttException {
		// Publishes {"token": topicFilter} as UTF-8 text at QoS 0 to the fixed "BCK" topic.
		// Callers pass the topic the message came from, or the token when a connect succeeds.
		if (!isConnected())
			throw new MqttConnectivityException();

		// Cached per client and cleared by the stop runnable and by connectionLost.
		if (mRecvAckTopic == null) {
			mRecvAckTopic = mClient.getTopic(RECEIVE_MSG_BCK_TOPIC);
		}

		Log.i(TAG, "Send BCK to " + mMQTTBroker + ", topic: " + topicFilter);
		Log.d("Agza", "Send BCK to " + mMQTTBroker + ", new token topic: " + topicFilter);

		JSONObject jsonObj = new JSONObject();
		MqttMessage message = null;
		try {
			jsonObj.put(JSON_KEY_TOKEN, topicFilter);
			message = new MqttMessage(jsonObj.toString().getBytes("UTF-8"));

			message.setQos(MQTT_QOS_0);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return mRecvAckTopic.publish(message);

	}

	public String getMQTTBrokerHost() {
		return mMQTTBroker;
	}

	/**
	 * The change lasts only until the next onStartCommand, because loadConnectOptions overwrites
	 * both values there.
	 */
	public void setMQTTBrokerHost(String brokerHost, int port) {
		mMQTTBroker = brokerHost;
		mMQTTPort = port;
	}

	public static String getRandomTopic() {
		Log.d("Agza", "getRandomTopic");
		String base = "0123456789abcdefghijklmnopqrstuvwxyz";
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < TEMP_TOPIC_LENGTH; i++) {
			// Each of the 24 characters is one of 36 symbols chosen uniformly, which gives 36^24
			// possible topics, about 124 bits.
			int number = RANDOM.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}


	
		public static String loadTopic(Context ctx) {
		
		String newToken = SharedPreferencesUtils.getToken(ctx);

		// Persists a generated topic right away, so the same random topic is used after a restart.
		if (newToken == null) {
			newToken = getRandomTopic();
			saveTopic(ctx, newToken);
		}
		Log.d("Agza", " String loadTopic old token " + newToken);
		return newToken;
	}

	public static void saveTopic(Context ctx, String topic) {
		Log.d("Agza", "saveTopic");
		if (topic != null)
			SharedPreferencesUtils.putToken(ctx, topic);

	}

	private void loadConnectOptions(Context ctx) {
		Log.d("Agza", "loadConnectOptions");
		// Host and port fall back to the defaults when no connection info is saved.
		if (SharedPreferencesUtils.checkConnectingInfoExist(ctx)) {

			mMQTTBroker = SharedPreferencesUtils.getHost(ctx);
			mMQTTPort = SharedPreferencesUtils.getPort(ctx);
		} else {
			mMQTTBroker = "mqtt.push.example";
			mMQTTPort = 1883;
		}

		// Username and password are reset to null when no auth info is saved, so removing that
		// info takes effect at the next start command.
		if (SharedPreferencesUtils.checkAuthInfoExist(ctx)) {
			mMQTTUsername = SharedPreferencesUtils.getAccount(ctx);
			mMQTTPassword = SharedPreferencesUtils.getPassword(ctx);
		} else {
			mMQTTUsername = null;
			mMQTTPassword = null;
		}
	}

	/**
	 * The values are read by loadConnectOptions at the next onStartCommand. A live connection
	 * keeps its old options until it reconnects.
	 */
	public static void saveConnectOptions(Context ctx, String host, int port,
			String name, String pw) {
		Log.d("Agza", "saveConnectOptions");
		SharedPreferencesUtils.putConnectingInfo(ctx, host, port);
		SharedPreferencesUtils.putAuthInfo(ctx, name, pw);
	}

	/**
	 * Saves only the credentials and leaves the stored host and port as they were.
	 */
	public static void saveConnectOptions(Context ctx, String name, String pw) {
		Log.d("Agza", "saveConnectOptions");
		SharedPreferencesUtils.putAuthInfo(ctx, name, pw);
	}

	/**
	 * Each field is read with its own parseJSON call on the same string, and a missing key becomes
	 * a null extra.
	 */
	public void parseEvent(String jsonString) throws Exception {
		Intent intent = new Intent();
		Bundle extras = new Bundle();

		String uid = parseJSON(jsonString, JSON_KEY_UID);
		String alert = parseJSON(jsonString, JSON_KEY_ALERT);
		String eventType = parseJSON(jsonString, JSON_KEY_EVENT_TYPE);
		String sound = parseJSON(jsonString, JSON_KEY_SOUND);
		// A missing or non-numeric time is left at 0, as the receiver reads an absent one.
		Long eventTime = 0L;
		try {
			// Long.parseLong(null) throws NumberFormatException, so a missing key ends up in the
			// same catch as bad text.
			eventTime = Long.parseLong( parseJSON(jsonString, JSON_KEY_EVENT_TIME) );
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		String file = parseJSON(jsonString, JSON_KEY_FILE);
		String filename = parseJSON(jsonString, JSON_KEY_FILENAME);
		String mime = parseJSON(jsonString, JSON_KEY_MIME);
		String tag = parseJSON(jsonString, JSON_KEY_TAG);
		String filetoken = parseJSON(jsonString, JSON_KEY_FILETOKEN);
		
		Log.i(TAG, "!!!!!! parseEvent uid:" + uid + ", alert: " + alert
				+ ", evenType: " + eventType + ", sound: " + sound
				+ ", eventTime: " + eventTime);
		Log.d("Agza", "!!!!!! parseEvent uid:" + uid + ", alert: " + alert
				+ ", evenType: " + eventType + ", sound: " + sound
				+ ", eventTime: " + eventTime +"jsonString" + jsonString+"filename" + filename+"mime" + mime+"file" + file);
		extras.putString("uid", uid);
		extras.putString("alert", alert);
		extras.putString("eventType", eventType);
		extras.putString("sound", sound);
		extras.putLong("eventTime", eventTime );
		extras.putString("file", file);
		extras.putString("filename", filename);
		extras.putString("mime", mime);

		intent.putExtras(extras);

		intent.setAction("com.tutk.agza.AgzaDispatcher.action.broadcast.receiver");
		// Limiting the broadcast to this app's package means only receivers in the same app get
		// the event.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	public void parseData(String jsonString) throws Exception {

		try {
			Log.i(TAG, "!!!!!! parseData Ready to parse Data ... jsonStr: "
					+ jsonString);
			Log.d("Agza", "parseData " + jsonString);
			JSONObject jsonObj = new JSONObject(jsonString);
			// Expects {"data": {key: event, ...}}, and a missing or non-object "data" throws
			// JSONException, which is caught, so nothing is delivered.
			JSONObject agzadata = jsonObj.getJSONObject(JSON_KEY_DATA);
			@SuppressWarnings("rawtypes")
			Iterator keys = agzadata.keys();
			while (keys.hasNext()) {
				String msgKey = (String) keys.next();
				// getString returns the value's JSON text, so {"m1":{"uid":"u"}} passes
				// {"uid":"u"} to parseEvent.
				String msgContent = agzadata.getString(msgKey);

				if (mTopicFilter != null) {
					String resTopic = mTopicFilter + "/" + msgKey;
					Log.i(TAG, "!!!!!! parseData ... resTopic: " + resTopic);

					parseEvent(msgContent.toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String parseJSON(String str, String key) {
		Log.d("Agza", "parseJSON");
		try {
			JSONObject json = new JSONObject(str);

			String result = null;
			// Reads only top-level keys, and any value becomes its string form, so 123 becomes
			// "123". Invalid JSON makes the method return null.
			if (json.has(key)) {
				// if the given parameter is not found in the JSON object, we
				// will leave it null.
				result = json.get(key).toString();
			}
			Log.i(TAG, "!!!!!! parseJSON str: " + str);
			Log.i(TAG, "!!!!!! parseJSON key: " + key + ", result: " + result);
	Log.d("Agza", "parseJSON   new token  parseJSON" + " str: " + str);
				Log.d("Agza", "parseJSON new token  parseJSON key: " + key
						+", result:"+result);
			return result;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void notifyAppConnected(Context ctx, boolean isNewTokenReconnect ) {	

		Log.d("Agza", "notifyAppConnected ");

		Intent intent = new Intent();
		Bundle extras = new Bundle();
		
		// Tells the app's UI receivers whether this connect followed a token switch or a normal
		// start.
		if ( isNewTokenReconnect ){

			extras.putString("eventType", "onNewTokenReconnect");

	}else{
			extras.putString("eventType", "onServiceStart");
	}
		intent.putExtras(extras);

		intent.setAction("com.tutk.agza.AgzaDispatcher.action.broadcast.activity");
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	/**
	 * Class to detect if the connectivity of the device has changed
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		// Only logs the change and does not reconnect by itself.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Connectivity Changed...");
		}
	};

}
