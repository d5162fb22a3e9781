/*
 * Stand-in for the phone's contacts store (content://com.android.contacts), for running the app
 * under Robolectric. A phone is not rebuilt: contacts and their phone numbers live in SQLite and
 * come in through this store's own insert (display_name, and number when the contact has one).
 * It answers the phone lookup (numbers compared as phones compare them), a picked contact's URI,
 * and the phone rows of ContactsContract.Data and Phone.CONTENT_URI.
 */
package net.lorletor.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

public class ContactsStore extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		db.execSQL("CREATE TABLE phones(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id INTEGER, number TEXT)");
		// The phone rows as the Data table shows them: data1 is the number, data2 its type.
		db.execSQL("CREATE VIEW data AS SELECT phones._id AS _id, contact_id,"
				+ " 'vnd.android.cursor.item/phone_v2' AS mimetype, number AS data1,"
				+ " 2 AS data2, NULL AS data3, display_name, CAST(1 AS INTEGER) AS has_phone_number"
				+ " FROM phones JOIN contacts ON contacts._id = contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String first = uri.getPathSegments().get(0);
		if ("phone_lookup".equals(first)) {
			String wanted = uri.getLastPathSegment();
			MatrixCursor result = new MatrixCursor(projection);
			Cursor c = db.rawQuery("SELECT display_name, data1 FROM data", null);
			while (c.moveToNext()) {
				if (PhoneNumberUtils.compare(wanted, c.getString(1))) {
					result.addRow(new Object[] { c.getString(0) });
					break;
				}
			}
			c.close();
			return result;
		}
		if ("contacts".equals(first)) {
			return db.query("contacts", projection, "_id = ?",
					new String[] { uri.getLastPathSegment() }, null, null, null);
		}
		return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", values.getAsString("display_name"));
		long id = db.insert("contacts", null, contact);
		if (values.getAsString("number") != null) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("number", values.getAsString("number"));
			db.insert("phones", null, phone);
		}
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
