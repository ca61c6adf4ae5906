/*
 * A device on the far end of a Bluetooth RFCOMM (serial port) link. connect opens the link off
 * the main thread; a reader thread hands every byte read to the parser's decoder, and the writer
 * Handler, on a looper thread of its own, serializes and writes each MESSAGE_WRITE.
 */
package com.garnenix.android.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTDevice extends Device {

	private static final String TAG = "Comm.BTDevice";

	// Serial port profile
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket mSocket = null;
	private HandlerThread mWriterThread = null;
	private volatile Handler mWriter = null;
	private boolean mClosed = false;

	BTDevice(String connStr, PacketParser parser, StateCallback deviceStateCallback) {
		super(connStr, parser, deviceStateCallback);
	}

	@Override
	void connect() {
		setState(STATE_CONNECTING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				link();
			}
		}, TAG + " reader").start();
	}

	// Opens the link, then reads until it breaks
	private void link() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			adapter.cancelDiscovery();
			BluetoothSocket socket = adapter.getRemoteDevice(ConnString.getBT(mConnStr).second)
					.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			socket.connect();

			InputStream in = socket.getInputStream();
			final OutputStream out = socket.getOutputStream();
			HandlerThread writerThread = new HandlerThread(TAG + " writer");
			writerThread.start();

			synchronized (this) {
				mSocket = socket;
				mWriterThread = writerThread;
				if (!mClosed) {
					mWriter = new Handler(writerThread.getLooper()) {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == MESSAGE_WRITE) {
								try {
									out.write(mParser.encoder().serialize(msg.arg1, (byte[]) msg.obj));
									out.flush();
								} catch (IOException e) {
									Log.d(TAG, "Write failed", e);
									lost();
								}
							}
						}
					};
				}
			}
			if (mWriter != null) {
				setState(STATE_CONNECTED);

				byte[] buffer = new byte[1024];
				int bytes;
				while ((bytes = in.read(buffer)) > 0)
					mParser.decoder().read(buffer, bytes);
			}
		} catch (IOException e) {
			Log.d(TAG, "Link to " + mConnStr + " failed", e);
		}
		lost();
	}

	// Closes the link; the state turns DISCONNECTED once
	private void lost() {
		synchronized (this) {
			if (mClosed)
				return;
			mClosed = true;
			mWriter = null;
			if (mWriterThread != null)
				mWriterThread.quitSafely();
			if (mSocket != null) {
				try {
					mSocket.getOutputStream().close();
					mSocket.getInputStream().close();
					mSocket.close();
				} catch (IOException e) {
					Log.d(TAG, "Close failed", e);
				}
			}
		}
		setState(STATE_DISCONNECTED);
	}

	@Override
	void disconnect() {
		lost();
	}

	@Override
	protected Handler writer() {
		return mWriter;
	}
}
