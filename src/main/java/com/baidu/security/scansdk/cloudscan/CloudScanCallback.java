/*
 * Receives cloud-scan events: start with the path count, progress per batch, and finish with a
 * status, results and error code.
 */
package com.baidu.security.scansdk.cloudscan;

import com.baidu.security.scansdk.model.AppInfo;

import java.util.List;

public interface CloudScanCallback {
	public static final int CLOUDSCAN_STOP = 255;
	public static final int CLOUDSCAN_CONTINUE = 254;
	public int onStart(int total);
	public int onProgress(int current, int total);
	public int onFinish(int status, List<AppInfo> result, int errorCode);
}
