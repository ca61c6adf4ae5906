/*
 * Asks a connected device for its serial number and turns the reply into a device family. probe
 * sends command 8007 without waiting; the reply callback registered in the constructor reads the
 * payload as text, sorts it by its first character, and broadcasts a MESSAGE_DEVICE_IDENTIFIED
 * message to the registered handlers.
 */
package com.garnenix.android.comm;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

/**
 * Simple protocol for asking for the serial number or other critical identifying information of a connected comm device.
 * 
 * The identification result is broadcast as an internal message "MESSAGE_DEVICE_IDENTIFIED"
 * to all registered handlers.
 * 
 */
public class Prober extends Protocol {
	// Unique identifier for this protocol class
	public static final int TYPE = 1;

	// Serial number of the identified device (String)
	public static final String EXTRA_SERIAL_NUMBER = "com.garnenix.android.comm.Prober.extra.SERIAL_NUMBER";

	// Message denoting that a device has been identified, message contents
	// help identify device
	public static final int MESSAGE_DEVICE_IDENTIFIED = -1;

	// M20-based devices
	public static final int M20_BASED_DEVICE = 100;
	
	// M21-based devices
	public static final int M21_BASED_DEVICE = 200;

	// Unknown (or unidentifiable)
	public static final int MXX_UNKNOWN_DEVICE = -1;

	// Message used for counting probe timeouts
	private static final int MESSAGE_PROBE_TIMEOUT = 65274;

	// Counts down probe timeouts
	private Handler mTimeoutHandler = new Handler() {
		private static final int NUM_TIMEOUTS = 3;
		private static final long TIMEOUT_DELAY = 1000L;

		public void startCounter() {
			removeMessages(MESSAGE_PROBE_TIMEOUT);
			Message msg = obtainMessage(MESSAGE_PROBE_TIMEOUT, NUM_TIMEOUTS, 0);
			sendMessageDelayed(msg, TIMEOUT_DELAY);
		}

		public void stopCounter() {
			removeMessages(MESSAGE_PROBE_TIMEOUT);
		}

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MESSAGE_PROBE_TIMEOUT) {
				msg.arg1--;
				if(msg.arg1 > 0) {
					obtainMessage(MESSAGE_PROBE_TIMEOUT, Integer.valueOf(msg.arg1));
					sendMessageDelayed(msg, TIMEOUT_DELAY);
				}
			}
		}
	};

	// Helper for converting serial numbers to a device "family type"
	public static int serialToDeviceType(String serialNo) {
		// Only the first character decides the family: "5123" gives M20_BASED_DEVICE, "A77" gives
		// M21_BASED_DEVICE, and an empty string or anything else gives MXX_UNKNOWN_DEVICE.
		return serialNo.startsWith("5") ? M20_BASED_DEVICE : 
			serialNo.startsWith("A") ? M21_BASED_DEVICE : 
				MXX_UNKNOWN_DEVICE;
	}

	/**
	 * Registers the reply callback on the device's decoder as soon as the Prober exists, so
	 * calling probe next cannot miss the reply.
	 */
	Prober(Device dev) {
		super(dev);
		// Register incoming data callback for the response to the serial request (8007 + CMD_RESP_OFFSET)
		dev.register(8007 + CMD_RESP_OFFSET, new ProbeCallback());
	}

	@Override
	public int type() {
		return TYPE;
	}

	/**
	 * Returns false only when the device has no writer or the message could not be queued; the
	 * serial arrives later through ProbeCallback.
	 */
	public boolean probe() {
		// Request the serial number
		return sendToDeviceAsync(8007, null);
	}

	/**
	 * Internal callback for probe
	 */
	private class ProbeCallback
	implements Protocol.DataCallback {
		public void data(int cmdNo, ByteBuffer data, short status, boolean error) { 
			String serial = "";

			// If the payload is null or empty, serial stays "" and the device is reported as
			// MXX_UNKNOWN_DEVICE. A broadcast is sent whether or not the read succeeded.
			if(cmdNo == 8007 + CMD_RESP_OFFSET && data != null && data.limit() > 0) {
				// Each byte from the buffer's position to its limit becomes one char, so the reply
				// is read as single-byte text.
				char[] serialChars = new char[data.limit()-data.position()];
				for(int i=0; i<serialChars.length; i++)
					serialChars[i] = (char)(data.get());

				serial = String.valueOf(serialChars);
			}
			
		    // A receiver gets the family in arg1, the connection string in obj, and the raw serial
		    // in the data bundle under EXTRA_SERIAL_NUMBER.
		    Message msg = Message.obtain();
	        msg.what = MESSAGE_DEVICE_IDENTIFIED;
	        msg.arg1 = serialToDeviceType(serial);
	        msg.obj = connString();
	        msg.getData().putString(Prober.EXTRA_SERIAL_NUMBER, serial);
			Prober.this.broadcastData(msg);
			}
	}

}
