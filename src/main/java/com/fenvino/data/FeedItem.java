/*
 * Plain data for one news feed: a sequential id, a display name, RSS and site addresses, a flag
 * code, a logo and a text encoding.
 */
package com.fenvino.data;

public class FeedItem {
	public int id;
	public String name;
	public String rssUrl;
	public String siteUrl;
	public String flag;
	public String logo;
	public String encoding;
	
	public FeedItem(int id, String name, String rssUrl, String siteUrl, String flag,String logo, String encoding){
		this.id=id;
		this.name=name;
		this.rssUrl=rssUrl;
		this.siteUrl=siteUrl;
		this.flag=flag;
		this.logo=logo;
		this.encoding=encoding;
	}
}
