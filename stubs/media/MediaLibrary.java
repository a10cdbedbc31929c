/*
 * Keeps rows in a fresh in-memory database for each provider instance, while the device's library
 * persists them. Update and delete throw here, though Android's media provider supports both.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's media library (Android's media provider, authority "media"): an
 * in-memory SQLite database that serves insert and query for images, audio and albums, with the
 * MediaStore columns that the activity reads. Selections and their arguments go to SQLite as given.
 */
public class MediaLibrary extends ContentProvider {
	private static final String[] TABLES = { "images", "images", "audio", "albums" };
	private static final int IMAGE = 1;
	private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		uris.addURI("media", "external/images/media", 0);
		uris.addURI("media", "external/images/media/#", IMAGE);
		uris.addURI("media", "external/audio/media", 2);
		uris.addURI("media", "external/audio/albums", 3);
	}
	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, _data TEXT, duration INTEGER, is_music INTEGER)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
		return true;
	}

	private String table(Uri uri)
	{
		int match = uris.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (uris.match(uri) == IMAGE)
		{
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}
}
