/*
 * Callback that receives equalizer changes: a band's new value, and the on/off switch.
 */
package com.fenvino.adapters;

public interface EQUpdateListener {
	public void onChangeEQ(int band,float value);
	public void onEQEnabled(boolean value);
}
