/*
 * Stand-in for the phone's SMS store (content://sms), for running the app under Robolectric. A
 * phone is not rebuilt: this keeps the store's rows in SQLite and answers what the app sends.
 * Rows come newest first; an insert into inbox or sent gets its box's type, the address's thread,
 * the current time and the read and status values the phone gives (inbox unread, sent read,
 * status -1).
 */
package net.lorletor.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsStore extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
				+ " address TEXT, date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
				+ " type INTEGER, body TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query("sms", projection, selection, selectionArgs, null, null,
				sortOrder != null ? sortOrder : "date DESC, _id DESC");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		boolean inbox = "inbox".equals(uri.getLastPathSegment());
		row.put("type", inbox ? 1 : 2);
		if (!row.containsKey("read")) {
			row.put("read", inbox ? 0 : 1);
		}
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		String address = row.getAsString("address");
		long thread = DatabaseUtils.longForQuery(db,
				"SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ? LIMIT 1),"
						+ " (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))",
				new String[] { address });
		row.put("thread_id", thread);
		return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, row));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri.getPathSegments().size() == 2 && "conversations".equals(uri.getPathSegments().get(0))) {
			return db.delete("sms", "thread_id = ?", new String[] { uri.getLastPathSegment() });
		}
		return db.delete("sms", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("sms", values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
