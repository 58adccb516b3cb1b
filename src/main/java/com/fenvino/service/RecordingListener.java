/*
 * Callbacks for the start and end of a recording, both called on StreamRecorder's worker thread.
 */
package com.fenvino.service;

public interface RecordingListener
{
    void onRecordingStart(String url, String filename);

    void onRecordingStop(String url, String filename, int streamError, boolean recordingError);
}
