/*
 * Tests the measures browser, whose list lives in a fragment. Each test gets its own database
 * handle and device A1230050, opened in setUp and closed in closeDatabase, and adds single records
 * through Logs. It checks how rows show units, the pin, voice notes, month headers and the
 * averages of records that share an avgId, and that a context-menu delete removes a row from the
 * list and from the database. browse, fragment and menuItem are static so other test classes can
 * reuse them.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;


@RunWith(RobolectricTestRunner.class)
public class MeasuresBrowserTest extends AppCase {
    private KTXXDatabase db;
    private long deviceId;

    @Before
    public void setUp() {
        db = new KTXXDatabase(RuntimeEnvironment.getApplication(), Database.Access.READ_WRITE);
        deviceId = Logs.device(db, "A1230050");
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    static Intent browse(long deviceId) {
        // The device id extra is what tells the browser whose records to list.
        return new Intent(RuntimeEnvironment.getApplication(), KT10MeasuresBrowser.class)
                .putExtra(KT10MeasuresBrowser.EXTRA_DEVICE_ID, deviceId);
    }

    // The context menu's item, chosen on the given row
    static KT10MeasuresBrowser.KT10MeasuresBrowserFragment fragment(KT10MeasuresBrowser browser) {
        // Looks the fragment up by its layout id, measures_fragment.
        return (KT10MeasuresBrowser.KT10MeasuresBrowserFragment)
                browser.getSupportFragmentManager().findFragmentById(R.id.measures_fragment);
    }

    /**
     * Wraps the row and position in an AdapterContextMenuInfo with id 0, which the context-menu
     * handlers read to know which row was chosen.
     */
    static RoboMenuItem menuItem(int id, View row, int position) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void rowsShowUnitsPinMonthHeadersAndGroupAverages() {
        // The first three records share avgId 1 and fall on one day in the same month; the second
        // has a voice note and the third is pinned.
        Logs.single(db, deviceId, 0, Logs.entry(1, 2026, 3, 2, 9, 0), 1f, 10f, 1, false, false);
        Logs.single(db, deviceId, 1, Logs.entry(2, 2026, 3, 2, 9, 5), 2f, 20f, 1, false, true);
        Logs.single(db, deviceId, 2, Logs.entry(3, 2026, 3, 2, 9, 10), 3f, 30f, 1, true, false);
        com.garnenix.android.comm.mxx.M21Protocol.MeasLogEntry e = Logs.entry(4, 2026, 4, 1, 9, 0);
        // Set to 1 so the fourth row is expected to show its kappa as a percentage, under its own
        // month header and alone in avgId 2.
        e.useConcSusc = 1;
        Logs.single(db, deviceId, 3, e, 4f, 150f, 2, false, false);

        KT10MeasuresBrowser browser = host.launch(KT10MeasuresBrowser.class, browse(deviceId));
        ListView list = fragment(browser).getListView();
        assertEquals(4, list.getAdapter().getCount());

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("March 2026", ScannerBrowserTest.text(first, R.id.header_item));
        // The expected texts keep three significant digits: 1.00 and 10.0 here, and 150 for the
        // fourth row.
        assertEquals("1.00 10-3SI", ScannerBrowserTest.text(first, R.id.kappa_item));
        assertEquals("10.0 S.m-1", ScannerBrowserTest.text(first, R.id.sigma_item));
        assertEquals(View.GONE, first.findViewById(R.id.pin_item).getVisibility());
        // The first row has no average block; in avgId 1 only the third row carries one.
        assertNull(first.findViewById(R.id.measures_avg_root));
        assertFalse(first.findViewById(R.id.play_voice_note_btn).isEnabled());
        assertTrue(list.getAdapter().getView(1, null, list).findViewById(R.id.play_voice_note_btn).isEnabled());

        View third = list.getAdapter().getView(2, null, list);
        // The third row is in the same month as the row above it, so its header is hidden.
        assertEquals(View.GONE, third.findViewById(R.id.header_item).getVisibility());
        assertEquals(View.VISIBLE, third.findViewById(R.id.pin_item).getVisibility());
        assertEquals("2.00 10-3SI", ScannerBrowserTest.text(third, R.id.kappa_avg_item));
        // The average of kappas 1, 2 and 3 is 2.00; the expected error 1.00 equals both the sample
        // standard deviation and half the range of those values, and sigma gives 20.0 and 10.0 the
        // same way.
        assertEquals("+/- 1.00", ScannerBrowserTest.text(third, R.id.kappa_err_item));
        assertEquals("20.0 S.m-1", ScannerBrowserTest.text(third, R.id.sigma_avg_item));
        assertEquals("+/- 10.0", ScannerBrowserTest.text(third, R.id.sigma_err_item));

        View fourth = list.getAdapter().getView(3, null, list);
        assertEquals("April 2026", ScannerBrowserTest.text(fourth, R.id.header_item));
        assertEquals("Susc: 4.00 %", ScannerBrowserTest.text(fourth, R.id.kappa_item));
        assertEquals("150 S.m-1", ScannerBrowserTest.text(fourth, R.id.sigma_item));
        // A group of one record shows no average block.
        assertNull(fourth.findViewById(R.id.measures_avg_root));
    }

    @Test
    public void contextMenuDeletesARecordAndAnEmptyLogListsNothing() {
        KT10MeasuresBrowser empty = host.launch(KT10MeasuresBrowser.class, browse(deviceId));
        // A device with no records lists no rows.
        assertEquals(0, fragment(empty).getListView().getAdapter().getCount());

        Logs.single(db, deviceId, 0, Logs.entry(1, 2026, 3, 2, 9, 0), 1f, 10f, 1, false, false);
        // The two records have different avgIds, so neither row carries an average block.
        Logs.single(db, deviceId, 1, Logs.entry(2, 2026, 3, 2, 9, 5), 2f, 20f, 2, false, false);
        KT10MeasuresBrowser browser = host.launch(KT10MeasuresBrowser.class, browse(deviceId));
        ListView list = fragment(browser).getListView();
        fragment(browser).onContextItemSelected(menuItem(KT10MeasuresBrowser.MENU_RECORD_DELETE_ID,
                list.getAdapter().getView(0, null, list), 0));
        // Lets the delete finish before the list and the table are checked.
        host.run();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, Tasks.count(db, "SELECT COUNT(*) FROM single_measures"));
        // The row left is the second record, with kappa 2.
        assertEquals("2.00 10-3SI", ScannerBrowserTest.text(list.getAdapter().getView(0, null, list), R.id.kappa_item));
    }
}
