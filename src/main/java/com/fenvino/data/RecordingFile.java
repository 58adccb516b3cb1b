/*
 * Pairs a file name with a date; compareTo orders by date alone, so sorting puts earlier dates
 * first.
 */
package com.fenvino.data;

import java.util.Date;

public class RecordingFile implements Comparable<RecordingFile> {
	public String filename;
	public Date date;
	
	public RecordingFile(String filename, Date date) {
		this.filename = filename;
		this.date = date;
	}

	@Override
	public int compareTo(RecordingFile another) {
		return date.compareTo(another.date);
	}
}
