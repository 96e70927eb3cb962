/*
 * Wraps several native audio codecs and the platform AAC decoder behind one encode call and one
 * decode call, each chosen by an integer codec id. Encode and Decode follow the same order. init
 * stores the id, sets the buffer size to use and creates any codec state. encode or decode then
 * sends every call to that codec. UnInit frees the state and sets the id to -1. Each object holds
 * one id at a time, so changing codecs means calling UnInit and then init again.
 */
package com.tutk.IOTC;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.decoder.util.DecADPCM;
import com.decoder.util.DecG726;
import com.decoder.util.DecMp3;
import com.decoder.util.DecSpeex;
import com.encoder.util.EncADPCM;
import com.encoder.util.EncG726;
import com.encoder.util.EncSpeex;

import java.nio.ByteBuffer;

/**
 * Holds one encoder and one decoder with separate codec ids, so sending and receiving can use
 * different codecs.
 */
public class AudioProcess {
	public Encode mEncode = new Encode();
	public Decode mDecode = new Decode();

	/**
	 * Compresses raw PCM chunks with the selected codec and returns how many bytes it produced.
	 */
	public class Encode {
		/**
		 * Number of PCM bytes to pass per encode call for each codec; init picks one of these.
		 */
		private static final int AUDIO_IN_SIZE_PCM = (640);
		private static final int AUDIO_IN_SIZE_G7XX = (320);
		private static final int AUDIO_IN_SIZE_ADPCM = (640);
		private static final int AUDIO_IN_SIZE_SPEEX = (320);
		
		/**
		 * Matching output sizes: ADPCM turns 640 input bytes into 160 (a 4:1 ratio), and Speex
		 * turns 320 bytes into 38.
		 */
		private static final int AUDIO_OUT_SIZE_PCM = (640);
		private static final int AUDIO_OUT_SIZE_G7XX = (2048);
		private static final int AUDIO_OUT_SIZE_ADPCM = (160);
		private static final int AUDIO_OUT_SIZE_SPEEX = (38);
		
		private int mAudioCodec;
		/**
		 * One-element array that the G.726 encoder writes its output length into; encode reads it
		 * after each call.
		 */
		private long[] mLen = new long[1];
		private int mInputBufferSize;
		private int mOutputBufferSize;

		public int getInputBufferSize() {
			return mInputBufferSize;
		}

		public int getOutputBufferSize() {
			return mOutputBufferSize;
		}

		/**
		 * Returns true when the codec state was created, counting a positive native return as
		 * success; id 140 always succeeds. An id that matches no case returns false and keeps the
		 * old buffer sizes, but the id is still stored.
		 */
		public boolean init(int codec) {
			boolean isInit = false;
			mAudioCodec = codec;
			switch(mAudioCodec) {
			// Ids 137, 138 and 143 share the G.726 state and sizes, although encode sends 137 and
			// 138 to the g711 call.
			case 137:
			case 138:
			case 143:
				isInit = (EncG726.g726_enc_state_create((byte)0, (byte)2) > 0);
				mInputBufferSize = AUDIO_IN_SIZE_G7XX;
				mOutputBufferSize = AUDIO_OUT_SIZE_G7XX;
				break;
			case 139:
				isInit = (EncADPCM.ResetEncoder() > 0);
				mInputBufferSize = AUDIO_IN_SIZE_ADPCM;
				mOutputBufferSize = AUDIO_OUT_SIZE_ADPCM;
				break;
			case 141:
				isInit = (EncSpeex.InitEncoder(8) > 0);
				mInputBufferSize = AUDIO_IN_SIZE_SPEEX;
				mOutputBufferSize = AUDIO_OUT_SIZE_SPEEX;
				break;
			case 140:
				isInit = true;
				mInputBufferSize = AUDIO_IN_SIZE_PCM;
				mOutputBufferSize = AUDIO_OUT_SIZE_PCM;
				break;
			}
			return isInit;
		}

		/**
		 * Frees native state only for codecs that create it. Setting the id to -1 makes every
		 * later encode call match no case and return 0.
		 */
		public void UnInit() {
			switch (mAudioCodec) {
			case 137:
			case 138:
			case 143:
				EncG726.g726_enc_state_destroy();
				break;
			case 139:
				break;
			case 141:
				EncSpeex.UninitEncoder();
				break;
			case 140:
				break;
			}
			mAudioCodec = -1;
		}

		/**
		 * Returns the number of encoded bytes written to outData, or 0 for an unknown id. outData
		 * must already be large enough; getOutputBufferSize gives the size that init chose.
		 */
		public int encode(byte[] inData, int inSize, byte[] outData) {
			int len = 0;
			switch (mAudioCodec) {
			case 143:
				EncG726.g726_encode(inData, inSize, outData, mLen);
				len = (int) mLen[0];
				break;
			case 139:
				// The length returned is outData.length, not a count from the encoder, so the
				// array's size decides the reported length.
				EncADPCM.Encode(inData, inSize, outData);
				len = outData.length;
				break;
			case 141:
				// Speex works on 16-bit samples, so the little-endian input bytes become shorts
				// first and the short count is passed on.
				short[] buf = Packet.byteArray2shortArray_Little(inData, inSize);
				len = EncSpeex.Encode(buf, buf.length, outData);
				break;
			case 140:
				// Pass-through: the input is copied unchanged, so outData must hold at least
				// inSize bytes.
				System.arraycopy(inData, 0, outData, 0, inSize);
				len = inSize;
				break;
			case 137:
				// Ids 137 and 138 call the same g711 encoder and differ only in the last argument,
				// 1 or 0.
				len = EncG726.g711_encode(outData, inData, inSize, 1);
				break;
			case 138:
				len = EncG726.g711_encode(outData, inData, inSize, 0);
				break;
			}
			return len;
		}
	}

	/**
	 * Turns received codec frames back into PCM. AAC goes through the platform MediaCodec; the
	 * other codecs use native decoders.
	 */
	public class Decode {
		/**
		 * Output sizes per codec: PCM, MP3 and AAC get 65535 bytes, ADPCM gets 320*2 = 640 and
		 * Speex gets 160*2 = 320.
		 */
		private static final int AUDIO_OUT_SIZE_PCM = (65535);
		private static final int AUDIO_OUT_SIZE_G7XX = (2048);
		private static final int AUDIO_OUT_SIZE_ADPCM = (320 * 2 * 1);
		private static final int AUDIO_OUT_SIZE_SPEEX = (160 * 2 * 1);
		private static final int AUDIO_OUT_SIZE_MP3 = (65535);
		private static final int AUDIO_OUT_SIZE_AAC = (65535);
		private int mOutputBufferSize;
		private int mAudioCodec;
		private boolean mIsInit = false;
		private long[] mLen = new long[1];
		private MediaCodec mMediaCode;
        /**
         * Buffer arrays fetched once after the codec starts; decode indexes them with the indices
         * that MediaCodec returns.
         */
        private ByteBuffer[] mCodecInputBuffers;
        private ByteBuffer[] mCodecOutputBuffers;

		public int getOutputBufferSize() {
			return mOutputBufferSize;
		}

		@SuppressLint("NewApi")
		public void init(int codec, int sample_rate, int bit_rate, int channelConfig) {
			mIsInit = false;
			mAudioCodec = codec;
			switch (mAudioCodec) {
			case 137:
			case 138:
			case 143:
				DecG726.g726_dec_state_create((byte) 0, (byte) 2);
				mOutputBufferSize = AUDIO_OUT_SIZE_G7XX;
				break;
			case 139:
				DecADPCM.ResetDecoder();
				mOutputBufferSize = AUDIO_OUT_SIZE_ADPCM;
				break;
			case 141:
				DecSpeex.InitDecoder(sample_rate);
				mOutputBufferSize = AUDIO_OUT_SIZE_SPEEX;
				break;
			case 142:
				DecMp3.InitDecoder(sample_rate, bit_rate);
				mOutputBufferSize = AUDIO_OUT_SIZE_MP3;
				break;
			case 136:
				try {
					mMediaCode = MediaCodec.createDecoderByType("audio/mp4a-latm");
				} catch (Exception e) {
					e.printStackTrace();
				}
				MediaFormat format;
				// Any channelConfig other than CHANNEL_IN_STEREO, including unknown values, is
				// decoded as one channel.
				int channelCount = 1;
				if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
					channelCount = 2;
				}
				format = MediaFormat.createAudioFormat("audio/mp4a-latm", sample_rate, channelCount);
				// AAC AudioSpecificConfig
				byte[] bytes = new byte[] {(byte) 0x15, (byte) 0x88};  
				ByteBuffer bb = ByteBuffer.wrap(bytes);  
				// The config bytes reach the decoder under the csd-0 key before configure, which
				// is when MediaCodec reads the format.
				format.setByteBuffer("csd-0", bb);  
				mMediaCode.configure(format, null, null, 0);
				mMediaCode.start();
				// The buffer arrays are fetched only after start, so they belong to the running
				// codec.
				mCodecInputBuffers = mMediaCode.getInputBuffers();
				mCodecOutputBuffers = mMediaCode.getOutputBuffers();
				mOutputBufferSize = AUDIO_OUT_SIZE_AAC;
				break;
			case 140:
				mOutputBufferSize = AUDIO_OUT_SIZE_PCM;
				break;
			}
		}

		/**
		 * Releases decoder state for each codec and sets the id to -1, after which decode returns
		 * 0.
		 */
		public void UnInit() {
			switch (mAudioCodec) {
			case 137:
			case 138:
			case 143:
				DecG726.g726_dec_state_destroy();
				break;
			case 139:
				break;
			case 141:
				DecSpeex.UninitDecoder();
				break;
			case 142:
				DecMp3.UninitDecoder();
				break;
			// The AAC MediaCodec is stopped and released; init creates a new one.
			case 136:
				if (mMediaCode != null) {
					mMediaCode.stop();
					mMediaCode.release();
					mMediaCode = null;
				}
				break;
			case 140:
				break;
			}
			mAudioCodec = -1;
		}

		@SuppressLint("NewApi")
		public int decode(byte[] inData, int inSize, byte[] outData) {
			int len = 0;

			switch (mAudioCodec) {
			case 143:
				DecG726.g726_decode(inData, inSize, outData, mLen);
				len = (int)mLen[0];
				break;
			case 139:
				DecADPCM.Decode(inData, inSize, outData);
				// As in encoding, the length returned is the whole outData array.
				len = outData.length;
				break;
			case 141:
				// Samples are decoded into shorts and then packed back into little-endian bytes; a
				// 320-byte outData gives a buffer of 160 shorts.
				short[] buf = new short[outData.length / 2];
				DecSpeex.Decode(inData, inSize, buf);
				byte[] pcm = Packet.shortArray2byteArray_Little(buf, buf.length);
				System.arraycopy(pcm, 0, outData, 0, pcm.length);
				len = pcm.length;
				break;
			case 142:
				len = DecMp3.Decode(inData, inSize, outData);				
				break;
			case 136:
				try {
					// A timeout of 0 makes both dequeue calls return at once. When no input buffer
					// is free, this frame is not queued. Output from earlier frames may come out
					// on this call.
					int inputBufIndex = mMediaCode.dequeueInputBuffer(0);
					if (inputBufIndex >= 0) {
					    ByteBuffer inputBuffer = mCodecInputBuffers[inputBufIndex];
					    inputBuffer.clear();
					    inputBuffer.put(inData);
					    mMediaCode.queueInputBuffer(inputBufIndex, 0, inSize, 0, 0);
					}            
	                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	                int outputBufferIndex = mMediaCode.dequeueOutputBuffer(bufferInfo, 0);   
	                    
	                // Drains every output buffer that is ready now and appends each one to outData
	                // at offset len. Any negative index, including a format or buffer change
	                // notice, ends the loop.
	                while (outputBufferIndex >= 0) {  
	                    ByteBuffer outputBuffer = mCodecOutputBuffers[outputBufferIndex];  
	
	                    // Position and limit restrict the read to the valid bytes the codec
	                    // reported for this buffer.
	                    outputBuffer.position(bufferInfo.offset);  
	                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);  
	                    
	                    byte[] desBuffer = new byte[bufferInfo.size];
	                    outputBuffer.get(desBuffer);
	                    System.arraycopy(desBuffer, 0, outData, len, bufferInfo.size);
	                    len += bufferInfo.size;
	                    // Each buffer is returned to the codec after copying so the codec can
	                    // reuse it.
	                    mMediaCode.releaseOutputBuffer(outputBufferIndex, false);  
	                    outputBufferIndex = mMediaCode.dequeueOutputBuffer(bufferInfo, 0);         
	                }
				} catch (Exception e) {
					// An exception ends the call, and len still counts the bytes already copied.
					e.printStackTrace();
				}
				break;
			case 140:
				System.arraycopy(inData, 0, outData, 0, inSize);
				len = inSize;
				break;
			case 137:
				len = DecG726.g711_decode(outData, inData, inSize, 1);
				break;
			case 138:
				len = DecG726.g711_decode(outData, inData, inSize, 0);
				break;
			}
			return len;
		}
	}
}
