/*
 * Holds one stream's URL, bitrate and StreamType, set once by its constructor.
 */
package com.fenvino.data;

public class RadioStream {
	String streamUrl;
	int bitrate;
	StreamType type;
	
	public RadioStream(String streamUrl, int bitrate, StreamType type) {
		this.streamUrl = streamUrl;
		this.bitrate = bitrate;
		this.type = type;
	}
}
