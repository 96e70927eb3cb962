/*
 * Declares one callback that signals a finished snapshot.
 */
package com.tutk.IOTC;

public interface CameraListener {
	void OnSnapshotComplete();
}
