package com.fenvino.playlist;

import com.fenvino.data.RadioChannel;
import com.fenvino.utils.ListUtils;

import java.util.ArrayList;

/**
 * Парсер M3U плейлиста
 */
public class M3uParser extends AbstractParser {

	/**
	 * Gives the channel just added the title from the #EXTINF line before it. The title is the
	 * text after the first comma, or the whole line if there is none.
	 */
	private void checkBeforeTitle(String[] lines, int index, ArrayList<RadioChannel> channels){
		if(index - 1 < 0)
			return;
		String beforeLine = lines[index-1];
		if(!beforeLine.startsWith("#EXTINF"))
			return;
		
		String title = beforeLine.substring(beforeLine.indexOf(",")+1).trim();
		if(ListUtils.getLast(channels) != null){
			ListUtils.getLast(channels).title = title;
		}
	}
	
	@Override
	public  void parse(String[] lines, ArrayList<RadioChannel> channels) {
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// Any line starting with "http" counts as a stream, https included, without the spaces
			// or carriage return around it. Each gets an empty title and format "mp3" until a title
			// is found.
			if (line.startsWith("http")) {
				channels.add(new RadioChannel(0, "", line.trim(), "mp3"));
				checkBeforeTitle(lines, i, channels);
			}
		}
	}
}
