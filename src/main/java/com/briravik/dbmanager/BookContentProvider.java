/*
 * Exposes the book table of the DbHelper database as a content provider, routing each call by
 * matching the URI against two patterns: the whole collection ("books") or one row ("book/" plus a
 * numeric id). onCreate builds the helper that every other method opens the database from, so it
 * must run before any query, insert, update or delete. For a single-row URI the id from the path
 * becomes a book_id condition, joined with any caller selection by AND. A URI matching neither
 * pattern changes nothing and returns 0 or null.
 */
package com.briravik.dbmanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class BookContentProvider extends ContentProvider
{
    private static final int BOOKS = 2;
    private static final int BOOK = 1;
    private DbHelper helper;
    private static final String TAG = "BookContentProvider";
    /**
     * An unmatched URI yields NO_MATCH (-1), so every switch below falls through and returns its
     * initial value.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(
	    UriMatcher.NO_MATCH);

    static {
	URI_MATCHER.addURI("com.briravik.loader.manager.BookContentProvider",
		"books", BOOKS);
	URI_MATCHER.addURI("com.briravik.loader.manager.BookContentProvider",
		"book/#", BOOK);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
	int flag = URI_MATCHER.match(uri);
	int count = 0;
	SQLiteDatabase database = helper.getWritableDatabase();
	switch (flag)
	{
	case BOOK:
	    // parseId reads the last path segment; for ".../book/7" the condition becomes " book_id=
	    // 7".
	    long book_id = ContentUris.parseId(uri);
	    String where = " book_id= " + book_id;
	    // An empty selection is skipped so no dangling "and" is left; "book_read=1" gives "
	    // book_id= 7 and book_read=1".
	    if (selection != null && !selection.equals(""))
	    {
		where += " and " + selection;
	    }
	    count = database.delete("book", where,
		    selectionArgs);
	    break;
	case BOOKS:
	    // With a null selection SQLiteDatabase.delete removes every row of the table.
	    count = database.delete("book", selection,
		    selectionArgs);
	    break;
	}
	return count;
    }

    @Override
    public String getType(Uri uri)
    {
	// Stays null for a URI that matches neither pattern.
	String type = null;
	int flag = URI_MATCHER.match(uri);

	switch (flag)
	{
	case BOOK:
	    type = "vnd.android.cursor.item/book";
	    break;
	case BOOKS:
	    type = "vnd.android.cursor.dir/books";
	    break;
	}
	return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
	int flag = URI_MATCHER.match(uri);
	long id;
	Uri bookUri = null;
	SQLiteDatabase database = helper.getWritableDatabase();
	switch (flag)
	{
	// Only the collection URI inserts; a single-row URI returns null without touching the
	// database.
	case BOOKS:
	    id = database.insert("book", null, values);
	    // SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in "/-1".
	    bookUri = ContentUris.withAppendedId(uri, id);
	    break;
	}
	return bookUri;
    }

    @Override
    public boolean onCreate()
    {
	// Building the helper does not open the file; the database is created on the first
	// getWritableDatabase or getReadableDatabase call.
	helper = new DbHelper(getContext());
	Log.d(TAG, "oncreate");
	return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
	    String[] selectionArgs, String sortOrder)
    {
	Cursor cursor = null;
	int flag = URI_MATCHER.match(uri);
	SQLiteDatabase database = helper.getReadableDatabase();
	switch (flag)
	{
	case BOOK:
	    long book_id = ContentUris.parseId(uri);
	    String where = " book_id= " + book_id;
	    if (selection != null && !selection.equals(""))
	    {
		where += " and " + selection;
	    }
	    cursor = database.query("book", projection,
		    where, selectionArgs, null, null, null);
	    break;
	case BOOKS:
	    cursor = database.query("book", projection,
		    selection, selectionArgs, null, null, null);
	    break;
	}
	return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
	    String[] selectionArgs)
    {
	int flag = URI_MATCHER.match(uri);
	int count = 0;
	SQLiteDatabase database = helper.getWritableDatabase();
	switch (flag)
	{
	case BOOK:
	    long book_id = ContentUris.parseId(uri);
	    String where = " book_id= " + book_id;
	    if (selection != null && !selection.equals(""))
	    {
		where += " and " + selection;
	    }
	    count = database.update("book", values, where,
		    selectionArgs);
	    break;
	case BOOKS:
	    // A null selection updates every row with the given values.
	    count = database.update("book", values, selection,
		    selectionArgs);
	    break;
	}
	return count;
    }
}
