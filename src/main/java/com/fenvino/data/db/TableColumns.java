/*
 * Column-name string constants for the catalog tables, so SQL built in code spells each column the
 * same way.
 */
package com.fenvino.data.db;

/**
 * Определения названий полей таблиц
 */
public final class TableColumns{
	/**
	 * The leading underscore is the key column name Android cursor adapters look for, unlike the
	 * camelCase names below.
	 */
	public static final String _ID = "_id";
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String FULL_TEXT = "fullText";
	public static final String TITLE_FOR_SEARCH = "titleForSearch";
	public static final String PARENT_ID = "parentId";
	public static final String AUTHOR_ID = "authorId";
	public static final String VALUE = "value";
	public static final String ITEM_ID = "itemId";
	public static final String CATEGORY_ID = "categoryId";
	public static final String ADD_DATE = "addDate";
	public static final String LAST_USE_DATE = "lastUseDate";
	public static final String END_DATE = "endDate";
	public static final String SIZE = "size";
	public static final String DURATION = "duration";
	public static final String LINK = "link";
	public static final String KEY = "key";
	/**
	 * "order" is an SQL keyword, so it has to be quoted wherever it is used as a column name.
	 */
	public static final String ORDER = "order";
	public static final String STATUS = "status";
}
