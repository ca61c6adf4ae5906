package com.garnenix.android.kt10;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnenix.android.comm.CommClient;
import com.garnenix.android.comm.CommService;
import com.garnenix.android.comm.mxx.M21Protocol;

import java.util.Collection;

/**
 * An activity representing a list of devices 
 */
public class KT10DevicesBrowser extends ListActivity implements View.OnClickListener {

	public static final String EXTRA_DEVICE_SERIAL =
			"com.garnenix.android.kt10devicesbrowser.extra.DEVICE_SERIAL";
	public static final String EXTRA_DEVICE_CONN_STR =
			"com.garnenix.android.kt10devicesbrowser.extra.DEVICE_CONN_STR";
	public static final int MENU_DEVICE_DELETE_ALL_ID = Menu.FIRST;
	
	DevicesListAdapter mAdapter;
	View mCurrentDeviceView;
	private KTXXDatabase mDatabase, mDatabaseCursor;
    
	BroadcastReceiver mUpdateViewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (intent.getAction().equals(KTXXSync.UPDATE_VIEW)) {
				refreshView();
			}
		}
	};
	
	BroadcastReceiver mConnectDisconnectReceiver = new BroadcastReceiver() {
		/**
		 * Called when the BroadcastReceiver is receiving an Intent broadcast.
		 * @param c The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		public void onReceive(Context c, Intent intent) {
			String serialNo = intent.getStringExtra(CommService.EXTRA_DEVICE_SERIAL);
			String connStr = intent.getStringExtra(CommService.EXTRA_CONNECTION_STRING);
			if (serialNo != null) {
				if (intent.getAction().equals(CommService.ACTION_NEW_CLIENT_AVAILABLE)) {
					setCurrentSerial(serialNo, connStr);
				}
				else if (intent.getAction().equals(CommService.ACTION_DEVICE_DISCONNECTED)) {
					setCurrentSerial("", "");
				}
			}
		}
	};
	
	private CommClient mClient = null;
	private CommService mCommService = null;
	
	private ServiceConnection mCommConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			String connString = getIntent().getStringExtra(
					CommService.EXTRA_CONNECTION_STRING);
			mCommService = ((CommService.CommBinder) serviceBinder).getService();
			if (mCommService != null && connString != null) {
				mClient = mCommService.client(connString);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mCommService = null;
		}
	};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.kt10_devices_browser);

        // Open the database
        mDatabase = new KTXXDatabase(this, Database.Access.READ_WRITE);
        mDatabaseCursor = new KTXXDatabase(this, Database.Access.READ);
        
		//-----------------------------------------------
		// Prepare the list view to scan through the database
		// and assemble measurements list
        Cursor initialCursor = mDatabaseCursor.query(DevicesListAdapter.CURSOR_QUERY);
        mAdapter = new DevicesListAdapter(this, initialCursor, 0);
        setListAdapter(mAdapter);

        setCurrentSerial("", "");
        
        IntentFilter filter = new IntentFilter(CommService.ACTION_NEW_CLIENT_AVAILABLE);
        filter.addAction(CommService.ACTION_DEVICE_DISCONNECTED);
        registerReceiver(mConnectDisconnectReceiver, filter);
        
        //let's see if someone started us explicitly setting the given device
        Intent launchIntent = getIntent();
        String serialNo = launchIntent.getStringExtra(CommService.EXTRA_DEVICE_SERIAL);
        String connStr = launchIntent.getStringExtra(CommService.EXTRA_CONNECTION_STRING);
        if (launchIntent.hasExtra(CommService.EXTRA_CONNECTION_STRING)) {
        	mCommConnection = new CommServiceConnection(launchIntent.getStringExtra(
                    CommService.EXTRA_CONNECTION_STRING));
        	getApplicationContext().bindService(new Intent(this, CommService.class),
        			mCommConnection, Context.BIND_AUTO_CREATE);
        }
        if (serialNo != null) {
			Intent updateIntent = new Intent(CommService.ACTION_NEW_CLIENT_AVAILABLE);
			updateIntent.putExtra(CommService.EXTRA_DEVICE_SERIAL, serialNo);
			updateIntent.putExtra(CommService.EXTRA_CONNECTION_STRING, connStr);
			mConnectDisconnectReceiver.onReceive(this, updateIntent);
        }
        
        //------------------------------------------------
        // Prepare for view update broadcasts
        filter = new IntentFilter(KTXXSync.UPDATE_VIEW);
        registerReceiver(mUpdateViewReceiver, filter);
        // Send a view update
        Intent updateIntent = new Intent(KTXXSync.UPDATE_VIEW);
        mUpdateViewReceiver.onReceive(this, updateIntent);

        // Register the context menu for the list
        registerForContextMenu(getListView());
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    menu.setHeaderTitle(getString(R.string.device_menu));
	    menu.add(0, MENU_DEVICE_DELETE_ALL_ID, 0, getString(R.string.delete_all_records));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rc = true;
		
	    AdapterView.AdapterContextMenuInfo info =
	    		(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    
	    if (getListAdapter() instanceof DevicesListAdapter) {
	    	DevicesListAdapter adapter = (DevicesListAdapter) getListAdapter();
	        Cursor c = (Cursor) getListView().getItemAtPosition(info.position);

	        //--------------------------------------------------
	        // Delete device from KT-10's memory
	        // **** This MUST be done BEFORE clearing the device from the database!! ****
	        if (mClient != null) {
	        	M21Protocol m21 = (M21Protocol) mClient.protocol(M21Protocol.TYPE);
	        	if (m21 != null) {
	        		//get the device index(es) for the device
	        		Collection<Integer> devIdx = mDatabase.getDeviceFsIdx(
	        				c.getString(adapter.serialColIdx()));
	        		for (Integer devFs : devIdx) {
	        			Log.e("device FS", String.format("%d", devFs));
	        			m21.deleteEntry(devFs);
	        		}
	        	}
	        }
	        
	        //clear device's records from database
    		mDatabase.deleteUnitRecords(c.getString(adapter.serialColIdx()));
    		
	        refreshView();
	    } else {
	        rc = false;
	    }

	    return rc;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mConnectDisconnectReceiver);
        unregisterReceiver(mUpdateViewReceiver);
		// Bound in onCreate only when started with a connection string
		if (getIntent().hasExtra(CommService.EXTRA_CONNECTION_STRING))
			getApplicationContext().unbindService(mCommConnection);
		// close the databases
		mDatabaseCursor.close();
		mDatabase.close();
		// Forget about the current device
		SharedPreferences settings = getSharedPreferences("GeoVision",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        editor.putString(EXTRA_DEVICE_SERIAL, "");
        editor.putString(EXTRA_DEVICE_CONN_STR, "");
        editor.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	// Now let's update the list
		refreshView();
	}
	
	private void refreshView () {
		// Refresh the adapter, closing the previous cursor
		mAdapter.changeCursor(null);
		mAdapter = null;
		Cursor cursor = mDatabaseCursor.query(DevicesListAdapter.CURSOR_QUERY);
		mAdapter = new DevicesListAdapter(this, cursor, 0);
        setListAdapter(mAdapter);
	}
	
	private void setCurrentSerial (String serial, String connString) {
		// Set the current device in current session parameters
		SharedPreferences settings = getSharedPreferences("GeoVision",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        editor.putString(EXTRA_DEVICE_SERIAL, serial);
        editor.putString(EXTRA_DEVICE_CONN_STR, connString);
        editor.commit();
	}
	
	private String currentConnStr () {
        SharedPreferences settings = getSharedPreferences("GeoVision",
        		MODE_PRIVATE);
        String connStr = settings.getString(EXTRA_DEVICE_CONN_STR, "");
        return connStr;
	}
	
	private void startLogBrowser (long deviceID, String serial) {
		startLogBrowser(deviceID, serial, null);
	}
	
	private void startLogBrowser (long deviceID, String serial, String connString) {
		// Launch the device measures browser
	    Intent intent = new Intent(this, KT10LogBrowser.class);
	    intent.putExtra(KT10LogBrowser.EXTRA_DEVICE_ID, deviceID);
	    intent.putExtra(KT10LogBrowser.EXTRA_DEVICE_SERIAL, serial);
	    if (currentConnStr() != null && !currentConnStr().equals(""))
	    	intent.putExtra(KT10LogBrowser.EXTRA_CONNECTION_STRING, currentConnStr());
	    startActivity(intent);
	}
	
	@Override
	public void onClick (View v) {
		if (v == mCurrentDeviceView) {
			// let's start devices browser for the current device
			startLogBrowser(((Long) v.getTag(R.id.current_dev_id)).longValue(),
					(String) v.getTag(R.id.current_dev_serial),
					(String) v.getTag(R.id.current_dev_conn_str));
		}
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (getListAdapter() instanceof DevicesListAdapter) {
        	DevicesListAdapter adapter = (DevicesListAdapter) getListAdapter();
            Cursor cursor = (Cursor) l.getItemAtPosition(position);

            // Launch the measure browser
            startLogBrowser(cursor.getLong(adapter.deviceIdColIdx()), cursor.getString(adapter.serialColIdx()));
        }
    }
	
	private class CommServiceConnection implements ServiceConnection {
		
		private final String mConnString;

			
		CommServiceConnection (String connectionString) {
			// set the connection string
			mConnString = connectionString;
		}

		/**
		 * Called when a connection to the Service has been established, with the
		 * android.os.IBinder of the communication channel to the Service.
		 * @param className The concrete component name of the service that has been connected.
		 * @param serviceBinder The IBinder of the Service's communication channel.
		 */
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			CommService commService;

			commService = ((CommService.CommBinder) serviceBinder).getService();
			mClient = commService.client(mConnString);
		}

		/**
		 * Called when a connection to the Service has been lost. This typically
		 * happens when the process hosting the service has crashed or been killed.
		 * @param className The concrete component name of the service whose
		 * connection has been lost.
		 */
		public void onServiceDisconnected(ComponentName className) {
		}	
	}
	
	// The adapter gets rows from the database and formats them for display in
	// the String representation, note that the returned cursor must have a
	// _ID column name, otherwise it will throw an exception.
	private static class DevicesListAdapter extends CursorAdapter {
		
		private final LayoutInflater mInflater;
		private final int mDevIdIdx;
		private final int mDevTypeIdx;
		private final int mLastAccessIdx;
		private final int mSerialIdx;
		private final int mMeasCntIdx;
		private final int mScanCntIdx;

		static final String SING_CNT_COL = "sing_cnt";
		static final String SCAN_CNT_COL = "scan_cnt";
		private static final String SINGLES;
		private static final String SCANNERS;
		private static final String SING_CNT;
		private static final String SCAN_CNT;
		static final String CURSOR_QUERY;

		static {
			SINGLES = "(SELECT dev_local_id FROM measures" +
					" INNER JOIN single_measures" +
					" ON measure_id = measures._id)";
			SCANNERS = "(SELECT dev_local_id FROM measures" +
					" INNER JOIN scanner_measures" +
					" ON measure_id = measures._id)";
	
			// Count the number of single measures 
			SING_CNT = "(SELECT COUNT(*) FROM " + SINGLES + " WHERE dev_local_id = devices._id)";
			// Count the number of scanners 
			SCAN_CNT = "(SELECT COUNT(*) FROM " + SCANNERS + " WHERE dev_local_id = devices._id)";
			CURSOR_QUERY = "SELECT *, " +
					SING_CNT + " AS " + SING_CNT_COL + ", " +
					SCAN_CNT + " AS " + SCAN_CNT_COL + " FROM devices" +
					" ORDER BY serial;";
		}
		
		public DevicesListAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDevIdIdx = cursor.getColumnIndex("_id");
			mDevTypeIdx = cursor.getColumnIndex("type");
			mLastAccessIdx = cursor.getColumnIndex("last_access");
			mSerialIdx = cursor.getColumnIndex("serial");
			mMeasCntIdx = cursor.getColumnIndex(SING_CNT_COL);
			mScanCntIdx = cursor.getColumnIndex(SCAN_CNT_COL);
		}
		
		public int serialColIdx() {
			return mSerialIdx;
		}
		
		public int deviceIdColIdx() {
			return mDevIdIdx;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView serialNoView = view.findViewById(R.id.serial_no_item);
			TextView devTypeView = view.findViewById(R.id.dev_type_item);
			TextView dateView = view.findViewById(R.id.date_item);
			TextView numMeasView = view.findViewById(R.id.num_meas_item);
			TextView numScanView = view.findViewById(R.id.num_scan_item);
			
	        SharedPreferences settings =
	        			context.getSharedPreferences("GeoVision", Context.MODE_PRIVATE);
	        String currentSerial = settings.getString(EXTRA_DEVICE_SERIAL, "");
	        
	        String add = "";
	        if (cursor.getString(mSerialIdx).compareToIgnoreCase(currentSerial) == 0) {
	        	// Highlight the current devices
	        	add = " - Active";
	        	// Set the color
	        	view.setBackgroundResource(R.drawable.grad_round_rect_green);
	        } else {
	        	// A recycled row may still show the highlight
	        	view.setBackgroundResource(0);
	        }
			
			serialNoView.setText(cursor.getString(mSerialIdx).substring(4, 8) + add);
			devTypeView.setText(getDevTypeName(cursor.getInt(mDevTypeIdx)));
			dateView.setText(cursor.getString(mLastAccessIdx));
			numMeasView.setText(" " + String.valueOf(cursor.getInt(mMeasCntIdx)) + " ");
			numScanView.setText(" " + String.valueOf(cursor.getInt(mScanCntIdx)) + " ");
		}
		
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        // Make an inflater
	        final LayoutInflater inflater = mInflater;

	        // Inflate the view
	        View itemView = inflater.inflate(R.layout.kt10_devices_browser_row, parent, false);

			return itemView;
		}
		
		//Convert device types codes to strings
		private String getDevTypeName(int devType) {
			
	        String ret = "";
	        switch (devType) {
	        case KTXXDatabase.DeviceType.KT10:
	        	ret = "KT-10";
	        	break;	
	        case KTXXDatabase.DeviceType.KT10v2:
	        	ret = "KT-10 S/C";
	        	break;	
	        }
	        return ret;
		}
	}
}
