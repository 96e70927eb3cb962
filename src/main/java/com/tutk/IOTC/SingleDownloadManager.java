/*
 * Downloads files from the camera one request at a time. Paths queued in mRequestQuene are sent as
 * download requests by the sender thread. The camera's response reaches receiveIOCtrlData: the
 * first valid one starts ThreadStartChannel, which opens the AV client, sends receive-ready and
 * launches ThreadDownload; later ones only resend receive-ready. A notifyAll on mLockReady pairs
 * each response with its request and also wakes the receiving thread. Received bytes go to the
 * listener. The constructor registers this object with the camera, and stopDownload unregisters
 * it.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SingleDownloadManager implements IRegisterIOTCListener {

	private static String TAG = "SingleDownloadManager";
	private Camera mCamera;
	/**
	 * Receives downloaded bytes; unregisterSingleDownload sets it to null, and ThreadDownload
	 * checks for null before every callback.
	 */
	private SingelDownloadListener mListener;
	
	private ThreadDownload mThreadDownload;
	private ThreadSendRequest mThreadSendRequest;
	private ThreadStartChannel mThreadStartChannel;
	
	/**
	 * Callers enqueue paths and then call startDownload; the sender removes them in FIFO order and
	 * keeps only one request outstanding.
	 */
	public RequestQuene mRequestQuene = new RequestQuene();
	private Object mLockReady = new Object();
	private Object mLockRequest = new Object();
	
	/**
	 * mCameraChannel goes into every download request, while mChannel and mAVIndex are filled by
	 * ThreadStartChannel from the response and read once when ThreadDownload starts.
	 */
	private int mCameraChannel = -1;
	private int mChannel = -1;
	private int mAVIndex = -1;
	/**
	 * Once true, later download responses skip opening a channel and only send receive-ready
	 * again.
	 */
	private boolean mIsChannelStart = false;
	
	/**
	 * ThreadDownload keeps receiving only while this list is non-empty; only its size is read,
	 * never its contents.
	 */
	public List<String> download_list = new ArrayList<String>();
	
	public SingleDownloadManager(Camera camera, int channelIndex)
	{
		mCamera = camera;
		mCameraChannel = channelIndex;
		mCamera.registerIOTCListener(this);
	}
	
	public void setSingelDownloadListener(SingelDownloadListener listener)
	{		
		mListener = listener;
	}
	
	/**
	 * The sender thread is created only once; later calls just wake it so that newly enqueued
	 * paths get sent.
	 */
	public void startDownload()
	{
		if (mThreadSendRequest == null) {
			mThreadSendRequest = new ThreadSendRequest();
			mThreadSendRequest.start();
		}
		
		synchronized (mLockRequest) {
			mLockRequest.notifyAll();
		}
	}
	
	/**
	 * The threads are flagged and interrupted, and the listener is unregistered, so no further
	 * download responses reach this object.
	 */
	public void stopDownload()
	{
		if (mThreadSendRequest != null) {
			mThreadSendRequest.stopThread();
			mThreadSendRequest.interrupt();
			mThreadSendRequest = null;
		}
		
		if (mThreadDownload != null) {
			mThreadDownload.stopThread();
			mThreadDownload.interrupt();
			mThreadDownload = null;
		}
		
		if (mThreadStartChannel != null) {
			mThreadStartChannel.interrupt();
			mThreadStartChannel = null;
		}
		
		mCamera.unregisterIOTCListener(this);
	}
	
	public void unregisterSingleDownload()
	{
		mListener = null;
	}
	
	public class RequestQuene {
		LinkedList<String> ReqList = new LinkedList<String>();

		public synchronized boolean isEmpty() {
			return ReqList.isEmpty();
		}

		public synchronized void Enqueue(String recordInfo) {
			ReqList.addLast(recordInfo);
		}

		public synchronized String Dequeue() {
			return ReqList.isEmpty() ? null : ReqList.removeFirst();		
		}
		
		public synchronized void removeAll(){
			if(!ReqList.isEmpty()){
				ReqList.clear();
			}
		}
	}
	
	private class ThreadSendRequest extends Thread{
		private boolean mIsRunning = false;

		public void stopThread() {

			mIsRunning = false;
		}

		public void run() {
			mIsRunning = true;
			
			while(mIsRunning){
				if(!mRequestQuene.isEmpty()){
					String ReqPath = mRequestQuene.Dequeue();
					Glog.I(TAG, "send req = " + ReqPath);
					
					// wait until the download channel is ready; the request is sent while mLockReady
					// is held, so the notify for its response cannot come before the wait
					synchronized (mLockReady) {
						// 2130706436: download file request, purpose 2: view
						mCamera.sendIOCtrl(0, 2130706436,AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(mCameraChannel, ReqPath, (byte) 2));
						try {
							// Released by the notifyAll in ThreadStartChannel or in the
							// receive-ready branch of receiveIOCtrlData, so the next path is sent
							// only after a response.
							mLockReady.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else{
					synchronized (mLockRequest) {
						try {
							// checked again under the lock, so startDownload's notify cannot fall
							// between the check and the wait
							if (mRequestQuene.isEmpty())
								mLockRequest.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
		}

	}
	
	private class ThreadStartChannel extends Thread{
		private int ch = -1;
		private int avIndex = -1;
		private int[] bResend = new int[1];
		private int[] nServType = new int[1];
		private boolean mIsRunning = false;
		
		public ThreadStartChannel(int _ch){
			ch = _ch;
		}		

		public void run() {
			mIsRunning = true;
			// Only a positive channel number from the response opens an AV client.
			if(ch>0){
				
				avIndex = AVAPIs.avClientStart2(mCamera.getMSID(),
						mCamera.getAccount(), mCamera.getPassword(), 30, nServType,ch, bResend);
	
				Glog.I(TAG, "avClientStart2 " + avIndex
						+ " resend =  " + bResend[0]);

				if (avIndex >= 0) {
					mChannel = ch;
					mAVIndex = avIndex;
					
					mIsChannelStart = true;
					// 2130706434: client receive-ready request
					mCamera.sendIOCtrl(0, 2130706434, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(ch));
					synchronized (mLockReady) {
						mLockReady.notifyAll();
					}		
					
					// Started after mChannel and mAVIndex are assigned, since ThreadDownload
					// copies them at the start of its run.
					if (mThreadDownload == null) {
						mThreadDownload = new ThreadDownload();
						mThreadDownload.start();
					}
				}
			}

		}
	}
	
	private class ThreadDownload extends Thread {
		private int ch = -1;
		private int avIndex = -1;
		private int[] bResend = new int[1];
		private int[] nServType = new int[1];
		private boolean mIsRunning = false;

		public ThreadDownload() {

		}

		public void stopThread() {
			mIsRunning = false;
			// avIndex is copied from mAVIndex when run begins; if run has not started yet, it is
			// still -1 and nothing is stopped.
			if (avIndex >= 0) {
				AVAPIs.avClientStop(avIndex);
			}
		}

		public void run() {
			mIsRunning = true;
			avIndex = mAVIndex;
			ch = mChannel;
			int nReadSize = -1;

			while (mIsRunning) {
				if (avIndex >= 0) {
					while (download_list.size()>0 && mIsRunning){
						// One 262144-byte buffer per frame, with a 16-byte frame-info buffer, is
						// allocated for each pass while the list is non-empty.
						byte[] buf = new byte[262144];
						int[] outBufSize = new int[1];
						int[] outFrmSize = new int[1];
						int[] outFrmInfoBufSize = new int[1];
						byte[] pFrmInfoBuf = new byte[16];
						int[] pFrmNo = new int[1];
						nReadSize = -1;
					
							// Reads repeat until one returns zero or more, with a 200 ms sleep
							// after each try. For example, -1 then 5000: the listener gets buf
							// with 5000 bytes, then the loop ends.
							while (nReadSize < 0 && mIsRunning) {
								nReadSize = AVAPIs.avRecvFrameData2(avIndex,
										buf, buf.length, outBufSize, outFrmSize,
										pFrmInfoBuf, pFrmInfoBuf.length,
										outFrmInfoBufSize, pFrmNo);

								Glog.I(TAG, "nReadSize = " + nReadSize);
								if(nReadSize>0 && mListener!=null)
									mListener.getDownload(buf, nReadSize);
					
								try {
									sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
					}
				}
				
				// Reached when download_list is empty or no AV index exists. The same mLockReady
				// notify that frees the sender for the next request wakes this thread.
				synchronized (mLockReady) {
					try {
						mLockReady.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Responses from other cameras sharing the listener interface are ignored.
		if(mCamera == camera) {
			switch(avIOCtrlMsgType) {				
				// download file response
				case 2130706437: {
					
					// The response carries the channel as a little-endian int at offset 4 and the
					// purpose byte at offset 8. Purpose 2 matches the one sent in the request.
					int ch = Packet.byteArrayToInt_Little(data, 4);
					int purpose = data[8];
					
					Glog.I(TAG, "DOWNLOAD FILE RESP " + ch + " " + purpose);
					if(ch>0 && mCamera != null && purpose == 2){	
						if(!mIsChannelStart){
							// The null check keeps the channel from being opened twice if a second
							// response arrives before mIsChannelStart is set.
							if (mThreadStartChannel == null) {

								mThreadStartChannel = new ThreadStartChannel(ch);
								mThreadStartChannel.start();

							}
						}
						else{
							mCamera.sendIOCtrl(0, 2130706434, AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(ch));
							synchronized (mLockReady) {
								mLockReady.notifyAll();
							}
						}

					}
					
					break;
				}
			}
		}
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf,
			boolean isIframe, int codecId) {
		
	}
}
