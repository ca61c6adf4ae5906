/*
 * Stores device, measurement and text-note records from connected instruments in a local SQLite
 * database, and keeps voice-note data as private files named per device and measure. Nested Table
 * classes name each table and column. The private helper builds the schema on first open, turns on
 * foreign keys for writable connections, and drops and rebuilds every table when the schema
 * version rises. Measures rows hang off Devices rows, and the single, scanner, kappa, sigma and
 * text-note rows hang off Measures rows, all with cascading deletes. Writers mostly run inside a
 * transaction on mDatabase and report failure as FAILURE or false. Live text notes are staged in
 * their own table and later copied onto a saved measure by saveLiveDataTextNotes.
 */
package com.garnenix.android.kt10;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.garnenix.android.comm.Prober;
import com.garnenix.android.comm.mxx.M21Protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Builds on Database, which receives the access mode and the helper; the mDatabase handle used by
 * every method here comes from there.
 */
public class KTXXDatabase extends Database
{
    private static final String TAG = KTXXDatabase.class.getSimpleName();

    public static final int NUM_TABLES = 8;

    /**
     * Sentinel for a failed insert or a missing id. It equals the -1 that SQLiteDatabase insert
     * calls return on failure, so their results compare to it directly, and boolean wrappers test
     * result > FAILURE so any row id or delete count of zero or more counts as success.
     */
    public static final int FAILURE = -1;

    /**
     * Used to resolve, open and delete voice-note files in the app's private file directory.
     */
    private final Context mContext;

    ///////////////////////////////////////////////////////////////////////////
    // DEVICES TABLE SCHEME
    ///////////////////////////////////////////////////////////////////////////

    public static class Devices implements Table
    {
        public static final String TABLE_NAME   = "devices";            // { normal insert, INTEGER primary key, TEXT unique, INTEGER }

        /**
         * Declared UNIQUE in the schema, so each serial has at most one row, and every device
         * lookup here keys on it.
         */
        public static final String SERIAL       = "serial";
        public static final String TYPE         = "type";
        /**
         * Milliseconds since the epoch, written by updateDeviceInfo and turned back into a Date by
         * deviceInfo.
         */
        public static final String LAST_ACCESS  = "last_access";
    }

    /**
     * Lists the table names for the base class; onCreate and onUpgrade name their tables
     * separately, so a new table has to be added in all three places.
     */
    private static List<String> allTables()
    {
        ArrayList<String> tables = new ArrayList<String>( NUM_TABLES );

        tables.add( Devices.TABLE_NAME );
        tables.add( Measures.TABLE_NAME );
        tables.add( SingleMeasures.TABLE_NAME );
        tables.add( ScannerMeasures.TABLE_NAME );
        tables.add( ScannerKappaMeasures.TABLE_NAME );
        tables.add( ScannerSigmaMeasures.TABLE_NAME );
        tables.add( TextNotes.TABLE_NAME );
        tables.add( TextNotesLiveData.TABLE_NAME );
        tables.add( TextNotesLiveDataStored.TABLE_NAME );

        return tables;
    }

    @Override
    protected List<String> getAllTables()
    {
        return allTables();
    }

    ///////////////////////////////////////////////////////////////////////////
    // DEVICE TYPES
    ///////////////////////////////////////////////////////////////////////////

    public static class DeviceType
    {
        public static final int UNKNOWN = -1;

        public static final int KT10   = 100;
        public static final int KT10v2 = 200;
    }

    ///////////////////////////////////////////////////////////////////////////
    // MEASURES TABLE SCHEME
    ///////////////////////////////////////////////////////////////////////////

    public static class Measures implements Table
    {
        public static final String TABLE_NAME       = "measures";           // { normal insert, INTEGER primary key, INTEGER, INTEGER foreign key, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER }

        public static final String DEV_MEAS_ID      = "dev_meas_id";        // INTEGER
        /**
         * Holds the Devices _id, not the serial; together with DEV_MEAS_ID it is unique, so one
         * device log entry maps to one row.
         */
        public static final String DEV_LOCAL_ID     = "dev_local_id";       // INTEGER
        public static final String DEV_FS_ID        = "dev_fs_id";          // INTEGER
        /**
         * Milliseconds from Date.getTime(), as set in addMeasureLogEntry.
         */
        public static final String DATE             = "date";               // INTEGER
        public static final String GPS_FLAGS        = "gps_flags";          // INTEGER
        public static final String GPS_LAT          = "gps_lat";            // INTEGER
        public static final String GPS_LON          = "gps_lon";            // INTEGER
        public static final String GPS_ALT          = "gps_alt";            // INTEGER
        public static final String HAS_VOICENOTE    = "has_voicenote";      // INTEGER ( 0 false, 1 true )
        public static final String USE_CONC_SUSC    = "use_conc_susc";      // INTEGER ( as a IFloat with _SI IFloat format )
        public static final String USE_CONC_COND    = "use_conc_cond";      // INTEGER ( as a IFloat with SI_ IFloat format )
    }

    ///////////////////////////////////////////////////////////////////////////
    // SINGLE_MEASURES TABLE SCHEME
    ///////////////////////////////////////////////////////////////////////////

    public static class SingleMeasures implements Table
    {
        public static final String TABLE_NAME   = "single_measures";    // { normal insert, INTEGER primary key, INTEGER foreign key, INTEGER, INTEGER, INTEGER, INTEGER, REAL, REAL }

        /**
         * Points at Measures._id; these rows are deleted along with their measure while foreign
         * keys are on.
         */
        public static final String MEASURE_ID   = "measure_id";         // FOREIGN INTEGER
        public static final String AVERAGE_ID   = "avg_id";             // INTEGER
        public static final String PIN          = "pin";                // INTEGER
        public static final String ERROR        = "error";              // INTEGER
        public static final String DIAMETER     = "diameter";           // INTEGER
        public static final String KAPPA        = "kappa";              // REAL -  can by null if no data exists
        public static final String SIGMA        = "sigma";              // REAL - can by null if no data exists
    }

    ///////////////////////////////////////////////////////////////////////////
    // SCANNER_MEASURES TABLE SCHEME
    ///////////////////////////////////////////////////////////////////////////

    public static class ScannerMeasures implements Table
    {
        public static final String TABLE_NAME   = "scanner_measures";     // { normal insert, INTEGER primary key, INTEGER foreign key, INTEGER }

        public static final String MEASURE_ID   = "measure_id";         // FOREIGN INTEGER
        public static final String MEASURE_TIME = "measure_time";       // INTEGER
    }

    ///////////////////////////////////////////////////////////////////////////
    // SCANNER_KAPPA_MEASURES TABLE SCHEME
    ///////////////////////////////////////////////////////////////////////////

    public static class ScannerKappaMeasures implements Table
    {
        public static final String TABLE_NAME   = "scanner_kappa_measures";     // { normal insert, INTEGER primary key, INTEGER foreign key, byte[] }

        public static final String MEASURE_ID   = "measure_id";                 // FOREIGN INTEGER
        /**
         * Big-endian floats packed four bytes each by addMeasureLogEntry, so the sample count is
         * the blob length divided by four.
         */
        public static final String KAPPA_DATA   = "kappa_data";                 // byte[]
    }

    ///////////////////////////////////////////////////////////////////////////
    // SCANNER_SIGMA_MEASURES TABLE SCHEME
    ///////////////////////////////////////////////////////////////////////////

    public static class ScannerSigmaMeasures implements Table
    {
        public static final String TABLE_NAME   = "scanner_sigma_measures";     // { normal insert, INTEGER primary key, INTEGER foreign key, byte[] }

        public static final String MEASURE_ID   = "measure_id";                 // FOREIGN INTEGER
        public static final String SIGMA_DATA   = "sigma_data";                 // byte[]
    }

    ///////////////////////////////////////////////////////////////////////////
    // SCANNER_TEXT_NOTES TABLE SCHEME
    ///////////////////////////////////////////////////////////////////////////

    public static class TextNotes implements Table
    {
        public static final String TABLE_NAME   = "text_notes";     // { normal insert, INTEGER primary key, INTEGER foreign key, INTEGER, TEXT }

        public static final String MEASURE_ID   = "measure_id";     // FOREIGN INTEGER
        /**
         * Either a bit index from the scanner trigger bitmap or a position copied from the
         * live-data table; unique together with MEASURE_ID.
         */
        public static final String TRIGGER_POS  = "trigger_pos";    // INTEGER
        public static final String TEXT         = "text";           // TEXT
    }

    public static class TextNotesLiveData implements Table
    {
        /**
         * Staging table for notes made before their measure exists; TRIGGER_POS is unique here, so
         * a second note at one position replaces the first.
         */
        public static final String TABLE_NAME   = "text_notes_live_data";     // { normal insert, INTEGER primary key, INTEGER, TEXT }

        public static final String TRIGGER_POS  = "trigger_pos";    // INTEGER
        public static final String TEXT         = "text";           // TEXT
    }

    public static class TextNotesLiveDataStored implements Table
    {
        /**
         * Holds the measure id that last received the staged notes; addTextNoteLiveDataStore
         * empties it before each insert, so it normally has one row.
         */
        public static final String TABLE_NAME   = "text_notes_live_data_stored";     // { normal insert, INTEGER primary key, INTEGER }

        public static final String MEASURE_ID   = "measure_id";    // INTEGER
    }

    ///////////////////////////////////////////////////////////////////////////
    // KTXXDatabaseHelper CLASS
    ///////////////////////////////////////////////////////////////////////////

    private static class KTXXDatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Needed only for the Toast shown by onUpgrade.
         */
        private final Context mContext;

        public static final String DATABASE_NAME    = "ktxx_database";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which deletes
         * all stored data.
         */
        public static final int    DATABASE_VERSION = 2;

        public KTXXDatabaseHelper( Context context )
        {
        	super( context, DATABASE_NAME, null, DATABASE_VERSION );
            mContext = context;
        }

        /**
         * Called by SQLiteOpenHelper when the database file is new; each CREATE TABLE statement is
         * assembled from the column constants and the type fragments below.
         */
        @Override public void onCreate( SQLiteDatabase db )
        {
            String sqlCreate;

            String typeInteger      = " INTEGER";
            String typeReal         = " REAL";
            String typeText         = " TEXT";
            String typeBlob         = " BLOB";
            // Each _id is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it on
            // insert, starting from 1 in a fresh table.
            String primaryKeyAsc    = " PRIMARY KEY ASC";
            // Child rows point to measures(_id) and go away with their measure; the cascade only
            // runs while foreign keys are on, which onOpen arranges.
            String foreignKeyMeas   = " REFERENCES " + Measures.TABLE_NAME + "(_id" + ") ON DELETE CASCADE";
            // Measures point to devices(_id), so deleting a device deletes its measures and,
            // through foreignKeyMeas, their child rows too.
            String foreignKeyDev    = " REFERENCES " + Devices.TABLE_NAME  + "(_id" + ") ON DELETE CASCADE";
            String uniqueKey        = " UNIQUE";
            String closing          = ");";

            try
            {
                // All CREATE statements share one transaction, so a failure in any of them leaves
                // no tables at all.
                db.beginTransaction();

                // Create devices table
                sqlCreate = "CREATE TABLE " + Devices.TABLE_NAME + "(_id"           + typeInteger + primaryKeyAsc
                                                            + ", " + Devices.SERIAL + typeText    + uniqueKey
                                                            + ", " + Devices.TYPE   + typeInteger
                                                            + ", " + Devices.LAST_ACCESS   + typeInteger
                                                            + closing;

                db.execSQL( sqlCreate );

                // Create measures table
                sqlCreate = "CREATE TABLE " + Measures.TABLE_NAME + "(_id"                   + typeInteger + primaryKeyAsc
                                                              + ", " + Measures.DEV_MEAS_ID  + typeInteger
                                                              + ", " + Measures.DEV_LOCAL_ID + typeInteger + foreignKeyDev
                                                              + ", " + Measures.DEV_FS_ID    + typeInteger
                                                              + ", " + Measures.DATE         + typeInteger
                                                              + ", " + Measures.GPS_FLAGS    + typeInteger
                                                              + ", " + Measures.GPS_LAT      + typeInteger
                                                              + ", " + Measures.GPS_LON      + typeInteger
                                                              + ", " + Measures.GPS_ALT      + typeInteger
                                                              + ", " + Measures.HAS_VOICENOTE+ typeInteger
                                                              + ", " + Measures.USE_CONC_SUSC+ typeInteger
                                                              + ", " + Measures.USE_CONC_COND+ typeInteger
                                                              + ", " + uniqueKey + " (" + Measures.DEV_MEAS_ID + ", " + Measures.DEV_LOCAL_ID + ")"
                                                              + closing;

                // The trailing UNIQUE pair is what lets the CONFLICT_REPLACE insert in
                // addMeasureLogEntry replace an entry the same device already delivered instead of
                // adding a duplicate.
                db.execSQL( sqlCreate );

                // Create single_measures table
                sqlCreate = "CREATE TABLE " + SingleMeasures.TABLE_NAME + "(_id"              + typeInteger + primaryKeyAsc
                                                                  + ", " + SingleMeasures.MEASURE_ID + typeInteger + foreignKeyMeas
                                                                  + ", " + SingleMeasures.AVERAGE_ID + typeInteger
                                                                  + ", " + SingleMeasures.PIN        + typeInteger
                                                                  + ", " + SingleMeasures.ERROR      + typeInteger
                                                                  + ", " + SingleMeasures.DIAMETER   + typeInteger
                                                                  + ", " + SingleMeasures.KAPPA      + typeReal
                                                                  + ", " + SingleMeasures.SIGMA      + typeReal
                                                                  + closing;

                db.execSQL( sqlCreate );

                // Create scanner_measures table
                sqlCreate = "CREATE TABLE " + ScannerMeasures.TABLE_NAME + "(_id"                 + typeInteger + primaryKeyAsc
                                                                   + ", " + ScannerMeasures.MEASURE_ID   + typeInteger + foreignKeyMeas
                                                                   + ", " + ScannerMeasures.MEASURE_TIME + typeInteger
                                                                   + closing;

                db.execSQL( sqlCreate );

                // Create scanner_kappa_measures table
                sqlCreate = "CREATE TABLE " + ScannerKappaMeasures.TABLE_NAME + "(_id"                   + typeInteger + primaryKeyAsc
                                                                        + ", " + ScannerKappaMeasures.MEASURE_ID   + typeInteger + foreignKeyMeas
                                                                        + ", " + ScannerKappaMeasures.KAPPA_DATA   + typeBlob
                                                                        + closing;

                db.execSQL( sqlCreate );

                // Create scanner_sigma_measures table
                sqlCreate = "CREATE TABLE " + ScannerSigmaMeasures.TABLE_NAME + "(_id"                   + typeInteger + primaryKeyAsc
                                                                        + ", " + ScannerSigmaMeasures.MEASURE_ID   + typeInteger + foreignKeyMeas
                                                                        + ", " + ScannerSigmaMeasures.SIGMA_DATA   + typeBlob
                                                                        + closing;

                db.execSQL( sqlCreate );

                // Create text_notes table
                sqlCreate = "CREATE TABLE " + TextNotes.TABLE_NAME + "(_id"              + typeInteger + primaryKeyAsc
                                                             + ", " + TextNotes.MEASURE_ID  + typeInteger + foreignKeyMeas
                                                             + ", " + TextNotes.TRIGGER_POS + typeInteger
                                                             + ", " + TextNotes.TEXT        + typeText
                                                             + ", " + uniqueKey + " (" + TextNotes.MEASURE_ID + ", " + TextNotes.TRIGGER_POS + ")"
                                                             + closing;

                // The UNIQUE pair keeps one note per measure and trigger position; addTextNote
                // relies on it together with CONFLICT_REPLACE.
                db.execSQL( sqlCreate );

                // Create text_notes live data table
                sqlCreate = "CREATE TABLE " + TextNotesLiveData.TABLE_NAME + "(_id"              + typeInteger + primaryKeyAsc
                                                             + ", " + TextNotesLiveData.TRIGGER_POS  + typeInteger + uniqueKey
                                                             + ", " + TextNotesLiveData.TEXT        + typeText
                                                             + closing;

                // TRIGGER_POS is unique on its own here because staged notes do not yet belong to
                // any measure.
                db.execSQL( sqlCreate );

                // Create text_notes live data stored table
                sqlCreate = "CREATE TABLE " + TextNotesLiveDataStored.TABLE_NAME + "(_id"              + typeInteger + primaryKeyAsc
                        + ", " + TextNotesLiveDataStored.MEASURE_ID + typeInteger
                        + closing;

                // No foreign key: the stored measure id is not checked against measures and is not
                // cleared when that measure is deleted.
                db.execSQL( sqlCreate );

                // Reached only if every statement ran; otherwise endTransaction rolls all of them
                // back.
                db.setTransactionSuccessful();
            }
            catch( SQLException e )
            {
            	// The error is logged and swallowed, so onCreate returns normally even though its
            	// tables were rolled back.
            	Log.d( TAG, "Failed to create database schema!", e );
            }
            finally
            {
                db.endTransaction();
            }
        }

        @Override public void onOpen( SQLiteDatabase db )
        {
            super.onOpen(db);

            // Enable foreign keys constraint
            if( !db.isReadOnly() )
            {
                db.execSQL( "PRAGMA foreign_keys=ON;" );
            }
        }

        @Override public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
        {
        	Toast.makeText( mContext, "Database needs upgrade. All data will be erase!", 60 ).show();

        	Log.d( "Upgrading database", "Upgrading database" );

            // Every table is dropped and then rebuilt by onCreate, so no stored row survives a
            // version increase.
            db.execSQL( "DROP TABLE IF EXISTS " + Devices.TABLE_NAME            );
            db.execSQL( "DROP TABLE IF EXISTS " + Measures.TABLE_NAME           );
            db.execSQL( "DROP TABLE IF EXISTS " + SingleMeasures.TABLE_NAME     );
            db.execSQL( "DROP TABLE IF EXISTS " + ScannerMeasures.TABLE_NAME    );
            db.execSQL( "DROP TABLE IF EXISTS " + ScannerKappaMeasures.TABLE_NAME );
            db.execSQL( "DROP TABLE IF EXISTS " + ScannerSigmaMeasures.TABLE_NAME );
            db.execSQL( "DROP TABLE IF EXISTS " + TextNotes.TABLE_NAME );
            db.execSQL( "DROP TABLE IF EXISTS " + TextNotesLiveData.TABLE_NAME );
            db.execSQL( "DROP TABLE IF EXISTS " + TextNotesLiveDataStored.TABLE_NAME );

            // Recreates the empty schema.
            onCreate( db );
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // METHOD SECTION
    ///////////////////////////////////////////////////////////////////////////

    public KTXXDatabase( Context context, Access access )
    throws SQLException
    {
        // Passes the access mode and a new helper to Database, which supplies the mDatabase handle
        // used below.
        super( access, new KTXXDatabaseHelper( context ) );

        mContext = context;
    }

    /**
     * Looks up one device by serial and returns null when no row matches; the unique serial allows
     * at most one match, and the limit of 1 keeps the cursor to that row.
     */
    public DeviceInfo deviceInfo( String serial )
    {
        Cursor c = mDatabase.query( Devices.TABLE_NAME,
                                    new String[] { Devices._ID, Devices.TYPE, Devices.LAST_ACCESS },
                                    Devices.SERIAL + " = ?",
                                    new String[] { serial },
                                    null, null, null, "1" );

        DeviceInfo info = null;

        if( c.moveToFirst() )
        {
            info = new DeviceInfo();

            info.serial = serial;
            info.id = c.getLong( c.getColumnIndex( Devices._ID  ) );
            info.type = c.getInt(    c.getColumnIndex( Devices.TYPE ) );
            // LAST_ACCESS holds milliseconds as written by updateDeviceInfo, so it converts
            // directly to a Date.
            info.lastAccess = new Date( c.getLong( c.getColumnIndex( Devices.LAST_ACCESS ) ));
        }

        c.close();

        return info;
    }

    /**
     * Plain holder for one Devices row, filled by deviceInfo.
     */
    public static class DeviceInfo
    {
        /**
         * Devices._id, the value stored as DEV_LOCAL_ID in measures and passed as dev_local_id to
         * the methods below.
         */
        public long id;
        public String serial;
        public int type;
        public Date lastAccess;
    }

    /**
     * Returns true when a row was removed; with foreign keys on, the cascade also deletes that
     * device's measures and their child rows, while voice-note files stay on disk.
     */
    public boolean deleteDeviceInfo( String serial )
    {
        return mDatabase.delete( Devices.TABLE_NAME,
                                 Devices.SERIAL + " = ?",
                                 new String[] { serial }
                               ) > 0;
    }

    /**
     * Upserts the device row: it first tries to refresh LAST_ACCESS, and only if no row matched
     * does it insert a new row with serial, type and the same timestamp. Returns false on a null,
     * closed or read-only database.
     */
    public boolean updateDeviceInfo( String serial )
    {
        boolean result = false;

        if( null==mDatabase || !mDatabase.isOpen() || mDatabase.isReadOnly() )
            return result;

        try
        {
            mDatabase.beginTransaction();

            ContentValues values = new ContentValues();

            // Stored as milliseconds, as read back by deviceInfo()
            values.put( Devices.LAST_ACCESS, Calendar.getInstance().getTimeInMillis() );

            // update returns the number of changed rows, so 0 means the serial is not stored yet.
            if( mDatabase.update( Devices.TABLE_NAME,
                          values,
                          Devices.SERIAL + " = ?",
                          new String[] { serial }
                        ) > 0 )
            {
                result = true;
            }
            else
            {
                result = false;
            }

            if( !result )
            {
                // Reuses values, which still holds LAST_ACCESS, so the new row also gets the
                // current time.
                values.put( Devices.SERIAL, serial );
                values.put( Devices.TYPE, Prober.serialToDeviceType( serial ) );

                // CONFLICT_ABORT makes a duplicate serial throw instead of replacing; the catch
                // below logs it and result stays false.
                if( mDatabase.insertWithOnConflict( Devices.TABLE_NAME, null, values,
                                            SQLiteDatabase.CONFLICT_ABORT ) != FAILURE )
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }

            // Commits even when the insert returned FAILURE; the update changed nothing in that
            // case, so only the result reports the failure.
            mDatabase.setTransactionSuccessful();
        }
        catch( SQLException e )
        {
            Log.d( "DATABASE", "updateDeviceInfo " + serial + ": FAILED", e );
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Returns the Devices _id for a serial, or FAILURE when the serial is unknown or the database
     * is null, closed or read-only; the transaction wraps only a read.
     */
    public long getDeviceId( String dev_serial )
    {
        long result = FAILURE;

        if( null==mDatabase || !mDatabase.isOpen() || mDatabase.isReadOnly() )
            return result;

        try
        {
            mDatabase.beginTransaction();

            Cursor c = mDatabase.query( Devices.TABLE_NAME,
                                        new String[] { Devices._ID },
                                        Devices.SERIAL + " = ?",
                                        new String[] { dev_serial },
                                        null, null, null, "1" );

            if( c.moveToFirst() )
                result = c.getLong( c.getColumnIndex( Devices._ID  ) );
            c.close();
        }
        catch( SQLiteException e )
        {
            Log.d( TAG, "getDeviceId: FAILED", e );
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Collects the DEV_FS_ID of every measure stored for the device. An unknown serial gives devId
     * FAILURE, which matches no DEV_LOCAL_ID because row ids start at 1, so the list comes back
     * empty.
     */
    public Collection<Integer> getDeviceFsIdx( String dev_serial )
    {
        List<Integer> devFsIdx = new ArrayList<Integer>();

        long devId = getDeviceId( dev_serial );

        if( null==mDatabase || !mDatabase.isOpen() || mDatabase.isReadOnly() )
            return devFsIdx;

        try
        {
            mDatabase.beginTransaction();

                Cursor c = mDatabase.query( Measures.TABLE_NAME,
                    new String[] { Measures.DEV_FS_ID },
                    Measures.DEV_LOCAL_ID + " = ?",
                    new String[] { String.format( "%d", devId ) },
                    null, null, null );

            while( c.moveToNext() )
            {
                devFsIdx.add( c.getInt( c.getColumnIndex( Measures.DEV_FS_ID ) ) );
            }
            c.close();
        }
        catch( SQLiteException e )
        {
            Log.d( TAG, "getDeviceFsIdx: FAILED", e );
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return devFsIdx;
    }

    /**
     * Deletes the device row, and through the cascade its measures, and reports true whether or
     * not a row matched.
     */
    public boolean deleteUnitRecords( String serial )
    {
        deleteDeviceInfo( serial );

        return true;
    }

    /**
     * Deletes one measure by its _id; single, scanner, blob and text-note rows follow through ON
     * DELETE CASCADE while foreign keys are on. The id is concatenated into the clause, and being
     * an int it contributes only digits and a sign.
     */
    public boolean deleteMeasureRecord( int id_record )
    {
        String query = "_id = " + id_record;

        return mDatabase.delete( Measures.TABLE_NAME, query, null ) > 0;
    }

    /**
     * Writes one device log entry as a Measures row plus its type-specific rows in a single
     * transaction, and returns the new Measures _id or FAILURE. The transaction is marked
     * successful only after every row for the entry is in, so any early exit also rolls back the
     * Measures row.
     */
    public long addMeasureLogEntry( long dev_local_id, int dev_fs_id,
                                     M21Protocol.MeasLogEntry entry, boolean hasVoiceNote )
    {
        long result = FAILURE;

        if( null==mDatabase || !mDatabase.isOpen() || mDatabase.isReadOnly() )
            return result;

        try
        {
            mDatabase.beginTransaction();

            ContentValues values = new ContentValues();

            values.put( Measures.DEV_MEAS_ID, entry.id );
            values.put( Measures.DEV_LOCAL_ID, dev_local_id );
            values.put( Measures.DEV_FS_ID, dev_fs_id );
            values.put( Measures.DATE, entry.date.getTime() );
            values.put( Measures.GPS_FLAGS, entry.gps.flags );
            values.put( Measures.GPS_LAT, entry.gps.latitude );
            values.put( Measures.GPS_LON, entry.gps.longitude );
            values.put( Measures.GPS_ALT, entry.gps.altitude );
            values.put( Measures.HAS_VOICENOTE, hasVoiceNote );
            values.put( Measures.USE_CONC_SUSC, entry.useConcSusc );
            values.put( Measures.USE_CONC_COND, entry.useConcCond );

            long measureId;

            // With CONFLICT_REPLACE, an entry with the same device measure id from the same device
            // replaces the earlier row, which is deleted and inserted again so its _id can change.
            // A FAILURE return exits through finally without a commit.
            if( FAILURE == (measureId = mDatabase.insertWithOnConflict( Measures.TABLE_NAME, null, values,
                                            SQLiteDatabase.CONFLICT_REPLACE ))) { return result; }

            // The same ContentValues is reused for each child table, so it is cleared between
            // inserts; otherwise columns from the previous table would be sent to the next one.
            values.clear();

          // The label lets a failed child insert leave the switch before setTransactionSuccessful,
          // so endTransaction rolls the whole entry back.
          typeSwitch:
            // Insert specific data depending on measure type.
            switch( entry.type )
            {
                case SINGLE:

                    // Without single data nothing is committed and FAILURE is returned, so the
                    // Measures row is rolled back too.
                    if( null != entry.singleData )
                    {
                        values.put( SingleMeasures.MEASURE_ID, measureId );
                        values.put( SingleMeasures.AVERAGE_ID, entry.singleData.avgId );
                        values.put( SingleMeasures.PIN, entry.singleData.pin );
                        values.put( SingleMeasures.ERROR, entry.singleData.error );
                        values.put( SingleMeasures.DIAMETER, entry.singleData.diameter );

                        // In conductivity mode KAPPA is left out, and in susceptibility mode SIGMA
                        // is left out, so that column stays NULL; any other mode stores both.
                        if( entry.mode != M21Protocol.MeasMode.COND )
                        {
                            values.put( SingleMeasures.KAPPA, entry.singleData.kappa );
                        }

                        if( entry.mode != M21Protocol.MeasMode.SUSC )
                        {
                            values.put( SingleMeasures.SIGMA, entry.singleData.sigma );
                        }

                        if( FAILURE == mDatabase.insert( SingleMeasures.TABLE_NAME, null, values ))
                        {
                            break typeSwitch;
                        }

                        mDatabase.setTransactionSuccessful();
                        result = measureId;
                    }

                    break;

                case SCANNER:

                    if( null != entry.scannerData )
                    {
                        values.put( ScannerMeasures.MEASURE_ID, measureId );
                        values.put( ScannerMeasures.MEASURE_TIME, entry.scannerData.measTime );
                    }

                    // The scanner row stores measTime uncapped, while the blobs below keep at most
                    // MAX_STORED_DATA samples.
                    if( FAILURE == mDatabase.insert( ScannerMeasures.TABLE_NAME, null, values ))
                    {
                        break typeSwitch;
                    }

                    values.clear();

                    // Caps the stored samples at MAX_STORED_DATA. Each float takes Float.SIZE/8 =
                    // 4 bytes, so 100 samples give a 400-byte buffer, and kappaF and sigmaF must
                    // hold at least measTime values.
                    int measTime = Math.min( entry.scannerData.measTime, M21Protocol.ScannerData.MAX_STORED_DATA );
                    ByteBuffer buffer = ByteBuffer.allocate( measTime * Float.SIZE/8 );

                    if( entry.mode != M21Protocol.MeasMode.COND )
                    {
                        for( int i=0; i<measTime; i++ )
                        {
                            buffer.putFloat( entry.scannerData.kappaF[i] );
                        }

                        values.put( ScannerKappaMeasures.MEASURE_ID, measureId );
                        values.put( ScannerKappaMeasures.KAPPA_DATA, buffer.array() );

                        if( FAILURE == mDatabase.insert( ScannerKappaMeasures.TABLE_NAME, null, values ))
                        {
                            break typeSwitch;
                        }

                        values.clear();
                        // clear() only rewinds the position, so the sigma samples overwrite the
                        // same backing array after the kappa row is inserted, and the array length
                        // stays measTime*4.
                        buffer.clear();
                    }

                    if( entry.mode != M21Protocol.MeasMode.SUSC )
                    {
                        for( int i=0; i<measTime; i++ )
                        {
                            buffer.putFloat( entry.scannerData.sigmaF[i] );
                        }

                        values.put( ScannerSigmaMeasures.MEASURE_ID, measureId );
                        values.put( ScannerSigmaMeasures.SIGMA_DATA, buffer.array() );

                        if( FAILURE == mDatabase.insert( ScannerSigmaMeasures.TABLE_NAME, null, values ))
                        {
                            break typeSwitch;
                        }

                        values.clear();
                    }

                    // Each byte of triggerData packs eight trigger flags, least significant bit
                    // first.
                    if( entry.scannerData.triggerData.length > 0 )
                    {
                        values.put( TextNotes.MEASURE_ID, measureId );
                        // Number of bits to scan: up to MAX_PACKED_TRIGGERS bytes times 8, so 3
                        // bytes give positions 0 to 23.
                        int triggerTime = Math.min( entry.scannerData.triggerData.length, M21Protocol.ScannerData.MAX_PACKED_TRIGGERS )*8;

                        // One text note row for every set trigger bit
                        for( int i=0; i<triggerTime; i++ )
                        {
                            // For i = 10 this reads byte 1 with mask 0x04; a first byte of 0x05
                            // yields notes at positions 0 and 2. The cast makes bit 7 the byte
                            // -128, but both sides of the & sign-extend alike, so the test still
                            // works. MEASURE_ID stays in values while TRIGGER_POS is overwritten
                            // each pass.
                            byte bitPos = (byte)(0x01 << (i%8));

                            if(( entry.scannerData.triggerData[i/8] & bitPos ) != 0x00 )
                            {
                                values.put( TextNotes.TRIGGER_POS, i );

                                // These rows carry no TEXT, so the note text is NULL until a later
                                // addTextNote replaces the row at that position.
                                if( FAILURE == mDatabase.insert( TextNotes.TABLE_NAME, null, values ))
                                {
                                    break typeSwitch;
                                }
                            }
                        }
                    }

                    // Reached only when every scanner insert succeeded.
                    result = measureId;
                    mDatabase.setTransactionSuccessful();

                    break;

                // Any other entry type commits nothing and returns FAILURE.
                default:
                    break;
            }
        }
        catch( SQLiteException e )
        {
            // Constraint and other SQLite errors land here; result is still FAILURE because it is
            // set only next to the commit.
            Log.d( TAG, "addMeasureLogEntry: FAILED", e );
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Returns the device-side measure ids (DEV_MEAS_ID) stored for one Devices _id. Unlike the
     * writers it also works on a read-only database; an empty list means no rows or a null or
     * closed database.
     */
    public Collection<Integer> getMeasureLogIds( long dev_local_id )
    {
        List<Integer> measLogIds = new ArrayList<Integer>();

        if( null==mDatabase || !mDatabase.isOpen() )
            return measLogIds;

        Cursor c = mDatabase.query( Measures.TABLE_NAME,
                                    new String[] { Measures.DEV_MEAS_ID },
                                    Measures.DEV_LOCAL_ID + " = ?",
                                    new String[] { String.valueOf( dev_local_id )},
                                    null, null, null );

        int dev_meas_id = c.getColumnIndex( Measures.DEV_MEAS_ID );

        while( c.moveToNext() )
        {
            measLogIds.add( c.getInt( dev_meas_id ));
        }

        c.close();

        return measLogIds;
    }

    /**
     * Deletes each listed device-side measure id for one device, and the voice-note file named
     * from the device id and that id. An id with no matching row deletes nothing and is not
     * reported. Returns false if SQLite throws, and file deletions already made are not undone by
     * the rollback.
     */
    public boolean deleteMeasureLogs( long dev_local_id, Collection<Integer> measIds )
    {
        boolean result = false;

        mDatabase.beginTransaction();

        try
        {
            String query = Measures.DEV_LOCAL_ID + " = ? AND " + Measures.DEV_MEAS_ID + " = ?";
            String[] queryArgs = new String[2];

            queryArgs[0] = String.valueOf( dev_local_id );

            for( Integer measId : measIds )
            {
                queryArgs[1] = String.valueOf( measId );

                mDatabase.delete( Measures.TABLE_NAME,
                                  query, queryArgs );

                File voiceNote = mContext.getFileStreamPath( getVoiceNoteFilename( dev_local_id, measId ));

                if( voiceNote.exists() )
                {
                    voiceNote.delete();
                }
            }

            result = true;
            mDatabase.setTransactionSuccessful();
        }
        catch( SQLiteException e )
        {
            // Do nothing.
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // VOICE NOTES METHODS
    ///////////////////////////////////////////////////////////////////////////

    public boolean addVoiceNote( long measureId, byte[] data )
    {
        // Writes data as the voice-note file of a measure found by its Measures _id; returns false
        // when the database is null, the row is missing, its device id is not positive, or the
        // write fails.
        boolean result = false;

        if( null == mDatabase )
            return false;

        FileOutputStream os;
        Cursor c = mDatabase.query( Measures.TABLE_NAME,
                                    new String[] { Measures.DEV_LOCAL_ID },
                                    Measures._ID + " = ?",
                                    new String[] { String.valueOf( measureId )},
                                    null, null, null );
        if( c.moveToNext() )
        {
            long dev_local_id = c.getLong( c.getColumnIndex( Measures.DEV_LOCAL_ID ));

            // Row ids start at 1, so a device id of 0 or less cannot name a stored device.
            if( dev_local_id > 0 )
            {
                os = null;

                try
                {
                    // MODE_PRIVATE overwrites any earlier file of the same name in the app's
                    // private directory.
                    os = mContext.openFileOutput( getVoiceNoteFilename( dev_local_id, measureId ),
                                                  Context.MODE_PRIVATE );
                    os.write( data );

                    result = true;
                }
                catch( Exception e )
                {
                    // Do nothing.
                }
                finally
                {
                    // Close failures are ignored; result was already set by the write.
                    if( os != null )
                    {
                        try
                        {
                            os.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
            }
        }

        c.close();

        return result;
    }

    /**
     * Builds a file Uri whether or not the file exists; isVoiceNotePresent tells whether it does.
     */
    public Uri getVoiceNoteUri( long dev_local_id, long measureId )
    {
        return Uri.fromFile( mContext.getFileStreamPath( getVoiceNoteFilename( dev_local_id, measureId )));
    }

    private String getVoiceNoteFilename( long dev_local_id, long measureId )
    {
        // For example, device 3 and measure 17 give vn_3_17.wav; every voice-note method derives
        // its path from this, so changing the pattern leaves existing files unreachable.
        return "vn_" + dev_local_id + "_" + measureId + ".wav";
    }

    /**
     * Checks the private files directory for the name built from the same pair.
     */
    public boolean isVoiceNotePresent( long dev_local_id, long measureLogId )
    {
        File voiceNote = mContext.getFileStreamPath( getVoiceNoteFilename( dev_local_id, measureLogId ));

        return voiceNote.exists();
    }

    ///////////////////////////////////////////////////////////////////////////
    // TEXT NOTES METHODS
    ///////////////////////////////////////////////////////////////////////////

    public static class TextNote
    {
        /**
         * Default for recordPos until a record position is assigned.
         */
        public static final int UNSYNCED_RECORD = Integer.MIN_VALUE;

        /**
         * Measures _id the note belongs to; addTextNoteLiveData ignores it except in its log
         * message.
         */
        public long measureId;
        public int triggerPos;
        public String text;
        public int recordPos = UNSYNCED_RECORD;
    }

    /**
     * Returns the measure id recorded by addTextNoteLiveDataStore, or -1 when the table is empty
     * or the database is null or closed; if several rows exist, the last one the cursor yields
     * wins.
     */
    public long measureIdTextNoteLiveDataStored()
    {
        long mid = -1;

        if( mDatabase == null )
        {
            return mid;
        }

        if( mDatabase.isOpen() )
        {
            Cursor c = mDatabase.query( TextNotesLiveDataStored.TABLE_NAME,
                    new String[]{TextNotesLiveDataStored.MEASURE_ID}, null, null, null, null, null );

            while( c.moveToNext() )
            {
                mid = c.getLong( c.getColumnIndex( TextNotesLiveDataStored.MEASURE_ID ));
            }

            c.close();
        }

        return mid;
    }

    /**
     * Moves the staged live notes onto measure addId: each is copied into text_notes, the staging
     * tables are emptied, then addId is recorded as the measure that received them. Returns false
     * only when the database is null or closed; failures of single addTextNote calls are not
     * reported.
     */
    public boolean saveLiveDataTextNotes(long addId)
    {
        if( mDatabase == null )
            return false;

        if( mDatabase.isOpen() )
        {
             // Save into notes table

            Cursor c = mDatabase.query( TextNotesLiveData.TABLE_NAME,
                    new String[]{TextNotesLiveData.TRIGGER_POS,TextNotesLiveData.TEXT}, null, null, null, null, null );

            while( c.moveToNext() )
            {
                TextNote tn = new TextNote();

                tn.measureId = addId;
                tn.triggerPos = c.getInt( c.getColumnIndex( TextNotesLiveData.TRIGGER_POS ));
                tn.text = c.getString( c.getColumnIndex( TextNotesLiveData.TEXT ));

                addTextNote( tn );
            }

            c.close();
            // Has to run before addTextNoteLiveDataStore, because cleanTextNoteLiveData also
            // empties the stored table and would erase the id recorded next.
            cleanTextNoteLiveData();

            // Save which text notes are stored for this measure.

            addTextNoteLiveDataStore( addId );

            return true;
        }

        return false;
    }

    /**
     * Replaces the stored table's content with a single row for measureId; the clear and the
     * insert run in separate transactions.
     */
    public boolean addTextNoteLiveDataStore( long measureId )
    {
        long add;

        cleanTextNoteLiveDataStored();

        ContentValues values = new ContentValues();

        values.put( TextNotesLiveDataStored.MEASURE_ID, measureId  );

        mDatabase.beginTransaction();

        try
        {
            add = mDatabase.insertWithOnConflict( TextNotesLiveDataStored.TABLE_NAME, null, values,
                                        SQLiteDatabase.CONFLICT_REPLACE );

            mDatabase.setTransactionSuccessful();
        }
        catch( Exception e )
        {
            add = FAILURE;

            Log.d( TAG, "addTextNoteLiveDataStored " + measureId, e );
        }
        finally
        {
            mDatabase.endTransaction();
        }

        // A new rowid is at least 1, so any successful insert is above FAILURE.
        return add > FAILURE;
    }
    
    /**
     * Empties the stored-measure table first and then the staged notes; the return value reflects
     * only the staged-notes delete.
     */
    public boolean cleanTextNoteLiveData()
    {
        long remove;

        cleanTextNoteLiveDataStored();

        mDatabase.beginTransaction();

        try
        {
            // A null where clause deletes every row and returns their count, which is 0 or more on
            // success.
            remove = mDatabase.delete( TextNotesLiveData.TABLE_NAME, null, null );

            mDatabase.setTransactionSuccessful();
        }
        catch( Exception e )
        {
            remove = FAILURE;

            Log.d( TAG, "addTextNoteLiveData Deleted", e );
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return remove > FAILURE;
    }


    /**
     * Deletes every row of the stored-measure table; true unless SQLite throws.
     */
    public boolean cleanTextNoteLiveDataStored()
    {
        long remove;

        mDatabase.beginTransaction();

        try
        {
            remove = mDatabase.delete( TextNotesLiveDataStored.TABLE_NAME , null,null );

            mDatabase.setTransactionSuccessful();
        }
        catch( Exception e )
        {
            remove = FAILURE;

            Log.d( TAG, "addTextNoteLiveDataStored Deleted", e );
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return remove > FAILURE;
    }


    /**
     * Stages a note before its measure exists; a second note at the same trigger position replaces
     * the first through the unique column and CONFLICT_REPLACE.
     */
    public boolean addTextNoteLiveData( TextNote tn )
    {
        long add;

        ContentValues values = new ContentValues();

        values.put( TextNotesLiveData.TRIGGER_POS, tn.triggerPos );
        values.put( TextNotesLiveData.TEXT, tn.text );

        mDatabase.beginTransaction();

        try
        {
            add = mDatabase.insertWithOnConflict( TextNotesLiveData.TABLE_NAME, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE );

            mDatabase.setTransactionSuccessful();
        }
        catch( Exception e )
        {
            add = FAILURE;

            Log.d( TAG, "addTextNoteLiveData " + tn.measureId + " " + tn.triggerPos, e );
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return add > FAILURE;
    }


    /**
     * Inserts or replaces the note for (measureId, triggerPos). Returns false on a null, closed or
     * read-only database or when SQLite throws, such as for a measureId absent from measures while
     * foreign keys are on.
     */
    public boolean addTextNote( TextNote tn )
    {
        long add = FAILURE;

        if( null==mDatabase || !mDatabase.isOpen() || mDatabase.isReadOnly() )
            return add > FAILURE;

        ContentValues values = new ContentValues();

        values.put( TextNotes.MEASURE_ID, tn.measureId  );
        values.put( TextNotes.TRIGGER_POS, tn.triggerPos );
        values.put( TextNotes.TEXT, tn.text );

        mDatabase.beginTransaction();

        try
        {
            add = mDatabase.insertWithOnConflict( TextNotes.TABLE_NAME, null, values,
                                        SQLiteDatabase.CONFLICT_REPLACE );

            mDatabase.setTransactionSuccessful();
        }
        catch( Exception e )
        {
            add = FAILURE;

            Log.d( TAG, "addTextNote " + tn.measureId + " " + tn.triggerPos, e );
        }
        finally
        {
            mDatabase.endTransaction();
        }

        return add > FAILURE;
    }

    /**
     * Returns all notes of one measure in cursor order, or an empty list when none exist or the
     * database is null or closed; recordPos stays UNSYNCED_RECORD on each.
     */
    public List<TextNote> getTextNotes( long measureId )
    {
        List<TextNote> notes = new ArrayList<TextNote>();
                
        if( mDatabase == null )
        {
            return notes;
        }
                
        if( mDatabase.isOpen() )
        {   
            Cursor c = mDatabase.query( TextNotes.TABLE_NAME,
                                new String[] { TextNotes.MEASURE_ID, TextNotes.TRIGGER_POS, TextNotes.TEXT },
                                TextNotes.MEASURE_ID + " = ?",
                                new String[] { String.valueOf( measureId ) },
                                null, null, null );
            
            while( c.moveToNext() )
            {
                TextNote tn = new TextNote();
                
                tn.measureId = c.getLong( c.getColumnIndex( TextNotes.MEASURE_ID ));
                tn.triggerPos = c.getInt( c.getColumnIndex( TextNotes.TRIGGER_POS ));
                tn.text = c.getString( c.getColumnIndex( TextNotes.TEXT ));
                
                notes.add( tn );
            }
            
            c.close();
        }
        
        return notes;
    }

    /**
     * Finds the Measures _id whose DEV_FS_ID matches, or -1. The filter does not include the
     * device, so if several rows share that value, the last row the cursor yields is returned.
     */
    public int getMeasIdFromDevFsIds( int dev_fs_id )
    {
        int recordId = -1;

        if( mDatabase == null )
        {
            return recordId;
        }

        if( mDatabase.isOpen() )
        {
            Cursor c = mDatabase.query( Measures.TABLE_NAME,
                    new String[] { Measures._ID }, Measures.DEV_FS_ID + " = ?", new String[] { String.valueOf( dev_fs_id ) }, null, null, null );

            while( c.moveToNext() )
            {
                recordId = c.getInt( c.getColumnIndex( Measures._ID ));
            }
            c.close();
        }

        return recordId;
    }

    /**
     * Runs caller-supplied SQL; returns null when the database is null or closed, and the caller
     * must close the returned cursor.
     */
    public Cursor query( String query )
    {
        if( null==mDatabase || !mDatabase.isOpen() )
            return null;

        return mDatabase.rawQuery( query, null );
    }

    /**
     * Same as the one-argument form, but binds args to the ? placeholders in order.
     */
    public Cursor query( String query, String[] args )
    {
        if( null==mDatabase || !mDatabase.isOpen() )
            return null;

        return mDatabase.rawQuery( query, args );
    }
}
