/*
 * Keeps the app's device links. A CONNECT_DEVICE command builds the Device for its connection
 * string and connects it; once connected, a Prober asks for the serial number and the device
 * becomes a CommClient with the protocols of its family, announced by NEW_CLIENT_AVAILABLE. A
 * lost link drops its client and is announced by DEVICE_DISCONNECTED. Activities bind to reach
 * the clients.
 */
package com.garnenix.android.comm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.garnenix.android.comm.mxx.M17Protocol;
import com.garnenix.android.comm.mxx.M20Protocol;
import com.garnenix.android.comm.mxx.M21Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommService extends Service {

	public static final String ACTION_CONNECT_DEVICE = "com.garnenix.android.commservice.action.CONNECT_DEVICE";
	public static final String ACTION_NEW_CLIENT_AVAILABLE = "com.garnenix.android.commservice.action.NEW_CLIENT_AVAILABLE";
	public static final String ACTION_DEVICE_DISCONNECTED = "com.garnenix.android.commservice.action.DEVICE_DISCONNECTED";
	public static final String EXTRA_CONNECTION_STRING = "com.garnenix.android.commservice.extra.CONNECTION_STRING";
	public static final String EXTRA_DEVICE_SERIAL = "com.garnenix.android.commservice.extra.DEVICE_SERIAL";

	public class CommBinder extends Binder {
		public CommService getService() {
			return CommService.this;
		}
	}

	private final IBinder mBinder = new CommBinder();

	// Linked devices and the clients made of them, by connection string; main thread only
	private final Map<String, Device> mDevices = new HashMap<String, Device>();
	private final Map<String, CommClient> mClients = new HashMap<String, CommClient>();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	// State changes come on the link's threads; they are handled on the main thread
	private final Device.StateCallback mDeviceCallback = new Device.StateCallback() {
		@Override
		public void deviceStateChanged(final Device dev, final int state) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					onDeviceState(dev, state);
				}
			});
		}
	};

	// Receives the Prober's result
	private final Handler mProbeHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Prober.MESSAGE_DEVICE_IDENTIFIED)
				identified((String) msg.obj, msg.getData().getString(Prober.EXTRA_SERIAL_NUMBER), msg.arg1);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CONNECT_DEVICE.equals(intent.getAction()))
			connectDevice(intent.getStringExtra(EXTRA_CONNECTION_STRING));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (Device dev : new ArrayList<Device>(mDevices.values()))
			dev.disconnect();
	}

	// The client of an identified device, or null
	public CommClient client(String connStr) {
		return connStr != null ? mClients.get(connStr) : null;
	}

	public void disconnectDevice(String connStr) {
		Device dev = mDevices.get(connStr);
		if (dev != null)
			dev.disconnect();
	}

	private void connectDevice(String connStr) {
		if (connStr == null || mDevices.containsKey(connStr))
			return;
		Device dev = DeviceFactory.create(connStr, mDeviceCallback);
		if (dev != null) {
			mDevices.put(connStr, dev);
			dev.connect();
		}
	}

	private void onDeviceState(Device dev, int state) {
		if (mDevices.get(dev.connString()) != dev)
			return;
		if (state == Device.STATE_CONNECTED) {
			Prober prober = new Prober(dev);
			prober.register(mProbeHandler);
			prober.probe();
		} else if (state == Device.STATE_DISCONNECTED) {
			mDevices.remove(dev.connString());
			CommClient client = mClients.remove(dev.connString());
			String serial = null;
			if (client != null) {
				for (Protocol p : client.protocols())
					p.unlinkAll();
				serial = client.deviceSerialNo();
			}
			announce(ACTION_DEVICE_DISCONNECTED, dev.connString(), serial);
		}
	}

	private void identified(String connStr, String serial, int deviceClass) {
		Device dev = mDevices.get(connStr);
		if (dev == null || mClients.containsKey(connStr))
			return;
		List<Protocol> protocols = new ArrayList<Protocol>();
		switch (deviceClass) {
			case Prober.M21_BASED_DEVICE:
				protocols.add(new M21Protocol(dev));
				break;
			case Prober.M20_BASED_DEVICE:
				protocols.add(new M17Protocol(dev));
				protocols.add(new M20Protocol(dev));
				break;
			default:
				break;
		}
		mClients.put(connStr, new CommClient(connStr, serial, deviceClass, protocols));
		announce(ACTION_NEW_CLIENT_AVAILABLE, connStr, serial);
	}

	// Broadcast to this app alone, so its manifest receiver gets it too
	private void announce(String action, String connStr, String serial) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_CONNECTION_STRING, connStr);
		intent.putExtra(EXTRA_DEVICE_SERIAL, serial);
		sendBroadcast(intent);
	}
}
