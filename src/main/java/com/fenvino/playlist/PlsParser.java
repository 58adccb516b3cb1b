/*
 * Reads PLS lines: each File entry holding an http link adds a channel, and each Title line
 * renames the last channel added, so titles pair with links by order, not by their number.
 */
package com.fenvino.playlist;

import com.fenvino.data.RadioChannel;
import com.fenvino.utils.ListUtils;

import java.util.ArrayList;

/**
 * Парсер PLS плейлиста
 */
public class PlsParser extends AbstractParser {
	@Override
	public  void parse(String[] lines, ArrayList<RadioChannel> channels) {
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if(line.toLowerCase().startsWith("file")){
				String link = line.substring(line.indexOf("=")+1).trim();
				if(link.toLowerCase().contains("http")){
					 channels.add(new RadioChannel(0, "", link, "mp3"));
				}
			}
			// A Title line before any accepted File line finds no channel and is dropped.
			if(line.toLowerCase().startsWith("title")){
				if(ListUtils.getLast(channels) != null){
					ListUtils.getLast(channels).title = line.substring(line.indexOf("=")+1).trim();
				}
			}
		}
	}
}
