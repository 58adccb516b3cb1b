/*
 * Base for playlist parsers, which read playlist lines and append channels to a caller-supplied
 * list.
 */
package com.fenvino.playlist;

import com.fenvino.data.RadioChannel;

import java.util.ArrayList;

/**
 * Абстрактный парсер плейлиста
 */
public abstract class AbstractParser {
	public abstract void parse(String[] lines, ArrayList<RadioChannel> channels);
}
