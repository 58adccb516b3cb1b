package com.fenvino.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Контейнер менеджер для доступа к данным БД
 */
public class CatalogDataSource{
	private CatalogDBHelper dbHelper;
	public SQLiteDatabase database;
	private final static int DB_OPEN_ATTEMPTS_COUNT = 5;
	
	public CatalogDataSource(Context context) {
	    dbHelper = new CatalogDBHelper(context); 
		open();
	}

	static boolean inDebug = true;
	static String tag = CatalogDataSource.class.getSimpleName();
	
	public static void log(String text) {
		if(!inDebug || text==null)
			return;
		Log.i(tag, text);
	}
	
	/**
	 * Retries by recursion with attempts 0 through 5, six tries in all. A failure on the last try
	 * is printed and thrown to the caller.
	 */
	private void open(int attempt) {
		log("open attempt "+attempt);
		// Closing first means each attempt asks the helper for a fresh connection.
		close();
		try{
			database = dbHelper.getWritableDatabase();
		}
		catch(Exception ex){
			ex.printStackTrace();
			if(attempt < DB_OPEN_ATTEMPTS_COUNT)
				open(attempt+1);
			else
				throw ex;
		}
	}

	public void close() {
		dbHelper.close();
	}

	public void open() {
		open(0);
	}
}
