/*
 * Runs one camera download and then one push round trip, in that order, under Robolectric.
 * Listener and receiver callbacks fill shared AtomicReferences, and waitFor polls them. The
 * download half connects the camera, starts channel 0, queues one source and target pair and waits
 * for getFinish before closing the session. The push half registers two receivers and lets
 * registerAgza request the service, which it then starts by hand. It then publishes one event
 * under the saved token. If no push connection appears, the run ends early.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.LargeDownloadListener;
import com.tutk.IOTC.LargeDownloadManager;
import com.tutk.agza.AgzaDispatcher;
import com.tutk.agza.AgzaPushUtil;
import com.tutk.agza.BaseAgzaReceiver;
import com.tutk.agza.NotifyInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tpns.TpnsServer;

/**
 * Plays the app and its host: downloads a file from the stand-in camera, then registers for push,
 * runs the push service and prints the event that the push server sends. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Robolectric's application: both receivers are registered on it and the service is started
	 * from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper until done holds or the seconds pass; says so when they pass. */
	private static boolean waitFor(String what, int seconds, BooleanSupplier done) throws InterruptedException {
		// Runs seconds * 20 rounds of 50 ms, so 10 seconds allows up to 200 checks.
		for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
			// Idling the main looper delivers pending broadcasts, which is the only way the
			// receivers get to set their references.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// done is asked again after the loop, so a result that arrives during the last sleep still
		// counts.
		if (!done.getAsBoolean())
			System.out.println("no " + what + " within " + seconds + " s");
		return done.getAsBoolean();
	}

	@Test
	public void run() throws Exception {
		// Reads the path from the download system property, falling back to README.md, and makes
		// it absolute against this process's working directory.
		File source = new File(System.getProperty("download", "README.md")).getAbsoluteFile();
		File local = new File("target", source.getName() + ".download");
		// Removes the copy from an earlier run so the printed length belongs to this run.
		local.delete();
		Camera camera = new Camera();
		camera.connect("EXAMPLE-UID-0001");
		// start needs the session from connect: while mSID is below zero it returns without
		// starting a channel.
		camera.start(0, "admin", "888888");
		LargeDownloadManager downloads = new LargeDownloadManager(camera, 0);
		AtomicReference<String> finished = new AtomicReference<String>();
		// Only one request is queued, so its single getFinish ends the wait.
		downloads.mRequestQuene.Enqueue(source.getPath(), local.getPath());
		downloads.startMultiDownload(new LargeDownloadListener() {
			// Chunks are ignored; only completion is tracked.
			public void getDownload(byte[] buf, int size, boolean fileStart, boolean fileEnd) {}

			public void getFinish(String reqPath) {
				finished.set(reqPath);
			}
		});
		// The two lengths are printed side by side, not compared.
		if (waitFor("download of " + source, 10, () -> finished.get() != null))
			System.out.println("downloaded " + source + ": " + source.length() + " bytes, " + local + ": "
					+ local.length() + " bytes");
		// The download is stopped before disconnect stops every AV client and closes the session.
		downloads.stopDownload();
		camera.disconnect();

		TpnsServer.start();
		AtomicReference<NotifyInfo> notified = new AtomicReference<NotifyInfo>();
		app.registerReceiver(new BaseAgzaReceiver() {
			protected String getUsername() {
				return "example";
			}

			protected String getPassword() {
				return "example";
			}

			public void onReceiveNotify(NotifyInfo info) {
				notified.set(info);
			}
		}, new IntentFilter("com.tutk.agza.AgzaDispatcher.action.broadcast.receiver"));
		AtomicReference<String> started = new AtomicReference<String>();
		// Records only the eventType extra; the arrival of this broadcast is taken as the sign
		// that the push connection is up.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				started.set(intent.getStringExtra("eventType"));
			}
		}, new IntentFilter("com.tutk.agza.AgzaDispatcher.action.broadcast.activity"));
		// Idling afterwards lets the service request be recorded, so getNextStartedService can
		// find it.
		AgzaPushUtil.registerAgza(app, "example-app", "example-udid", "en");
		shadowOf(Looper.getMainLooper()).idle();

		// the host starts the service that the receiver asked for
		Intent intent = shadowOf(app).getNextStartedService();
		// create() only runs onCreate, so the start intent is delivered by calling onStartCommand
		// directly.
		Robolectric.buildService(AgzaDispatcher.class, intent).create().get().onStartCommand(intent, 0, 1);
		// Without a connection there is no token to publish under, so the run stops here.
		if (!waitFor("push connection", 10, () -> started.get() != null))
			return;
		// The event below is published to this token followed by /1.
		String token = AgzaDispatcher.loadTopic(app);
		System.out.println("push token: " + token);

		// A separate MQTT client acts as the push server; MemoryPersistence keeps its state off
		// disk.
		MqttClient server = new MqttClient("tcp://broker.example:1883", "example-server", new MemoryPersistence());
		server.connect();
		// event_time is in whole seconds, hence the division by 1000; the message is QoS 0 and not
		// retained.
		server.publish(token + "/1", ("{\"uid\":\"EXAMPLE-UID-0001\",\"alert\":\"Motion detected\",\"event_type\":\"1\","
				+ "\"event_time\":" + System.currentTimeMillis() / 1000 + ",\"sound\":\"default\",\"file\":\"snap.jpg\","
				+ "\"mime\":\"image/jpeg\"}").getBytes(), 0, false);
		server.disconnect();
		// The event arrives through onReceiveNotify of the first receiver.
		if (waitFor("push event", 10, () -> notified.get() != null)) {
			NotifyInfo n = notified.get();
			System.out.println("event: uid=" + n.getUID() + " alert=" + n.getAlert() + " type=" + n.getEventType()
					+ " time=" + n.getEventTime() + " sound=" + n.getSound() + " file=" + n.getFile() + " mime=" + n.getMIME());
		}
	}
}
