/*
 * Wraps a SQLiteOpenHelper and the database handle it opens, and leaves it to subclasses to name
 * their tables. The constructor opens a handle at once, and open swaps it for a readable or
 * writable one. clear and fresh act on every table returned by getAllTables: clear empties their
 * rows, and fresh drops them and recreates them through the helper's onCreate.
 */
package com.garnenix.android.kt10;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.List;

public abstract class Database {

    /**
     * Gives table definitions the standard _id column name under the name ID.
     */
    public interface Table extends BaseColumns {
        public String ID = BaseColumns._ID;
    }

    static private final String TAG = Database.class.getSimpleName();

    private final SQLiteOpenHelper mDbHelper;
    protected SQLiteDatabase mDatabase;

    protected Database(Access access, SQLiteOpenHelper dbHelper) throws SQLException {
        mDatabase = null;
        mDbHelper = dbHelper;
        open(access);
    }

    /**
     * Closes any current handle first; any access value other than READ asks for a writable
     * database.
     */
    public void open(Access access) throws SQLException {
        if (mDatabase != null) {
            mDatabase.close();
        }

        mDatabase = access.equals(Access.READ)
                    ? mDbHelper.getReadableDatabase()
                    : mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDatabase.close();
    }

    /**
     * Must return every table the helper creates, because clear and fresh touch only these tables.
     */
    protected abstract List<String> getAllTables();

    public void clear() {
        List<String> tbls = getAllTables();

        mDatabase.beginTransaction();
        for (String t : tbls) {
            // A where clause of "1" matches every row, and all the deletes commit together.
            mDatabase.delete(t, "1", null);
        }
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }

    public void fresh() {
        String drop_sql = "DROP TABLE IF EXISTS ";

        List<String> tbls = getAllTables();

        try {
            mDatabase.beginTransaction();
            for (String t : tbls) {
                mDatabase.execSQL(drop_sql + t);
            }

            // Recreates the tables inside the same transaction as the drops.
            mDbHelper.onCreate(mDatabase);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // The failure is only logged; because setTransactionSuccessful was never called,
            // endTransaction in the finally block rolls back and the tables stay as they were.
            Log.d(TAG, "fresh: FAILED", e);
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Closes the helper, and with it any database it opened, when this object is collected.
     */
    @Override
    protected void finalize() {
        mDbHelper.close();
    }

    public enum Access {
        READ,
        READ_WRITE,
    }


}
