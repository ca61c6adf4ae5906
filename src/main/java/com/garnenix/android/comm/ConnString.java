/*
 * Connection strings name a device and the link that reaches it. A Bluetooth one reads
 * "BTH:<address>;<name>": BTDeviceLister makes it and BTDevice reads the address back from it.
 */
package com.garnenix.android.comm;

import android.bluetooth.BluetoothAdapter;
import android.util.Pair;

public final class ConnString {

	public enum Type {
		BTH,
		UNKNOWN
	}

	private static final String BTH_PREFIX = "BTH:";
	private static final char BTH_SEPARATOR = ';';

	private ConnString() { }

	// Make the connection string of a Bluetooth device
	public static String forBT(String name, String address) {
		return BTH_PREFIX + address + BTH_SEPARATOR + (name != null ? name : "");
	}

	// Kind of link a connection string names
	public static Type type(String connStr) {
		return connStr != null && connStr.startsWith(BTH_PREFIX) && connStr.indexOf(BTH_SEPARATOR) > 0
				? Type.BTH : Type.UNKNOWN;
	}

	// Whether the string is a connection string at all
	public static boolean isValid(String connStr) {
		return type(connStr) == Type.BTH
				&& BluetoothAdapter.checkBluetoothAddress(getBT(connStr).second);
	}

	// Split a Bluetooth connection string into (name, address)
	public static Pair<String, String> getBT(String connStr) {
		int sep = connStr.indexOf(BTH_SEPARATOR);
		return new Pair<String, String>(connStr.substring(sep + 1),
				connStr.substring(BTH_PREFIX.length(), sep));
	}
}
