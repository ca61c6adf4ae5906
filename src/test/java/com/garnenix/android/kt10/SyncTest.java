/*
 * Checks that connecting copies a meter's log into KTXXDatabase, and that a later connect drops
 * the entries erased on the meter meanwhile. The meter is installed in setUp and gets two single
 * measures and two scans, each scan with a note at position 2. ConnectTest.connect starts the
 * connection, and host.await then polls the database until the copy is complete. After its rows
 * are checked, the test disconnects, erases one slot, connects again and waits for the measure
 * count to fall.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import meterstub.Measurement;
import meterstub.Meter;
import meterstub.Meters;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppCase {
    /**
     * Built with the same constructor as in OlderMeterTest; there the last argument is reported as
     * maxStoredMeas.
     */
    private final Meter meter = new Meter("A1230010", "Sync meter", "00:11:22:33:44:10", true, 64);

    @Before
    public void setUp() {
        Meters.install(meter);
    }


    @Test
    public void connectCopiesTheLogAndDropsEntriesErasedOnTheMeter() {
        Measurement single = Measurement.single(2026, 3, 14, 10, 15, 1.25f, 12.5f);
        single.pin = true;
        single.avgGroup = 4;
        // store returns the slot, which must come back as dev_fs_id and is the slot erased later.
        int singleSlot = meter.store(single);
        meter.store(Measurement.single(2026, 3, 14, 10, 16, 1.5f, 13f));
        // The trailing 2 is a button position, kept in Measurement.buttons; the note is also
        // placed at position 2.
        meter.store(Measurement.scan(2026, 3, 14, 11, 0, new float[] {1, 2, 3, 4}, new float[] {10, 20, 30, 40}, 2)
                .note(2, "quartz vein"));
        // a second scan with a note at the same position
        meter.store(Measurement.scan(2026, 3, 14, 11, 5, new float[] {5, 6}, new float[] {50, 60}, 2)
                .note(2, "calcite"));

        KT10MainActivity main = ConnectTest.connect(host, meter);
        KTXXDatabase db = new KTXXDatabase(main, Database.Access.READ);
        // The copy is complete when there are 4 measures and 2 notes with text; the limit is 20000
        // ms.
        host.await("log copied", () -> Tasks.count(db, "SELECT COUNT(*) FROM measures") == 4
                && Tasks.count(db, "SELECT COUNT(*) FROM text_notes WHERE text IS NOT NULL") == 2, 20000);

        // Ordering by date puts the earlier single first, the one with pin and avgGroup set.
        Cursor c = db.query("SELECT kappa, sigma, pin, avg_id, dev_fs_id FROM single_measures "
                + "JOIN measures ON measures._id = measure_id ORDER BY date", null);
        c.moveToFirst();
        assertEquals(1.25f, c.getFloat(0), 0);
        assertEquals(12.5f, c.getFloat(1), 0);
        assertEquals(1, c.getInt(2));
        assertEquals(4, c.getInt(3));
        assertEquals(singleSlot, c.getInt(4));
        c.close();

        // The join gives one row per scan that has a note, ordered by measure_id, so the quartz
        // vein scan comes first.
        c = db.query("SELECT measure_time, kappa_data, text, trigger_pos FROM scanner_measures "
                + "JOIN scanner_kappa_measures USING (measure_id) JOIN text_notes USING (measure_id) ORDER BY measure_id", null);
        c.moveToFirst();
        // measure_time is 4, the number of samples in the first scan.
        assertEquals(4, c.getInt(0));
        // kappa_data is a blob of floats, read here in ByteBuffer's default big-endian order.
        ByteBuffer kappa = ByteBuffer.wrap(c.getBlob(1));
        assertArrayEquals(new float[] {1, 2, 3, 4},
                new float[] {kappa.getFloat(), kappa.getFloat(), kappa.getFloat(), kappa.getFloat()}, 0);
        assertEquals("quartz vein", c.getString(2));
        assertEquals(2, c.getInt(3));
        c.moveToNext();
        assertEquals("calcite", c.getString(2));
        c.close();
        // Lets queued background tasks finish before the disconnect.
        Tasks.drain(host);

        main.findViewById(R.id.disconnect_btn).performClick();
        host.await("disconnect", () -> main.findViewById(R.id.connect_btn).getVisibility() == View.VISIBLE, 5000);
        meter.erase(singleSlot);
        ConnectTest.connect(host, meter);
        // Erasing one slot of four should leave 3 measures after the second sync.
        host.await("erased entry removed", () -> Tasks.count(db, "SELECT COUNT(*) FROM measures") == 3, 20000);
        assertEquals(0, Tasks.count(db, "SELECT COUNT(*) FROM single_measures WHERE kappa = 1.25"));
        db.close();
    }
}
