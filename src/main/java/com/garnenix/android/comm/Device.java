/*
 * Base for a connected comm device. It holds the connection string, the PacketParser that turns
 * raw input into command callbacks, and the connection state, and it notifies the registered
 * StateCallbacks on every setState. Subclasses supply connect, disconnect and the writer Handler;
 * Protocol posts MESSAGE_WRITE messages to that Handler and registers itself here for state and
 * data.
 */
package com.garnenix.android.comm;

import android.os.Handler;
import android.util.Log;

import java.nio.ByteOrder;
import java.util.ArrayList;

public abstract class Device {

	private static final String TAG = "Comm.Device";	
	
	/**
	 * The `what` of outgoing write messages; Protocol sets arg1 to the command number and obj to
	 * the payload bytes, or null.
	 */
	static final int MESSAGE_WRITE = 47788;

	// Connection states

	static final int STATE_CONNECTING = 1000;
	static final int STATE_CONNECTED = 2000;
	static final int STATE_DISCONNECTED = 3000;

	// Our connection state
	protected int mState;

	// And our callbacks for state changes
	public interface StateCallback {
		public void deviceStateChanged(Device dev, int state);
	}

	// List of device state registrants
	protected final ArrayList<StateCallback> mStateCallbacks = new ArrayList<StateCallback>();

	// For parsing data from the device
	protected final PacketParser mParser;

	// Connection string for this device
	protected final String mConnStr;

	// Create and initialize a device
	Device(String connStr, PacketParser parser, StateCallback deviceStateCallback) {
		mParser = parser;
		mConnStr = connStr;
		// A new device starts disconnected until a subclass's connect changes the state.
		mState = Device.STATE_DISCONNECTED;

		// The creator's callback is the first registrant and hears every later state change.
		mStateCallbacks.add(deviceStateCallback);
	}

	// Subclasses must implement connect/disconnect in a way that works for them
	abstract void connect();
	abstract void disconnect();

	// Each device must provide a handle to a Handler that accepts outgoing MESSAGE_WRITE
	// Returns null if write is not yet or no longer possible
	protected abstract Handler writer();

	// Set current state
	void setState(int state) {
		String smsg = "";
		// An unknown state value is still stored and broadcast; it only logs an empty string.
		switch(state) {
		case Device.STATE_CONNECTING: smsg = "CONNECTING" ; break;
		case Device.STATE_CONNECTED: smsg = "CONNECTED" ; break;
		case Device.STATE_DISCONNECTED: smsg = "DISCONNECTED" ; break;
		}
		Log.d(TAG, smsg);
		mState = state;

		// Callbacks run on whatever thread calls setState, while the list lock is held.
		synchronized (mStateCallbacks) {
			for(StateCallback c: mStateCallbacks)
				c.deviceStateChanged(this, state);
		}
	}

	// Return current state 
	int state() {
		return mState;
	}	

	// Return connString
	String connString() {
		return mConnStr;
	}	

	// Registration for device state changes
	void register(StateCallback sc) {
		synchronized (mStateCallbacks) {
			mStateCallbacks.add(sc);
		}
	}

	void deregister(StateCallback sc) {
		synchronized (mStateCallbacks) {
			mStateCallbacks.remove(sc);
		}
	}
	
	// Register incoming data callbacks
	public void register(int cmd, Protocol.DataCallback c) {
		// Delegates to the parser's decoder, which keeps one callback per command number; a later
		// registration replaces an earlier one.
		mParser.decoder().register(cmd, c);
	}
	
	void deregister(Protocol p) {
		mParser.decoder().deregister(p);
	}

	// Get byte order for device
	ByteOrder byteOrder() {
		return mParser.byteOrder();		
	}

}
