/*
 * Base for command protocols that run over one Device. Subclasses send commands with
 * sendToDeviceAsync, which posts a MESSAGE_WRITE to the device's writer Handler, or with
 * sendToDeviceSync, which also blocks until a matching message arrives. Replies come in through
 * DataCallbacks registered on the device's decoder; these pass results to the registered Handlers
 * through broadcastData. The blocking path uses SyncResponse, registered both as a Handler here
 * and as a state callback on the Device, so that either a matching reply or a disconnect ends the
 * wait.
 */
package com.garnenix.android.comm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Generic class for communication protocols supported by a comm device.
 * 
 * Commands are sent to the device and the data callbacks
 * receive the responses associated with the commands.
 * 
 * The actual commands have to be supported by the device, they are not
 * explicitly handled within the context of this class. 
 * 
 */
public abstract class Protocol {
	private static final String TAG = Protocol.class.getSimpleName();
	
	// Offset used by devices to denote a response to a command 
	// (e.g., when the device responds to CMD_GET_SERIAL, then the response will use command number CMD_RESP_OFFSET+CMD_GET_SERIAL)
	protected static final int CMD_RESP_OFFSET = 1000;

	// Two types of sending to device
	public static enum Call {
		/**
		 * In sendToDevice, SYNC blocks for up to the given timeout and ASYNC returns as soon as
		 * the message is queued.
		 */
		SYNC,			// Wait for a response before returning (internally synchronized, will block calling thread)
		ASYNC			// Don't wait for a response (just send command and return quickly)
	};

	// Ref needed to message device we're talking to
	final private Device mDevice;	
	// Cached connection string associated with this communication protocol
	final private String mConnString;

	// Unique identifier for this communication type
	abstract public int type(); 

	protected Protocol(Device assignedDevice) {
		mDevice = assignedDevice;
		// The connection string is read once here, because Device keeps its string final.
		mConnString = assignedDevice.connString();
	}

	/**
	 * Data callbacks can be registered with the Device/Protocol object
	 */
	final private Set<Handler> mHandlers = new HashSet<Handler>();

	// Call from a DataCallback to broadcast cmdNo/data to all registered handlers
	protected void broadcastData(Message msg) {
		// A null message is ignored. A non-null message is handed as a copy to every registered
		// handler, since one message can be queued only once.
		if(msg != null) {
			synchronized(mHandlers) {
				for(Handler h: mHandlers)
					h.sendMessage(Message.obtain(msg));
			}
		}
	}
	// Call from a DataCallback to broadcast cmdNo/data to all registered handlers
	protected void broadcastData(int cmdNo, Object data, short status, boolean error) {
		// Every handler gets its own message, with `what` set to the command number, arg1 to the
		// status, arg2 to 1 on error and 0 otherwise, and obj to the data.
		synchronized(mHandlers) {
			for(Handler h: mHandlers)
				h.sendMessage(h.obtainMessage(cmdNo, status, error ? 1 : 0, data));
		}
	}
	
	// Return connString
	public String connString() {
		return mConnString;
	}	

	/**
	 * Register a handler for incoming data.
	 * When data is received from device, the cmdNo of 
	 * the message will match the cmdNo associated with a particular call above.
	 * 
	 * The data object will depend on the protocol. It will need to be cast to the relevant type.
	 */
	public void register(Handler incomingDataHandler) {
		synchronized(mHandlers) {
			mHandlers.add(incomingDataHandler);
		}
	}
	public void deregister(Handler incomingDataHandler) {
		synchronized(mHandlers) {
			mHandlers.remove(incomingDataHandler);
		}
	}

	// Callback for received data from device
	public interface DataCallback {
		public void data(int cmdNo, ByteBuffer data, short status, boolean error);
	}

	/**
	 * Default callback handling for received data
	 */
	public class DefaultCallback
	implements DataCallback {
		@Override
		public void data(int cmdNo, ByteBuffer data, short status, boolean error) { 
			// Sends only the command number of the reply's request, status and error flag on; the
			// payload is dropped.
			broadcastData(cmdNo - CMD_RESP_OFFSET, null, status, error);
		}
	}

	/**
	 * Send a command to the device via its output Handler, either asynchronously
	 * or waiting for the response. For any command that does not need additional data, use null.
	 * 
	 * Returns whether the send (or the response) succeeded and, for synchronous calls,
	 * the response data cast to the given class.
	 * 
	 */
	protected <T> Pair<Boolean,T> sendToDevice(int cmd, ByteBuffer data, Call call, Class<T> clazz, int timeout) {
		Pair<Boolean,T> result = null;
		if(call.equals(Call.ASYNC)) {
			result = new Pair<Boolean, T>(sendToDeviceAsync(cmd, data), null);
		}
		else {
			Message msg = sendToDeviceSync(cmd, data, timeout);
			try{
				// Success means a reply arrived with arg2 equal to 0. For example, a reply
				// broadcast with error=true has arg2=1 and gives (false, data); a timeout, a
				// disconnect or a missing writer gives (false, null); a null class gives a null
				// value. A payload of the wrong type is logged and the ClassCastException is rethrown.
				result = new Pair<Boolean, T>(msg != null ? msg.arg2 == 0 : false, msg != null && clazz != null ? clazz.cast(msg.obj) : null);
			}
			catch(ClassCastException e) {
				Log.d(TAG, "Invalid cast to "+clazz.toString()+" in device command "+cmd+"!", e);
				throw e;
			}
		}
		return result;
	}

	/**
	 * Asynchronously send data to the device.
	 * Returns the result of sending message to handler.
	 * 
	 */
	protected boolean sendToDeviceAsync(int cmd, ByteBuffer data) {
		// A null writer means the device cannot send yet, or can no longer send, so nothing is
		// queued and false is returned. `array()` sends the buffer's entire backing array,
		// whatever its position and limit.
		Handler writer = mDevice.writer();
		return writer != null ? 
				writer.sendMessage(writer.obtainMessage(Device.MESSAGE_WRITE, cmd, 0, data != null ? data.array() : null)) : 
					false; 
	}

	/**
	 * Synchronously send data to the device; block the calling thread and return
	 * the resulting data packet (null if the send failed or no response arrived)
	 * 
	 */
	protected Message sendToDeviceSync(int cmd, ByteBuffer data, int timeout) {

		Message result = null;
		Handler writer = mDevice.writer();
		if(writer != null) {
			// Register callback to receive device commands and state changes
            SyncResponse resp = new SyncResponse(cmd, writer.getLooper());
			Message msg = writer.obtainMessage(Device.MESSAGE_WRITE, cmd, 0, data != null ? data.array() : null);
			// Both registrations happen before the send, so a reply or a disconnect that comes
			// quickly still reaches the waiter.
			mDevice.register(resp);
			register(resp);
			writer.sendMessage(msg);
			// The caller's thread blocks here for up to the timeout, in milliseconds.
			result = resp.result(timeout);
			// The registrations are always removed after the wait, so later broadcasts and state
			// changes no longer reach this short-lived handler.
			deregister(resp);
			mDevice.deregister(resp);
		}
		return result;
	}

	/**
	 * Create a buffer using the byte order of the device.
	 */
	protected ByteBuffer createByteBuffer(int capacity) {
		// Buffers use the byte order of the device's parser, so multi-byte values are written in
		// the order the device expects.
		ByteBuffer buffer = ByteBuffer.allocate(capacity);
		buffer.order(mDevice.byteOrder());
		return buffer;
	}
	
	protected ByteBuffer createByteBuffer(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(mDevice.byteOrder());
		return buffer;
	}
	
	/********
	 * Internal methods
	 ********/

	/**
	 * Unlink protocol from Device and from all Callbacks.
	 */
	void unlinkAll() {
		// Removes this protocol's decoder callbacks and drops every registered Handler, so no more
		// results are sent out.
		mDevice.deregister(this);
		synchronized(mHandlers) {
			mHandlers.clear();
		}
	}

	@Override
	protected void finalize() {
		mDevice.deregister(this);
	}

	/**
	 * Handler used by blocking (synchronized) calls that receives Device state changes
	 * AND data payloads (from a DataCallback).
	 * 
	 * Waiting for the result of a command ends in one of two ways:
	 * (1) The device disconnects during the process (no result)
	 * (2) A message with the expected command is received (a copy of it is the result)
	 *  
	 */
	private class SyncResponse 
	extends Handler 
	implements Device.StateCallback {
		private final int mCmd;
		private Message mResult = null;

		SyncResponse(int cmd, Looper looper) {
			super(looper);
			mCmd = cmd;
		}

		@Override
		public void deviceStateChanged(Device dev, int state) {
			// A disconnect wakes the waiting caller without setting a result, so result() returns
			// null.
			if(state == Device.STATE_DISCONNECTED)
				synchronized (this) {
					// Release from result()
					notifyAll();
				}
		}

		/**
		 * The result is checked under the lock before waiting, because the reply may already have
		 * arrived. A timeout of 0 makes Object.wait block until a reply or a disconnect; an
		 * interrupt is logged and returns null.
		 */
		Message result(int timeout) {
			synchronized (this) {
				Message result = mResult;
				if(result == null) {
					try {
						// Wait for the result (may have come while we were taking the lock on this object)
						wait(timeout);
						// Either the result arrived, the device disconnected or the wait timed out
						result = mResult;
					} catch (InterruptedException e) {
						Log.d(TAG, "Waiting for result of command "+mCmd+" from "+connString()+" failed!", e);
					}
				}
				return result;
			}
		}

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == mCmd) {
				synchronized (this) {
					// Only the first matching message is kept. It is copied because the Looper
					// recycles the original once handleMessage returns.
					if(mResult == null) {
						mResult = new Message();
						mResult.copyFrom(msg);
						// Release from result()
						notifyAll();
					}
				}
			}
		}

	}
}
