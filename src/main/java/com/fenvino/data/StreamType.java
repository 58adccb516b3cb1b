/*
 * Names the audio formats a RadioStream can be tagged with.
 */
package com.fenvino.data;

public enum StreamType {
	MP3,
	AAC,
	UNKNOW
}
