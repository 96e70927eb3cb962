/*
 * Declares callbacks for camera events: decoded frames as bitmaps, raw frames for MediaCodec, IO
 * control messages, session and channel results, and frame statistics such as bit rate and frame
 * counts.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
	void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);
	void receiveIOCtrlData(Camera camera, int avChannel, int avIOCTRLType, byte[] data);
	void receiveSessionInfo(Camera camera, int resultCode);
	void receiveChannelInfo(Camera camera, int avChannel, int resultCode);
	void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount);
	void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, 
			int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId);
}
