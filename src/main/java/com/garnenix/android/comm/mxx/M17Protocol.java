/*
 * Adds the serial-number query to the shared MXX protocol for type 17 devices. The constructor
 * registers a decoder under the reply number, getSerial sends the request with no payload, and the
 * decoder turns the reply into a String that it broadcasts for the waiting call.
 */
package com.garnenix.android.comm.mxx;

import android.util.Log;
import android.util.Pair;

import com.garnenix.android.comm.Device;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class M17Protocol extends MXXProtocol {
	static final private String TAG = "M17Protocol";
	
	static public final int TYPE = 17;
	
	static public final int CMD_GET_SERIAL		= 0x1F47;
	
	private class GetSerialCallback implements DataCallback {
		@Override
		public void data(int cmdNo, ByteBuffer data,
				short progress, boolean errored) {
			
			// replies are numbered CMD_RESP_OFFSET above their command
			cmdNo -= CMD_RESP_OFFSET;
			
			if (cmdNo == M17Protocol.CMD_GET_SERIAL && data != null) {
				byte[] rawSerial = new byte[8];
				try {
					// Exactly 8 bytes are read: a shorter reply throws and is only logged, and
					// extra bytes are ignored. The String is built with the platform default
					// charset.
					for (int i = 0; i < 8; i++) rawSerial[i] = data.get();
					broadcastData(cmdNo, new String(rawSerial),
							progress, errored);
				} catch(BufferUnderflowException e) {
					Log.d(TAG, "GetSerial: not enough data!", e);
				}
			}
		}
	}
	
	public M17Protocol(Device dev) {
		super(dev);
		dev.register(CMD_GET_SERIAL + CMD_RESP_OFFSET, new GetSerialCallback());
	}

	@Override
	public int type() { return TYPE; }
	
	/* ***************************************************************************** */
	/* CALLS *********************************************************************** */
	/* ***************************************************************************** */
	
	public Pair<Boolean, String> getSerial(Call call)
	{
		return sendToDevice(CMD_GET_SERIAL, null, call, String.class, 1000);
	}

}
