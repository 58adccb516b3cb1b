package com.fenvino.service;

/**
 * Метадата отправляемая плеером при изменении композиции
 */
public interface MetadataCallback {
	/**
	 * Called with one key/value pair each time the player reports new metadata.
	 */
	void onReceive(String key, String value);
}
