/*
 * Exercises LargeDownloadManager and SingleDownloadManager against a Camera that connects and
 * starts channel 0 before each test and disconnects after it. The camera subclass delays after a
 * download request. A listener added in setup queues every download reply into replies for the
 * tests that read them. The tests cover a queue holding a missing source and an unwritable target,
 * chained downloads on one channel, a view download whose sender is made to stall on an empty
 * queue, and stopping a download midway.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/** Slow to return from a download request: its reply reaches the listeners first. */
	private Camera camera = new Camera() {
		@Override
		public void sendIOCtrl(int avChannel, int type, byte[] data) {
			super.sendIOCtrl(avChannel, type, data);
			// Per AVIOCTRLDEFs this is the download request; every other IO control returns
			// without delay.
			if (type == 2130706436)
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
		}
	};
	/** The download replies that reach the app's own listener. */
	private BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();

	@Before
	public void connect() {
		camera.connect("CAMERA-UID-0001");
		camera.start(0, "admin", "888888");
		camera.registerIOTCListener(new IRegisterIOTCListener() {
			public void receiveIOCtrlData(Camera c, int avChannel, int type, byte[] data) {
				// Only download replies, type 2130706437, are queued.
				if (type == 2130706437)
					replies.add(data);
			}

			public void receiveFrameData(Camera c, int avChannel, Bitmap bmp) {}
			public void receiveSessionInfo(Camera c, int resultCode) {}
			public void receiveChannelInfo(Camera c, int avChannel, int resultCode) {}
			public void receiveFrameInfo(Camera c, int ch, long bitRate, int frameRate, int onlineNm, int frameCount, int incomplete) {}
			public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] buf, int length, int frmNo, byte[] info, boolean isIframe, int codecId) {}
		});
	}

	@After
	public void disconnect() {
		camera.disconnect();
	}

	private byte[] source(File file, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable across runs and different for the two
		// sizes in one test.
		new Random(size).nextBytes(data);
		Files.write(file.toPath(), data);
		return data;
	}

	/** The path field and then the file, as the camera streams them. */
	private static byte[] stream(File file, byte[] content) {
		// The camera's stream starts with the 72-byte zero-padded path field and then the raw file
		// bytes.
		byte[] all = new byte[72 + content.length];
		byte[] path = file.getPath().getBytes();
		System.arraycopy(path, 0, all, 0, path.length);
		System.arraycopy(content, 0, all, 72, content.length);
		return all;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// 300 rounds of 100 ms give up to 30 seconds before failing.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue("timed out", done.getAsBoolean());
	}

	private static LargeDownloadListener finishes(List<String> finished) {
		return new LargeDownloadListener() {
			public void getDownload(byte[] buf, int size, boolean fileStart, boolean fileEnd) {}

			public void getFinish(String reqPath) {
				finished.add(reqPath);
			}
		};
	}

	@Test
	public void queuedDownloadWritesEachFile() throws Exception {
		File a = tmp.newFile("a.bin"), b = tmp.newFile("b.bin");
		byte[] aData = source(a, 150000), bData = source(b, 1000);
		File missing = new File(tmp.getRoot(), "missing.bin");
		File local0 = new File(tmp.getRoot(), "local0"), localA = new File(tmp.getRoot(), "localA"),
				localB = new File(tmp.getRoot(), "localB");
		List<String> finished = Collections.synchronizedList(new ArrayList<String>());

		LargeDownloadManager manager = new LargeDownloadManager(camera, 0);
		// The first request names a source that does not exist, and the next targets a path inside
		// local0, which is never created.
		manager.mRequestQuene.Enqueue(missing.getPath(), local0.getPath());
		manager.mRequestQuene.Enqueue(a.getPath(), new File(local0, "unwritable").getPath());
		manager.mRequestQuene.Enqueue(a.getPath(), localA.getPath());
		manager.mRequestQuene.Enqueue(b.getPath(), localB.getPath());
		// Only the last two requests should finish, in queue order.
		manager.startMultiDownload(finishes(finished));
		await(() -> finished.size() == 2);
		manager.stopDownload();

		assertEquals(Arrays.asList(a.getPath(), b.getPath()), finished);
		assertArrayEquals(aData, Files.readAllBytes(localA.toPath()));
		assertArrayEquals(bData, Files.readAllBytes(localB.toPath()));
		// The failed first request leaves no local file behind.
		assertFalse(local0.exists());
	}

	@Test
	public void channelDownloadHandsTheStreamToListeners() throws Exception {
		File a = tmp.newFile("a.bin"), b = tmp.newFile("b.bin");
		byte[] data = source(a, 150000), bData = source(b, 1000);
		// Asks for a directly, with purpose 1, only to get the reply that names the AV channel.
		camera.sendIOCtrl(0, 2130706436, AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(0, a.getPath(), (byte) 1));
		byte[] reply = replies.poll(5, TimeUnit.SECONDS);
		assertNotNull(reply);

		ByteArrayOutputStream got = new ByteArrayOutputStream();
		AtomicInteger ends = new AtomicInteger();
		LargeDownloadManager manager = new LargeDownloadManager(camera, 0);
		// Offset 4 is the reply's second int, the AV channel to download on.
		int channel = Packet.byteArrayToInt_Little(reply, 4);
		manager.startDownload(channel, new LargeDownloadListener() {
			public void getDownload(byte[] buf, int size, boolean fileStart, boolean fileEnd) {
				// fileStart holds only on a file's first chunk: at 0 bytes and again once a's
				// 72-byte header plus 150000 bytes, 150072 in all, have arrived.
				assertEquals(got.size() == 0 || got.size() == 72 + data.length, fileStart);
				got.write(buf, 0, size);
				// the app asks for the next file as soon as one ends
				if (fileEnd && ends.incrementAndGet() == 1) {
					camera.sendIOCtrl(0, 2130706436, AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(0, b.getPath(), (byte) 1));
					// Restarting from inside the callback chains b onto the same channel and the
					// same listener.
					manager.startDownload(channel, this);
				}
			}

			public void getFinish(String reqPath) {}
		});
		await(() -> ends.get() == 2);
		manager.stopDownload();
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(stream(a, data));
		both.write(stream(b, bData));
		// Chunks include each file's path field, so the stream is a's header and data followed by
		// b's.
		assertArrayEquals(both.toByteArray(), got.toByteArray());
	}

	@Test
	public void viewDownloadHandsTheStreamToItsListener() throws Exception {
		File a = tmp.newFile("a.bin");
		byte[] expected = stream(a, source(a, 100000));
		ByteArrayOutputStream got = new ByteArrayOutputStream();

		SingleDownloadManager manager = new SingleDownloadManager(camera, 0);
		CountDownLatch idle = new CountDownLatch(1);
		// the sender is slow to go on once it finds the queue empty
		manager.mRequestQuene = manager.new RequestQuene() {
			@Override
			public boolean isEmpty() {
				boolean empty = super.isEmpty();
				// Only the first empty check counts down and stalls for 300 ms; later checks
				// return at once.
				if (empty && idle.getCount() > 0) {
					idle.countDown();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
				}
				return empty;
			}
		};
		manager.setSingelDownloadListener((buf, size) -> got.write(buf, 0, size));
		// The first path goes into download_list, not mRequestQuene.
		manager.download_list.add(a.getPath());
		manager.startDownload();
		// Waits until the sender has found the queue empty, so the next Enqueue lands during its
		// stall.
		idle.await();
		manager.mRequestQuene.Enqueue(a.getPath());
		manager.startDownload();
		// Sizes are checked with >= while waiting; the final array comparison catches any extra
		// bytes.
		await(() -> got.size() >= expected.length);
		// the sender has had its answer, so it takes the next request
		manager.mRequestQuene.Enqueue(a.getPath());
		manager.startDownload();
		await(() -> got.size() >= 2 * expected.length);
		manager.stopDownload();
		ByteArrayOutputStream twice = new ByteArrayOutputStream();
		twice.write(expected);
		twice.write(expected);
		// The expected stream is exactly two copies, each path field and file, back to back.
		assertArrayEquals(twice.toByteArray(), got.toByteArray());
	}

	@Test
	public void stopInTheMiddleRemovesThePartialFileAndUnregisters() throws Exception {
		File big = tmp.newFile("big.bin"), local = new File(tmp.getRoot(), "local");
		// 640 KiB, large enough that stopping after the first bytes arrive lands mid-transfer.
		source(big, 640 * 1024);
		AtomicInteger reached = new AtomicInteger();
		// AV indexes count up: the manager's download client takes the one after this
		int avIndex = AVAPIs.avClientStart2(camera.getMSID(), "admin", "888888", 30, new int[1], 0, new int[1]) + 1;
		// The probe client is stopped at once; only its index was needed.
		AVAPIs.avClientStop(avIndex - 1);
		LargeDownloadManager manager = new LargeDownloadManager(camera, 0) {
			@Override
			public void receiveIOCtrlData(Camera c, int avChannel, int type, byte[] data) {
				reached.incrementAndGet();
				super.receiveIOCtrlData(c, avChannel, type, data);
			}
		};
		manager.mRequestQuene.Enqueue(big.getPath(), local.getPath());
		manager.startMultiDownload(finishes(new ArrayList<String>()));
		// Stops as soon as the local file holds any bytes.
		await(() -> local.length() > 0);
		manager.stopDownload();
		// Gives the download thread time to notice the stop and delete its partial file.
		Thread.sleep(500);
		assertFalse(local.exists());
		// ERR_INVALID on the download client's index shows the manager stopped that client.
		assertEquals(AVAPIs.ERR_INVALID, AVAPIs.avSendIOCtrl(avIndex, 2130706434, new byte[8], 8));

		replies.clear();
		int before = reached.get();
		// A new download request after the stop still reaches the setup listener, but the count
		// must not rise, showing the manager no longer listens to the camera.
		camera.sendIOCtrl(0, 2130706436, AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(0, big.getPath(), (byte) 0));
		assertNotNull(replies.poll(5, TimeUnit.SECONDS));
		assertEquals(before, reached.get());
	}
}
