/*
 * Plain holder for one RSS item's fields, all kept as strings.
 */
package com.fenvino.data;

public class RssItem {
	public String link;
	public String title;
	public String description;
	public String content;
	public String pubDate;
}
