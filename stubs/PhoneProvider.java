/*
 * Answers contacts and call-log requests from an in-memory SQLite database, with one table per
 * last path segment.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's own contacts and call-log providers, which Robolectric lacks: one
 * in-memory SQLite table per content path. Register it with Robolectric.setupContentProvider(
 * PhoneProvider.class, "com.android.contacts") and (PhoneProvider.class, "call_log").
 */
public class PhoneProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data1 TEXT,"
				+ " data2 INTEGER, sort_key TEXT, contact_id INTEGER, photo_id TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, photo_id TEXT, data15 BLOB)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
				+ " name TEXT, type INTEGER, duration INTEGER, new INTEGER)");
		return true;
	}

	/** content://com.android.contacts/data/phones, .../data and content://call_log/calls */
	private static String table(Uri uri) {
		return uri.getLastPathSegment();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every uri in this stub, whereas the platform's providers return MIME
		// types.
		return null;
	}
}
