/*
 * Builds the Device for a connection string, choosing the class by ConnString.type; at present
 * only Bluetooth devices are built, with an MXX packet parser and the caller's state callback.
 */
package com.garnenix.android.comm;

import android.util.Log;

import com.garnenix.android.comm.mxx.MXXPacketParser;

public class DeviceFactory {

	/**
	 * Create a device for the given connection string (null if not supported).
	 */
	public static Device create(String connStr, Device.StateCallback deviceStateCallback) {
		Device dev = null;

		try {
			// Any other type, or any exception while parsing the string or building the device, is
			// logged and yields null, so callers must check the result.
			switch(ConnString.type(connStr)) {
			case BTH:
				dev = new BTDevice(connStr,
						// Use MXX parser
						new MXXPacketParser(),
						// Notify with new state changes
						deviceStateCallback );
				break;
			default:
				break;
			}
		}
		catch(Exception e) {
			Log.d("DeviceFactory", "Failed to create device!", e);
		}
		return dev;
	}

}
