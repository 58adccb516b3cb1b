/*
 * A lazily created singleton holding the feeds parsed from the feeds.xml asset, one FeedItem per
 * feed element's attributes, in file order. Parsing happens once, in the private constructor. Read
 * or parse errors are only logged, which leaves an empty or partly filled list.
 */
package com.fenvino.data;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.fenvino.MyApp;
import com.fenvino.utils.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class FeedList {
	public ArrayList<FeedItem> feedList=new ArrayList<FeedItem>();
	private static FeedList instance;
	private int lastInternalId=0;
	
	private FeedList() {
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static FeedList getInstance(){
		if(instance==null) instance=new FeedList();
		return instance;
	}
	
	private void load() throws UnsupportedEncodingException, IOException{
		String str=FileUtils.readAssetTextFile(MyApp.get(), "feeds.xml");
		RootElement root = new RootElement("feeds");
		Element feed = root.getChild("feed");
		feed.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Ids count up from 0 in document order; for example, the third feed gets id 2.
				// Missing attributes come through as null.
				feedList.add(new FeedItem(lastInternalId++,
						attributes.getValue("name"),
						attributes.getValue("rss"),
						attributes.getValue("site"),
						attributes.getValue("flag"),
						attributes.getValue("logo"),
						attributes.getValue("encoding")));
			}
		});
		try {
			// The list is emptied before parsing, so its entries come only from this parse.
			feedList.clear();
			Xml.parse(str, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
