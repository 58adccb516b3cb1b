/*
 * Upper-case names of the catalog tables, kept as constants so SQL built in code spells each table
 * the same way.
 */
package com.fenvino.data.db;

/**
 * Определения названий таблиц
 */
public final class Tables {
	public static final String CATEGORIES = "CATEGORIES";
	public static final String DESCRIPTIONS = "DESCRIPTIONS";
	public static final String ITEMS = "ITEMS";
	public static final String FILES = "FILES";
	public static final String ATTRIBUTES = "ATTRIBUTES";
	public static final String AUTHORS = "AUTHORS";
	public static final String ITEMS_AUTHORS = "ITEMS_AUTHORS";
}
