package com.tutk.mp4v2;

/**
 * Java wrapper over a native recorder; call Open before any other method, since every call passes
 * mHandle, which stays 0 until Open sets it and is 0 again after Close.
 */
public class MP4V2
{
	static
	{
		try
		{
			System.loadLibrary("LocalRecord");
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}

	private int mHandle;

	/**
	 * The boolean result from native code is dropped.
	 */
	public void SetVideoTrack(int width, int height)
	{
		nativeSetVideoTrack(mHandle, width, height);

	}

	public void SetAudioTrack(int channel, int samplerate)
	{
		nativeSetAudioTrack(mHandle, channel, samplerate);
	}

	public void Open(String filepath)
	{
		mHandle = nativeOpen(filepath);
	}

	public synchronized void Close()
	{
		nativeClose(mHandle);
		mHandle = 0;
	}

	/**
	 * Video and audio writes synchronize on this object, so they never enter native code at the
	 * same time, nor while Close frees the recorder.
	 */
	public synchronized void WriteVideo(byte[] data, int length, int iFrame)
	{
		nativeWriteH264Video(mHandle, data, length, iFrame);
	}

	public synchronized void WriteAudio(byte[] data, int size, int audioID)
	{
		nativeWriteH264Audio(mHandle, data, size, audioID);
	}

	public synchronized long GetVideoTimeStamp()
	{
		return nativeGetVideoTimeStamp(mHandle);
	}

	public synchronized long GetAudioTimeStamp()
	{
		return nativeGetAudioTimeStamp(mHandle);
	}

	private native int nativeOpen(String filepath);

	private native boolean nativeSetVideoTrack(int nHandle, int width, int height);

	private native boolean nativeSetAudioTrack(int nHandle, int channel, int samplerate);

	private native void nativeClose(int nHandle);

	private native void nativeWriteH264Video(int nHandle, byte[] data, int length, int iFrame);

	private native void nativeWriteH264Audio(int nHandle, byte[] data, int size, int audioID);

	private native long nativeGetVideoTimeStamp(int nHandle);

	private native long nativeGetAudioTimeStamp(int nHandle);

}
