/*
 * Encodes a tone with AACEnc, parses the ADTS headers it produces, and decodes them with ffmpeg to
 * check the result. A second test muxes an H.264 stream made by ffmpeg and the AAC output into
 * MP4V2, then checks the recording's streams with ffprobe.
 */
package com.tutk.fdk;

import static com.tutk.IOTC.Signals.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tutk.mp4v2.MP4V2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesTest {
	/**
	 * ADTS sampling-frequency table, indexed by the 4-bit field in header byte 2. For example,
	 * index 8 gives 16000 and index 11 gives 8000.
	 */
	private static final int[] ADTS_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
			11025, 8000, 7350 };
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Where the next NAL unit of that type begins after from, at its 00 00 01; the length if none. */
	private static int nal(byte[] h264, int from, int type) {
		// Stopping at i + 3 keeps the type byte in range. The "none" result is length + 1 so that
		// a caller's -1 lands exactly on the length.
		for (int i = from; i + 3 < h264.length; i++)
			if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1 && (h264[i + 3] & 0x1f) == type)
				return i;
		return h264.length + 1;
	}

	/** The length of the ADTS frame at off, its header included. */
	private static int frameLength(byte[] adts, int off) {
		// The 13-bit length spans three bytes: the low 2 bits of byte 3, all of byte 4 and the top
		// 3 bits of byte 5. For example, 0, 0x10 and 0x20 give 128 + 1 = 129.
		return (adts[off + 3] & 3) << 11 | (adts[off + 4] & 0xff) << 3 | (adts[off + 5] & 0xe0) >> 5;
	}

	/** Encodes one second of the tone, repeated on each channel, fed in pieces of uneven size. */
	private static byte[] encode(AACEnc enc, int channels, int rate) {
		byte[] mono = tone(rate, rate), pcm = new byte[mono.length * channels];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = mono[(i / (2 * channels)) * 2 + i % 2];
		ByteArrayOutputStream adts = new ByteArrayOutputStream();
		byte[] out = new byte[8192];
		for (int off = 0, k = 0; off < pcm.length; k++) {
			// The modulo binds to 337 * k, so pieces run from 200 to 3198 bytes. For example, k =
			// 0 gives 200, k = 1 gives 874 and k = 5 gives 2 * (100 + 185) = 570.
			int size = Math.min(pcm.length - off, 2 * (100 + 337 * k % 1500));
			int len = enc.Encode(Arrays.copyOfRange(pcm, off, off + size), size, out);
			assertTrue(len >= 0);
			adts.write(out, 0, len);
			off += size;
		}
		return adts.toByteArray();
	}

	@Test
	public void aacEncodingGivesAdtsFramesOfTheTone() throws Exception {
		for (int[] format : new int[][] { { 1, 8000 }, { 2, 16000 } }) {
			AACEnc enc = new AACEnc();
			assertTrue(enc.init(format[0], format[1]));
			byte[] adts = encode(enc, format[0], format[1]);
			enc.release();
			int frames = 0;
			for (int off = 0; off < adts.length; frames++) {
				// A 12-bit syncword of all ones opens every ADTS frame.
				assertEquals(0xFFF, (adts[off] & 0xff) << 4 | (adts[off + 1] & 0xf0) >> 4);
				assertEquals(format[1], ADTS_RATES[(adts[off + 2] >> 2) & 0xf]);
				// The channel configuration is 3 bits: bit 0 of byte 2 and the top 2 bits of byte
				// 3.
				assertEquals(format[0], (adts[off + 2] & 1) << 2 | (adts[off + 3] & 0xc0) >> 6);
				off += frameLength(adts, off);
			}
			// AAC frames hold 1024 samples, so one second gives about rate / 1024 frames. At 8000
			// Hz that is 7, and the test needs more than 4.
			assertTrue(frames > format[1] / 1024 - 3);
			File file = tmp.newFile();
			Files.write(file.toPath(), adts);
			assertTone(format[0] + " channels", run("ffmpeg", "-v", "error", "-f", "aac", "-i", file.getPath(), "-ac",
					"1", "-ar", "" + RATE, "-f", "s16le", "-"));
		}
		AACEnc bad = new AACEnc();
		// A zero-channel init must fail, and Encode on that encoder must then give -1.
		assertFalse(bad.init(0, 8000));
		assertEquals(-1, bad.Encode(tone(1024), 2048, new byte[8192]));
	}

	@Test
	public void mp4RecordingHoldsBothTracks() throws Exception {
		// -bf 0 keeps decode order equal to display order, -g 10 keeps keyframes at most 10 frames
		// apart, and aud=1 emits the delimiters the loop splits on.
		byte[] h264 = run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "2",
				"-c:v", "libx264", "-bf", "0", "-g", "10", "-x264-params", "aud=1", "-f", "h264", "-");
		AACEnc enc = new AACEnc();
		assertTrue(enc.init(1, 8000));
		byte[] audio = encode(enc, 1, 8000);
		enc.release();

		File file = new File(tmp.getRoot(), "record.mp4");
		MP4V2 mp4 = new MP4V2();
		mp4.Open(file.getPath());
		mp4.SetVideoTrack(320, 240);
		mp4.SetAudioTrack(1, 8000);
		long video = -1, sound = -1;
		int au = 0, adts = 0;
		while (au < h264.length) {
			// each access unit begins with an access unit delimiter, 00 00 00 01 09
			int next = Math.min(h264.length, nal(h264, au + 4, 9) - 1);
			// A unit is a keyframe when it holds an IDR slice (type 5) before the next unit
			// starts.
			boolean key = nal(h264, au, 5) < next;
			mp4.WriteVideo(Arrays.copyOfRange(h264, au, next), next - au, key ? 1 : 0);
			assertTrue(mp4.GetVideoTimeStamp() > video);
			video = mp4.GetVideoTimeStamp();
			au = next;
			// Audio is interleaved one ADTS frame per video frame until it runs out.
			if (adts < audio.length) {
				int len = frameLength(audio, adts);
				mp4.WriteAudio(Arrays.copyOfRange(audio, adts, adts + len), len, 136);
				assertTrue(mp4.GetAudioTimeStamp() > sound);
				sound = mp4.GetAudioTimeStamp();
				adts += len;
			}
		}
		mp4.Close();
		// a frame that comes after Close stays out of the next recording
		MP4V2 next = new MP4V2();
		next.Open(new File(tmp.getRoot(), "next.mp4").getPath());
		next.SetVideoTrack(320, 240);
		mp4.WriteVideo(h264, nal(h264, 4, 9) - 1, 1);
		assertEquals(-1, next.GetVideoTimeStamp()); // no frame written
		next.Close();
		String probe = new String(run("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_name,width,height,sample_rate,channels", "-of", "default=nw=1", file.getPath()));
		// The pattern requires exactly the video stream and then the audio stream, in that order.
		assertTrue(probe, probe.matches("(?s)codec_name=h264\nwidth=320\nheight=240\ncodec_name=aac\nsample_rate=8000\nchannels=1\n"));
	}
}
