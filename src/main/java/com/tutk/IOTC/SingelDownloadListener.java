/*
 * Receives each chunk of a single download with its count.
 */
package com.tutk.IOTC;

public interface SingelDownloadListener {
	void getDownload(byte[] buf, int size);
}
