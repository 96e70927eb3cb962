/*
 * Downloads files from a camera over AV channels and hands the data to listeners. Two worker
 * threads do the work. One streams each file's chunks from a fixed channel straight to listeners,
 * one pass at a time. The other takes requests from a queue, sends a download request, waits for
 * the reply in receiveIOCtrlData to learn the channel, writes the chunks to a local file and
 * reports completion. Both threads wait on their own locks between passes, startDownload and
 * startMultiDownload wake them, and stopDownload stops both. Start and end flags in the frame info
 * mark each file's chunks.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LargeDownloadManager implements IRegisterIOTCListener{
	private static String TAG = "LargeDownloadManager";
	private ThreadDownload mThreadDownload;
	private ThreadMultiDownload mThreadMultiDownload;
	/**
	 * Copy-on-write, so worker threads can loop over it while other threads add or remove
	 * listeners; each loop sees a snapshot.
	 */
	private List<LargeDownloadListener> listeners = new CopyOnWriteArrayList<LargeDownloadListener>();
	public RequestQuene mRequestQuene = new RequestQuene();
	/**
	 * Three monitors: mLock wakes the single-channel thread for another pass, mLockReady passes
	 * the download reply to the queue thread, and mLockMulti wakes the idle queue thread.
	 */
	private Object mLock = new Object();
	private Object mLockReady = new Object();
	private Object mLockMulti = new Object();
	private Camera mCamera;
	/**
	 * Set after the first successful client start; later queued downloads reuse that avIndex
	 * instead of starting a new client.
	 */
	private boolean mChannelStarted = false;
	private ArrayList<String> mDownloadList = new ArrayList<String>();
	/**
	 * Camera channel named in each download request.
	 */
	private int mCameraChannel = -1;
	/** Set by startDownload under mLock, so a call made during a pass runs another pass after it. */
	private boolean mPassRequested = false;
	
	/**
	 * Registers with the camera right away, so replies reach receiveIOCtrlData before any thread
	 * starts.
	 */
	public LargeDownloadManager(Camera camera, int channel) {
		mCamera = camera;
		mCameraChannel = channel;
		mCamera.registerIOTCListener(this);
	}
	
	/**
	 * The first call starts the single-channel thread on the given channel. Later calls ignore
	 * channel and only ask for another pass. A listener is added only once, even if passed again.
	 */
	public void startDownload(int channel, LargeDownloadListener listener) {
		if (mThreadDownload == null) {
			mThreadDownload = new ThreadDownload(channel);
			mThreadDownload.start();
		} else {
			synchronized (mLock) {
				mPassRequested = true;
				mLock.notifyAll();
			}
		}
		
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Starts the queue thread on first use and otherwise wakes it. Enqueue alone does not wake it,
	 * so new requests need this call afterwards.
	 */
	public void startMultiDownload(LargeDownloadListener listener) {
		if (mThreadMultiDownload == null) {
			mThreadMultiDownload = new ThreadMultiDownload();
			mThreadMultiDownload.start();
		} else {
			synchronized (mLockMulti) {
				mLockMulti.notifyAll();
			}
		}
		
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * stopThread clears the running flag before interrupt, so a thread woken from sleep or wait
	 * finds the flag off and leaves its loops. Setting the fields to null lets a later start call
	 * create new threads.
	 */
	public void stopDownload() {
		if (mThreadDownload != null) {
			mThreadDownload.stopThread();
			mThreadDownload.interrupt();
			mThreadDownload = null;
		}
		
		if (mThreadMultiDownload != null) {
			mThreadMultiDownload.stopThread();
			mThreadMultiDownload.interrupt();
			mThreadMultiDownload = null;
		}
		mCamera.unregisterIOTCListener(this);
	}
	
	public void unregisterLargeDownload(LargeDownloadListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	public void addItem(String path) {
		mDownloadList.add(path);
	}
	
	/**
	 * Reads one file per pass from a fixed channel and passes every chunk to the listeners without
	 * storing it.
	 */
	private class ThreadDownload extends Thread {
		private int ch = -1;
		private int avIndex = -1;
		private int[] bResend = new int[1];
		private int[] nServType = new int[1];
		private boolean mIsRunning = false;
		
		public ThreadDownload(int channel) {
			ch = channel;
		}
		@Override
		public void run() {
			mIsRunning = true;

			// With a negative channel the thread ends at once; later startDownload calls then only
			// set the flag and notify.
			if (ch < 0)
				return;
			// The client is started once, before the loop, and reused for every pass.
			avIndex = AVAPIs.avClientStart2(mCamera.getMSID(), mCamera.getAccount(), mCamera.getPassword(), 30, nServType, ch, bResend);
			while (mIsRunning) {
				if(avIndex >= 0){

					// Each pass begins by telling the camera that this client is ready to receive
					// on ch.
					mCamera.sendIOCtrl(0, 2130706434, 
							AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(ch));
					
					 // The 256 KB buffer is reused for every read, so listeners must copy what
					 // they need before getDownload returns.
					 byte[] buf = new byte[256*1024];
					 int[] outBufSize = new int[1];
					 int[] outFrmSize = new int[1];
					 int[] outFrmInfoBufSize = new int[1];
					 byte[] pFrmInfoBuf = new byte[16];
					 int[] pFrmNo = new int[1];
					 int mIsStart = 0;
					 int mIsEnd = 0;

					 while ((mIsEnd == 0) && (mIsRunning)) {
						 
						 int nReadSize = AVAPIs.avRecvFrameData2(avIndex, buf, buf.length, outBufSize, outFrmSize,
								 								 pFrmInfoBuf, pFrmInfoBuf.length, outFrmInfoBufSize, pFrmNo);
						 Glog.I(TAG, "nReadSize = " + nReadSize);
						if (nReadSize > 0) {
							 // bytes 12 and 13 of the frame info flag the first and last chunk of a file
							 int start = pFrmInfoBuf[12];
							 int end = pFrmInfoBuf[13];
							Glog.I(TAG, "END = " + end + "START = " + start + " " + pFrmNo[0]);
							// Chunks before the first start-flagged chunk are dropped, and
							// continue also skips the 200 ms sleep, so the next read happens at
							// once.
							if ((mIsStart == 0) && (start != 1)) {
								continue;
							}
							mIsStart = 1;
							 if ((pFrmNo[0] == 0) && (start == 1)){
								 String path = new String(buf, 0, 72);
								 Glog.I(TAG, "path = " + path);
							 }
							 
							if (listeners.size() > 0) {
								boolean file_start = false;
								boolean file_end = false;
								if (start == 1) {
									file_start = true;
								}
								
								if (end == 1) {
									file_end = true;
								}
								
								for (LargeDownloadListener  mListener : listeners) {
									mListener.getDownload(buf, nReadSize, file_start, file_end);
								}
							}
							
							 // An end-flagged chunk closes the pass.
							 if (end == 1) {
								 mIsEnd = 1;
							 }
						}
						 // A read returning 0 or less just waits 200 ms and tries again.
						 try {
							 Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					 }
			   	 }else{
			   		 Glog.I(TAG, "client start err " + avIndex);
			   	 }
				
				// Between passes the thread waits, unless startDownload has already set
				// mPassRequested. Clearing the flag after waking means one request gives exactly
				// one extra pass.
				synchronized (mLock) {
					try {
						if (!mPassRequested)
							mLock.wait();
						mPassRequested = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public void stopThread() {
			mIsRunning = false;
			if (avIndex >= 0) {
				AVAPIs.avClientStop(avIndex);
			}
		}
	}
	
	/**
	 * Handles queued requests one at a time: send the request, wait for the channel reply, receive
	 * chunks into the request's store_path, then call getFinish.
	 */
	private class ThreadMultiDownload extends Thread {
		private int ch = -1;
		private int avIndex = -1;
		private int[] bResend = new int[1];
		private int[] nServType = new int[1];
		private boolean mIsRunning = false;
		private RequestQuene.DownloadInfo mDownloadInfo;
		private String store_path;
		/**
		 * Stays true until an end-flagged chunk arrives with every write made; stopThread deletes
		 * the partial file while it is true.
		 */
		private boolean mIsCorrupt = true;
		@Override
		public void run() {
			mIsRunning = true;

			while (mIsRunning) {
				if (!mRequestQuene.isEmpty()) {
					mDownloadInfo = mRequestQuene.Dequeue();

					// wait until the camera answers with the channel to download from; the request
					// is sent while mLockReady is held, so the reply cannot notify before the wait
					synchronized (mLockReady) {
						mCamera.sendIOCtrl(0, 2130706436, 
								AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(mCameraChannel, mDownloadInfo.req_path, (byte) 0x00));
						try {
							mLockReady.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// The client is started only once, when none has been started yet and the
					// reply gave a non-negative channel. If that start fails, avIndex stays
					// negative and the request is dropped with no file written.
					if (!mChannelStarted && ch >= 0) {
						avIndex = AVAPIs.avClientStart2(mCamera.getMSID(), mCamera.getAccount(), mCamera.getPassword(), 30, nServType, ch, bResend);
					}
					
					if(avIndex >= 0){
						mChannelStarted = true;
						mCamera.sendIOCtrl(0, 2130706434, 
								AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(ch));
						
						 byte[] buf = new byte[256*1024];
						 int[] outBufSize = new int[1];
						 int[] outFrmSize = new int[1];
						 int[] outFrmInfoBufSize = new int[1];
						 byte[] pFrmInfoBuf = new byte[16];
						 int[] pFrmNo = new int[1];
						 int mIsStart = 0;
						 int mIsEnd = 0;
						 mIsCorrupt = true;
						 boolean isWriteFailed = false;
						 store_path = mDownloadInfo.store_path;

						 File file = new File(store_path);
						 FileOutputStream fos = null;
						 try {
							// If the file cannot be opened, fos stays null; writes then throw and
							// are caught, so received data is dropped and the download is not
							// reported finished.
							fos = new FileOutputStream(file.getPath());
						} catch (FileNotFoundException e1) {
							isWriteFailed = true;
							e1.printStackTrace();
						}
						 while ((mIsEnd == 0) && (mIsRunning)) {
							 
							 int nReadSize = AVAPIs.avRecvFrameData2(avIndex, buf, buf.length, outBufSize, outFrmSize,
									 								 pFrmInfoBuf, pFrmInfoBuf.length, outFrmInfoBufSize, pFrmNo);
							 Glog.I(TAG, "nReadSize = " + nReadSize);
							if (nReadSize > 0) {
								 int start = pFrmInfoBuf[12];
								 int end = pFrmInfoBuf[13];
								Glog.I(TAG, "END = " + end + "START = " + start + " " + pFrmNo[0]);
								if ((mIsStart == 0) && (start != 1)) {
									continue;
								}
								mIsStart = 1;
								 try {
									 // the first chunk begins with a 72-byte path header before the file data
									 if (start == 1) {
										String path = new String(buf, 0, 72);
										Glog.I(TAG, "path = " + path);
										// A 1000-byte first chunk writes bytes 72 to 999, which is
										// 928 bytes; a first chunk of 72 bytes or fewer writes
										// nothing.
										if (nReadSize > 72) {
											fos.write(buf, 72, nReadSize - 72);
										}
									 } else {
										 fos.write(buf, 0, nReadSize);
									 }
								} catch (Exception e) {
									isWriteFailed = true;
									e.printStackTrace();
								}
								 
								 
								 // getFinish is sent only when no write failed. A failed write
								 // leaves mIsCorrupt true, so stopThread deletes this file unless
								 // a later download has replaced store_path first.
								 if (end == 1) {
									 mIsEnd = 1;
									 mIsCorrupt = isWriteFailed;
									 if (!isWriteFailed && listeners.size() > 0) {
									
									for (LargeDownloadListener  mListener : listeners) {
										mListener.getFinish(mDownloadInfo.req_path);
									}
								}
								 }
							}
							 try {
								 Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						 }
						 // The stream is closed after the end chunk, or when the thread is
						 // stopped, before the next request is taken.
						 try {
							if (fos != null) {
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
				   	 }
			   	}else{
					// The thread waits on mLockMulti only while the queue is empty, until
					// startMultiDownload notifies it or the thread is interrupted.
					synchronized (mLockMulti) {
						try {
							if (mRequestQuene.isEmpty())
								mLockMulti.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
		   	 	}
			}
		}
		
		/**
		 * Called from receiveIOCtrlData with the channel from the camera's reply, before
		 * mLockReady is notified.
		 */
		public void setChannel(int channel) {
			ch = channel;
		}
		
		/**
		 * Deletes the file at store_path only while mIsCorrupt is true; store_path is null before
		 * any download, so nothing is deleted then.
		 */
		public void stopThread() {
			mIsRunning = false;
			if (avIndex >= 0) {
				AVAPIs.avClientStop(avIndex);
			}
			if (mIsCorrupt) {
				if (store_path != null){
					File file = new File(store_path);
					if (file.exists())
						file.delete();
				}
			}
		}
	}
	
	/**
	 * Request queue shared by callers and the queue thread; every method is synchronized on the
	 * queue itself.
	 */
	public class RequestQuene { 
        LinkedList<DownloadInfo> ReqList = new LinkedList<DownloadInfo>(); 

        public class DownloadInfo {
        	public String req_path;
        	public String store_path;

        	public DownloadInfo(String reqPath, String storePath) {
        		req_path = reqPath;
        		store_path = storePath;
        	}
        }

        public synchronized boolean isEmpty() {
            return ReqList.isEmpty(); 
        }//end isEmpty 

        public synchronized void Enqueue(String reqPath, String storePath) { 
            ReqList.addLast(new DownloadInfo(reqPath, storePath));
        }//end Enqueue 

        /**
         * Returns null instead of throwing when the queue is empty.
         */
        public synchronized DownloadInfo Dequeue (){ 
            return ReqList.isEmpty() ? null: ReqList.removeFirst(); 
        }  
        
        /**
         * Drops pending requests; a download that is already dequeued continues.
         */
        public synchronized void removeAll() { 
        	if (ReqList.isEmpty() == false)
        		ReqList.clear();
        }

    }

	/**
	 * Frame, session and channel callbacks are ignored; only receiveIOCtrlData matters here.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf,
			boolean isIframe, int codecId) {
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
		// Replies from other cameras are ignored.
		if (mCamera == camera) {
			switch (avIOCtrlMsgType) {
				case 2130706437: {
					// The reply needs at least 9 bytes: a little-endian channel at offset 4 and a
					// flag byte at offset 8. Shorter data is dropped without waking the thread.
					if (data == null || data.length < 9) {
						break;
					}
					int ch = Packet.byteArrayToInt_Little(data, 4);
					Glog.I(TAG, "DOWNLOAD_FILE_RESP " + ch + " perpose " + data[8]);
					// Only a zero flag byte sets the channel and wakes the queue thread; any other
					// value leaves it waiting on mLockReady.
					if (data[8] == 0) {
						if (mThreadMultiDownload != null) {
							mThreadMultiDownload.setChannel(ch);
						}
						synchronized (mLockReady) {
							mLockReady.notifyAll();
						}
					}
					break;
				}
			}
		}
	}
}
