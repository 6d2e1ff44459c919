/*
 * Wraps the single SQLite table in fff.db that stores saved stories, with insert, delete and query
 * helpers keyed by _id, postId or fromId. Each data method first reopens a writable database if db
 * is null or closed, so calls still work after close(). Query methods return open cursors that the
 * caller must close.
 */
package tw.com.garrazo.fff;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class CollectionDbAdapter {
	String TAG = "TAG";
	private final String DATABASE_NAME = "fff.db";
	private final static int DATABASE_VERSION = 1;
	private final String COLLECTION_NAME = "collection";

	private CollectionDbOpenHelper dbHelper;
	private SQLiteDatabase db;
	private Context context;

	public CollectionDbAdapter(Context _context) {
		context = _context;
		dbHelper = new CollectionDbOpenHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	/**
	 * Idempotent: a call while db is held keeps the existing handle.
	 */
	public CollectionDbAdapter open() throws SQLException {
		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * Nulling db after closing makes the next data call reopen it.
	 */
	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
	}

	public boolean isOpen() {
		if (db != null) {
			return db.isOpen();
		} else {
			return false;
		}
	}

	/**
	 * Returns SQLiteDatabase.insert's row id, or -1 when the insert fails.
	 */
	public long insertStory(ContentValues contentValues) {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		long id = db.insert(COLLECTION_NAME, null, contentValues);

		return id;
	}

	/**
	 * True when at least one row matched the id.
	 */
	public boolean removeStory(long id) {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		return (db.delete(COLLECTION_NAME, BaseColumns._ID + " = " + id, null) > 0);
	}
	
	/**
	 * postId is bound as an argument; every row with that postId is removed, and the result is
	 * true if any row was.
	 */
	public boolean removeStory(String postId) {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		String where = "postId = ?";
		return (db.delete(COLLECTION_NAME, where, new String[] { postId }) > 0);
	}

	public boolean removeAllStories() {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		return (db.delete(COLLECTION_NAME, null, null) > 0);
	}

	/**
	 * Every column of every row, most recently saved first by timeSaved; CollectionActivity's grid
	 * positions follow this order.
	 */
	public Cursor getAllStories() {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		Cursor cursor = db.query(COLLECTION_NAME, null, null, null, null, null,
				"timeSaved desc");

		return cursor;
	}

	public Cursor getStory(long id) {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		String where = BaseColumns._ID + " = " + id;
		Cursor cursor = db.query(COLLECTION_NAME, null, where, null, null,
				null, null);

		return cursor;
	}
	
	/**
	 * CollectionActivity uses this after a delete to check whether any row still refers to that
	 * fromId.
	 */
	public Cursor getStoriesByFromId(String fromId) {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		String where = "fromId = ?";
		Cursor cursor = db.query(COLLECTION_NAME, null, where, new String[] { fromId }, null,
				null, null);

		return cursor;
	}
	
	public Cursor getStory(String postId) {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		String where = "postId = ?";
		Cursor cursor = db.query(COLLECTION_NAME, null, where, new String[] { postId }, null,
				null, null);

		return cursor;
	}

	private class CollectionDbOpenHelper extends SQLiteOpenHelper {
		public CollectionDbOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// 當Database被建立時需執行的method，通常在此初始table
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column is TEXT except timeSaved (bigint), which getAllStories sorts on; _id is
			// a plain TEXT column, not an integer primary key.
			db.execSQL("CREATE TABLE " + COLLECTION_NAME + " ("
					+ "_id TEXT, "
					+ "postId TEXT, "
					+ "fromId TEXT, "
					+ "picUrl TEXT, "
					+ "link TEXT, "
					+ "name TEXT, "
					+ "posterPic TEXT, "
					+ "uid TEXT, "
					+ "message TEXT, "
					+ "createdTime TEXT, "
					+ "story TEXT, "
					+ "caption TEXT, "
					+ "description TEXT, "
					+ "source TEXT, "
					+ "title TEXT, "
					+ "videoId TEXT, "
					+ "photoId TEXT, "
					+ "albumId TEXT, "
					+ "albumName TEXT, "
					+ "timeSaved bigint" + ");");
		}

		// 此為Database更新時需執行的method，會刪除舊table後重建
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "upgarde, old: " + oldVersion + ", new: " + newVersion);
			// Dropping the table discards every saved story whenever DATABASE_VERSION is raised.
			db.execSQL("DROP TABLE IF EXISTS " + COLLECTION_NAME);
			onCreate(db);
		}

	}

}
