package com.fenvino.data;

/**
 * One played-song entry; time is the saved "HH:mm" it was played at.
 */
public class SongItem {
	public String title;
	public String track;
	public String time;
	public String station;
	public boolean isFavorite;
	
	public SongItem(String title, String track, String time, String station, boolean isFavorite) {
		this.title = title;
		this.track = track;
		this.time = time;
		this.station = station;
		this.isFavorite = isFavorite;
	}
}
