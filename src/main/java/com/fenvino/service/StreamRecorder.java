/*
 * Copies an HTTP stream into a file on a new thread for each recording. One AtomicReference marks
 * which thread is the current recorder. stopRecording clears the reference, and the worker sees
 * this before its next read. Starting again puts in a new thread, so an older worker no longer
 * matches and stops on its own.
 */
package com.fenvino.service;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

public class StreamRecorder
{
    /**
     * Holds the active worker thread or null. A worker keeps copying only while it is the value
     * held here.
     */
    private final AtomicReference<Thread> recordThread = new AtomicReference<Thread>();

    public boolean isStopRecording()
    {
        return recordThread.get() == null;
    }

    public void stopRecording()
    {
        // The thread is not interrupted. A worker blocked in read finishes that read and writes
        // nothing more, so the stop callback may come after a delay.
        recordThread.set(null);
    }

    public void startRecording(final String url, final String filename, boolean unused, final RecordingListener listener)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int streamError = 0;
                boolean recordingError = false;
                HttpURLConnection connection = null;
                OutputStream out = null;
                try
                {
                    connection = (HttpURLConnection)new URL(url).openConnection();
                    int status = connection.getResponseCode();
                    // Any code outside 200–299 ends the attempt. For example, 404 / 100 = 4, so
                    // streamError becomes 404, recordingError becomes true, and no file is opened.
                    if (status / 100 != 2)
                    {
                        streamError = status;
                        recordingError = true;
                    }
                    else
                    {
                        InputStream in = connection.getInputStream();
                        out = new FileOutputStream(filename);
                        // Called only after the output file has opened, so a failure to open it
                        // goes straight to the stop callback without a start callback.
                        listener.onRecordingStart(url, filename);
                        byte[] buffer = new byte[8192];
                        int count;
                        // The ownership check runs before each read, so once stopped or replaced,
                        // a worker writes nothing more after its read in progress.
                        while (recordThread.get() == Thread.currentThread() && (count = in.read(buffer)) != -1)
                        {
                            out.write(buffer, 0, count);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    recordingError = true;
                }
                finally
                {
                    try
                    {
                        if (out != null)
                        {
                            out.close();
                        }
                    }
                    catch (IOException e)
                    {
                        // An error while closing also counts as a recording error, even if the
                        // copy itself succeeded.
                        recordingError = true;
                    }
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
                // Clears the reference only if no newer recording has taken it, so an old worker
                // that finishes late does not stop the new one.
                recordThread.compareAndSet(Thread.currentThread(), null);
                // Reached once per worker after cleanup, whether the attempt succeeded or ended
                // with an HTTP error or an I/O error.
                listener.onRecordingStop(url, filename, streamError, recordingError);
            }
        });
        // Set before start(), so the worker counts as current from its very first check.
        recordThread.set(thread);
        thread.start();
    }
}
