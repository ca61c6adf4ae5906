/*
 * Base class for device scanners. A subclass finds devices, reports each one through
 * sendDeviceDiscovered and the end of a scan through sendDiscoveryFinished, and the registered
 * listeners receive these calls. The caller first checks needsActivation, then calls startListing
 * and stopListing, and finally destroy.
 */
package com.garnenix.android.comm;

import android.content.Intent;

import java.util.HashSet;

/**
 * DeviceListers are responsible for discovering devices.
 * 
 * The class provides callbacks for two types of events:
 *
 * (1) onDeviceDiscovered 
 * (2) onDiscoveryFinished 
 */
public abstract class DeviceLister {

	/**
	 * Interface for device discovery callback
	 */
	public interface OnDeviceDiscoveredListener{
		/**
		 * Call when a device has been discovered
		 * @param connStr
		 */
		void onDeviceDiscovered(String connStr);		
		/**
		 * Call when the discovery process has finished
		 */
		void onDiscoveryFinished();
	}	
	
	/**
	 * List of listeners for onDeviceDiscovered event
	 */
	private HashSet<OnDeviceDiscoveredListener> mDevListeners = new HashSet<OnDeviceDiscoveredListener>();
	
	/**
	 * Add a listener
	 */
	public void addOnDeviceDiscoveredListener(OnDeviceDiscoveredListener ls) {
		// Listeners are kept in a HashSet, so adding the same listener twice registers it once,
		// and the order in which listeners are called is not fixed.
		mDevListeners.add(ls);
	}
	
	/**
	 * Interface for discovery finished callback
	 */
	public interface OnDiscoveryFinishedListener{
		/**
		 * Call when a device has been discovered
		 * @param connStr
		 */
		void onDeviceDiscovered(String connStr);		
		/**
		 * Call when the discovery process has finished
		 */
		void onDiscoveryFinished();
	}	
	
	/**
	 * List of listeners for onDiscoveryFinished event
	 */
	private HashSet<OnDiscoveryFinishedListener> mDisListeners = new HashSet<OnDiscoveryFinishedListener>();

	/**
	 * Kept separately from the discovered-device listeners, so one object registered in both sets
	 * gets only the event that matches each set.
	 */
	public void addOnDiscoveryFinishedListener(OnDiscoveryFinishedListener ls) {
		mDisListeners.add(ls);
	}
	
	/**
	 * Send catch-all event of discovered device to all registered listeners
	 * @param connStr - connection string
	 */
	protected void sendDeviceDiscovered(String connStr) {
		// Listeners are called on the thread of the subclass that reports the event, one after
		// another.
		for(OnDeviceDiscoveredListener ls: mDevListeners)
			ls.onDeviceDiscovered(connStr);
	}
	
	/**
	 * Send discovery finished event to all registered listeners
	 */
	protected void sendDiscoveryFinished() {

		// Every listener registered through addOnDiscoveryFinishedListener receives the
		// end-of-scan signal, whether or not it found any device.
		for(OnDiscoveryFinishedListener ls: mDisListeners)
			ls.onDiscoveryFinished();
	}

	/**
	 * Return a command to launch an activity to
	 * activate this particular comm mechanism if
	 * necessary.
	 */
	abstract public Intent needsActivation();
	
	/**
	 * Start listing devices.
	 * The actual scanning is done asynchronously.
	 */
	abstract public void startListing();
	
	/**
	 * Stop listing devices (if already inactive it does nothing)
	 */
	abstract public void stopListing();
	
	/**
	 * Destroy scanner device
	 */
	abstract public void destroy();
	
}
