/*
 * Loads one query result as a cursor and keeps it until it is replaced or reset. onStartLoading
 * hands back the kept cursor or runs the query. deliverResult passes each new cursor on only while
 * the loader is started, and closes the cursor it replaces. onReset closes the last cursor.
 */
package com.garnenix.android.kt10;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

/**
 * Loader that runs one query with its arguments on a KTXXDatabase and delivers the cursor.
 */
public class KTXXDBCursorLoader extends Loader<Cursor> {
    private final KTXXDatabase mDatabase;
    private final String mQuery;
    private final String[] mArgs;
    private Cursor mCursor;

    public KTXXDBCursorLoader(Context context, KTXXDatabase database, String query, String[] args) {
        super(context);
        mDatabase = database;
        mQuery = query;
        mArgs = args;
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        // The query runs on the thread that calls forceLoad, not in the background.
        deliverResult(mDatabase.query(mQuery, mArgs));
    }

    @Override
    public void deliverResult(Cursor cursor) {
        Cursor old = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // Closed only after delivery, so the adapter has already switched cursors; the same cursor
        // delivered twice stays open.
        if (old != null && old != cursor) {
            old.close();
        }
    }

    @Override
    protected void onReset() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
}
