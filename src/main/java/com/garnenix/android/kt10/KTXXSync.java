/*
 * Keeps the connected device's measure log in step with the local KTXXDatabase through a chain of
 * background tasks. DownloadEntryTable fetches or refreshes the device's entry table and caches it
 * per serial number with the device's last-access date. DownloadLogs reuses that table only while
 * the date and the device's stored-measure capacity still match, deletes local logs the device no
 * longer holds, and queues the device-only records. DownloadMissingLogs works through that queue a
 * few records per task, re-scheduling itself on the same queue and passing each batch's ids to
 * DownloadTextNotes, while DownloadVoiceNote and UpdateTextNotes move note files on request. Every
 * database change is announced with an UPDATE_VIEW broadcast.
 */
package com.garnenix.android.kt10;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.ModernAsyncTask;
import android.util.Log;
import android.util.Pair;

import com.garnenix.android.StringUtils;
import com.garnenix.android.comm.Protocol;
import com.garnenix.android.comm.mxx.M21Protocol;
import com.garnenix.android.comm.mxx.M21Protocol.EntryTableRec;
import com.garnenix.android.comm.mxx.M21Protocol.MeasLogEntry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static com.garnenix.android.comm.mxx.M21Protocol.filename;

public class KTXXSync {
    /**
     * Cache keyed by serial number, holding the device record's last-access date at caching time
     * and the entry table. DownloadEntryTable edits these lists in place, and DownloadLogs reads
     * the same list objects.
     */
    private static final HashMap<String, Pair<Date, List<EntryTableRec>>> mEntryTables = new HashMap<>();
    private static final String TAG = KTXXSync.class.getSimpleName();

    public static final String UPDATE_VIEW = "com.garnenix.android.UPDATE_VIEW";
    /**
     * Used for broadcasts by the three static methods. Only the DownloadEntryTable and
     * DownloadTextNotes constructors assign it, so one of them must be built before those methods
     * run. DownloadLogs reaches removeExcessMeasLogs, which uses this field rather than its own
     * mContext.
     */
    private static Context mContext = null;

    /**
     * Requests the table in consecutive parts, each starting at the count already collected, until
     * at least maxStoredMeasures records are held. Example: 100 with 32-record replies asks
     * offsets 0, 32, 64, 96, collects 128, then trims 28. A null part returns null and drops what
     * was read; with maxStoredMeasures 0 no request is made and an empty list is returned.
     */
    public static List<EntryTableRec> downloadEntryTable(M21Protocol prot, int maxStoredMeasures) {
        List<EntryTableRec> fullEntryTable = new ArrayList<>();
        List<EntryTableRec> entryTable ;

        for (int recIdx = 0; recIdx < maxStoredMeasures; recIdx+=entryTable.size()) {
            entryTable = prot.getMeasLogEntryList(recIdx, Protocol.Call.SYNC).second;
            if (entryTable == null)
                return null;

            fullEntryTable.addAll(entryTable);
        }

        // trim the table to the allocated number of measures
        while (fullEntryTable.size() > maxStoredMeasures)
            fullEntryTable.remove(fullEntryTable.size() - 1);

        Intent broadcast = new Intent();
        broadcast.setAction(UPDATE_VIEW);
        mContext.sendBroadcast(broadcast);

        return fullEntryTable;
    }

    /**
     * Splits ids into those held both locally and on the device, local-only and device-only.
     * Local-only logs are deleted, and the caller's deviceMeasIds is cut down to the device-only
     * ids, which DownloadLogs then uses as its download list. Example: stored {1,2,3}, device
     * {2,3,4} gives common {2,3}, log 1 deleted, deviceMeasIds left as {4}.
     */
    public static void removeExcessMeasLogs(KTXXDatabase db,
                                            long deviceId, Collection<Integer> deviceMeasIds) {

        Collection<Integer> storedIds = db.getMeasureLogIds(deviceId);

        // A copy, so that retainAll leaves storedIds intact for its own subtraction below.
        Collection<Integer> commonIds = new ArrayList<>(storedIds);
        commonIds.retainAll(deviceMeasIds);

        storedIds.removeAll(commonIds);
        deviceMeasIds.removeAll(commonIds);

        db.deleteMeasureLogs(deviceId, storedIds);

        Intent broadcast = new Intent();
        broadcast.setAction(UPDATE_VIEW);
        mContext.sendBroadcast(broadcast);
    }

    /**
     * Fetches, stores and broadcasts each record in order, stopping at the first failed fetch and
     * returning false, which leaves later records unfetched. Database write results are only
     * logged, so true means every fetch succeeded; an empty collection returns true.
     */
    public static boolean downloadMissingMeasLogs(M21Protocol prot,
                                           KTXXDatabase db,
                                           long deviceId,
                                           Collection<EntryTableRec> entryTable) {

        boolean ret = true;
        for (EntryTableRec entryRec : entryTable) {
            // an id below -1 marks a skipped entry
            if (entryRec.id < -1)
                continue;

            Log.d("DOWNLOAD", "GET ENTRY : " + entryRec.id);
            MeasLogEntry entry = prot.getMeasLogEntry(entryRec.id);
            Log.d("DOWNLOAD", "GET ENTRY : " + entryRec.id + ((entry != null) ? " SUCCESS" : " FAILED"));
            if (entry != null) {
                // TODO : what to do with unsuccessful writes ?

                // db write time here
                long addId = db.addMeasureLogEntry(deviceId, entryRec.id, entry, entryRec.hasVoiceNote());
                Log.d("DOWNLOAD", "DB ADD : " + addId);

                // UI update call here
                Intent broadcast = new Intent();
                broadcast.setAction(UPDATE_VIEW);
                mContext.sendBroadcast(broadcast);


            }
            else {
                ret = false;
                break;
            }
        }

        return ret;
    }

    enum Affinity {
        ONE,
        TWO
    }

    /**
     * Holds an Affinity value read through affinity(); every task in this class passes ONE.
     */
    public abstract static class KTXXTask<Param, Progress, Result> extends ModernAsyncTask<Param, Progress, Result> {
        private Affinity mAffinity;

        public KTXXTask(Affinity affinity) {
            mAffinity = affinity;
        }

        public Affinity affinity() {
            return mAffinity;
        }
    }

    public static class DownloadEntryTable extends KTXXTask<Void, Integer, Void> {
        private final String mSerialNo;
        private final M21Protocol mProt;

        DownloadEntryTable(String serialNo, M21Protocol prot, Context context) {
            super(Affinity.ONE);
            mSerialNo = serialNo;
            mProt = prot;

            // Assigns the class-wide static context, not a field of this task, so later static
            // calls broadcast through it.
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... unused) {

            Pair<Date, List<EntryTableRec>> timedTable = mEntryTables.get(mSerialNo);
            List<EntryTableRec> entryTable = null;

            M21Protocol.Params params = mProt.getParams(Protocol.Call.SYNC).second;

            // Opened only to read the device record and closed before any device traffic.
            KTXXDatabase db = new KTXXDatabase(mContext, Database.Access.READ_WRITE);
            KTXXDatabase.DeviceInfo info = db.deviceInfo(mSerialNo);

            db.close();

            // The cache is reused only when the device record still has the same last-access date
            // and the device still reports the same capacity as the cached table's size.
            if (timedTable != null && info != null &&
                    info.lastAccess.compareTo(timedTable.first) == 0 &&
                    params != null &&
                    params.maxStoredMeas == timedTable.second.size()) {

                entryTable = timedTable.second;
            }

            if (entryTable != null) {
                // find newest (highest id) entry in entry table
                int maxIdPos = (entryTable.size() > 0) ? 0 : -1;
                for (int i = 1; i < entryTable.size(); ++i)
                    if (entryTable.get(i).id > entryTable.get(maxIdPos).id)
                        maxIdPos = i;

                if (maxIdPos > -1) {
                    // entry table is fetched in parts of 32 records
                    int partIdx = maxIdPos / 32;
                    int numParts = (int) Math.ceil(entryTable.size() / 32.0);


                    for (int i = 0; i < numParts; ++i) {
                        // Visits parts from the newest one onward, wrapping round: for partIdx 2
                        // of 4 the offsets are 64, 96, 0, 32.
                        int entryIdx = ((partIdx + i) % numParts) * 32;
                        List<EntryTableRec> partEntryTable = mProt.getMeasLogEntryList(entryIdx, Protocol.Call.SYNC).second;
                        // A failed fetch ends the refresh; edits already made stay in the list and
                        // are cached below.
                        if (partEntryTable == null)
                            break;

                        boolean mod = false;

                        // Clips the comparison at the table end; for offset 96 in a 100-record
                        // table only 4 records are compared even if the device returns 32.
                        int limit = partEntryTable.size();
                        if (partEntryTable.size() + entryIdx > entryTable.size())
                            limit = entryTable.size() - entryIdx;

                        for (int j = 0; j < limit; ++j) {
                            if (partEntryTable.get(j).id != entryTable.get(entryIdx + j).id) {
                                // Edits the cached record objects in place, so the list in
                                // mEntryTables changes before the put below.
                                entryTable.get(entryIdx + j).id = partEntryTable.get(j).id;
                                entryTable.get(entryIdx + j).flags = partEntryTable.get(j).flags;

                                mod = true;
                            }
                        }

                        // The scan stops at the first part with no changed record, so parts later
                        // in the wrap order are not checked.
                        if (!mod)
                            break;
                    }
                }
            } else if (params != null) {
                // With no usable cache the whole table is read again.
                entryTable = downloadEntryTable(mProt, params.maxStoredMeas);
            }

            // Skipped when the device record is missing or the download failed, leaving any older
            // cache entry in place.
            if (entryTable != null && info != null)
                mEntryTables.put(mSerialNo, new Pair<>(info.lastAccess, entryTable));


            return null;
        }
    }

    public static class DownloadLogs extends KTXXTask<Integer, Integer, Collection<EntryTableRec>> {
        private final String mSerialNo;
        private final M21Protocol mProt;
        private final Context mContext;

        private long mDeviceId;

        public static final int GET_ALL = -1;
        /**
         * Batch size for the first DownloadMissingLogs task; each later task gets at most the
         * count the previous one was given, so batches never exceed this.
         */
        private static final int DOWNLOAD_GRANULARITY = 2;

        DownloadLogs(String serialNo, M21Protocol prot, Context context) {
            super(Affinity.ONE);
            mSerialNo = serialNo;
            mProt = prot;
            mContext = context;

            // Stays -1 until doInBackground finds the device record; onPostExecute reads it only
            // when entries were found, which requires that record.
            mDeviceId = -1;
        }

        /**
         * Compares the cached measure log entry list of the connected device with the local list.
         * The result is a list of entry records stored on the device which are missing from the local database.
         *
         * @param numDownloads  Maximum number of device measure log records to be queued for synchronization.
         * @return List of missing (device-only) measure log entries.
         */
        @Override
        protected Collection<EntryTableRec> doInBackground(Integer... numDownloads) {

            // With no argument the count is uncapped.
            int maxDownloadEntries = (numDownloads != null && numDownloads.length > 0) ? numDownloads[0] : GET_ALL;

            KTXXDatabase db = new KTXXDatabase(mContext, Database.Access.READ_WRITE);
            KTXXDatabase.DeviceInfo info = db.deviceInfo(mSerialNo);
            Collection<EntryTableRec> missingEntries = null;

            M21Protocol.Params params = mProt.getParams(Protocol.Call.SYNC).second;
            // Missing parameters or device record give a null result, so no download follows.
            if (params != null && info != null) {
                Pair<Date, List<EntryTableRec>> timedTable = mEntryTables.get(mSerialNo);

                    mDeviceId = info.id;

                    // loading onto local storage
                    if (timedTable != null && timedTable.first.compareTo(info.lastAccess) == 0 &&
                            timedTable.second.size() == params.maxStoredMeas) {

                        List<EntryTableRec> etable = timedTable.second;

                        // create list of device measure ids stored on the device and in the local db
                        Collection<Integer> entryIds = new ArrayList<>();
                        // Ids of 0 or below are never treated as device measures.
                        for (EntryTableRec rec : etable)
                            if (rec.id > 0)
                                entryIds.add(rec.id);

                        // remove erased entries from the local db
                        removeExcessMeasLogs(db, info.id, entryIds);

                        // this section builds up a reference list of log entries not present in the local db

                        missingEntries = new ArrayList<>();
                        // Example with a 10-record table: a match at position 7 sets searchPos 6,
                        // so the next search checks positions 5, 4, …, 0, 9, 8, 7 and ends at 6.
                        int searchPos = 0;
                        // The cap is checked after each id is handled, so with a cap of 0 the
                        // first id can still add a record.
                        for (int id : entryIds) {
                                for (int i = etable.size() - 1; i > -1; --i) {
                                    int pos = (i + searchPos) % etable.size();
                                    EntryTableRec entry = etable.get(pos);
                                    if (entry.id == id) {
                                        searchPos = (pos - 1 + etable.size()) % etable.size();
                                        // The queued record is built from the table position and
                                        // the flags, not from the device id itself.
                                        missingEntries.add(new EntryTableRec(pos, entry.flags));
                                        break;
                                    }
                                }

                                // Got max number of entries, break out
                                if (maxDownloadEntries > GET_ALL && missingEntries.size() >= maxDownloadEntries)
                                    break;

                        }
                    }
            }

            db.close();
            return missingEntries;
        }

        /**
         * Sync missing measure logs defined in result of doInBackground method.
         * @param missingEntries
         */
        @Override
        protected void onPostExecute(Collection<EntryTableRec> missingEntries) {
                // Starts the chain of DownloadMissingLogs tasks, which share and drain this same
                // collection.
                if (missingEntries != null && missingEntries.size() > 0) {
                    int numDownloads = Math.min(DOWNLOAD_GRANULARITY, missingEntries.size());
                    DownloadMissingLogs dml = new DownloadMissingLogs(mDeviceId, missingEntries, mProt, mContext);
                    KTXXLongTaskService.execute(dml, numDownloads);
                }
        }
    }

    /**
     * Downloads one batch from the shared queue per run and schedules the next batch from
     * onPostExecute until the queue is empty.
     */
    private static class DownloadMissingLogs extends KTXXTask<Integer, Integer, Integer> {
        private final long mDeviceId;
        private final M21Protocol mProt;
        private final Context mContext;
        private final Collection<EntryTableRec> mMissingEntries;
        /**
         * Device ids fetched in this batch only, handed to DownloadTextNotes afterwards.
         */
        private List<Integer> mDevFsIds;

        DownloadMissingLogs(long deviceId, Collection<EntryTableRec> missingEntries, M21Protocol prot, Context context) {
            super(Affinity.ONE);
            mDeviceId = deviceId;
            mProt = prot;
            mContext = context;
            mMissingEntries = missingEntries;
            mDevFsIds = new ArrayList<>();
        }

        /**
         * Downloads up to the given number of missing entries and removes them from the queue.
         * @param num - number of entries to be downloaded.
         * @return Number of entries to download in the next pass.
         */
        @Override
        protected Integer doInBackground(Integer... num) {
            int numDownlds = (num != null && num.length > 0) ? num[0] : 0;
            // The requested count is capped by the queue size, and a missing argument gives 0, so
            // the task does nothing.
            numDownlds = Math.min(numDownlds, mMissingEntries.size());

            if (numDownlds > 0) {
                KTXXDatabase db = new KTXXDatabase(mContext, Database.Access.READ_WRITE);

                int i = 0;
                Iterator<EntryTableRec> it = mMissingEntries.iterator();
                while (it.hasNext()) {
                    EntryTableRec entryRec = it.next();

                    // Records with a negative id are removed below without a fetch and do not
                    // count toward the batch.
                    if (entryRec.id >= 0) {
                        MeasLogEntry entry = mProt.getMeasLogEntry(entryRec.id);

                        long addId = -1;
                        if (entry != null) {
                            // TODO : what to do with unsuccessful writes ?

                            // DB add
                            addId = db.addMeasureLogEntry(mDeviceId, entryRec.id, entry, entryRec.hasVoiceNote());
                            // Recorded after any successful fetch, whether or not the database
                            // write succeeded.
                            mDevFsIds.add(entryRec.id);

                            db.saveLiveDataTextNotes(addId);
                        }

                        if (addId != -1) {
                            Log.d(TAG, "ADD ENTRY: loc. id(" + addId + ") dev. id(" + entry.id + ")");
                        } else {
                            Log.d(TAG, (entry != null) ? "FAILED TO ADD ENTRY: dev. id(" + entry.id + ")" :
                                    "FAILED TO DOWNLOAD ENTRY: dev. fs id(" + entryRec.id + ")");

                        }

                        // Counts attempts, so a failed download still uses up a batch slot.
                        ++i;

                        // UI update call here
                        Intent broadcast = new Intent();
                        broadcast.setAction(UPDATE_VIEW);
                        mContext.sendBroadcast(broadcast);
                    }
                    // Removed even when the download failed, so a failed record is not retried by
                    // this chain.
                    it.remove();
                    if (i == numDownlds)
                        break;
                }

                db.close();
            }
            // Size of the next batch. Example: 5 queued with batches of 2 leaves 3 and returns 2,
            // then leaves 1 and returns 1, then leaves 0 and returns 0, which ends the chain.
            return Math.min(numDownlds, mMissingEntries.size());
        }

        @Override
        protected void onPostExecute(Integer numDownloads) {
            if (numDownloads > 0) {
                DownloadMissingLogs dml = new DownloadMissingLogs(mDeviceId, mMissingEntries, mProt, mContext);
                KTXXLongTaskService.execute(dml, numDownloads);
            }

            // Each batch that fetched anything starts its own text-note download.
            if (mDevFsIds.size() > 0) {
                DownloadTextNotes dtn = new DownloadTextNotes(mDevFsIds, mProt, mContext);
                KTXXLongTaskService.execute(dtn, (Void) null);
            }
        }
    }

    public static class DownloadTextNotes extends KTXXTask<Void, Void, Void> {
        private final M21Protocol mProt;
        private final List<Integer> mDevFsIds;
        private final String mSerialNo;

        DownloadTextNotes(List<Integer> devFsIds, M21Protocol prot, Context context) {
            super(Affinity.ONE);
            mSerialNo = "";
            mDevFsIds = devFsIds;
            mProt = prot;

            // Assigns the class-wide static context, which this class has no field of its own to
            // hold.
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... unused) {

            KTXXDatabase db = new KTXXDatabase(mContext, Database.Access.READ_WRITE);


            for (int devMeasId : mDevFsIds) {
                String filename = filename(M21Protocol.FileType.DATA, devMeasId);
                // Devices whose file length is 0 or less are skipped without reading.
                int fileLen = mProt.fileInfo(filename);
                if (fileLen > 0) {

                    byte[] textNoteDataAll = mProt.readFile(filename, 0, fileLen);
                    ByteBuffer buf = ByteBuffer.allocate(fileLen);
                    buf.put(textNoteDataAll);

                    ByteBuffer textNoteData = ByteBuffer.allocate(UpdateTextNotes.TEXT_NOTE_RECORD_SIZE);
                    // Whole 144-byte records only; a trailing partial record is ignored. Example:
                    // a 300-byte file gives 2 records.
                    for (int i = 0; i < textNoteDataAll.length / UpdateTextNotes.TEXT_NOTE_RECORD_SIZE; ++i) {

                        textNoteData.clear();
                        textNoteData.put(buf.array(), i * UpdateTextNotes.TEXT_NOTE_RECORD_SIZE, UpdateTextNotes.TEXT_NOTE_RECORD_SIZE);

                        // Each record starts with two big-endian shorts, the trigger position then
                        // the text length; bytes 00 05 00 03 give position 5 and length 3.
                        short pos = (short) ((textNoteData.get(0) & 0xFF) << 8 | textNoteData.get(1) & 0xFF);
                        short len = (short) ((textNoteData.get(2) & 0xFF) << 8 | textNoteData.get(3) & 0xFF);
                        // A length with the top bit set is negative after the cast and skips the
                        // record.
                        if (len < 0)
                            continue;
                        // The length is clamped so the text can't run past the 140 bytes after the
                        // 4-byte header.
                        if (len > UpdateTextNotes.TEXT_NOTE_RECORD_TEXT_SIZE)
                            len = (short) UpdateTextNotes.TEXT_NOTE_RECORD_TEXT_SIZE;

                        ByteBuffer textBuf = ByteBuffer.allocate(len);
                        textBuf.put(textNoteData.array(), 4, len);

                        // Decoded with the platform default charset.
                        String textNote = new String(textBuf.array());

                        KTXXDatabase.TextNote tn = new KTXXDatabase.TextNote();
                        tn.measureId   = db.getMeasIdFromDevFsIds(devMeasId);
                        tn.triggerPos  = pos;
                        tn.text        = textNote;

                        db.addTextNote(tn);
                    }
                }
            }

            db.close();

            return null;
        }
    }

    public static class DownloadVoiceNote extends KTXXTask<Long, Long, Collection<Long>> {
        private final M21Protocol mProt;
        /**
         * A set, so a listener added twice is notified once; listeners added after the task
         * finishes are never called.
         */
        private final Set<OnFinishListener> mListeners = new HashSet<>();
        private final Context mContext;

        /**
         * Executed with KTXXLongTaskService.
         * @param prot
         */
        public DownloadVoiceNote(M21Protocol prot, Context context) {
            super(Affinity.ONE);
            mProt = prot;

            mContext = context;
        }

        /**
         * Download voice notes of the given measures.
         * @param measids local measure ids
         * @return measure ids whose voice note was downloaded
         */
        @Override
        protected Collection<Long> doInBackground(Long... measids) {
            //
            // TODO : this whole procedure should be organized into a unified sync system
            //        one command/process for synchronizing local and device databases, assume connection
            //        problems are part of everyday job instead of edge cases
            //

            Collection<Long> succIds = new ArrayList<>();

            KTXXDatabase db = new KTXXDatabase(mContext, Database.Access.READ_WRITE);

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT _id, dev_fs_id FROM measures WHERE _id IN ");
            // The ids are joined into a comma-separated SQL IN list.
            sql.append("(").append(StringUtils.join(Arrays.asList(measids), ",")).append(")");

            Cursor cursor = db.query(sql.toString());

            if (cursor != null) {
                int devFsCol = cursor.getColumnIndex("dev_fs_id");
                int idCol    = cursor.getColumnIndex("_id");

                // Cancellation is checked before each row, so a cancelled task keeps the notes
                // already stored.
                while (cursor.moveToNext() && !isCancelled()) {
                    String filename = filename(M21Protocol.FileType.VOICE_NOTE, cursor.getInt(devFsCol));
                    int fileLen = mProt.fileInfo(filename);

                    if (fileLen > 0) {
                        byte[] voiceNoteData = mProt.readFile(filename, 0, fileLen);

                        // Only a non-empty read is stored and reported as a success.
                        if (voiceNoteData != null && voiceNoteData.length > 0) {

                            long measureId = cursor.getLong(idCol);

                            db.addVoiceNote(measureId, voiceNoteData);
                            publishProgress(measureId);

                            succIds.add(measureId);
                        }
                    }
                }

                cursor.close();
            }

            db.close();

            return succIds;
        }

        @Override
        protected void onPostExecute(Collection<Long> succIds) {
            // Receives the measure ids whose voice note was stored.
            for (OnFinishListener listener : mListeners)
                listener.onFinish(succIds);
        }

        @Override
        protected void onCancelled(Collection<Long> succIds) {
            // A cancelled task reports the ids stored before cancellation in the same way as a
            // finished one.
            for (OnFinishListener listener : mListeners)
                listener.onFinish(succIds);
        }

        public void addListener(OnFinishListener listener) {
            mListeners.add(listener);
        }

        /**
         * Called on finishing voice note download process.
         */
        public interface OnFinishListener {
            /**
             * Called on finishing voice note download method.
             *
             * @param succIds  measure ids that have successfully downloaded voice note
             */
            void onFinish(Collection<Long> succIds);
        }
    }

    public static class UpdateTextNotes extends KTXXTask<Long, Void, Void> {
        private final M21Protocol mProt;
        private final Context mContext;

        public static final int UPLOAD_ALL = -2;
        public static final int TEXT_NOTE_MAX_COUNT = 20;
        /**
         * A record is 2 bytes of trigger position, 2 bytes of text length and these 140 bytes of
         * text, 144 in all.
         */
        public static final int TEXT_NOTE_RECORD_TEXT_SIZE = 140;
        public static final int TEXT_NOTE_RECORD_SIZE = 144;

        /**
         * Executed with KTXXLongTaskService.
         * @param prot
         */
        public UpdateTextNotes(M21Protocol prot, Context context) {
            super(Affinity.ONE);
            mProt = prot;

            mContext = context;
        }

        /**
         * Upload text notes of the given measures to the device.
         * @param measids local measure ids
         * @return nothing
         */
        @Override
        protected Void doInBackground(Long... measids) {

            KTXXDatabase db = new KTXXDatabase(mContext, Database.Access.READ_WRITE);

            String sql = "SELECT dev_meas_id,dev_fs_id, trigger_pos, text FROM measures " +
                    "INNER JOIN text_notes ON measures._id = text_notes.measure_id WHERE text_notes.measure_id = ?;";

            // Each measure's notes rewrite that measure's device file separately.
            for (long measureId : measids) {
                Cursor c = db.query(sql, new String[]{String.valueOf(measureId)});
                if (c != null) {
                    fullSync(c, db, null, measureId);

                    c.close();
                }
            }

            db.close();

            return null;
        }

        /**
         * Builds one 144-byte record per note row, then replaces the measure's device file with
         * the concatenated records.
         */
        private boolean fullSync(Cursor c, KTXXDatabase db, String devFilePath, long measureId) {
            // Sized for exactly one record per row; a measure with no notes gives an empty buffer.
            ByteBuffer buffer = ByteBuffer.allocate(c.getCount() * TEXT_NOTE_RECORD_SIZE);

            int trigPosCol = c.getColumnIndex("trigger_pos");
            int textCol = c.getColumnIndex("text");
            int devFsIdCol = c.getColumnIndex("dev_fs_id");

            while (c.moveToNext()) {
                // The byte count from the default charset, not the character count, is what gets
                // clamped and stored.
                byte[] textBytes = c.getString(textCol).getBytes();

                buffer.putShort(c.getShort(trigPosCol));
                buffer.putShort((short)Math.min(textBytes.length, TEXT_NOTE_RECORD_TEXT_SIZE));

                buffer.put(textBytes, 0, Math.min(textBytes.length, TEXT_NOTE_RECORD_TEXT_SIZE));

                // Pads each record to 144 bytes: a 10-byte text gets 4 + 10 + 130. A text over 140
                // bytes writes 4 + 140 and the loop does not run.
                for (int i = 0; i < TEXT_NOTE_RECORD_SIZE - textBytes.length - 4; ++i)
                    buffer.put((byte)0);

                // All rows belong to one measure, so each row yields the same path.
                devFilePath = filename(M21Protocol.FileType.DATA, c.getInt(devFsIdCol));
            }

            if (devFilePath == null) { // no notes left: the measure's file is emptied all the same
                Cursor m = db.query("SELECT dev_fs_id FROM measures WHERE _id = ?;", new String[]{String.valueOf(measureId)});
                if (m.moveToFirst())
                    devFilePath = filename(M21Protocol.FileType.DATA, m.getInt(0));
                m.close();
            }

            mProt.writeFile(devFilePath, M21Protocol.FILEOP_CREATE, null, Protocol.Call.SYNC);   // remove the existing file

            // upload file to the device in 128 byte chunks
            ByteBuffer buf;
            // Example: 3 notes give 432 bytes, sent as three 128-byte appends and one 48-byte
            // append.
            int len = buffer.capacity();

            int chunks = len / 128;
            int rem = len % 128;

            for (int i = 0; i < chunks; ++i) {
                buf = ByteBuffer.allocate(128);
                // Absolute reads, so the buffer position left at the end of serialization doesn't
                // matter.
                for (int j = 0; j < 128; ++j)
                    buf.put(buffer.get(i * 128 + j));

                mProt.writeFile(devFilePath, M21Protocol.FILEOP_APPEND, buf.array(), Protocol.Call.SYNC);
            }

            // The final append runs even when the remainder is 0, sending an empty array.
            buf = ByteBuffer.allocate(rem);
            for (int j = chunks * 128; j < chunks * 128 + rem; ++j)
                buf.put(buffer.get(j));

            mProt.writeFile(devFilePath, M21Protocol.FILEOP_APPEND, buf.array(), Protocol.Call.SYNC);

            // Returns true whatever the writeFile calls report.
            return true;
        }

        /**
         * Serializes a text note into the buffer.
         * @param buffer
         * @param triggerPos
         * @param text
         */
        private void serialize(ByteBuffer buffer, short triggerPos, String text) {
            // Writes the trigger position and up to 144 text bytes, then pads a shorter text with
            // zeros up to 144 bytes; the default charset is used for the text.
            byte[] textBytes = text.getBytes();

            buffer.putShort(triggerPos);
            buffer.put(textBytes, 0, Math.min(textBytes.length, TEXT_NOTE_RECORD_SIZE));

            for (int i = 0; i < TEXT_NOTE_RECORD_SIZE - textBytes.length; ++i)
                buffer.put((byte)0);
        }
    }
}
