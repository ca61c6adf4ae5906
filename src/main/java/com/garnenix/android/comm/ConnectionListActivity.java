/*
 * Shows Bluetooth devices as two lists, paired devices at once and newly found ones once the user
 * starts a scan, and returns the chosen connection string to the caller. onCreate builds the
 * window and creates BTDevicesTab, which registers a BTDeviceLister through addLister and fills
 * the paired list from its bonded devices. The scan button calls doDiscovery, which starts the
 * first lister; its callbacks then fill the second list and restore the title. Tapping a valid
 * entry stops every lister, puts the string in the result Intent under EXTRA_CONNECTION_STRING and
 * finishes with RESULT_OK; backing out leaves RESULT_CANCELED.
 */
package com.garnenix.android.comm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garnenix.android.kt10.R;

import java.util.ArrayList;

/**
 * It displays a list of available connections,
 * the user can choose one from the list. If successful the result is returned.
 * 
 */

public class ConnectionListActivity extends Activity {
	// Return Intent extra 
    public static final String EXTRA_CONNECTION_STRING = "connection_string"; 

    // Member fields
    
    private BTDevicesTab mBTDevicesTab;
    
    // Our device listers
    private ArrayList<DeviceLister> mDevListers;
    
    /**
     * The order matters: the layout must be set before BTDevicesTab looks up its views, and
     * mDevListers must exist before BTDevicesTab is built, because its constructor calls
     * addLister.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The progress-bar window feature has to be requested before the content view is set,
        // otherwise Android rejects the request.
        setContentView(R.layout.connection_list);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        
        // Setup the scan button
        Button scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // The button is hidden after one press, so a scan is started at most once per
                // screen.
                v.setVisibility(View.GONE);
            }
        });

        // List of our device listers
        mDevListers = new ArrayList<DeviceLister>();
        
        // Run a Bluetooth devices tab
        mBTDevicesTab = new BTDevicesTab();
    }

    /**
     * Add a device lister.
     * This method ensures that the lister is activated appropriately
     */
    private void addLister(DeviceLister lister) {
    	mDevListers.add(lister);
    	// A non-null Intent means the comm device must first be switched on; the reply arrives in
    	// onActivityResult under REQUEST_ENABLE_COMM_DEVICE.
    	Intent deviceActivation = lister.needsActivation();
    	if(deviceActivation != null)
    		startActivityForResult(deviceActivation, REQUEST_ENABLE_COMM_DEVICE);
    }
    
    /**
     * onActivityResult does not check this code; any result other than RESULT_OK closes the
     * screen.
     */
    private static final int REQUEST_ENABLE_COMM_DEVICE = 12345;
    
    /**
     * Handle result for activation of a comm device
     */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the comm device was not activated then close this activity
        if (resultCode != Activity.RESULT_OK) 
        	finish();        
        else {
        	// Bonded devices can be read only now that the comm device is on
        	ArrayList<String> devs = ((BTDeviceLister) mDevListers.get(0)).getBondedDevices();
        	if(!devs.isEmpty()) {
        		mBTDevicesTab.mPairedDevicesArrayAdapter.clear();
        		mBTDevicesTab.mPairedDevicesArrayAdapter.addAll(devs);
        		findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
        	}
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        for(DeviceLister lister: mDevListers) { 
            // Each lister is stopped before it is destroyed, so no scan is left running once the
            // activity is gone.
            lister.stopListing();
            lister.destroy();
        }
    }

    /**
     * OnItemClickListener for all device lists
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        // position is the row in whichever list was tapped, and both lists share this
        // listener. Placeholder rows are in the same adapters, so only strings accepted by
        // ConnString.isValid end the activity; any other tap does nothing.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        	// Get the device connection string from the View
            String connStr = ((String) av.getItemAtPosition(position));

            // Make sure it's a valid connection string
            if(ConnString.isValid(connStr)) {
                // Make sure all device listers are stopped
                for(DeviceLister lister: mDevListers) 
                	lister.stopListing();
                
                // Create the result Intent and include the connection string
                Intent intent = new Intent();
                // The caller reads the chosen connection string from this extra in its own
                // onActivityResult.
                intent.putExtra(EXTRA_CONNECTION_STRING, connStr);

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * Start scanning for devices
     */
    void doDiscovery() {
    	// Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        // The title and spinner stay like this until the lister reports onDiscoveryFinished. The
        // first lister is the Bluetooth one added by BTDevicesTab in onCreate.
        setTitle(R.string.scanning_for_devices);

        // Turn on sub-title for new devices 
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // Only the first device lister is started
        mDevListers.get(0).startListing();
    }

    
    /**
     * Tab for Bluetooth devices
     */
	private class BTDevicesTab 
    implements DeviceLister.OnDeviceDiscoveredListener, DeviceLister.OnDiscoveryFinishedListener {

    	// Array adapters for Bluetooth devices (paired and discovered)
        private ArrayAdapter<String> mPairedDevicesArrayAdapter;
        /**
         * Starts empty and is filled only by onDeviceDiscovered callbacks during a scan.
         */
        private ArrayAdapter<String> mNewDevicesArrayAdapter;
        
    	/**
    	 * Runs from onCreate after setContentView, because it calls findViewById on the activity's
    	 * layout.
    	 */
    	public BTDevicesTab() {
    		// Create and register a BT device lister to handle BT devices
            BTDeviceLister lister = new BTDeviceLister(ConnectionListActivity.this);
            lister.addOnDeviceDiscoveredListener(this);
            lister.addOnDiscoveryFinishedListener(this);
            // Registering the listeners before addLister means no event from this lister can be
            // missed. addLister may also launch the Bluetooth activation screen.
            addLister(lister);

            // Initialize array adapters. One for already paired devices and
            // one for newly discovered devices
            mPairedDevicesArrayAdapter = new BTArrayAdapter(ConnectionListActivity.this, R.layout.connection_list_device_name);
            mNewDevicesArrayAdapter = new BTArrayAdapter(ConnectionListActivity.this, R.layout.connection_list_device_name);

            // Find and set up the ListView for paired devices
            ListView pairedListView = findViewById(R.id.paired_devices);
            pairedListView.setAdapter(mPairedDevicesArrayAdapter);
            pairedListView.setOnItemClickListener(mDeviceClickListener);

            // Find and set up the ListView for newly discovered devices
            ListView newDevicesListView = findViewById(R.id.new_devices);
            newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
            newDevicesListView.setOnItemClickListener(mDeviceClickListener);

            // Get a list of all paired devices (BT)
            ArrayList<String> devs = lister.getBondedDevices();
            // Bonded devices are known without scanning, so they are shown as soon as the screen
            // opens.
            for(String dev: devs) 
            	mPairedDevicesArrayAdapter.add(dev);

            // Show a placeholder if no device is paired
        	if(mPairedDevicesArrayAdapter.isEmpty()) {
        		String noDevices = getResources().getString(R.string.no_devices_paired);
                // The placeholder row is ignored by the click listener unless it happens to pass
                // ConnString.isValid.
                mPairedDevicesArrayAdapter.add(noDevices);
            } else {
            	// Show the paired device title
                findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            }

        }

        /**
         * Called by the lister when the scan ends.
         */
        public void onDiscoveryFinished() {
            // Finished with discovery -> 
        	// Turn off progress indicator 
            setProgressBarIndeterminateVisibility(false);
            setTitle(R.string.select_device_to_connect);

            // If no new device was found then show a "none found" message
            if(mNewDevicesArrayAdapter.isEmpty()) {
                // The "none found" row is added only when no device was reported during the scan.
                mNewDevicesArrayAdapter.add(getResources().getString(R.string.no_devices_found));
            }
        }

        // We found a new device (called each time a device is found)
	    public void onDeviceDiscovered(String connStr) {
	    	//... just add it to the list!
	        mNewDevicesArrayAdapter.add(connStr);
        }

        /**
         * BT ArrayAdapter to fill ListView
         */
        private class BTArrayAdapter 
         extends ArrayAdapter<String> {
        	
			public BTArrayAdapter(Context context, int textViewResourceId) {
				super(context, textViewResourceId);
			}
        	
	        /**
	         * Redirect getView to set the text in View          
	         */
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            // The parent adapter inflates or reuses the row from the layout id, and that
	            // layout must be a TextView for this cast to hold.
	            TextView view = (TextView) super.getView(position, convertView, parent);
	        	// Make sure it's a valid Bluetooth address and split address/name
	        	String connStr = getItem(position);
	        	String text = connStr;
	        	
	        	// Valid connection strings are split by ConnString.getBT and shown on two lines,
	        	// pair.first above pair.second; placeholder rows and other strings are shown
	        	// unchanged.
	        	if(ConnString.isValid(connStr)) {
		        	Pair<String, String> btAddress = ConnString.getBT(getItem(position));
		        	text = btAddress.first+"\n"+btAddress.second;
	        	}
	        	
	            view.setText(text);

	            return view;	            
	        }
        }
    }
    
}
