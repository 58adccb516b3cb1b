/*
 * Callbacks through which playback and recording changes reach a listener, each naming the stream
 * URL, station or file it concerns. onLastStatus hands over the whole current state in a single
 * call.
 */
package com.fenvino.service;

public interface RadioEventsListener {
	void onStartPlayback(String streamUrl, String stationName);

	void onStopPlayback(String streamUrl, String stationName, boolean wrongLink);
	
	void onStartConnecting(String streamUrl, String stationName);
	
	void onBuffering(long percent);
	
	void onSongInfo(String stationName, String artistName, String trackName);

	void onStartRecording(String streamUrl, String filename);

	void onStopRecording(String streamUrl, String filename, boolean hasError);

	void onLastStatus(boolean playing, boolean recording, String playbackUrl, String recordFilename, String recordUrl, String playbackTitle, String playbackTrack);
}
