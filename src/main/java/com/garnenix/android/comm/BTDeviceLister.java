/*
 * Lists Bluetooth devices: the paired ones at once, and the ones in range through discovery,
 * reported to the DeviceLister listeners as connection strings.
 */
package com.garnenix.android.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class BTDeviceLister extends DeviceLister {

	private final Context mContext;
	private final BluetoothAdapter mAdapter;

	// Discovery results arrive as broadcasts from the Bluetooth stack
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A device with no name still gets a connection string, since forBT writes an
				// empty name for null.
				sendDeviceDiscovered(ConnString.forBT(device.getName(), device.getAddress()));
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				// Reported once the Bluetooth stack ends a discovery run.
				sendDiscoveryFinished();
			}
		}
	};

	/**
	 * Registers the receiver at once, so every instance must later get destroy to unregister it
	 * from the same context.
	 */
	public BTDeviceLister(Context context) {
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(mReceiver, filter);
	}

	@Override
	public Intent needsActivation() {
		// Null means Bluetooth is on and listing can start; otherwise the returned intent, which
		// asks the user to turn Bluetooth on, is for the caller to start.
		return mAdapter.isEnabled() ? null : new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	}

	// Paired devices as connection strings
	public ArrayList<String> getBondedDevices() {
		ArrayList<String> devices = new ArrayList<String>();
		// Paired devices come from the adapter without a discovery run, so this list is ready at
		// once.
		for (BluetoothDevice device : mAdapter.getBondedDevices())
			devices.add(ConnString.forBT(device.getName(), device.getAddress()));
		return devices;
	}

	@Override
	public void startListing() {
		// A discovery already running is cancelled first, so startDiscovery begins a fresh scan.
		if (mAdapter.isDiscovering())
			mAdapter.cancelDiscovery();
		mAdapter.startDiscovery();
	}

	@Override
	public void stopListing() {
		mAdapter.cancelDiscovery();
	}

	@Override
	public void destroy() {
		mContext.unregisterReceiver(mReceiver);
	}
}
