/*
 * Talks to an M21-type device through the request/reply plumbing inherited from MXXProtocol, and
 * turns raw reply payloads into typed objects. The constructor maps each reply command number to a
 * callback. Each callback parses its ByteBuffer and hands the result to broadcastData, even when
 * parsing stops early. Public methods build request buffers and send them through sendToDevice or
 * sendToDeviceSync. The file methods share one request header, a 32-byte zero-padded ASCII path.
 * getMeasLogEntry layers on readFile to decode a stored measurement record with fixed-size
 * sections.
 */
package com.garnenix.android.comm.mxx;

import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.garnenix.android.comm.Device;
import com.garnenix.android.comm.Protocol;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implementation of MXX Protocol
 */

public class M21Protocol extends MXXProtocol {

    private static final String TAG = M21Protocol.class.getSimpleName();

    public static final int TYPE = 21;

    /**
     * Passed as the timeout of every request this class sends; its unit is whatever sendToDevice
     * and sendToDeviceSync expect.
     */
    private static final int DEFAULT_TIMEOUT = 800;

    /**
     * Byte count written at offset 36 of every read request, so readFile asks the device for at
     * most this much per round trip.
     */
    private static final int CHUNK_SIZE = 450;

    public static final int STATE_MAIN_MENU_INIT = 25;

    public static final int STATE_MAIN_MENU = 2;

    public static final int STATE_MEAS_PROG = 26;

    public static final int STATE_SCAN_PROG = 27;

    public static final int CMD_GET_STATE = 8024;

    public static final int CMD_SET_STATE = 8023;

    public static final int CMD_SEND_EVENT = 8022;

    public static final int EVENT_KEY_A_SHORT = 8193;

    public static final int EVENT_KEY_B_SHORT = 8194;

    public static final int EVENT_KEY_A_LONG = 16385;

    public static final int EVENT_KEY_B_LONG = 16386;

    public static final int CMD_GET_PARAMS = 8201;

    public static final int CMD_FILE_INFO = 8209;

    public static final int CMD_WRITE_FILE = 8210;

    public static final int CMD_READ_FILE = 8211;

    public static final int CMD_GET_MEAS_LOG_ENTRY_LIST = 8204;

    public static final int ENTRY_TABLE_PART_SIZE = 32;

    public static final int CMD_MEASURE = 8212;

    public static final int FILEOP_MKDIR = 1;

    public static final int FILEOP_CREATE = 2;

    public static final int FILEOP_APPEND = 3;

    public static final int FILEOP_DELETE = 4;

    public static final int CMD_EVENT_DATA = 9302;

    /**
     * Sentinel index that filename maps to the fixed "meas/last.dat" name instead of a numbered
     * file.
     */
    public static final int LAST_ENTRY_IDX = -1;

    public M21Protocol(final Device dev) {
        super(dev);

        // replies arrive with the command number shifted by CMD_RESP_OFFSET
        dev.register(CMD_GET_MEAS_LOG_ENTRY_LIST + CMD_RESP_OFFSET, new GetMeasLogEntryListCallback());
        dev.register(CMD_GET_PARAMS + CMD_RESP_OFFSET, new GetParamsCallback());
        dev.register(CMD_GET_STATE + CMD_RESP_OFFSET, new GetStateCallback());
        dev.register(CMD_READ_FILE + CMD_RESP_OFFSET, new ReadFileCallback());
        // Write-file, set-state and send-event replies share DefaultCallback, so this class parses
        // no payload for them and callers only see the success flag.
        dev.register(CMD_WRITE_FILE + CMD_RESP_OFFSET, new DefaultCallback());
        dev.register(CMD_SET_STATE + CMD_RESP_OFFSET, new DefaultCallback());
        dev.register(CMD_SEND_EVENT + CMD_RESP_OFFSET, new DefaultCallback());
        dev.register(CMD_FILE_INFO + CMD_RESP_OFFSET, new FileInfoCallback());
        // Event data is registered under its own number without CMD_RESP_OFFSET, and
        // LiveDataCallback compares cmdNo directly for the same reason.
        dev.register(CMD_EVENT_DATA, new LiveDataCallback());
    }

    @Override
    public int type() { return TYPE; }

    /**
     * Decoded with values()[byte] in GetParamsCallback and getMeasLogEntry, so constant order must
     * match the device codes 0..3; a byte outside that range throws
     * ArrayIndexOutOfBoundsException, which the underflow handlers do not catch.
     */
    public static enum MeasMode {
        SUSC, COND, SUSC_COND, COND_SUSC
    }

    public static enum FileType {
        MEAS_ENTRY, VOICE_NOTE, DATA
    }

    public static enum EntryType {
        SCANNER, SINGLE
    }

    /**
     * Builds device-side paths with a four-digit zero-padded index, e.g. MEAS_ENTRY 7 gives
     * "meas/meas0007.dat" and VOICE_NOTE 12 gives "notes/rec0012.wav"; indexes above 9999 simply
     * widen the number, and a null type throws NullPointerException from the switch.
     */
    public static String filename(FileType type, int index) {
        String name = "";
        switch (type) {
            case MEAS_ENTRY:
                if (index == LAST_ENTRY_IDX) {
                    name = "meas/last.dat";
                } else {
                    name = String.format("meas/meas%04d.dat", index);
                }
                break;
            case VOICE_NOTE:
                name = String.format("notes/rec%04d.wav", index);
                break;
            case DATA:
                name = String.format("aux/aux%04d.dat", index);
                break;
        }
        return name;
    }

    /**
     * Holds one scanner recording, with array sizes fixed at construction from the clamped header
     * values read in getMeasLogEntry.
     */
    public static class ScannerData {

        public static final int MAX_STORED_DATA = 480;
        public static final int MAX_PACKED_TRIGGERS = 60;

        public int id;
        public final int measTime;
        public final byte[] triggerData;
        public final float[] kappaF;
        public final float[] sigmaF;

        public ScannerData(MeasMode mode, int id, int triggerTime, int measTime) {

            // Clamps both times into 0..MAX_STORED_DATA, e.g. measTime 600 becomes 480 and -5
            // becomes 0, so the arrays never exceed the fixed slots of the stored record.
            final int realMeasTime = Math.max(0, Math.min(measTime, MAX_STORED_DATA));
            final int realTriggerTime = Math.max(0, Math.min(triggerTime, MAX_STORED_DATA));

            this.id = id;
            this.measTime = realMeasTime;
            // One byte per eight trigger samples, rounded up: 20 gives ceil(2.5) = 3 bytes, and
            // the 480 maximum gives 60, matching MAX_PACKED_TRIGGERS.
            final int packedTriggersCount = (int)Math.ceil(realTriggerTime/8.0);
            triggerData = new byte[packedTriggersCount];

            // SUSC keeps only kappaF and COND keeps only sigmaF, while both combined modes keep
            // both; getMeasLogEntry relies on this to know which arrays are null.
            switch (mode) {
                case SUSC:
                    kappaF = new float[this.measTime];
                    sigmaF = null;
                    break;
                case COND:
                    sigmaF = new float[this.measTime];
                    kappaF = null;
                    break;
                default:
                    kappaF = new float[this.measTime];
                    sigmaF = new float[this.measTime];
                    break;
            }
        }
    }

    /**
     * One row of the measurement log list, ordered by id; flags bit 0 marks a voice note and bit 1
     * marks user data.
     */
    public static class EntryTableRec implements Comparable<EntryTableRec> {
        public int id;
        public byte flags;

        public EntryTableRec(int id, byte flags) {
            this.id = id;
            this.flags = flags;
        }

        @Override
        public int compareTo(EntryTableRec another) {
            return this.id - another.id;
        }

        public boolean hasVoiceNote() {
            // Masking first makes the test work for negative flag bytes too, since only the
            // selected bit can survive.
            return (flags & 1) > 0;
        }

        public boolean hasUserData() {
            return (flags & 2) > 0;
        }
    }

    public static class Calib {

        public float[] nom_susc = new float[2];
        public float[] nom_cond = new float[2];

        public float fs;
        public float fc;
        public float us;
        public float uc;

        public Calib() {
            super();
        }

        /**
         * Consumes eight floats (32 bytes) from the buffer's current position in field order,
         * advancing it; a short buffer throws BufferUnderflowException to the caller.
         */
        public Calib(ByteBuffer buffer) {
            nom_susc[0] = buffer.getFloat();
            nom_susc[1] = buffer.getFloat();
            nom_cond[0] = buffer.getFloat();
            nom_cond[1] = buffer.getFloat();
            fs = buffer.getFloat();
            fc = buffer.getFloat();
            us = buffer.getFloat();
            uc = buffer.getFloat();
        }

    }

    /**
     * getMeasLogEntry fills exactly one of singleData or scannerData, chosen by type.
     */
    public static class MeasLogEntry {
        public int magic;
        public int id;
        public Date date;
        public EntryType type;
        public int useConcSusc;
        public int useConcCond;
        public GPSCoords gps;
        public MeasMode mode;
        public Calib calib;
        public SingleData singleData = null;
        public ScannerData scannerData = null;
    }

    public static class SingleData {
        public int avgId;
        public byte pin;
        public byte error;
        public byte diameter;
        public float kappa;
        public float sigma;
    }

    /**
     * Field order mirrors the byte order GetParamsCallback reads them in, so adding a field to the
     * wire format means inserting its read at the same point.
     */
    public static class Params {
        public byte useLP;
        public byte audioVol;
        public byte demagCorr;
        public byte calibMode;
        public Calib calib;
        public Calib calibPin;
        public byte pcAuth;
        public byte gpsPinEnable;
        public byte gpsOn;
        public byte[] gpsPin = new byte[8];
        public byte gpsPaired;
        public short gpsUUID;
        public byte[] gpsAddr = new byte[6];
        public byte reserved;
        public short sdTimeout;
        public byte replayNote;
        public byte saveErrorMeas;
        public byte batteryType;
        public int maxStoredMeas;
        public byte useConcLUTCond;
        public byte saveToInt;
        public byte useConcLUTSusc;
        public byte diameter;
        public byte contrast;
        public MeasMode measMode;
        public byte pin;
        public int susc_units, cond_units,
                bh_units, bh_mode,
                adv_mode, cond_corr;
        public int btBaudRate;
    }

    /**
     * Type codes 0x01–0x04 are measurement events and 0x81–0x84 scan events; only those carry
     * progress, kappa and sigma, so MEAS_STORED arrives with just its type.
     */
    public static class LiveData {
        public int type;
        public int progress;
        public float kappa;
        public float sigma;
        public static final int SCAN_START  = 0x81;
        public static final int SCAN_PROG   = 0x82;
        public static final int SCAN_BUTTON = 0x83;
        public static final int SCAN_FINISHED = 0x84;
        public static final int MEAS_START  = 0x01;
        public static final int MEAS_PROG   = 0x02;
        public static final int MEAS_BUTTON = 0x03;
        public static final int MEAS_FINISHED = 0x04;
        public static final int MEAS_STORED = 0x100;
    }

    /**
     * Parses the parameter block sequentially; on a short payload the fields not yet reached keep
     * their defaults (0 or null) and the partly filled Params is still broadcast.
     */
    private class GetParamsCallback implements DataCallback {
        @Override
        public void data(int cmdNo, ByteBuffer data, short status, boolean error) {
            int command = cmdNo - CMD_RESP_OFFSET;
            // Subtracting the offset recovers the request number, and the check drops any reply
            // routed here under another number.
            if (data != null && command == CMD_GET_PARAMS) {

                Params params = new Params();

                try {

                    params.useLP = data.get();
                    params.audioVol = data.get();
                    params.demagCorr = data.get();
                    params.calibMode = data.get();
                    params.calib = new Calib(data);
                    params.calibPin = new Calib(data);
                    params.pcAuth = data.get();
                    params.gpsPinEnable = data.get();
                    params.gpsOn = data.get();
                    for (int i = 0; i < params.gpsPin.length; ++i) {
                        params.gpsPin[i] = data.get();
                    }
                    params.gpsPaired = data.get();
                    params.gpsUUID = data.getShort();
                    for (int i = 0; i < params.gpsAddr.length; ++i) {
                        params.gpsAddr[i] = data.get();
                    }
                    params.reserved = data.get();
                    params.sdTimeout = data.getShort();
                    params.replayNote = data.get();
                    params.saveErrorMeas = data.get();
                    params.batteryType = data.get();
                    params.maxStoredMeas = data.getInt();
                    params.useConcLUTCond = data.get();
                    params.saveToInt = data.get();
                    params.useConcLUTSusc = data.get();
                    params.diameter = data.get();
                    params.contrast = data.get();
                    // A single byte selects the mode by ordinal; see the rule on MeasMode.
                    params.measMode = MeasMode.values()[data.get()];
                    params.pin = data.get();
                    params.btBaudRate = data.getInt();

                } catch (BufferUnderflowException e) {
                    Log.d(TAG, "GetParamsCallback: not enough input data!", e);
                } finally {

                    // Runs in finally so listeners always get a reply, complete or partial, along
                    // with the device status and error flag.
                    broadcastData(command, params, status, error);
                }
            }
        }

    }

    /**
     * Broadcasts a null state when the reply holds fewer than four bytes.
     */
    private class GetStateCallback implements DataCallback {
        @Override
        public void data(int cmdNo, ByteBuffer data, short status, boolean error) {
            int command = cmdNo - CMD_RESP_OFFSET;
            if (data != null && command == CMD_GET_STATE) {

                Integer state = null;

                try {
                    state = data.getInt();
                } catch (BufferUnderflowException e) {
                    Log.d(TAG, "GetStateCallback: not enough input data!", e);
                } finally {
                    broadcastData(command, state, status, error);
                }
            }
        }

    }

    /**
     * Reads 5-byte records (int id, flag byte) until the buffer limit; a 12-byte payload yields
     * two records, then getInt underflows on the 2 leftover bytes and the two completed records
     * are broadcast.
     */
    private class GetMeasLogEntryListCallback implements DataCallback {
        @Override
        public void data(int cmdNo, ByteBuffer data, short status, boolean error) {
            int command = cmdNo - CMD_RESP_OFFSET;
            if (data != null && command == CMD_GET_MEAS_LOG_ENTRY_LIST) {

                ArrayList<EntryTableRec> entryTable = new ArrayList<EntryTableRec>();

                try {

                    while (data.position() != data.limit()) {

                        int id = data.getInt();
                        byte flags = data.get();
                        entryTable.add(new EntryTableRec(id, flags));
                    }

                    Log.d(TAG, "RECEIVED " + entryTable.size() + " LOG ENTRIES");

                } catch (BufferUnderflowException e) {
                    Log.d(TAG, "GetMeasLogEntryListCallback: not enough input data!", e);
                } finally {
                    broadcastData(command, entryTable, status, error);
                }
            }
        }

    }

    /**
     * The payload is an int length followed by that many bytes; a negative length or one larger
     * than what remains is treated as underflow, so fileData stays null, e.g. length 450 with 300
     * bytes left.
     */
    private class ReadFileCallback implements DataCallback {
        @Override
        public void data(int cmdNo, ByteBuffer data, short status, boolean error) {
            int command = cmdNo - CMD_RESP_OFFSET;
            if (data != null && command == CMD_READ_FILE) {

                byte[] fileData = null;
                try {
                    int dataLength = data.getInt();
                    Log.d(TAG, "READ FILE " + dataLength + " " + data.limit());
                    if (dataLength < 0 || dataLength > data.remaining()) {
                        throw new BufferUnderflowException();
                    }
                    fileData = new byte[dataLength];
                    data.get(fileData);

                } catch (BufferUnderflowException e) {
                    Log.d(TAG, "ReadFileCallback: not enough input data!", e);
                } finally {
                    broadcastData(command, fileData, status, error);
                }
            }
        }

    }

    /**
     * Broadcasts the file length as an Integer, or null if the reply is shorter than four bytes.
     */
    private class FileInfoCallback implements DataCallback {
        @Override
        public void data(int cmdNo, ByteBuffer data, short status, boolean error) {
            int command = cmdNo - CMD_RESP_OFFSET;
            if (data != null && command == CMD_FILE_INFO) {

                Log.d(TAG, "FileInfoCallback");
                Integer fileLength = null;
                try {
                    fileLength = data.getInt();
                    Log.d(TAG, "FILE INFO LENGTH " + fileLength);
                } catch (BufferUnderflowException e) {
                    Log.d(TAG, "FileInfoCallback: not enough input data!", e);
                } finally {
                    broadcastData(command, fileLength, status, error);
                }
            }
        }

    }

    private class LiveDataCallback implements DataCallback {
        @Override
        public void data(int cmdNo, ByteBuffer data, short status, boolean error) {
            if (data != null && cmdNo == CMD_EVENT_DATA) {

                LiveData liveData = new LiveData();

                try {
                    liveData.type = data.getInt();
                    // Only event types inside the two ranges carry the progress and float payload;
                    // any other type is broadcast with progress, kappa and sigma left at zero.
                    if (liveData.type >= LiveData.MEAS_START && liveData.type <= LiveData.MEAS_FINISHED
                       || liveData.type >= LiveData.SCAN_START && liveData.type <= LiveData.SCAN_FINISHED) {
                        liveData.progress = data.getInt();
                        liveData.kappa = data.getFloat();
                        liveData.sigma = data.getFloat();
                    }
                } catch (BufferUnderflowException e) {
                    Log.d(TAG, "LiveDataCallback: not enough input data!", e);
                } finally {
                    broadcastData(cmdNo, liveData, status, error);
                }
            }
        }

    }

    /**
     * The state travels as one int; only the success flag of the reply pair is returned.
     */
    public boolean setState(int state, Call call) {
        ByteBuffer buff = createByteBuffer(4).putInt(state);
        return sendToDevice(CMD_SET_STATE, buff, call, null, DEFAULT_TIMEOUT).first;
    }

    /**
     * Requesting Integer.class matches the Integer that GetStateCallback broadcasts; the second
     * element is null when the reply was too short.
     */
    public Pair<Boolean, Integer> getState(Call call) {
        return sendToDevice(CMD_GET_STATE, null, call, Integer.class, DEFAULT_TIMEOUT);
    }

    public boolean sendEvent(int event, Call call) {
        ByteBuffer buff = createByteBuffer(4).putInt(event);
        return sendToDevice(CMD_SEND_EVENT, buff, call, null, DEFAULT_TIMEOUT).first;
    }

    /**
     * Reads the stored record with a fixed 4063-byte readFile from offset 0 and decodes it field
     * by field; returns null if the read fails or the data runs out.
     */
    public MeasLogEntry getMeasLogEntry(int index) {

        byte[] rawData = readFile(filename(FileType.MEAS_ENTRY, index), 0, 4063);

        MeasLogEntry entry = null;

        if (rawData != null) {

            ByteBuffer rawEntry = createByteBuffer(rawData);
            entry = new MeasLogEntry();

            try {

                entry.magic = rawEntry.getInt();
                entry.id = rawEntry.getInt();

                int avgId = rawEntry.getInt();
                short year = rawEntry.getShort();
                byte month = rawEntry.get();
                byte day = rawEntry.get();
                byte hour = rawEntry.get();
                byte minute = rawEntry.get();
                byte second = rawEntry.get();

                Log.d("CAL", new GregorianCalendar(year, month, day, hour, minute, second).toString());

                // The date is built directly from the raw year, month, day, hour, minute and
                // second fields read just above.
                entry.date = new GregorianCalendar(year, month, day, hour, minute, second).getTime();
                int type = rawEntry.getInt();

                // Low two bits equal to 2 mean a scanner entry and any other value a single one;
                // bits 8–15 and 16–23 are the concentration flags, e.g. 0x00010102 gives SCANNER
                // with both flags 1.
                entry.type = (type & 3) == 2 ? EntryType.SCANNER : EntryType.SINGLE;
                entry.useConcSusc = (type >> 8) & 0xff;
                entry.useConcCond = (type >> 16) & 0xff;
                // pin, error, diameter, kappa and sigma are read for every entry but kept only for
                // SINGLE; reading them anyway keeps the position aligned for the calibration and
                // scanner sections that follow.
                byte pin = rawEntry.get();
                byte error = rawEntry.get();
                byte diameter = rawEntry.get();

                // GPSCoords is handed rawEntry and must leave its position just past the
                // coordinate bytes, or every later field is misread.
                entry.gps = new GPSCoords(rawEntry);

                entry.mode = MeasMode.values()[rawEntry.get()];

                float kappa = rawEntry.getFloat();
                float sigma = rawEntry.getFloat();

                entry.calib = new Calib(rawEntry);

                if (entry.type == EntryType.SINGLE) {

                    entry.singleData = new SingleData();

                    entry.singleData.avgId = avgId;
                    entry.singleData.pin = pin;
                    entry.singleData.error = error;
                    entry.singleData.diameter = diameter;

                    entry.singleData.kappa = kappa;
                    entry.singleData.sigma = sigma;

                } else {

                    int id = rawEntry.getInt();
                    int triggerTime = rawEntry.getInt();
                    int measTime = rawEntry.getInt();

                    // The scanner header values are clamped inside ScannerData, so the loops below
                    // never read more than the fixed slot sizes.
                    entry.scannerData = new ScannerData(entry.mode, id, triggerTime, measTime);

                    for (int i = 0; i < entry.scannerData.triggerData.length; ++i) {
                        entry.scannerData.triggerData[i] = rawEntry.get();
                    }

                    // The trigger area always occupies MAX_PACKED_TRIGGERS bytes, so the unused
                    // tail is skipped, e.g. 3 bytes read leaves 57 skipped.
                    rawEntry.position(rawEntry.position() + ScannerData.MAX_PACKED_TRIGGERS -
                                      entry.scannerData.triggerData.length);

                    // Each float block reserves MAX_STORED_DATA floats (1920 bytes); with measTime
                    // 100 the code reads 400 bytes and skips the remaining 1520.
                    if (entry.mode != MeasMode.COND) {

                        for (int i = 0; i < entry.scannerData.kappaF.length; ++i) {
                            entry.scannerData.kappaF[i] = rawEntry.getFloat();
                        }

                        rawEntry.position(rawEntry.position() + (ScannerData.MAX_STORED_DATA -
                                          entry.scannerData.kappaF.length) * Float.SIZE/8);

                    } else {

                        // In COND mode kappaF is null, so the whole kappa block is skipped to
                        // reach the sigma block.
                        rawEntry.position(rawEntry.position() + ScannerData.MAX_STORED_DATA *
                                          Float.SIZE/8);
                    }

                    // The sigma block follows the same fixed-slot rule; in SUSC mode it is skipped
                    // entirely.
                    if (entry.mode != MeasMode.SUSC) {

                        for (int i = 0; i < entry.scannerData.sigmaF.length; ++i) {
                            entry.scannerData.sigmaF[i] = rawEntry.getFloat();
                        }

                        rawEntry.position(rawEntry.position() + (ScannerData.MAX_STORED_DATA -
                                          entry.scannerData.sigmaF.length) * Float.SIZE/8);

                    } else {

                        rawEntry.position(rawEntry.position() + ScannerData.MAX_STORED_DATA *
                                          Float.SIZE/8);
                    }
                }

            } catch (BufferUnderflowException e) {
                // Unlike the reply callbacks, a short record yields no partial result: the
                // half-built entry is discarded.
                entry = null;
            }
        }

        return entry;
    }

    /**
     * Deletes the measurement, voice note and aux files for one index, in that order and
     * synchronously; every delete runs whatever the earlier ones returned, and nothing is reported
     * back.
     */
    public void deleteEntry(int index) {
        if (!writeFile(filename(FileType.MEAS_ENTRY, index), FILEOP_DELETE, null, Call.SYNC)) {
            // failure is ignored
        }
        if (!writeFile(filename(FileType.VOICE_NOTE, index), FILEOP_DELETE, null, Call.SYNC)) {
            // failure is ignored
        }
        if (!writeFile(filename(FileType.DATA, index), FILEOP_DELETE, null, Call.SYNC)) {
            // failure is ignored
        }
    }

    /**
     * firstRecord is sent as a single int; the reply list comes back as a raw List and is cast
     * unchecked, so a null second element passes through as null.
     */
    public Pair<Boolean, List<EntryTableRec>> getMeasLogEntryList(int firstRecord, Call call) {
        ByteBuffer buff = createByteBuffer(4).putInt(firstRecord);
        Pair<Boolean, List> res = sendToDevice(CMD_GET_MEAS_LOG_ENTRY_LIST, buff, call, List.class, DEFAULT_TIMEOUT);
        return new Pair<Boolean, List<EntryTableRec>>(res.first, (List<EntryTableRec>)res.second);
    }

    public Pair<Boolean, Params> getParams(Call call) {
        return sendToDevice(CMD_GET_PARAMS, null, call, Params.class, DEFAULT_TIMEOUT);
    }

    /**
     * Request layout is a 32-byte zero-padded ASCII path, int fileOp, int data length, then the
     * data; a null data array sends length 0 with no payload, as deleteEntry does.
     */
    public boolean writeFile(String path, int fileOp, byte[] data, Call call) {

        int dataLength = 0;

        if (data != null) {
            dataLength = data.length;
        }

        ByteBuffer buf = createByteBuffer(32 + 8 + dataLength);
        byte[] ascii_path = path.getBytes(Charset.forName("US-ASCII"));

        // Paths of up to 32 bytes fit, a 32-byte path having no trailing zero, and an operation
        // outside FILEOP_MKDIR..FILEOP_DELETE is rejected; either rejection returns false without
        // sending.
        if (ascii_path.length < 33 && fileOp >= FILEOP_MKDIR && fileOp <= FILEOP_DELETE) {

            buf.put(ascii_path);
            // Pads to 32 bytes, e.g. the 17-byte "meas/meas0007.dat" gets 15 zero bytes.
            for (int i = 0; i < 32 - ascii_path.length; ++i) {
                buf.put((byte)0);
            }

            buf.putInt(fileOp);
            buf.putInt(dataLength);

            if (dataLength > 0) {
                buf.put(data);
            }

            return sendToDevice(CMD_WRITE_FILE, buf, call, null, DEFAULT_TIMEOUT).first;
        }

        return false;
    }

    /**
     * Fetches length bytes starting at pos through repeated synchronous requests of CHUNK_SIZE
     * each, and returns null on an oversized path, a failed reply or an overflowing chunk,
     * discarding any bytes already received.
     */
    public byte[] readFile(String path, int pos, int length) {

        byte[] ascii_path = path.getBytes(Charset.forName("US-ASCII"));

        byte[] result = null;

        if (ascii_path.length < 33) {

            // buffin holds exactly length bytes; its backing array is returned, so when an empty
            // chunk ends the loop early the unfilled tail is still part of the result.
            ByteBuffer buffin = createByteBuffer(length);
            ByteBuffer buffout = createByteBuffer(32 + 4 + 4);

            buffout.put(ascii_path);
            for (int i = 0; i < 32 - ascii_path.length; ++i) {
                buffout.put((byte)0);
            }

            // The request header has the path at 0–31, the file offset at 32 and the chunk size at
            // 36; absolute puts fill the two ints without moving the position left after the path.
            buffout.putInt(36, CHUNK_SIZE);

            // i advances by the bytes actually received, e.g. length 1000 requests offsets 0, 450
            // and 900, and the third reply must then fit the 100 bytes left.
            for (int i = pos, end = pos + length; i < end; ) {

                // Only the offset changes between iterations, so the same header buffer is reused
                // for each chunk.
                buffout.putInt(32, i);

                Message msg = sendToDeviceSync(CMD_READ_FILE, buffout, DEFAULT_TIMEOUT);

                // A reply counts only if one arrived, arg2 is 0 and obj is set; obj is cast to
                // byte[], the type ReadFileCallback broadcasts for this command.
                if (msg != null && msg.arg2 == 0 && msg.obj != null) {

                    try {
                        // A chunk larger than the space left in buffin overflows and makes the
                        // whole read return null.
                        buffin.put((byte[])msg.obj);
                    } catch(BufferOverflowException e) {
                        return result;
                    }

                    i += ((byte[])msg.obj).length;

                    // An empty chunk stops the loop, which would otherwise repeat the same offset
                    // indefinitely.
                    if (((byte[])msg.obj).length == 0) {
                        break;
                    }

                } else {
                    return result;
                }
            }

            result = buffin.array();
        }

        return result;
    }

    /**
     * Sends a 40-byte request holding the padded path, and returns the length from the reply or -1
     * for an oversized path, no reply, nonzero arg2 or a null object such as FileInfoCallback
     * broadcasts for a short reply.
     */
    public int fileInfo(String path) {

        byte[] ascii_path = path.getBytes(Charset.forName("US-ASCII"));

        int result = -1;

        if (ascii_path.length < 33) {

            ByteBuffer buf = createByteBuffer(32 + 4 + 4);
            buf.put(ascii_path);
            for (int i = 0; i < 32 - ascii_path.length; ++i) {
                buf.put((byte)0);
            }

            Message msg = sendToDeviceSync(CMD_FILE_INFO, buf, DEFAULT_TIMEOUT);

            if (msg != null && msg.arg2 == 0) {
                if (msg.obj != null) {
                    result = (Integer) msg.obj;
                }
            }
        }

        return result;
    }

}
