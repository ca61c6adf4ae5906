/*
 * Tests the device browser. The first test copies the log of a connected meter into the database,
 * adds an older device by hand, and then checks the rows, the mark of the connected device,
 * deleting all of its records both here and on the meter, and the unbinding of a service when the
 * browser closes. The second test fills the database directly and checks that tapping a device
 * opens its logs in a tab host with a scanner tab and a measure tab. Each tab's content intent is
 * launched through the host to count its rows.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTabHost;

import meterstub.Measurement;
import meterstub.Meter;
import meterstub.Meters;

@RunWith(RobolectricTestRunner.class)
public class DevicesBrowserTest extends AppCase {



    @Test
    public void listsDevicesMarksTheConnectedOneAndDeletesItsRecordsHereAndOnTheMeter() {
        Meter meter = new Meter("A1230070", "Browse meter", "00:11:22:33:44:70", true, 64);
        // The meter holds two single records and one scan; the slot of the first record names the
        // file that is expected to be deleted from the meter.
        int slot = meter.store(Measurement.single(2026, 7, 1, 9, 0, 1f, 2f));
        meter.store(Measurement.single(2026, 7, 1, 9, 1, 1f, 2f));
        meter.store(Measurement.scan(2026, 7, 1, 9, 2, new float[] {1}, new float[] {2}));
        Meters.install(meter);
        KT10MainActivity main = ConnectTest.connect(host, meter);
        KTXXDatabase db = new KTXXDatabase(main, Database.Access.READ_WRITE);
        // Waits up to 20000 ms until all three of the meter's records are copied into measures.
        host.await("log copied", () -> Tasks.count(db, "SELECT COUNT(*) FROM measures") == 3, 20000);
        // Drains the remaining tasks before rows are added by hand, so that they do not interleave
        // with the copy.
        Tasks.drain(host);
        long older = Logs.device(db, "51230071");
        // Gives the older device one single record, so its row counts 1 measurement.
        Logs.single(db, older, 0, Logs.entry(1, 2025, 1, 1, 9, 0), 1f, 0f, 1, false, false);

        main.findViewById(R.id.browse_btn).performClick();
        KT10DevicesBrowser browser = host.launchStarted(KT10DevicesBrowser.class);
        ListView list = browser.getListView();
        assertEquals(2, list.getAdapter().getCount());
        View olderRow = list.getAdapter().getView(0, null, list);
        // The row shows the last four characters of the serial: 51230071 gives 0071, and A1230070
        // gives 0070.
        assertEquals("0071", ScannerBrowserTest.text(olderRow, R.id.serial_no_item));
        assertEquals("KT-10", ScannerBrowserTest.text(olderRow, R.id.dev_type_item));
        assertEquals(" 1 ", ScannerBrowserTest.text(olderRow, R.id.num_meas_item));
        View meterRow = list.getAdapter().getView(1, null, list);
        // Only the connected meter's row gets the " - Active" suffix and a background.
        assertEquals("0070 - Active", ScannerBrowserTest.text(meterRow, R.id.serial_no_item));
        assertNotNull(meterRow.getBackground());
        // Reusing the marked row as convertView for position 0 checks that a recycled row drops
        // the background.
        assertNull(list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list).getBackground());
        assertEquals("KT-10 S/C", ScannerBrowserTest.text(meterRow, R.id.dev_type_item));
        assertEquals(" 2 ", ScannerBrowserTest.text(meterRow, R.id.num_meas_item));
        // Scans are counted in their own column, so the meter's three records show as 2
        // measurements and 1 scan.
        assertEquals(" 1 ", ScannerBrowserTest.text(meterRow, R.id.num_scan_item));

        // The cursor is kept so the test can check it is closed once the delete has swapped in a
        // new one.
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        browser.onContextItemSelected(MeasuresBrowserTest.menuItem(KT10DevicesBrowser.MENU_DEVICE_DELETE_ALL_ID, meterRow, 1));
        assertEquals(1, browser.getListView().getAdapter().getCount());
        assertTrue(shown.isClosed());
        // The record is also removed from the meter: for slot 1 the path checked is
        // meas/meas0001.dat.
        assertNull(meter.file("meas/meas000" + slot + ".dat"));
        // Only the older device's hand-added record remains.
        assertEquals(1, Tasks.count(db, "SELECT COUNT(*) FROM measures"));
        db.close();

        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        int bound = app.getBoundServiceConnections().size();
        host.close(browser);
        // Closing the browser is expected to release exactly one bound service connection.
        assertEquals(bound - 1, app.getBoundServiceConnections().size());
    }

    @Test
    public void aTappedDeviceOpensItsLogsInTwoTabs() {
        KTXXDatabase db = new KTXXDatabase(RuntimeEnvironment.getApplication(), Database.Access.READ_WRITE);
        long deviceId = Logs.device(db, "A1230072");
        Logs.single(db, deviceId, 0, Logs.entry(1, 2026, 2, 1, 9, 0), 1f, 2f, 1, false, false);
        Logs.scan(db, deviceId, 1, Logs.entry(2, 2026, 2, 1, 9, 5), new float[] {3}, new float[] {4});
        Logs.device(db, "A1230073");
        // A second device with no records, so the list has two rows; the one at position 0 is
        // expected to be A1230072.
        db.close();

        KT10DevicesBrowser browser = host.launch(KT10DevicesBrowser.class, new Intent());
        browser.getListView().performItemClick(null, 0, 0);
        KT10LogBrowser logs = host.launchStarted(KT10LogBrowser.class);
        // The title joins the device type with the last four characters of the serial.
        assertEquals("measurements of KT-10 S/C 0072", logs.getTitle().toString());

        ShadowTabHost tabs = Shadow.extract(logs.getTabHost());
        ShadowTabHost.ShadowTabSpec scannerTab = Shadow.extract(tabs.getSpecByTag("scanner"));
        ShadowTabHost.ShadowTabSpec measureTab = Shadow.extract(tabs.getSpecByTag("measure"));
        // The scanner tab is the one selected when the log browser opens.
        assertEquals("scanner", tabs.getCurrentTabSpec().getTag());

        KT10ScannerBrowser scans = host.launch(KT10ScannerBrowser.class, scannerTab.getContentAsIntent());
        assertEquals(1, ((ListView) scans.findViewById(android.R.id.list)).getAdapter().getCount());
        KT10MeasuresBrowser measures = host.launch(KT10MeasuresBrowser.class, measureTab.getContentAsIntent());
        // Each tab lists only its own kind of record: one scan and one single measurement.
        assertEquals(1, MeasuresBrowserTest.fragment(measures).getListView().getAdapter().getCount());
    }
}
