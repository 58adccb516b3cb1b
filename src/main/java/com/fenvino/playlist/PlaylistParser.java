/*
 * Picks a playlist parser from the first line of the text and returns the channels it finds; an
 * unrecognised first line falls back to M3U parsing.
 */
package com.fenvino.playlist;

import com.fenvino.data.RadioChannel;

import java.util.ArrayList;

/**
 * Парсер плейлистов стрима
 */
public class PlaylistParser {

	public static  ArrayList<RadioChannel> getRadioChannels(String text) {
		ArrayList<RadioChannel> radioChannels = new ArrayList<RadioChannel>();
		// Text made only of newlines, such as "\n\n", splits to an empty array, which the check
		// below returns as an empty list.
		String[] lines = text.split("\n");
		if (lines.length == 0)
			return radioChannels;
		String firstLine = lines[0];
		if  (firstLine.contains("#EXTM3U")) {
			new M3uParser().parse(lines, radioChannels);
		} else if (firstLine.contains("[playlist]")) {
			new PlsParser().parse(lines, radioChannels);
		} else {
			new M3uParser().parse(lines, radioChannels);
		}
		return radioChannels;
	}
}
