/*
 * Drives the main screen for one measuring device and keeps it in step with a bound CommService.
 * The last connection string comes from preferences in onCreate and is written back in onStop.
 * CommServiceConnection picks up a client the service already holds for that string.
 * CommClientReceiver reacts to the service's client and disconnect broadcasts. Connecting goes
 * through ConnectionListActivity and then a CONNECT_DEVICE intent to the service. switchState maps
 * the shared fields mClient and mConnString onto the buttons and the status text.
 */
package com.garnenix.android.kt10;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garnenix.android.comm.CommClient;
import com.garnenix.android.comm.CommService;
import com.garnenix.android.comm.ConnString;
import com.garnenix.android.comm.ConnectionListActivity;
import com.garnenix.android.comm.Protocol;
import com.garnenix.android.comm.mxx.M21Protocol;

public class KT10MainActivity extends Activity {
	
	/**
	 * One instance each, because onDestroy must pass these same objects to unbindService and
	 * unregisterReceiver.
	 */
	private CommServiceConnection mCommConnection = new CommServiceConnection();
	private CommClientReceiver mCommReceiver = new CommClientReceiver();
	
	/**
	 * Set only from CommService lookups and cleared on disconnect; null means the screen treats
	 * the device as disconnected.
	 */
	private CommClient mClient = null;
	private CommService mCommService = null;
	/**
	 * An empty string means no valid connection, and onServiceConnected resets it to empty when
	 * the service holds no client for it.
	 */
	private String mConnString = "";
	
	// Request code for choosing a connection in ConnectionListActivity
	private static final int REQUEST_CONNECTION_STRING = 161;
	
	private enum State {
		CONNECTED,
		DISCONNECTED
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kt10_main);
		
		// Binding is asynchronous, so the screen starts disconnected until the service callback or
		// a broadcast says otherwise.
		switchState(State.DISCONNECTED);
		
		// The last used connection, saved in the preferences
		SharedPreferences settings = getSharedPreferences("GeoVision", Context.MODE_PRIVATE);
		// Must be read before bindService, because onServiceConnected looks up the client by this
		// string.
		mConnString = settings.getString(CommService.EXTRA_CONNECTION_STRING, "");
		bindService(new Intent(this, CommService.class), mCommConnection, Context.BIND_AUTO_CREATE);
				
		IntentFilter filter = new IntentFilter(CommService.ACTION_NEW_CLIENT_AVAILABLE);
		filter.addAction(CommService.ACTION_DEVICE_DISCONNECTED);
		// The flagged overload exists from API 33, and RECEIVER_NOT_EXPORTED stops other apps from
		// delivering these actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mCommReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mCommReceiver, filter);
		}
    
		findViewById(R.id.measure_btn).setVisibility(View.GONE);
		findViewById(R.id.debug_clear_btn).setVisibility(View.GONE);
		findViewById(R.id.debug_wipe_btn).setVisibility(View.GONE);
		findViewById(R.id.debug_graph).setVisibility(View.GONE);
		
		// Re-enabled only by switchState(CONNECTED).
		findViewById(R.id.scanner_btn).setEnabled(false);
		findViewById(R.id.debug_clear_btn).setEnabled(false);
		findViewById(R.id.debug_graph).setEnabled(false);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences settings = getSharedPreferences("GeoVision", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The value written here is what the next onCreate reads.
		editor.putString(CommService.EXTRA_CONNECTION_STRING, mConnString);
		editor.commit();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors the registration and binding made in onCreate.
		unregisterReceiver(mCommReceiver);
		unbindService(mCommConnection);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(CommService.EXTRA_CONNECTION_STRING, mConnString);
		super.onSaveInstanceState(outState);
	}
	
	@Override	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the saved-instance value replaces the one read from preferences.
		mConnString = savedInstanceState.getString(CommService.EXTRA_CONNECTION_STRING); 
	}
	 
	public void clearLogs(View v) {
		// Each database helper is opened read-write and closed right after its single call.
		KTXXDatabase db = new KTXXDatabase(this, Database.Access.READ_WRITE);
		db.clear(); 
		db.close();
	}

	public void wipeDatabase(View v) {		 
		KTXXDatabase db = new KTXXDatabase(this, Database.Access.READ_WRITE);
		db.fresh();
		db.close();
	}
	  
	public void testGraph(View v) {		
		Intent graphStartIntent = new Intent(this, KT10GraphActivity.class);
		graphStartIntent.setAction(KT10GraphActivity.ACTION_SHOW_LIVE_DATA);
		graphStartIntent.putExtra(KT10GraphActivity.EXTRA_CONNECTION_STRING, mConnString);
	    startActivity(graphStartIntent);
	}
	
	public void startMeasure(View v) {	
	}
	   
	// Starts the scanner mode		
	public void startScanner(View v) {
		 // Without a client nothing happens. With a client, the live data is cleared even if
		 // protocol 21 is missing, and the SYNC calls then go out in the order shown, including
		 // the repeated event.
		 if (mClient != null) {
			 M21Protocol p = (M21Protocol) mClient.protocol(M21Protocol.TYPE);	
			 KTXXDatabase db = new KTXXDatabase(this, Database.Access.READ_WRITE);
			 db.cleanTextNoteLiveData(); 
			 db.close();
			 if (p != null) { 
				 p.setState(M21Protocol.STATE_MAIN_MENU_INIT, Protocol.Call.SYNC);
				 p.sendEvent(M21Protocol.EVENT_KEY_B_SHORT, Protocol.Call.SYNC);
				 p.sendEvent(M21Protocol.EVENT_KEY_B_SHORT, Protocol.Call.SYNC);
				 p.sendEvent(M21Protocol.EVENT_KEY_A_LONG, Protocol.Call.SYNC);
				 p.sendEvent(M21Protocol.EVENT_KEY_A_SHORT, Protocol.Call.SYNC);  
			 }
		 }
	}  
	    
	public void browseMeasures(View v) {
		Intent browserStartIntent = new Intent(this, KT10DevicesBrowser.class);  
		// Without a client the browser still opens, just without the serial and connection extras.
		if (mClient != null) {
			browserStartIntent.putExtra(CommService.EXTRA_DEVICE_SERIAL, mClient.deviceSerialNo());
			browserStartIntent.putExtra(CommService.EXTRA_CONNECTION_STRING, mClient.connString());
        }
		startActivity(browserStartIntent);
	
	}
 	
	public void connectDevice(View v) {
		Button btn = findViewById(R.id.connect_btn);
		// Disabled so the picker cannot be launched twice. It is enabled again by a cancelled
		// result or by switchState(DISCONNECTED).
		btn.setEnabled(false);
		// Choose a connection; the result comes back in onActivityResult
		Intent intent = new Intent(this, ConnectionListActivity.class);
		startActivityForResult(intent, REQUEST_CONNECTION_STRING);
	}
	
	public void disconnectDevice(View v) {
		// Only sends the request; the screen changes when the DEVICE_DISCONNECTED broadcast
		// arrives.
		if (mCommService != null && mClient != null) {
			mCommService.disconnectDevice(mClient.connString());
		}
	}  
	
	// Sets the buttons and the status text by the connection state
	public void switchState (State s) {
		Button btn0 = findViewById(R.id.connect_btn);
		Button btn1 = findViewById(R.id.disconnect_btn);
		Button btn2 = findViewById(R.id.scanner_btn);
		TextView txt = findViewById(R.id.text_status);
		
		// CONNECTED hides the connect button and enables disconnect and scanner. The other branch
		// reverses this and greys the scanner text.
		if (s.equals(State.CONNECTED)) {
			btn0.setVisibility(View.GONE);
			btn1.setVisibility(View.VISIBLE);
			btn1.setTextColor(Color.parseColor("#ff"+"bbbb"+"bb"));
			btn0.setEnabled(false);
			btn1.setEnabled(true);
			btn2.setEnabled(true);
			btn2.setTextColor(Color.parseColor("#ff"+"bbbb"+"bb"));
			String strDesc = "";
			  
			if (mClient != null) {
				// Only BTH strings get a description, taken from the first element of getBT. Any
				// other type leaves strDesc empty, so the text reads device, two spaces,
				// connected.
				switch (ConnString.type(mClient.connString())) {
					case BTH:
						Pair<String, String> bt = ConnString.getBT(mClient.connString());
						strDesc = bt.first;
						break;
					default:
						strDesc = "";
						break;
				}
			}

			txt.setText(getString(R.string.device) + " " + strDesc + " " + getString(R.string.connected)); 
		
		} else {
			btn0.setVisibility(View.VISIBLE);
			btn0.setTextColor(Color.parseColor("#ff"+"bbbb"+"bb"));
			btn0.setEnabled(true);
			btn1.setEnabled(false);
			btn1.setVisibility(View.GONE);
			btn2.setEnabled(false);
			btn2.setTextColor(Color.parseColor("#ff"+"4040"+"40"));
			txt.setText(getString(R.string.no_connect_device)); 
		}
	}
	   
	private void updateDeviceInfo(String serial) { 
		KTXXDatabase db = new KTXXDatabase(this, Database.Access.READ_WRITE);
		db.updateDeviceInfo(serial);
		db.close();
	}
	
	private CommClient getConnectedClient(String connString) {
		// Returns null while the service is unbound, as well as when it has no client for the
		// string.
		CommClient client = null;        
		if (mCommService != null) {
			client = mCommService.client(connString); 			
		}	
		return client;
	}                                         

	@Override                                                                    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	  
	    case REQUEST_CONNECTION_STRING:
	        // Any result other than RESULT_OK re-enables the connect button, since the broadcast
	        // path will not.
	        boolean connectionStringSelected = resultCode == RESULT_OK ;
			Log.d("MAIN", "Request conn. string : " + connectionStringSelected);
	        if (connectionStringSelected) { 
	    		mConnString = data.getStringExtra(ConnectionListActivity.EXTRA_CONNECTION_STRING);	
	    		Intent connectDeviceIntent = new Intent(KT10MainActivity.this, CommService.class);
	    		connectDeviceIntent.setAction(CommService.ACTION_CONNECT_DEVICE);
	    		connectDeviceIntent.putExtra(CommService.EXTRA_CONNECTION_STRING, mConnString);
	    		// The client is not available yet; it arrives through the NEW_CLIENT_AVAILABLE
	    		// broadcast handled in CommClientReceiver.
	    		startService(connectDeviceIntent);
	        } else {
				Button btn = findViewById(R.id.connect_btn);
				btn.setEnabled(true);
	        }
	    break;
	    }
	}
	
	/*
	 * CommClientReceiver
	 */
	
	private class CommClientReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals(CommService.ACTION_NEW_CLIENT_AVAILABLE)) {
					String connString = intent.getStringExtra(CommService.EXTRA_CONNECTION_STRING);
					// A new client is adopted when none is held or when it matches the current
					// string. For example, while holding client A, a broadcast for B is ignored.
					if ((mClient == null) || mConnString.equals(connString)) {
						mConnString = connString;
						mClient = getConnectedClient(mConnString);
						switchState(mClient != null ? State.CONNECTED : State.DISCONNECTED);
						if (mClient != null) {
							  // The device record is updated before the background downloads
							  // start, and both downloads are queued through KTXXLongTaskService
							  // with their own argument arrays.
							  updateDeviceInfo(mClient.deviceSerialNo()); 
							  Log.d("MAIN", "Client " + mClient.connString() + ": CONNECTED");
							  // Download the entry table and the logs from the meter in the background
							  KTXXSync.DownloadEntryTable dt = new KTXXSync.DownloadEntryTable(mClient.deviceSerialNo(), (M21Protocol) mClient.protocol(M21Protocol.TYPE), KT10MainActivity.this);
							  KTXXSync.DownloadLogs dl = new KTXXSync.DownloadLogs(mClient.deviceSerialNo(), (M21Protocol) mClient.protocol(M21Protocol.TYPE), KT10MainActivity.this);
							  KTXXLongTaskService.execute(dt, new Void[] {null});
							  KTXXLongTaskService.execute(dl, new Integer[] {-1});
                          }
					}
				} else if (intent.getAction().equals(CommService.ACTION_DEVICE_DISCONNECTED)) {
					String connString = intent.getStringExtra(CommService.EXTRA_CONNECTION_STRING);
					// The screen switches to disconnected for any device's broadcast, but mClient
					// is dropped only when its string matches.
					switchState(State.DISCONNECTED);
					if (mClient != null && mClient.connString().equals(connString)) {
						Log.d("MAIN", "Client " + mClient.connString() + ": DISCONNECTED");
						mClient = null;
					}
				}
		}
	}
	
	/*
	 * CommServiceConnection
	 */
                                   
	private class CommServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			
			mCommService = ((CommService.CommBinder)serviceBinder).getService();

			// This first switch runs before mClient is set, so the status text has no description.
			// The isValid branch below fetches the client and switches again, and this time the
			// text includes the description.
			if (mCommService.client(mConnString) != null) {
				switchState(State.CONNECTED);
			} else {
				mConnString = ""; // "" means no valid connection
			}

			if (ConnString.isValid(mConnString) && mClient == null) { 
				mClient = mCommService.client(mConnString);
				if (mClient != null) {
					switchState(State.CONNECTED);
				}
			} 
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the service clears all shared state, so the stored string becomes empty at
			// the next onStop.
			mCommService = null;
			mClient = null;
			mConnString = "";
		}
	
	}
	
}
