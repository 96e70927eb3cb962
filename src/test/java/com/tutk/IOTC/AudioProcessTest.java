/*
 * Checks AudioProcess's encoder and decoder by passing a generated tone through six codec ids and
 * back. Codec 140 must come back byte for byte; the others only need to pass assertTone. A second
 * test decodes ffmpeg-made MP3 with id 142, then feeds frames through id 136 and drains leftover
 * output with empty input. A third checks that an unknown id is refused and encodes nothing.
 */
package com.tutk.IOTC;

import static com.tutk.IOTC.Signals.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioProcessTest {
	@Test
	public void encodeAndDecodeGiveTheToneBack() throws Exception {
		AudioProcess audio = new AudioProcess();
		for (int codec : new int[] { 137, 138, 139, 140, 141, 143 }) {
			assertTrue(audio.mEncode.init(codec));
			audio.mDecode.init(codec, RATE, 0, 0);
			int in = audio.mEncode.getInputBufferSize();
			// tone(n) gives n samples, or 2n bytes, so this is 50 input buffers and the loop
			// encodes 50 frames.
			byte[] pcm = tone(in * 25);
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			for (int off = 0; off < pcm.length; off += in) {
				byte[] coded = new byte[audio.mEncode.getOutputBufferSize()];
				int len = audio.mEncode.encode(Arrays.copyOfRange(pcm, off, off + in), in, coded);
				// Coded output must be non-empty and no larger than the PCM it came from.
				assertTrue(codec + " encodes", len > 0 && len <= in);
				byte[] out = new byte[audio.mDecode.getOutputBufferSize()];
				back.write(out, 0, audio.mDecode.decode(Arrays.copyOf(coded, len), len, out));
			}
			audio.mEncode.UnInit();
			audio.mDecode.UnInit();
			if (codec == 140)
				assertArrayEquals(pcm, back.toByteArray());
			else
				assertTone("codec " + codec, back.toByteArray());
		}
	}

	@Test
	public void decodesMp3AndAac() throws Exception {
		// the source is at 1/8 of full scale
		byte[] data = run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=" + FREQ + ":sample_rate=" + RATE
				+ ":duration=1", "-af", "volume=1.953", "-c:a", "libmp3lame", "-b:a", "32k", "-write_xing", "0", "-f", "mp3", "-");
		AudioProcess audio = new AudioProcess();
		// Decodes the whole MP3 stream in one call and asserts on only the returned byte count of
		// output.
		audio.mDecode.init(142, RATE, 32000, 0);
		byte[] out = new byte[audio.mDecode.getOutputBufferSize()];
		assertTone("mp3", Arrays.copyOf(out, audio.mDecode.decode(data, data.length, out)));
		audio.mDecode.UnInit();

		// Robolectric's MediaCodec hands back what it is given.
		audio.mDecode.init(136, RATE, 0, 0);
		ByteArrayOutputStream drained = new ByteArrayOutputStream();
		byte[] frames = tone(3000);
		// 3000 samples are 6000 bytes, fed in 30 pieces of 200.
		for (int off = 0; off < frames.length; off += 200) {
			int len = audio.mDecode.decode(Arrays.copyOfRange(frames, off, off + 200), 200, out);
			drained.write(out, 0, len);
		}
		// Up to three calls with empty input drain what the codec still holds, stopping once every
		// byte is back.
		for (int i = 0; i < 3 && drained.size() < frames.length; i++)
			drained.write(out, 0, audio.mDecode.decode(new byte[0], 0, out));
		assertArrayEquals(frames, drained.toByteArray());
		audio.mDecode.UnInit(); // stops and releases the decoder
	}

	@Test
	public void unknownCodecIsRefused() {
		AudioProcess audio = new AudioProcess();
		// After a failed init, encode returns 0 and writes nothing useful.
		assertFalse(audio.mEncode.init(99));
		assertEquals(0, audio.mEncode.encode(tone(160), 320, new byte[640]));
	}
}
