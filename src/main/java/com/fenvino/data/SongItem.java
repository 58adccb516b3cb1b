package com.fenvino.data;

/**
 * One played-song entry. Entries loaded from songlist.xml have an empty time.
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
