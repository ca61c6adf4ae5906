/*
 * Stand-in for a meter on the far end of the phone's Bluetooth link (a device, not rebuilt here).
 * It keeps the measurements its caller gives it as files in the layouts the app reads
 * (meas/measNNNN.dat, notes/recNNNN.wav, aux/auxNNNN.dat, NNNN being the entry's slot), answers
 * the MXX commands the app's protocol classes send from those files, and runs scans that it sends
 * as live data and then stores. Serials starting with "A" answer as the M21 family, with "5" as
 * the M20 family (M17 and M20 calls).
 */
package meterstub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Meter {
    // M21 family
    static final int GET_STATE = 8024, SET_STATE = 8023, SEND_EVENT = 8022, GET_PARAMS = 8201,
            FILE_INFO = 8209, WRITE_FILE = 8210, READ_FILE = 8211, GET_ENTRY_LIST = 8204, EVENT_DATA = 9302;
    // Both families: the serial number (probe, M17)
    static final int GET_SERIAL = 8007;
    // M20 family
    static final int M20_GET_PARAMS = 0x2009, M20_GET_ENTRY_LIST = 0x200C, M20_GET_ENTRY = 0x200D,
            M20_VOICE_NOTE_INFO = 0x200F, M20_SEND_EVENT = 0x1F56, M20_SET_STATE = 0x1F57,
            M20_GET_STATE = 0x1F58, M20_READ_FILE = 0x2013, M20_WRITE_FILE = 0x2012;

    static final int KEY_A_SHORT = 8193, KEY_B_SHORT = 8194, KEY_A_LONG = 16385;
    static final int STATE_MAIN_MENU = 2, STATE_MAIN_MENU_INIT = 25, STATE_SCANNER = 28, STATE_SCAN_PROG = 27;
    // Main menu items, chosen with B and entered with a long A
    static final int MENU_MEASURE = 0, MENU_MEMORY = 1, MENU_SCANNER = 2, MENU_ITEMS = 3;

    static final int SCAN_START = 0x81, SCAN_PROG = 0x82, SCAN_BUTTON = 0x83, SCAN_FINISHED = 0x84;
    static final int MAX_SCAN = 480, PART = 32, M20_MAX_SCAN = 180;

    public final String serial, name, address;
    public final boolean paired;
    private final int mMaxStored;

    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Measurement[] mSlots;
    private int mNextId = 1;
    private int mState = STATE_MAIN_MENU, mMenuItem;
    private volatile MeterLink mLink;
    private Measurement mLiveScan;
    private long mLeadIn = 1000, mSampleTime = 20;

    public Meter(String serial, String name, String address, boolean paired, int maxStoredMeas) {
        this.serial = serial;
        this.name = name;
        this.address = address;
        this.paired = paired;
        mMaxStored = maxStoredMeas;
        mSlots = new Measurement[maxStoredMeas];
    }

    boolean m20() {
        return serial.startsWith("5");
    }

    static String name(String dir, int slot) {
        switch (dir) {
            case "meas": return String.format("meas/meas%04d.dat", slot);
            case "notes": return String.format("notes/rec%04d.wav", slot);
            default: return String.format("aux/aux%04d.dat", slot);
        }
    }

    // Stores a measurement in the slot after the newest one; returns the slot
    public synchronized int store(Measurement m) {
        int newest = -1;
        for (int i = 0; i < mMaxStored; i++)
            if (mSlots[i] != null && (newest < 0 || id(i) > id(newest)))
                newest = i;
        int slot = (newest + 1) % mMaxStored;
        int id = mNextId++;
        mSlots[slot] = m;
        mFiles.put(name("meas", slot), measFile(m, id));
        mFiles.remove(name("notes", slot));
        mFiles.remove(name("aux", slot));
        if (m.voiceNote != null)
            mFiles.put(name("notes", slot), m.voiceNote);
        if (!m.notes.isEmpty()) {
            ByteBuffer aux = ByteBuffer.allocate(m.notes.size() * 144);
            for (Measurement.Note n : m.notes) {
                byte[] text = n.text.getBytes(StandardCharsets.US_ASCII);
                aux.putShort((short) n.pos).putShort((short) text.length).put(text);
                aux.position(aux.position() + 140 - text.length);
            }
            mFiles.put(name("aux", slot), aux.array());
        }
        return slot;
    }

    // Erases an entry on the meter, as its user would
    public synchronized void erase(int slot) {
        mSlots[slot] = null;
        mFiles.remove(name("meas", slot));
        mFiles.remove(name("notes", slot));
        mFiles.remove(name("aux", slot));
    }

    public synchronized byte[] file(String path) {
        return mFiles.get(path);
    }

    // The values of the next scan this meter runs
    public synchronized void setLiveScan(float[] kappas, float[] sigmas, int... buttons) {
        mLiveScan = Measurement.scan(2000, 1, 1, 0, 0, kappas, sigmas, buttons);
    }

    // Time before the first value of a scan, and between two values
    public synchronized void setScanTiming(long leadInMillis, long sampleMillis) {
        mLeadIn = leadInMillis;
        mSampleTime = sampleMillis;
    }

    // The meter's own button: runs a scan
    public void pressButton() {
        final Measurement scan;
        synchronized (this) {
            if (mLiveScan == null || mState == STATE_SCAN_PROG)
                return;
            scan = mLiveScan;
            mState = STATE_SCAN_PROG;
        }
        Thread t = new Thread(() -> runScan(scan), "meter " + serial + " scan");
        t.setDaemon(true);
        t.start();
    }

    public boolean linked() {
        return mLink != null;
    }

    private void runScan(Measurement scan) {
        live(SCAN_START, 0, 0, 0);
        pause(mLeadIn);
        for (int i = 0; i < scan.kappas.length; i++) {
            live(SCAN_PROG, i, scan.kappas[i], scan.sigmas[i]);
            for (int b : scan.buttons)
                if (b == i)
                    live(SCAN_BUTTON, i, scan.kappas[i], scan.sigmas[i]);
            pause(mSampleTime);
        }
        Measurement stored = Measurement.scan(2000, 1, 1, 0, 0, scan.kappas, scan.sigmas, scan.buttons);
        stored.date.setTimeInMillis(System.currentTimeMillis());
        synchronized (this) {
            store(stored);
            mState = STATE_SCANNER;
        }
        live(SCAN_FINISHED, scan.kappas.length, 0, 0);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void live(int type, int progress, float kappa, float sigma) {
        MeterLink link = mLink;
        if (link != null)
            link.send(EVENT_DATA, le(16).putInt(type).putInt(progress).putFloat(kappa).putFloat(sigma).array(), false);
    }

    void linked(MeterLink link) {
        mLink = link;
    }

    void unlinked(MeterLink link) {
        if (mLink == link)
            mLink = null;
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private int id(int slot) {
        byte[] meas = mFiles.get(name("meas", slot));
        return meas != null ? le(8).put(meas, 0, 8).getInt(4) : -1;
    }

    /*
     * Answers one command. Returns the reply payload, or null for a command it does not know or
     * a file it does not have, which it answers with the error flag set.
     */
    synchronized byte[] answer(int cmd, ByteBuffer in) {
        if (cmd == GET_SERIAL)
            return serial.getBytes(StandardCharsets.US_ASCII);
        return m20() ? answerM20(cmd, in) : answerM21(cmd, in);
    }

    private byte[] answerM21(int cmd, ByteBuffer in) {
        switch (cmd) {
            case GET_PARAMS: {
                // all zero but the number of entries (at 94) and the measuring mode (at 103)
                return le(109).putInt(94, mMaxStored).put(103, (byte) Measurement.SUSC_COND).array();
            }
            case GET_ENTRY_LIST: {
                int first = in.getInt();
                int count = Math.max(0, Math.min(PART, mMaxStored - first));
                ByteBuffer list = le(count * 5);
                for (int i = first; i < first + count; i++)
                    list.putInt(id(i)).put(flags(i));
                return list.array();
            }
            case FILE_INFO: {
                byte[] f = mFiles.get(path(in));
                return f != null ? le(4).putInt(f.length).array() : null;
            }
            case READ_FILE:
                return readFile(path(in), in.getInt(32), in.getInt(36));
            case WRITE_FILE:
                return writeFile(path(in), in.getInt(32), in);
            case SET_STATE:
                mState = in.getInt();
                mMenuItem = MENU_MEASURE;
                return new byte[0];
            case GET_STATE:
                return le(4).putInt(mState).array();
            case SEND_EVENT:
                key(in.getInt());
                return new byte[0];
            default:
                return null;
        }
    }

    // The meter's menu: B moves to the next item, a long A enters it, a short A starts a scan
    private void key(int event) {
        if (mState == STATE_MAIN_MENU_INIT || mState == STATE_MAIN_MENU) {
            mState = STATE_MAIN_MENU;
            if (event == KEY_B_SHORT)
                mMenuItem = (mMenuItem + 1) % MENU_ITEMS;
            else if (event == KEY_A_LONG && mMenuItem == MENU_SCANNER)
                mState = STATE_SCANNER;
        } else if (mState == STATE_SCANNER && event == KEY_A_SHORT) {
            pressButton();
        }
    }

    private byte flags(int slot) {
        return (byte) ((mFiles.containsKey(name("notes", slot)) ? 1 : 0)
                | (mFiles.containsKey(name("aux", slot)) ? 2 : 0));
    }

    private static String path(ByteBuffer in) {
        int end = 0;
        while (end < 32 && in.get(end) != 0)
            end++;
        return new String(in.array(), in.arrayOffset(), end, StandardCharsets.US_ASCII);
    }

    private byte[] readFile(String path, int pos, int length) {
        byte[] f = mFiles.get(path);
        if (f == null || pos < 0)
            return null;
        int n = Math.max(0, Math.min(length, f.length - pos));
        return le(4 + n).putInt(n).put(f, Math.min(pos, f.length), n).array();
    }

    private byte[] writeFile(String path, int op, ByteBuffer in) {
        int length = in.getInt(36);
        byte[] data = Arrays.copyOfRange(in.array(), 40, 40 + length);
        byte[] old = mFiles.get(path);
        switch (op) {
            case 1: // make a folder: folders are implied by the paths
                return new byte[0];
            case 2: // create, emptied
                mFiles.put(path, data);
                return new byte[0];
            case 3: // append
                if (old == null)
                    return null;
                byte[] f = Arrays.copyOf(old, old.length + length);
                System.arraycopy(data, 0, f, old.length, length);
                mFiles.put(path, f);
                return new byte[0];
            case 4: // delete
                if (old == null)
                    return null;
                mFiles.remove(path);
                if (path.startsWith("meas/"))
                    mSlots[Integer.parseInt(path.substring(9, 13))] = null;
                return new byte[0];
            default:
                return null;
        }
    }

    private byte[] answerM20(int cmd, ByteBuffer in) {
        switch (cmd) {
            case M20_GET_PARAMS:
                return le(95).putInt(88, mMaxStored).array(); // all zero but the number of entries
            case M20_GET_ENTRY_LIST: {
                int minId = in.getInt();
                ByteBuffer list = le(PART * 5);
                for (int id = minId; id < mNextId && list.hasRemaining(); id++) {
                    int slot = slotOf(id);
                    if (slot >= 0)
                        list.putInt(id).put(flags(slot));
                }
                return Arrays.copyOf(list.array(), list.position());
            }
            case M20_GET_ENTRY: {
                int slot = slotOf(in.getInt());
                return slot >= 0 ? m20Entry(mSlots[slot], id(slot), in.getInt() != 0) : null;
            }
            case M20_VOICE_NOTE_INFO: {
                int slot = slotOf(in.getInt());
                byte[] f = slot >= 0 ? mFiles.get(name("notes", slot)) : null;
                return f != null ? le(4).putInt(f.length).array() : null;
            }
            case M20_READ_FILE:
                return readFile(path(in), in.getInt(32), in.getInt(36));
            case M20_WRITE_FILE:
                return writeFile(path(in), in.getInt(32), in);
            case M20_SET_STATE:
                mState = in.getInt();
                return new byte[0];
            case M20_GET_STATE:
                return le(4).putInt(mState).array();
            case M20_SEND_EVENT:
                return new byte[0];
            default:
                return null;
        }
    }

    private int slotOf(int id) {
        for (int i = 0; i < mMaxStored; i++)
            if (mSlots[i] != null && id(i) == id)
                return i;
        return -1;
    }

    // Common head of an entry: magic, id, average group and date
    private static void head(ByteBuffer b, Measurement m, int id) {
        Calendar d = m.date;
        b.putInt(0x5341454D).putInt(id).putInt(m.avgGroup)
                .putShort((short) d.get(Calendar.YEAR)).put((byte) (d.get(Calendar.MONTH) + 1))
                .put((byte) d.get(Calendar.DAY_OF_MONTH)).put((byte) d.get(Calendar.HOUR_OF_DAY))
                .put((byte) d.get(Calendar.MINUTE)).put((byte) d.get(Calendar.SECOND));
    }

    // An M21 entry file, as M21Protocol.getMeasLogEntry reads it
    static byte[] measFile(Measurement m, int id) {
        ByteBuffer b = le(m.scanner ? 83 + 12 + 60 + 2 * 4 * MAX_SCAN : 83);
        head(b, m, id);
        b.putInt((m.scanner ? 2 : 1) | (m.concSusc ? 1 << 8 : 0) | (m.concCond ? 1 << 16 : 0));
        b.put((byte) (m.pin ? 1 : 0)).put((byte) 0).put((byte) 0);
        b.position(b.position() + 16); // no GPS fix
        b.put((byte) m.mode).putFloat(m.kappa).putFloat(m.sigma);
        b.position(b.position() + 32); // calibration
        if (m.scanner) {
            int n = Math.min(m.kappas.length, MAX_SCAN);
            b.putInt(id).putInt(n).putInt(n);
            triggers(b, m.buttons, 60);
            floats(b, m.kappas, MAX_SCAN);
            floats(b, m.sigmas, MAX_SCAN);
        }
        return b.array();
    }

    // An M20 entry, as M20Protocol's entry callback reads it, or its header only
    private static byte[] m20Entry(Measurement m, int id, boolean headerOnly) {
        ByteBuffer b = le(m.scanner && !headerOnly ? 72 + 12 + 24 + 4 * M20_MAX_SCAN : 72);
        head(b, m, id);
        b.put((byte) (m.scanner ? 2 : 1)).put((byte) (m.pin ? 1 : 0)).put((byte) 0).put((byte) 0).put((byte) 0);
        b.position(b.position() + 16); // no GPS fix
        b.putFloat(m.kappa);
        b.position(b.position() + 28); // calibration
        if (m.scanner && !headerOnly) {
            int n = Math.min(m.kappas.length, M20_MAX_SCAN);
            b.putInt(id).putInt(n).putInt(n);
            triggers(b, m.buttons, 24);
            floats(b, m.kappas, M20_MAX_SCAN);
        }
        return b.array();
    }

    private static void triggers(ByteBuffer b, int[] buttons, int size) {
        byte[] bits = new byte[size];
        for (int pos : buttons)
            if (pos / 8 < size)
                bits[pos / 8] |= (byte) (1 << (pos % 8));
        b.put(bits);
    }

    private static void floats(ByteBuffer b, float[] values, int size) {
        for (int i = 0; i < size; i++)
            b.putFloat(i < values.length ? values[i] : 0);
    }
}
