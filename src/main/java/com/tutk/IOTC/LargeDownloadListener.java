/*
 * Callbacks for a large download: chunks with file-boundary flags, then completion.
 */
package com.tutk.IOTC;

public interface LargeDownloadListener {
	void getDownload(byte[] buf, int size, boolean fileStart, boolean fileEnd);

	void getFinish(String reqPath);
}
