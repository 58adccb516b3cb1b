/*
 * Banner settings parsed from JSON; the defaults give an empty config with a 5000 ms rotation.
 */
package com.fenvino.ads;

public class AdsConfig {
	public int updateInterval=5000;
	public String[] targetLangs=new String[0];
	public AbsBanner[] banners=new AbsBanner[0];
}
