/*
 * Builds a two-tab browser of a device's stored records: one tab hosts the scanner browser, the
 * other the measures browser. Both child activities get the device id and connection string from
 * this activity's intent, and the title shows part of the serial plus an active mark when a
 * connection string is present.
 */
package com.garnenix.android.kt10;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Show extracted database records of KT-10 S/C.
 *
 */
public class KT10LogBrowser extends TabActivity {
	public static final String EXTRA_DEVICE_SERIAL = "com.garnenix.android.kt10.logbrowser.extra.DEVICE_SERIAL";
	public static final String EXTRA_DEVICE_ID = "com.garnenix.android.kt10.logbrowser.extra.DEVICE_ID";
	public static final String EXTRA_CONNECTION_STRING = "com.garnenix.android.kt10.logbrowser.extra.CONNECTION_STRING";

	private static final String TAB_SCANNER = "scanner";
	private static final String TAB_MEASURE = "measure";

	TabHost mTabHost;

	/*
	 * Creates activity, sets content view
	 * and creates two separate activities,
	 * one for scanner and one for measures views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kt10_log_browser);
		mTabHost = getTabHost();
		// A missing id becomes -1 and is passed on unchanged to both tabs.
		long deviceId = getIntent().getLongExtra(EXTRA_DEVICE_ID, -1);
		String connStr = getIntent().getStringExtra(EXTRA_CONNECTION_STRING);
		String serial = getIntent().getStringExtra(EXTRA_DEVICE_SERIAL);

		Intent intent = new Intent(this, KT10ScannerBrowser.class);
		intent.putExtra(KT10ScannerBrowser.EXTRA_DEVICE_ID, deviceId);
		// The scanner tab receives a connection string only when one was supplied.
		if (connStr != null) {
			intent.putExtra(KT10ScannerBrowser.EXTRA_CONNECTION_STRING, connStr);
		}
		intent.putExtra(KT10ScannerBrowser.EXTRA_DEVICE_SERIAL, serial);

		TabHost.TabSpec spec = mTabHost.newTabSpec(TAB_SCANNER).
				setIndicator(getString(R.string.scanner)).
				setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent(this, KT10MeasuresBrowser.class);
		intent.putExtra(KT10MeasuresBrowser.EXTRA_DEVICE_ID, deviceId);
		if (connStr != null && connStr.length() > 0) {
			intent.putExtra(KT10MeasuresBrowser.EXTRA_CONNECTION_STRING, connStr);
		}

		spec = mTabHost.newTabSpec(TAB_MEASURE).
				setIndicator(getString(R.string.measure)).
				setContent(intent);
		mTabHost.addTab(spec);

		// The scanner tab is shown first whenever the browser opens.
		mTabHost.setCurrentTabByTag(TAB_SCANNER);

		intent = getIntent();
		if (intent != null) {
			String serialNo = intent.getStringExtra(EXTRA_DEVICE_SERIAL);
			String active = "";
			// A non-empty connection string means a live connection, which the title marks as
			// active.
			if (connStr != null && connStr.length() > 0) {
				active = "- Active";
			}
			// The serial must have at least 8 characters; characters at indexes 4 to 7 are shown,
			// and a shorter or missing serial throws.
			this.setTitle("measurements of KT-10 S/C " + serialNo.substring(4, 8) + active);
		}
	}
}
