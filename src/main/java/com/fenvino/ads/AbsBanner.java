/*
 * Data for one banner; an interval of -1 means the config's default rotation interval is used.
 */
package com.fenvino.ads;

import java.util.Date;

public class AbsBanner{
	public String id;
	public String image;
	public String url;
	public int interval=-1;
	
	public Date startDate;
	public Date endDate;
}
