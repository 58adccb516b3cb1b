/*
 * Data for a radio station, with isFavorite set by callers. The seven-argument constructor builds
 * a built-in channel, and the four-argument one builds a user-added channel with empty site and
 * bitrate.
 */
package com.fenvino.data;

import android.support.annotation.Nullable;

public class RadioChannel {
	public int id=0;
	public String title;
	public String stream;
	public String type;
	public String site;
	public String logo;
	public String bitrate;
	public boolean isFavorite;
	public boolean isCustom;
	
	public RadioChannel(int id, String title, String stream,String site, String logo,String type, String bitrate){
		this.id=id;
		this.title=title;
		this.stream=stream;
		this.site=site;
		this.logo=logo;
		this.type=type;
		this.bitrate=bitrate;
		this.isCustom=false;
	}
	
	/**
	 * For custom streams, the logo gets the placeholder name "unknow" and a null type becomes
	 * "mp3".
	 */
	public RadioChannel(int id, String title, String stream, @Nullable String type){
		this.id=id;
		this.title=title;
		this.stream=stream;
		this.site="";
		this.logo="unknow";
		this.type=type!=null?type:"mp3";
		this.bitrate="";
		this.isCustom=true;
	}
}
