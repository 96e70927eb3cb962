/*
 * Exercises AgzaPushUtil, BaseAgzaReceiver and the AgzaDispatcher service together, against
 * TpnsServer and an MQTT broker. One MqttClient acts as the push server. Setup registers a
 * receiver that queues each NotifyInfo. It also subscribes to BCK acknowledgements and to
 * everything under /users/, recording both in heard. The framework never starts the service:
 * runStartedService takes the recorded start intent and calls onStartCommand on one shared
 * instance. await idles the main looper so broadcasts and alarms are delivered. The tests cover
 * registration, mapping queries, event delivery and acknowledgement, token change, keep-alive,
 * reconnect and stopping on network loss.
 */
package com.tutk.agza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import tpns.TpnsServer;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Each JSON field matches one NotifyInfo field; event_time is a number and arrives as the long
	 * 1700000000.
	 */
	private static final String EVENT = "{\"uid\":\"CAM1\",\"alert\":\"motion\",\"event_type\":\"1\",\"event_time\":1700000000,"
			+ "\"sound\":\"ring\",\"file\":\"a.jpg\",\"mime\":\"image/jpeg\"}";
	private Application app = RuntimeEnvironment.getApplication();
	private BlockingQueue<NotifyInfo> notified = new LinkedBlockingQueue<NotifyInfo>();
	/**
	 * Built on the first runStartedService and reused, so later start intents reach the same
	 * instance.
	 */
	private AgzaDispatcher service;
	/** Plays the push server on the broker, and hears what the service publishes. */
	private MqttClient server;
	/**
	 * Filled from the broker's callback thread while tests read it, hence the copy-on-write list.
	 */
	private List<String> heard = new CopyOnWriteArrayList<String>();

	/** The app's receiver. */
	private class AppReceiver extends BaseAgzaReceiver {
		private String name;

		AppReceiver(String name) {
			this.name = name;
		}

		protected String getUsername() {
			return name;
		}

		protected String getPassword() {
			return "secret";
		}

		public void onReceiveNotify(NotifyInfo info) {
			notified.add(info);
		}
	}

	@Before
	public void setUp() throws Exception {
		TpnsServer.start();
		// A fixed ANDROID_ID makes the service's broker client id predictable: the keep-alive test
		// relies on andr_device1.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		IntentFilter filter = new IntentFilter(AgzaPushUtil.BROADCAST_TO_RECEIVER);
		// Connectivity changes reach the same receiver; the last test uses them to stop the
		// service.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		app.registerReceiver(new AppReceiver("user"), filter);
		server = new MqttClient("tcp://broker.example:1883", "push-server", new MemoryPersistence());
		server.connect();
		// Listeners match the filters by index: a BCK message is recorded as BCK plus its token
		// field, anything under /users/ by its topic.
		server.subscribe(new String[] { "BCK", "/users/#" }, new int[] { 0, 0 },
				new org.eclipse.paho.client.mqttv3.IMqttMessageListener[] {
						(topic, message) -> heard.add("BCK " + new JSONObject(message.toString()).getString("token")),
						(topic, message) -> heard.add(topic) });
	}

	@After
	public void tearDown() throws Exception {
		// Stopping also goes through a start intent, so the host step has to run before waiting
		// for the disconnect.
		if (AgzaDispatcher.isConnected()) {
			AgzaDispatcher.actionStop(app);
			runStartedService();
			await(() -> !AgzaDispatcher.isConnected());
		}
		server.disconnect();
		server.close();
	}

	/** Plays the host: runs the service with the intent that was started last. */
	private void runStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		// Fails if nothing asked for the service since the last call.
		assertNotNull(intent);
		if (service == null)
			service = Robolectric.buildService(AgzaDispatcher.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms make up the ten seconds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Starts the service as the receiver does on a broadcast of its own; returns the token. */
	private String start() throws InterruptedException {
		app.sendBroadcast(new Intent(AgzaPushUtil.BROADCAST_TO_RECEIVER));
		// Idling delivers the broadcast, and the receiver answers it by asking for the service.
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		await(AgzaDispatcher::isConnected);
		return SharedPreferencesUtils.getToken(app);
	}

	private static String awaitQuery(String part) throws InterruptedException {
		String query = TpnsServer.await(part, 10000);
		// A missing query fails with the searched-for part as the message.
		assertNotNull(part, query);
		return query;
	}

	@Test
	public void registrationConnectsAndRegistersTheToken() throws Exception {
		AgzaPushUtil.registerAgza(app, "app1", "udid1", "en");
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		await(AgzaDispatcher::isConnected);
		String token = SharedPreferencesUtils.getToken(app);
		// Tokens are 24 characters long.
		assertEquals(24, token.length());
		await(() -> TpnsServer.queries().toString().contains("cmd=client"));
		// appid, udid and lang follow registerAgza's arguments, followed by dev=0.
		assertEquals("cmd=client&os=agza&appid=app1&udid=udid1&token=" + token + "&lang=en&dev=0",
				awaitQuery("cmd=client"));
		server.publish(token + "/1", EVENT.getBytes(), 0, false); // it listens under that token
		await(() -> notified.size() == 1);
	}

	@Test
	public void mappingRequestsReachThePushServer() throws Exception {
		AgzaPushUtil.mappingPush(app, "UIDS", "ring", "app1", "udid1");
		// An empty sound leaves the sound parameter out of the query.
		AgzaPushUtil.mappingPush(app, "UIDN", "", "app1", "udid1");
		AgzaPushUtil.unmappingPush(app, "UIDR", "app1", "udid1");
		AgzaPushUtil.syncMapping(app, Arrays.asList("UIDA", "UIDB"), "app1", "udid1");
		assertEquals("cmd=mapping&os=agza&appid=app1&udid=udid1&uid=UIDS&sound=ring&interval=0", awaitQuery("UIDS"));
		assertEquals("cmd=mapping&os=agza&appid=app1&udid=udid1&uid=UIDN&interval=0", awaitQuery("UIDN"));
		assertEquals("cmd=rm_mapping&os=agza&appid=app1&udid=udid1&uid=UIDR&interval=0", awaitQuery("UIDR"));
		String sync = awaitQuery("cmd=mapsync");
		assertTrue(sync.startsWith("cmd=mapsync&interval=0&os=agza&appid=app1&udid=udid1&map="));
		// The map parameter is Base64 of a JSON array with one uid object per id, in list order.
		assertEquals("[{\"uid\":\"UIDA\"},{\"uid\":\"UIDB\"}]",
				new String(Base64.decode(sync.substring(sync.indexOf("map=") + 4), Base64.DEFAULT)));

		int before = TpnsServer.queries().size();
		AgzaPushUtil.syncMapping(app, Collections.<String>emptyList(), "app1", "udid1");
		AgzaPushUtil.unmappingPush(app, "LAST", "app1", "udid1");
		awaitQuery("LAST");
		// An empty list sends no mapsync query: after it and one unmapping, only one new query is
		// logged.
		assertEquals(before + 1, TpnsServer.queries().size());
	}

	@Test
	public void eventsReachTheAppAndAreAcknowledged() throws Exception {
		String token = start();
		server.publish(token + "/1", EVENT.getBytes(), 0, false);
		await(() -> notified.size() == 1);
		NotifyInfo info = notified.poll();
		assertEquals(Arrays.asList("CAM1", "motion", "1", 1700000000L, "ring", "a.jpg", "image/jpeg"),
				Arrays.asList(info.getUID(), info.getAlert(), info.getEventType(), info.getEventTime(), info.getSound(),
						info.getFile(), info.getMIME()));
		// The acknowledgement's token field is the topic the event came in on, token/1.
		await(() -> heard.contains("BCK " + token + "/1"));
	}

	@Test
	public void tokenChangeReconnectsUnderTheNewToken() throws Exception {
		start();
		String token = SharedPreferencesUtils.getToken(app);
		// A message on the bare token carries a new token and a data map of events; the event
		// inside is still delivered.
		server.publish(token, ("{\"token\":\"newtoken\",\"data\":{\"1\":" + EVENT + "}}").getBytes(), 0, false);
		await(() -> notified.size() == 1);
		assertEquals("CAM1", notified.poll().getUID());
		assertEquals("newtoken", SharedPreferencesUtils.getToken(app));
		// After reconnecting, the service acknowledges with the bare new token.
		await(() -> heard.contains("BCK newtoken"));

		// Events now arrive under the new token prefix, whatever the suffix after the slash.
		server.publish("newtoken/2", EVENT.replace("CAM1", "CAM2").getBytes(), 0, false);
		await(() -> notified.size() == 1);
		assertEquals("CAM2", notified.poll().getUID());
	}

	@Test
	public void keepAliveReconnectAndStopOnLostNetwork() throws Exception {
		start();
		// the broker drops the service when another client takes its id; it reconnects at once
		MqttClient intruder = new MqttClient("tcp://broker.example:1883", "andr_device1", new MemoryPersistence());
		intruder.connect();
		// The intruder is pushed off in turn when the service reconnects with the same client id.
		await(() -> !intruder.isConnected() && AgzaDispatcher.isConnected());
		intruder.close();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		await(() -> alarms.peekNextScheduledAlarm() != null); // set once it has subscribed again
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Keep-alive repeats every four minutes, 240000 ms.
		assertEquals(4 * 60 * 1000, alarm.interval);
		// Firing the alarm yields a start intent, and running it publishes on the keepalive topic
		// under /users/.
		alarm.operation.send();
		runStartedService();
		await(() -> heard.contains("/users/andr_device1/keepalive"));

		// a reconnect that fails once, here to a port where no broker listens, is tried again
		service.setMQTTBrokerHost("broker.example", 1);
		MqttClient second = new MqttClient("tcp://broker.example:1883", "andr_device1", new MemoryPersistence());
		second.connect();
		await(() -> alarms.peekNextScheduledAlarm() != null);
		alarm = alarms.getNextScheduledAlarm();
		// A retry alarm has interval 0, so it fires once rather than repeating.
		assertEquals(0, alarm.interval);
		alarm.operation.send();
		runStartedService();
		await(() -> !second.isConnected() && AgzaDispatcher.isConnected());
		second.close();

		// With no active network, the connectivity broadcast makes the receiver ask the service to
		// stop, which the host step then runs.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		await(() -> !AgzaDispatcher.isConnected());

		Intent intent = new Intent(AgzaPushUtil.BROADCAST_TO_RECEIVER);
		// With an empty username, onReceive for the receiver action ends in a
		// NullPointerException, which the test expects.
		assertThrows(NullPointerException.class, () -> new AppReceiver("").onReceive(app, intent));
	}
}
