/*
 * A named equalizer preset holding ten band values, each zero by default.
 */
package com.fenvino.data;

public class EQPreset {
	String title;
	int[] preset=new int[10];
}
