/*
 * Downloads with a blocking HTTP GET, writes the body to a file, and reports a DownloadResult
 * instead of throwing. Each downloadAsync call starts its own thread.
 */
package com.fenvino.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file on a background thread; the listener is called on that thread.
 */
public final class FileDownloader {

    public static void downloadAsync(final String url, final String path, final RequestCompleteListener listener) {
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		listener.onRequestComplete(url, download(url, path));
	    }
	}).start();
    }

    private static DownloadResult download(String url, String path) {
	HttpURLConnection connection = null;
	try {
	    connection = (HttpURLConnection) new URL(url).openConnection();
	    // Only 200 counts. Any other code, including another 2xx such as 204, returns HTTP_ERROR
	    // before a directory is made or the file is touched.
	    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		return DownloadResult.HTTP_ERROR;
	    // Creates any missing parent directories of the target before the file is opened.
	    FileUtils.checkDir(path);
	    InputStream in = connection.getInputStream();
	    OutputStream out = new FileOutputStream(path);
	    try {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
		    out.write(buffer, 0, read);
		}
	    } finally {
		out.close();
		in.close();
	    }
	    return DownloadResult.OK;
	} catch (IOException e) {
	    e.printStackTrace();
	    return DownloadResult.IO_ERROR;
	} finally {
	    // Runs on every return path, including the early HTTP_ERROR.
	    if (connection != null) connection.disconnect();
	}
    }
}
