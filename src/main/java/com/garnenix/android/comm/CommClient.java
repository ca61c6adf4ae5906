/*
 * An identified device that CommService serves: its connection string, serial number, Prober
 * family and the protocols made for that family.
 */
package com.garnenix.android.comm;

import java.util.Collections;
import java.util.List;

public class CommClient {
	private final String mConnString;
	private final String mSerialNo;
	private final int mDeviceClass;
	private final List<Protocol> mProtocols;

	CommClient(String connString, String serialNo, int deviceClass, List<Protocol> protocols) {
		mConnString = connString;
		mSerialNo = serialNo;
		mDeviceClass = deviceClass;
		mProtocols = Collections.unmodifiableList(protocols);
	}

	public String connString() {
		return mConnString;
	}

	public String deviceSerialNo() {
		return mSerialNo;
	}

	// Prober family: Prober.M20_BASED_DEVICE or Prober.M21_BASED_DEVICE
	public int deviceClass() {
		return mDeviceClass;
	}

	// The protocol of the given type, or null when this client has none
	public Protocol protocol(int type) {
		for (Protocol p : mProtocols) {
			if (p.type() == type)
				return p;
		}
		return null;
	}

	public List<Protocol> protocols() {
		return mProtocols;
	}
}
