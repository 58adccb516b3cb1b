/*
 * Given the URL and the result when a download ends, on the download thread.
 */
package com.fenvino.utils;

public interface RequestCompleteListener {
	public void onRequestComplete(String url, DownloadResult result);
}
