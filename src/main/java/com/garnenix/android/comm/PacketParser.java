/*
 * Abstract base for the device packet format. A subclass sets the Decoder, which turns raw bytes
 * into commands and sends each one to the callback registered for its number, and the Encoder,
 * which turns a command and its payload into bytes to send. It also gives the byte order used to
 * build buffers.
 */
package com.garnenix.android.comm;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class for parsing packets from communication device.
 * 
 */

public abstract class PacketParser {

	/**
	 * Both stay null unless a subclass assigns them, and decoder() and encoder() then return null.
	 */
	protected Decoder mDecoder = null; 
	protected Encoder mEncoder = null; 

	public Decoder decoder() {
		return mDecoder;
	}

	public Encoder encoder() {
		return mEncoder;
	}

	// Return preferred byte order for comm device
	public abstract ByteOrder byteOrder();

	/**
	 * Decode incoming data from the comm device, assemble into discrete packets and
	 * pass to registered callbacks.
	 */
	public abstract static class Decoder {
		// Map of callbacks
		protected Map<Integer, Protocol.DataCallback> mCallbacks = new HashMap<Integer, Protocol.DataCallback>();

		// Register incoming data callback
		public void register(int cmdNo, Protocol.DataCallback callback) {
			// The map keeps one callback per command number, and registering again for the same
			// number replaces the old callback.
			synchronized (mCallbacks) { 
				mCallbacks.put(cmdNo, callback);
			}
		}

		// Deregister all incoming callback that were registered by this protocol
		public void deregister(Protocol p) {
			synchronized (mCallbacks) { 
				Set<Map.Entry<Integer,Protocol.DataCallback>> entries = mCallbacks.entrySet();
				for(Iterator<Map.Entry<Integer,Protocol.DataCallback>> it = entries.iterator(); it.hasNext(); ) {
					Map.Entry<Integer,Protocol.DataCallback> e = it.next();
					Protocol.DataCallback c = e.getValue();
					Class<?> encClass = c.getClass().getEnclosingClass();
					if(encClass != null) {
						if(encClass.equals(p.getClass()))
							it.remove();
					}
				}
			}
		}
		
		// Receive a callback for new incoming data
		// Device should call this method (from the reader thread) to process the raw data
		public abstract void read(byte[] buffer, int bytes);

		// Process incoming data
		protected void incomingData(int cmdNo, ByteBuffer data, short status, boolean error) {
			// The lookup is done under the lock, but the callback runs outside it, so a callback
			// can register or deregister without blocking other threads.
			Protocol.DataCallback callback;
			synchronized (mCallbacks) {
				callback = mCallbacks.get(cmdNo);
			}
			Log.d("INCOMING","INCOMING CMD: "+cmdNo+" "+callback+" "+status+" "+error);

			// Commands with no registered callback are logged and dropped.
			if(callback != null)
				callback.data(cmdNo, data, status, error); 	        	    
		}

	}

	/**
	 * A subclass returns the complete bytes to send for a command number and its payload bytes.
	 */
	public abstract static class Encoder {
		// Serialize various types of data and return as a ready-to-go byte array
		protected abstract byte[] serialize(int cmd, byte[] data);
	}

}
