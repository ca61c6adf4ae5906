/*
 * Tests the flow that connects the main screen to a meter, under Robolectric. Robolectric records
 * the activities an app starts instead of running them, so each test takes the pick intent that
 * Connect starts for a result, launches the device list with it through the host, and hands
 * results back by hand with receiveResult. The two Meter objects installed before each test decide
 * what the list can show, and some tests reinstall a smaller set. Asynchronous work is waited for
 * with host.run or host.await. The static connect helper is how other test classes reach a
 * connected main screen.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnenix.android.comm.ConnString;
import com.garnenix.android.comm.ConnectionListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import meterstub.AndroidHost;
import meterstub.Meter;
import meterstub.Meters;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppCase {
    /**
     * Of the two meters, only this one has true as its fourth argument, and it is the one expected
     * in the paired list before any scan.
     */
    private final Meter paired = new Meter("A1230001", "Paired meter", "00:11:22:33:44:01", true, 64);
    /**
     * This meter is expected only in the new-devices list, after the scan button is clicked.
     */
    private final Meter inRange = new Meter("A1230002", "Field meter", "00:11:22:33:44:02", false, 64);

    @Before
    public void setUp() {
        // Runs before every test; tests that call Meters.install again expect only the meters they
        // name there, as the placeholder test's empty paired list shows.
        Meters.install(paired, inRange);
    }


    @Test
    public void pickListsPairedAndFoundMetersAndReturnsTheTappedOne() {
        KT10MainActivity main = host.launch(KT10MainActivity.class, new Intent());
        main.findViewById(R.id.connect_btn).performClick();
        // Connect stays disabled while the pick is pending; the placeholder test checks that
        // backing out enables it again.
        assertFalse(main.findViewById(R.id.connect_btn).isEnabled());

        ShadowActivity shadowMain = Shadow.extract(main);
        // The pick intent is relaunched through the host because Robolectric only records it.
        Intent pick = shadowMain.getNextStartedActivityForResult().intent;
        ConnectionListActivity list = host.launch(ConnectionListActivity.class, pick);
        ListView pairedList = list.findViewById(R.id.paired_devices);
        ListView newList = list.findViewById(R.id.new_devices);
        // Before a scan, the paired list holds one row: the connection string of the paired meter.
        assertEquals(1, pairedList.getAdapter().getCount());
        assertEquals(ConnString.forBT("Paired meter", paired.address), pairedList.getAdapter().getItem(0));

        list.findViewById(R.id.button_scan).performClick();
        // Lets the work started by the scan run before the new-devices list is read.
        host.run();
        assertEquals(1, newList.getAdapter().getCount());
        String found = (String) newList.getAdapter().getItem(0);
        // The row shows the name and address on two lines, while the adapter item kept in found is
        // the connection string that is returned at the end.
        assertEquals("Field meter\n" + inRange.address,
                     ((TextView) newList.getAdapter().getView(0, null, newList)).getText().toString());

        newList.performItemClick(null, 0, 0);
        ShadowActivity shadowList = Shadow.extract(list);
        // Tapping a real row finishes the list with RESULT_OK and puts the tapped item in
        // EXTRA_CONNECTION_STRING.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowList.getResultCode());
        assertEquals(found, shadowList.getResultIntent().getStringExtra(ConnectionListActivity.EXTRA_CONNECTION_STRING));
    }

    @Test
    public void pairedMetersAreListedOnceBluetoothIsSwitchedOn() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        // Switching Bluetooth off before launch makes the list start ACTION_REQUEST_ENABLE for a
        // result.
        adapter.setEnabled(false);
        ConnectionListActivity list = host.launch(ConnectionListActivity.class, new Intent());
        ShadowActivity shadowList = Shadow.extract(list);
        Intent enable = shadowList.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        ListView pairedList = list.findViewById(R.id.paired_devices);
        // While Bluetooth is off, the paired list holds one placeholder row with the
        // no_devices_paired text and no meter.
        assertEquals(list.getString(R.string.no_devices_paired), pairedList.getAdapter().getItem(0));

        // Bluetooth is switched on before the RESULT_OK for the enable request is delivered, so
        // the list finds the paired meter when it reacts to that result.
        adapter.setEnabled(true);
        shadowList.receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(1, pairedList.getAdapter().getCount());
        assertEquals(ConnString.forBT("Paired meter", paired.address), pairedList.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, list.findViewById(R.id.title_paired_devices).getVisibility());
    }

    @Test
    public void placeholderRowReturnsNothingAndBackingOutReenablesConnect() {
        // With only the unpaired meter installed, the paired list shows just its placeholder row.
        Meters.install(inRange);
        KT10MainActivity main = host.launch(KT10MainActivity.class, new Intent());
        main.findViewById(R.id.connect_btn).performClick();
        ShadowActivity shadowMain = Shadow.extract(main);
        Intent pick = shadowMain.getNextStartedActivityForResult().intent;
        ConnectionListActivity list = host.launch(ConnectionListActivity.class, pick);

        ListView pairedList = list.findViewById(R.id.paired_devices);
        assertEquals(list.getString(R.string.no_devices_paired), pairedList.getAdapter().getItem(0));
        pairedList.performItemClick(null, 0, 0);
        // The placeholder row is not a meter, so tapping it must not finish the list.
        assertFalse(list.isFinishing());

        list.onBackPressed();
        ShadowActivity shadowList = Shadow.extract(list);
        assertEquals(Activity.RESULT_CANCELED, shadowList.getResultCode());
        // The cancelled result is passed to the main screen by hand; receiving it is what is
        // expected to enable Connect again.
        shadowMain.receiveResult(pick, shadowList.getResultCode(), shadowList.getResultIntent());
        assertTrue(main.findViewById(R.id.connect_btn).isEnabled());
    }

    @Test
    public void connectShowsTheMeterConnectedAndStoresItsRowThenDisconnect() {
        KT10MainActivity main = connect(host, paired);

        assertEquals("Device Paired meter connected",
                     ((TextView) main.findViewById(R.id.text_status)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.disconnect_btn).getVisibility());
        assertTrue(main.findViewById(R.id.scanner_btn).isEnabled());
        // Connecting is expected to store a device row under the meter's serial, with type KT10v2.
        KTXXDatabase db = new KTXXDatabase(main, Database.Access.READ);
        KTXXDatabase.DeviceInfo info = db.deviceInfo(paired.serial);
        db.close();
        assertNotNull(info);
        assertEquals(KTXXDatabase.DeviceType.KT10v2, info.type);

        main.findViewById(R.id.disconnect_btn).performClick();
        // Waits up to 5000 ms until the meter is no longer linked and Connect is shown again; both
        // must hold.
        host.await("disconnect", () -> !paired.linked()
                && main.findViewById(R.id.connect_btn).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, main.findViewById(R.id.disconnect_btn).getVisibility());
        assertFalse(main.findViewById(R.id.scanner_btn).isEnabled());
        // After disconnecting, CommService must hold no client for the meter's connection string.
        assertNull(host.service(com.garnenix.android.comm.CommService.class).client(
                ConnString.forBT(paired.name, paired.address)));
    }

    @Test
    public void aMeterThatCannotBeReachedLeavesTheScreenDisconnected() {
        Meters.install(paired);
        // This meter is never passed to Meters.install, so a connection to it cannot succeed.
        Meter away = new Meter("A1230003", "Away meter", "00:11:22:33:44:03", true, 64);
        KT10MainActivity main = host.launch(KT10MainActivity.class, new Intent());
        main.findViewById(R.id.connect_btn).performClick();
        ShadowActivity shadowMain = Shadow.extract(main);
        Intent pick = shadowMain.getNextStartedActivityForResult().intent;
        // The pick result is delivered straight away, without opening the list, naming the meter
        // that cannot be reached.
        shadowMain.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(
                ConnectionListActivity.EXTRA_CONNECTION_STRING, ConnString.forBT(away.name, away.address)));

        // Connect is enabled again once the attempt has failed; the test waits up to 5000 ms for
        // that.
        host.await("connect failed", () -> main.findViewById(R.id.connect_btn).isEnabled(), 5000);
        assertEquals(main.getString(R.string.no_connect_device),
                     ((TextView) main.findViewById(R.id.text_status)).getText().toString());
        assertFalse(main.findViewById(R.id.scanner_btn).isEnabled());
    }

    // Connects the main screen to the meter as its user does: Connect, then the meter's row
    static KT10MainActivity connect(AndroidHost host, Meter meter) {
        KT10MainActivity main = host.launch(KT10MainActivity.class, new Intent());
        main.findViewById(R.id.connect_btn).performClick();
        ShadowActivity shadowMain = Shadow.extract(main);
        Intent pick = shadowMain.getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra(ConnectionListActivity.EXTRA_CONNECTION_STRING,
                                              ConnString.forBT(meter.name, meter.address));
        // The chosen meter's connection string goes back as the pick result, and the recorded
        // started activities are cleared afterwards so that later peekNextStartedActivity or
        // launchStarted calls see only what the app starts next.
        shadowMain.receiveResult(pick, Activity.RESULT_OK, result);
        ((ShadowApplication) Shadow.extract(main.getApplication())).clearNextStartedActivities();
        // The Disconnect button becomes visible only once the connection is made, so waiting for
        // it (up to 5000 ms) is how the helper knows it is connected.
        host.await("connection", () -> main.findViewById(R.id.disconnect_btn).getVisibility() == View.VISIBLE, 5000);
        return main;
    }
}
