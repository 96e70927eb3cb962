/*
 * Wraps a native encoder behind an integer handle: init obtains the handle, Encode passes buffers
 * through it, and release frees it.
 */
package com.tutk.fdk;

public class AACEnc
{
	static{
			try {
				// A missing library is swallowed here, so the failure appears only at the first
				// native call.
				System.loadLibrary("fdk_aac");
			} catch (UnsatisfiedLinkError e) {}
	}
	
	private int mHandle;
	
	
	public boolean init(int channel, int sample_rate)
	{
	    mHandle = nativeInitial(channel, sample_rate);
	    // A handle of -1 marks a failed init, and Encode and release then skip native code.
	    return (mHandle != -1);
	}
	
	public void release()
	{
	    if(mHandle != -1)
         nativeDeInitial(mHandle);
	}
	
	public int Encode(byte[] input, int size, byte[] output)
	{
	    if(mHandle != -1)
		 return nativeEncode(mHandle, input, size, output);
	    return -1;
	}
	
	private native int nativeInitial(int channel, int sample_rate);
	private native void nativeDeInitial(int nHandle);
	private native int nativeEncode(int nHandle, byte[] input, int size, byte[] output);
}
