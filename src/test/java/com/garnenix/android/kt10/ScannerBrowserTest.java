/*
 * Checks KT10ScannerBrowser against scans written straight into KTXXDatabase with the Logs
 * helpers, with no meter connected. Each test gets a READ_WRITE database and a device row in
 * setUp, and the database is closed after the test. The tests cover each row's summary values and
 * units, the graph and note that a tap opens, the empty view, percentages for concentration scans,
 * and deletion from the context menu. browse, text and SERIAL are package-visible so that
 * TextNotesTest can reuse them.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnenix.android.graphics.GraphView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class ScannerBrowserTest extends AppCase {
    /**
     * browse sends this serial as EXTRA_DEVICE_SERIAL, and setUp creates the device row under it,
     * so the browser and the stored rows name the same device.
     */
    static final String SERIAL = "A1230030";
    private KTXXDatabase db;
    private long deviceId;

    @Before
    public void setUp() {
        db = new KTXXDatabase(RuntimeEnvironment.getApplication(), Database.Access.READ_WRITE);
        // The returned row id is what browse passes as EXTRA_DEVICE_ID.
        deviceId = Logs.device(db, SERIAL);
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    static Intent browse(long deviceId) {
        return new Intent(RuntimeEnvironment.getApplication(), KT10ScannerBrowser.class)
                .putExtra(KT10ScannerBrowser.EXTRA_DEVICE_ID, deviceId)
                .putExtra(KT10ScannerBrowser.EXTRA_DEVICE_SERIAL, SERIAL);
    }

    @Test
    public void listsEachScanAndATapShowsItsGraphWithItsNotes() {
        // Row 0 summary: kappa average (1+2+6)/3 = 3.00 and maximum 6.00; sigma average
        // (10+40+100)/3 = 50.0 and maximum 100; the duration is 3, the number of samples.
        Logs.scan(db, deviceId, 0, Logs.entry(1, 2026, 4, 2, 9, 0), new float[] {1, 2, 6}, new float[] {10, 40, 100});
        // The returned measure id ties the text note below to this scan, which is row 1 and
        // averages (0.5+0.25)/2 = 0.375.
        long second = Logs.scan(db, deviceId, 1, Logs.entry(2, 2026, 4, 3, 9, 0), new float[] {0.5f, 0.25f}, new float[] {8, 4});
        KTXXDatabase.TextNote note = new KTXXDatabase.TextNote();
        note.measureId = second;
        // A trigger position of 1 puts the note on the graph's text overlay at index 1.
        note.triggerPos = 1;
        note.text = "contact";
        db.addTextNote(note);

        KT10ScannerBrowser browser = host.launch(KT10ScannerBrowser.class, browse(deviceId));
        ListView list = browser.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Avg: 3.00 10-3SI", text(row, R.id.average_kappa_item));
        assertEquals("Max: 6.00 10-3SI", text(row, R.id.max_kappa_item));
        assertEquals("Avg: 50.0 S.m-1", text(row, R.id.average_sigma_item));
        assertEquals("Max: 100 S.m-1", text(row, R.id.max_sigma_item));
        assertEquals("Duration: 3", text(row, R.id.duration_item));
        row = list.getAdapter().getView(1, null, list);
        assertEquals("Avg: 0.375 10-3SI", text(row, R.id.average_kappa_item));

        // The click makes the browser start KT10GraphActivity, and launchStarted fails unless that
        // is the next started activity; layer 0 then holds the kappa samples and layer 1 the sigma
        // samples.
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        KT10GraphActivity graph = host.launchStarted(KT10GraphActivity.class);
        GraphView view = graph.findViewById(R.id.graph_view);
        assertEquals(Arrays.asList(0.5f, 0.25f), view.layer(0).data());
        assertEquals(Arrays.asList(8f, 4f), view.layer(1).data());
        assertNotNull(view.getTextOverlay(1));
        assertEquals("contact", view.getTextOverlay(1).text());
    }

    @Test
    public void concentrationsShowAsPercentAndAnEmptyLogSaysSo() {
        // Launched before any scan is stored, so the list is empty and empty_item is visible.
        KT10ScannerBrowser empty = host.launch(KT10ScannerBrowser.class, browse(deviceId));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_item).getVisibility());

        com.garnenix.android.comm.mxx.M21Protocol.MeasLogEntry e = Logs.entry(3, 2026, 4, 4, 9, 0);
        // useConcSusc = 1 turns the kappa values into percentages, (20+30)/2 = 25.0 %, while sigma
        // keeps S.m-1 at (1+3)/2 = 2.0.
        e.useConcSusc = 1;
        Logs.scan(db, deviceId, 2, e, new float[] {20, 30}, new float[] {1, 3});
        KT10ScannerBrowser browser = host.launch(KT10ScannerBrowser.class, browse(deviceId));
        ListView list = browser.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Avg: 25.0 %", text(row, R.id.average_kappa_item));
        assertEquals("Avg: 2.0 S.m-1", text(row, R.id.average_sigma_item));
    }

    @Test
    public void contextMenuDeletesAScan() {
        Logs.scan(db, deviceId, 0, Logs.entry(1, 2026, 4, 2, 9, 0), new float[] {1}, new float[] {2});
        Logs.scan(db, deviceId, 1, Logs.entry(2, 2026, 4, 3, 9, 0), new float[] {3}, new float[] {4});
        KT10ScannerBrowser browser = host.launch(KT10ScannerBrowser.class, browse(deviceId));
        ListView list = browser.findViewById(android.R.id.list);
        // The context menu belongs to the fragment, so the selection is delivered to the fragment
        // directly.
        android.support.v4.app.Fragment fragment = browser.getSupportFragmentManager().findFragmentById(R.id.scanner_fragment);

        fragment.onContextItemSelected(MeasuresBrowserTest.menuItem(KT10ScannerBrowser.MENU_RECORD_DELETE_ID,
                list.getAdapter().getView(0, null, list), 0));
        // Runs the main looper so that the deletion has finished before the list is counted.
        host.run();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Avg: 3.00 10-3SI", text(list.getAdapter().getView(0, null, list), R.id.average_kappa_item));
        // The deleted scan's kappa row is gone from the table as well, not only from the list.
        assertEquals(1, Tasks.count(db, "SELECT COUNT(*) FROM scanner_kappa_measures"));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
