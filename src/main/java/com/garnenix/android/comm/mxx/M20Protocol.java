/*
 * Implements the type 20 instrument's commands on top of MXXProtocol: parameters, the measurement
 * log and its ID list, voice-note length, screen state, key events, and file reads and writes.
 * Each public call packs its arguments into a buffer and passes it to sendToDevice with a timeout.
 * Replies reach the decoders that the constructor registered, one per reply number. Each decoder
 * reads its payload field by field in a fixed order and broadcasts one object. Live measurement
 * events arrive unrequested under CMD_EVENT_DATA and take the same path. A payload too short for
 * its layout is logged, and nothing is broadcast for it.
 */
package com.garnenix.android.comm.mxx;

import android.util.Log;
import android.util.Pair;

import com.garnenix.android.comm.Device;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Protocol of the M20 instrument. Public methods translate calls to packets
 * for the device; replies are decoded by the callbacks and delivered as
 * instances of the class requested by each call.
 */
public class M20Protocol extends MXXProtocol {
	static final private String TAG = "M20Protocol";
	
	static public final int TYPE = 20;

	/* ***************************************************************************** */
	/* DEFINES ********************************************************************* */
	/* ***************************************************************************** */

	static final public int CMD_GET_PARAMS   			= 0x2009;
	static final public int CMD_GET_MEAS_LOG_ENTRY_LIST	= 0x200C;
	static final public int CMD_GET_MEAS_LOG_ENTRY		= 0x200D;
	static final public int CMD_GET_VOICE_NOTE_INFO		= 0x200F;
	static final public int CMD_GET_VOICE_NOTE			= 0x2010;
	static final public int CMD_SEND_EVENT              = 0x1F56;
	static final public int CMD_SET_STATE               = 0x1F57;           // set state
	static final public int CMD_GET_STATE               = 0x1F58;           // get current state 
	static final public int CMD_READ_FILE				= 0x2013;
	static final public int CMD_WRITE_FILE				= 0x2012;
	/**
	 * The constructor registers this number without CMD_RESP_OFFSET, and MeasDataCallback compares
	 * cmdNo to it without subtracting the offset, so these packets are handled under this exact
	 * number.
	 */
	static final public int CMD_EVENT_DATA				= 0x2456;

	/**
	 * Event codes for sendEvent; each is a single bit.
	 */
	static final public int EVENT_KEY_A_SHORT			= 0x0008;
	static final public int EVENT_KEY_B_SHORT			= 0x0010;
	static final public int EVENT_KEY_A_LONG			= 0x0200;
	static final public int EVENT_KEY_B_LONG			= 0x0400;
	
	/**
	 * Screen states passed to setState and returned by getState.
	 */
	static final public int STATE_MAIN_MENU             = 25;
	static final public int STATE_MEAS_PROG             = 26;
	static final public int STATE_SCAN_PROG             = 27;

	/**
	 * writeFile accepts only fileop values from FILEOP_MKDIR to FILEOP_DELETE, so a new code
	 * outside 1..4 is rejected unless that range check changes.
	 */
	static final public int FILEOP_MKDIR				= 0x01;
	static final public int FILEOP_CREATE				= 0x02;
	static final public int FILEOP_APPEND				= 0x03;
	static final public int FILEOP_DELETE				= 0x04;

	/* ***************************************************************************** */
	/* INFO CLASSES **************************************************************** */
	/* ***************************************************************************** */

	public static class GPScoords {
		public int flags;
		public int latitude;
		public int longitude;
		public int altitude;
	}
		
	/**
	 * The decoders read all MAX_NUM_CALIB nominal/calib pairs whatever num_calib says, so each
	 * block on the wire is 4 + 3*4 + 3*4 = 28 bytes.
	 */
	public static class Calib
	{
		static final public int MAX_NUM_CALIB = 3;
		public byte num_calib;
		public float[] nominal = new float[MAX_NUM_CALIB];
		public float[] calib = new float[MAX_NUM_CALIB];
	}
	
	/**
	 * Fields follow the order GetParamsCallback reads them; the two padding bytes of the reply
	 * have no field here.
	 */
	public static class Params {
		public byte useLP;
		public byte muteSound;
		public byte demagCorr;
		public byte calibMode;
		public Calib calib = new Calib();
		public Calib calibPin = new Calib();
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
		public byte reserved2;
		public byte saveToInt;
		public byte useConcLUT;
	}
	
	public enum EntryType {
		SCANNER,
		SINGLE
	}
	
	public static class EntryTableRec implements Comparable<EntryTableRec> {
		public int id;
		public byte flags;
		
		public EntryTableRec(int id, byte flags) { this.id = id; this.flags = flags; }
		@Override
		public int compareTo(EntryTableRec another) {
			// Orders records by ascending id, for example for sorting the list returned by
			// getMeasLogEntryList.
			return id - another.id;
		}
	}
	
	/**
	 * GetMeasLogEntryCallback fills exactly one of singleData and measData and leaves the other
	 * null.
	 */
	public static class MeasLogEntry {
		public int magic; 
		public int id;
		public int avgId;
		public Date date;
		public EntryType type;
		public GPScoords gps = new GPScoords();
		public Calib calib = new Calib();
		public SingleData singleData = null;
		public MeasData measData = null;
	}
	
	public static class SingleData {
		public byte pin;
		public byte error;
		public byte diameter;
		public float kappa;
	}
	
	public static class MeasData {
		static public final int KAPPA_MAX_STORED_DATA = 180;
		public int id;
		public int triggerTime;
		public int measTime;
		/**
		 * 22 bytes equals KAPPA_MAX_STORED_DATA/8 (180/8 = 22 in integer division), which is how
		 * many trigger bytes the decoder reads.
		 */
		public byte[] triggerData = new byte[22];
		public float[] F = new float[KAPPA_MAX_STORED_DATA];
	}

	public enum LiveDataType {
		SCAN_START,
		SCAN_PROG,
		SCAN_BUTTON,
		SCAN_FINISHED,
		MEAS_START,
		MEAS_PROG,
		MEAS_BUTTON,
		MEAS_FINISHED
	}

	public static class LiveData {
		LiveDataType type;
		int progress;
		float value;
	}

	/* ***************************************************************************** */
	/* CALLBACKS ******************************************************************* */
	/* ***************************************************************************** */

	private class GetParamsCallback implements DataCallback
	{
		@Override
		public void data(int cmdNo, ByteBuffer data,
				short progress, boolean errored) {
			int i;

			try {
				cmdNo -= CMD_RESP_OFFSET;

				if (data != null && cmdNo == M20Protocol.CMD_GET_PARAMS) {
					Params params = new Params();

					params.useLP = data.get();
					params.muteSound = data.get();
					params.demagCorr = data.get();
					params.calibMode = data.get();

					// num_calib is sent as a 4-byte int; the cast keeps only its low 8 bits.
					params.calib.num_calib = (byte)data.getInt();
					for (i = 0; i < Calib.MAX_NUM_CALIB; i++)
						params.calib.nominal[i] = data.getFloat();
					for (i = 0; i < Calib.MAX_NUM_CALIB; i++)
						params.calib.calib[i] = data.getFloat();

					params.calibPin.num_calib = (byte)data.getInt();
					for (i = 0; i < Calib.MAX_NUM_CALIB; i++)
						params.calibPin.nominal[i] = data.getFloat();
					for (i = 0; i < Calib.MAX_NUM_CALIB; i++)
						params.calibPin.calib[i] = data.getFloat();

					params.pcAuth = data.get();
					params.gpsPinEnable = data.get();
					params.gpsOn = data.get();
					for (i = 0; i < params.gpsPin.length; i++)
						params.gpsPin[i] = data.get();
					params.gpsPaired = data.get();
					params.gpsUUID = data.getShort();
					for (i = 0; i < params.gpsAddr.length; i++)
						params.gpsAddr[i] = data.get();
					params.reserved = data.get();
					// Unnamed padding byte. Skipping it puts sdTimeout at offset 82 (4 + 28 + 28 +
					// 3 + 8 + 1 + 2 + 6 + 1 = 81 bytes come before the pad), so every later field
					// stays in step.
					data.get();
					params.sdTimeout = data.getShort();
					params.replayNote = data.get();
					params.saveErrorMeas = data.get();
					params.batteryType = data.get();
					// Second padding byte, which puts maxStoredMeas at offset 88. The full reply
					// therefore needs 95 bytes; anything shorter ends in the underflow handler.
					data.get();
					params.maxStoredMeas = data.getInt();
					params.reserved2 = data.get();
					params.saveToInt = data.get();
					params.useConcLUT = data.get();

					broadcastData(cmdNo, params, progress, errored);
				}
			}
			catch(BufferUnderflowException e) {
				Log.d(TAG, "GetParamsCallback: not enough input data!", e);
			}
		}
	}

	private class GetMeasLogEntryListCallback implements DataCallback {
		@Override
		public void data(int cmdNo, ByteBuffer data,
				short progress, boolean errored) {
			
			try {
				cmdNo -= CMD_RESP_OFFSET;
				
				if (data != null && cmdNo == M20Protocol.CMD_GET_MEAS_LOG_ENTRY_LIST) {
					ArrayList<EntryTableRec> entry_table = new ArrayList<EntryTableRec>();
					
					// Each record is 5 bytes (4-byte id plus 1 flag byte), read until the limit.
					// An empty payload broadcasts an empty list. A trailing partial record throws,
					// and the whole list is dropped: with 12 bytes, two records are read, then
					// getInt sees 2 bytes and fails.
					while (data.position() != data.limit()) {
						int id = data.getInt();
						byte flags = data.get();
						
						entry_table.add(new EntryTableRec(id, flags));
					}
					
					Log.d(TAG, "RECEIVED " + entry_table.size() + " LOG ENTRIES");
					
					broadcastData(cmdNo, entry_table, progress, errored);
				}
			}
			catch(BufferUnderflowException e) {
				Log.d(TAG, "GetMeasLogEntryListCallback: not enough input data!", e);
			}
		}
	}
	
	private class GetMeasLogEntryCallback implements DataCallback
	{
		@Override
		public void data(int cmdNo, ByteBuffer data,
				short progress, boolean errored) {
			int i;
			int year, month, day, hour, minute, second;
			byte pin;
			byte error;
			byte diameter;
			float kappa;
			
			try {
				cmdNo -= CMD_RESP_OFFSET;
				
				if (data != null && cmdNo == M20Protocol.CMD_GET_MEAS_LOG_ENTRY) {
					MeasLogEntry entry = new MeasLogEntry();
					
					entry.magic = data.getInt();
					entry.id = data.getInt();
					entry.avgId = data.getInt();
					// year is a 2-byte field and the rest are single signed bytes. The month byte
					// goes to GregorianCalendar unchanged, and that class numbers months from 0.
					year = data.getShort(); month = data.get(); day = data.get();
					hour = data.get(); minute = data.get(); second = data.get();
					entry.date = new GregorianCalendar(year,month,day,hour,minute,second).getTime();
					// Only the low two bits decide the type: 1 gives SINGLE, and 0, 2 or 3 give
					// SCANNER.
					entry.type = ((data.get() & 3) == 1) ? EntryType.SINGLE : EntryType.SCANNER;
					
					// These three bytes and the kappa float sit in every header. They are held in
					// locals and copied into singleData only if that branch is taken.
					pin = data.get();
					error = data.get();
					diameter = data.get();
					// Padding byte. The header so far is 24 bytes, so gps starts at offset 24 and
					// kappa at 40.
					data.get();
					
					entry.gps.flags = data.getInt();
					entry.gps.latitude = data.getInt();
					entry.gps.longitude = data.getInt();
					entry.gps.altitude = data.getInt();
					
					kappa = data.getFloat();
					
					// Calibration block of 28 bytes, ending the header at 72 bytes.
					entry.calib.num_calib = (byte)data.getInt();
					for (i = 0; i < Calib.MAX_NUM_CALIB; i++)
						entry.calib.nominal[i] = data.getFloat();
					for (i = 0; i < Calib.MAX_NUM_CALIB; i++)
						entry.calib.calib[i] = data.getFloat();
					
					// A header-only reply ends here and leaves measData null
					if (entry.type.equals(EntryType.SCANNER) && data.hasRemaining()) {
						entry.measData = new MeasData();
						
						entry.measData.id = data.getInt();
						entry.measData.triggerTime = data.getInt();
						entry.measData.measTime = data.getInt();
						// 180/8 = 22 bytes, the length of triggerData. A full scanner entry is 72
						// + 12 + 22 + 2 + 720 = 828 bytes.
						for (i = 0; i < MeasData.KAPPA_MAX_STORED_DATA/8; i++) 
							entry.measData.triggerData[i] = data.get();
						// Two unused bytes between the trigger bytes and the float samples.
						data.getShort();
						for (i = 0; i < MeasData.KAPPA_MAX_STORED_DATA; i++)
							entry.measData.F[i] = data.getFloat(); 
					}
					else {
						entry.singleData = new SingleData();
						entry.singleData.pin = pin;
						entry.singleData.error = error;
						entry.singleData.diameter = diameter;
						entry.singleData.kappa = kappa;
					}
					
					broadcastData(cmdNo, entry, progress, errored);
				}
			}
			catch(BufferUnderflowException e) {
				Log.d(TAG, "GetMeasLogEntryCallback: not enough input data!", e);
			}
		}
	}

	private class GetVoiceNoteInfoCallback implements DataCallback {
		@Override
		public void data(int cmdNo, ByteBuffer data,
				short progress, boolean errored) {
			
			cmdNo -= CMD_RESP_OFFSET;
			
			if (data != null && cmdNo == M20Protocol.CMD_GET_VOICE_NOTE_INFO) {
				Integer noteLength = null;
				
				try {
					// The payload is a single 4-byte length; any extra bytes are ignored.
					noteLength = data.getInt();
					broadcastData(cmdNo, noteLength, progress, errored);
				} catch(BufferUnderflowException e) {
					Log.d(TAG, "GetVoiceNoteInfoCallback: not enough input data!", e);
				}
			}
		}
	}

	private class ReadFileCallback implements DataCallback {
		@Override
		public void data(int cmdNo, ByteBuffer data,
				short progress, boolean errored) {
			
			cmdNo -= CMD_RESP_OFFSET;
			
			if (data != null && cmdNo == M20Protocol.CMD_READ_FILE) {
				byte[] fileData;
				int fileDataLen;
				
				try {
					// The reply starts with a 4-byte count, followed by that many file bytes.
					fileDataLen = data.getInt();
					
					Log.d(TAG, "READ FILE " + fileDataLen + " " + data.limit());
					
					// A negative or too-large count is turned into an underflow so it takes the
					// same log-and-drop path. For example, a count of 100 with 60 bytes remaining
					// broadcasts nothing.
					if (fileDataLen < 0 || fileDataLen > data.remaining())
						throw new BufferUnderflowException();
					
					fileData = new byte[fileDataLen];
					data.get(fileData);
					
					broadcastData(cmdNo, fileData, progress, errored);
				} catch(BufferUnderflowException e) {
					Log.d(TAG, "ReadFileCallback: not enough input data!", e);
				}
			}
		}
		
	}

	private class GetStateCallback implements DataCallback {
		@Override
		public void data(int cmdNo, ByteBuffer data,
				short progress, boolean errored) {
			
			cmdNo -= CMD_RESP_OFFSET;
			
			if (data != null && cmdNo == M20Protocol.CMD_GET_STATE) {
				Integer state = null;
				
				try {
					state = data.getInt();
					broadcastData(cmdNo, state, progress, errored);
				} catch(BufferUnderflowException e) {
					Log.d(TAG, "GetStateCallback: not enough input data!", e);
				}
			}
		}
		
	}

	private class MeasDataCallback implements DataCallback {
		@Override
		public void data(int cmdNo, ByteBuffer data,
				short progress, boolean errored) {
			
			try {
				if (data != null && cmdNo == M20Protocol.CMD_EVENT_DATA) {
					LiveData lvData = new LiveData();
					// The 4-byte type code maps 0x81..0x84 to scan events and 0x01..0x04 to
					// measurement events. Any other code returns without reading further or
					// broadcasting. A full payload is 12 bytes: type, progress, value.
					int type = data.getInt();
					
					switch(type) {
						case 0x81: lvData.type = LiveDataType.SCAN_START;	   break;
						case 0x82: lvData.type = LiveDataType.SCAN_PROG;	   break;
						case 0x83: lvData.type = LiveDataType.SCAN_BUTTON;	   break;
						case 0x84: lvData.type = LiveDataType.SCAN_FINISHED;   break;
						case 0x01: lvData.type = LiveDataType.MEAS_START;	   break;
						case 0x02: lvData.type = LiveDataType.MEAS_PROG;	   break;
						case 0x03: lvData.type = LiveDataType.MEAS_BUTTON;	   break;
						case 0x04: lvData.type = LiveDataType.MEAS_FINISHED;   break;
						// unknown
						default: return;
					}
					
					lvData.progress = data.getInt();
					lvData.value = data.getFloat();
					
					broadcastData(cmdNo, lvData, progress, errored);
				}
			}
			catch(BufferUnderflowException e) {
				Log.d(TAG, "MeasDataCallback: not enough input data!", e);
			}
		}
	}
	
	/* ***************************************************************************** */
	/* PACKET HANDLING ************************************************************* */
	/* ***************************************************************************** */

	public M20Protocol(Device dev) {
		// Each decoder is keyed by its reply number; a reply arriving under an unregistered number
		// gets no decoder from this class. Write-file, send-event and set-state replies carry no
		// value to decode, so they get DefaultCallback.
		super(dev);
		
		// replies are numbered CMD_RESP_OFFSET above their command
		dev.register(CMD_GET_MEAS_LOG_ENTRY + CMD_RESP_OFFSET, new GetMeasLogEntryCallback());
		dev.register(CMD_GET_MEAS_LOG_ENTRY_LIST + CMD_RESP_OFFSET, new GetMeasLogEntryListCallback());
		dev.register(CMD_GET_PARAMS + CMD_RESP_OFFSET, new GetParamsCallback());
		dev.register(CMD_READ_FILE + CMD_RESP_OFFSET, new ReadFileCallback());
		dev.register(CMD_WRITE_FILE + CMD_RESP_OFFSET, new DefaultCallback());
		dev.register(CMD_GET_VOICE_NOTE_INFO + CMD_RESP_OFFSET, new GetVoiceNoteInfoCallback());
		dev.register(CMD_SEND_EVENT + CMD_RESP_OFFSET, new DefaultCallback());
		dev.register(CMD_SET_STATE + CMD_RESP_OFFSET, new DefaultCallback());
		dev.register(CMD_GET_STATE + CMD_RESP_OFFSET, new GetStateCallback());
		dev.register(CMD_EVENT_DATA, new MeasDataCallback());
	}

	@Override
	public int type() { return TYPE; }
	
	/* ***************************************************************************** */
	/* CALLS *********************************************************************** */
	/* ***************************************************************************** */

	/**
	 * Request general parameters
	 * 
	 * @param call - callback for call execution info
	 */
	public Pair<Boolean, Params> getParams(Call call)
	{
		return sendToDevice(CMD_GET_PARAMS, null, call, Params.class, 2000);
	}
	
	/**
	 * Request measurement log entry by ID
	 * 
	 * @param id - ID of the entry to be sent
	 * @param headerOnly - flag if only the entry header is requested
	 * @param call - callback for call execution info
	 */
	public Pair<Boolean, MeasLogEntry> getMeasLogEntry(int id, boolean headerOnly, Call call)
	{
		// 8-byte payload: the entry ID, then 1 for header only or 0 for the full entry.
		// Header-only replies decode without measData.
		return sendToDevice(CMD_GET_MEAS_LOG_ENTRY, createByteBuffer(8).
				putInt(id).putInt(headerOnly ? 1 : 0), call,
				MeasLogEntry.class, 3000);
	}
	
	/**
	 * Request list of measurement log entries starting from specified one
	 * 
	 * @param min_id - lowest ID of requested entry
	 * @param call - callback for call execution info
	 */
	public Pair<Boolean, List<EntryTableRec>> getMeasLogEntryList(int min_id, Call call)
	{
		// The decoder broadcasts an ArrayList, so the request asks for the raw List class. The
		// result is then cast to the element type without a check.
		Pair<Boolean, List> res;

		res = sendToDevice(CMD_GET_MEAS_LOG_ENTRY_LIST, createByteBuffer(4).
				putInt(min_id), call, List.class, 2000);
		
		return new Pair<Boolean, List<EntryTableRec>>(res.first, (List<EntryTableRec>) res.second);
	}

	/**
	 * Request voice note length of measurement log entry
	 * 
	 * @param meas_id - ID of entry to be queried
	 * @param call - callback for call execution info
	 */
	public Pair<Boolean, Integer> getVoiceNoteInfo(int meas_id, Call call)
	{
		return sendToDevice(CMD_GET_VOICE_NOTE_INFO, createByteBuffer(4).
				putInt(meas_id), call, Integer.class, 2000);
	}

	/**
	 * Send event (like key press) to instrument
	 * 
	 * @param event - event code, e.g. one of EVENT_* constants
	 * @param call - callback for call execution info
	 */
	public boolean sendEvent(int event, Call call)
	{
		// With no result class, only the success flag is returned.
		return sendToDevice(CMD_SEND_EVENT, createByteBuffer(4).
				putInt(event), call, null, 2000).first;
	}
	
	/**
	 * Set screen
	 * 
	 * @param state - MXX state
	 * @param call - callback for call execution info
	 */
	public boolean setState(int state, Call call)
	{
		return sendToDevice(CMD_SET_STATE, createByteBuffer(4).
				putInt(state), call, null, 2000).first;
	}

	/**
	 * Get current screen
	 * 
	 * @param call - callback for call execution info
	 */
	public Pair<Boolean, Integer> getState(Call call)
	{
		return sendToDevice(CMD_GET_STATE, null, call, Integer.class, 2000);
	}

	/**
	 * Get file contents
	 * 
	 * @param path - full path to file starting from device root
	 * @param offset - offset within file where to start reading
	 * @param length - number of bytes to be read
	 * @param call - callback for call execution info
	 */
	public Pair<Boolean, byte[]> readFile(String path, int offset, int length, Call call) {
		// Fixed 40-byte request: a 32-byte path field, then offset and length as 4-byte ints.
		ByteBuffer in_buf = createByteBuffer(32+4+4);
		byte[] ascii_path;
		
		// Characters outside US-ASCII are encoded as '?', so such paths reach the device altered.
		ascii_path = path.getBytes(Charset.forName("US-ASCII"));

		// Paths of up to 32 bytes are accepted; a 32-byte path fills the field with no zero after
		// it. Longer paths return (false, null) without sending anything.
		if (ascii_path.length < 33) {		
			in_buf.put(ascii_path);
			for (int i = 0; i < 32-ascii_path.length; i++)
				in_buf.put((byte)0);
			in_buf.putInt(offset);
			in_buf.putInt(length);
			
			return sendToDevice(CMD_READ_FILE, in_buf, call, byte[].class, 3000);
		}
		else return new Pair<Boolean, byte[]>(false, null);
	}
	
	/**
	 * Send command to modify file on device
	 * 
	 * @param path - full path to file starting from device root
	 * @param fileop - one of FILEOP_* constants
	 * @param data - data to append to file (FILEOP_APPEND), at most 128 bytes
	 * @param call - callback for call execution info
	 */
	public boolean writeFile(String path, int fileop, byte[] data, Call call) {
		ByteBuffer in_buf;
		byte[] ascii_path;
		int data_length = (data != null) ? data.length : 0;
		
		// The buffer is sized before validation: a 10-byte path with 20 data bytes gives a 60-byte
		// request. Data over 128 bytes still returns false at the check below.
		in_buf = createByteBuffer(32+4+4+data_length);
		ascii_path = path.getBytes(Charset.forName("US-ASCII"));

		// The request is sent only if the path fits the 32-byte field, the data is at most 128
		// bytes and fileop is one of the four FILEOP codes; otherwise false is returned at once.
		if (!(ascii_path.length < 33 && data_length <= 128 && fileop >= FILEOP_MKDIR && fileop <= FILEOP_DELETE))
			return false;

		in_buf.put(ascii_path);
		for (int i = 0; i < 32-ascii_path.length; i++)
			in_buf.put((byte)0);
		in_buf.putInt(fileop);
		in_buf.putInt(data_length);
		// Null or empty data gives a length field of 0 and no payload bytes, as MKDIR, CREATE and
		// DELETE use.
		if (data_length > 0)
			in_buf.put(data);
		
		return sendToDevice(CMD_WRITE_FILE, in_buf, call, null, 2000).first;
	}

}
