/*
 * Creates and upgrades the SQLite catalog database from SQL scripts kept as raw resources, running
 * each script one statement at a time through executeMultipleSql.
 */
package com.fenvino.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenvino.base.R;
import com.fenvino.utils.FileUtils;

/**
 * DBOpenHelper
 */
public class CatalogDBHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "playlist.db";
    private Context context;
    static String tag = CatalogDBHelper.class.getSimpleName();
	
	public CatalogDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
	}
	static boolean inDebug = true;

	/**
	 * Each piece between semicolons runs as its own statement, so no statement may hold a
	 * semicolon inside it; blank pieces, such as the text after the last semicolon, are skipped.
	 */
	public static void executeMultipleSql(SQLiteDatabase db, String sql) {
		String[] sqls = sql.split(";");
		for (int i = 0; i < sqls.length; i++) {
			if (sqls[i].trim().length() > 0) {
				log("Execute SQL: "+sqls[i]);
				db.execSQL(sqls[i]);
			}
		}
	}
	
	public static void log(String text) {
		if(!inDebug || text==null)
			return;
		Log.i(tag, text);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = FileUtils.readRawTextFile(context, R.raw.create_all_tables);
		executeMultipleSql(db, sql);
		sql = FileUtils.readRawTextFile(context, R.raw.create_all_indexes);
		executeMultipleSql(db, sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A target version of 2 leaves the schema untouched; any other target drops indexes before
		// their tables, then rebuilds from the create scripts, so stored rows are lost.
		if (newVersion!=2) {
			String sql = FileUtils.readRawTextFile(context, R.raw.drop_all_indexes);
			executeMultipleSql(db, sql);
			sql = FileUtils.readRawTextFile(context, R.raw.drop_all_tables);
			executeMultipleSql(db, sql);
			onCreate(db);
		}
	}
}
