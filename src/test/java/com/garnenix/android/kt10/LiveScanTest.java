/*
 * Tests a live scan from start to end. A meter is set up with four kappa and sigma values and
 * connected through ConnectTest.connect. The scanner button then opens the graph activity, and a
 * note is added while the scan runs. The test waits for the scan to be copied into the database,
 * then checks the graphed values, that live mode has ended, that the note is tied to the stored
 * scan, and the stored sigma bytes.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;

import com.garnenix.android.graphics.GraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import java.nio.ByteBuffer;
import java.util.Arrays;

import meterstub.Meter;
import meterstub.Meters;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class LiveScanTest extends AppCase {
    private final Meter meter = new Meter("A1230020", "Scan meter", "00:11:22:33:44:20", true, 64);

    @Before
    public void setUp() {
        Meters.install(meter);
    }


    @Test
    public void scannerButtonRunsALiveScanThatIsGraphedAndCopiedIn() {
        meter.setLiveScan(new float[] {0.5f, 1.5f, 2.5f, 1.0f}, new float[] {5, 15, 25, 10}, 1);
        meter.setScanTiming(3000, 20);
        KT10MainActivity main = ConnectTest.connect(host, meter);

        main.findViewById(R.id.scanner_btn).performClick();
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // Waits up to 5000 ms until the scanner button has started an activity, then launches it.
        host.await("graph opened", () -> app.peekNextStartedActivity() != null, 5000);
        KT10GraphActivity graph = host.launchStarted(KT10GraphActivity.class);
        GraphView view = graph.findViewById(R.id.graph_view);

        TextNotesTest.note(host, graph, "start of vein", "");
        KTXXDatabase db = new KTXXDatabase(main, Database.Access.READ);
        // A note added while the scan is live is stored in text_notes_live_data.
        assertEquals(1, Tasks.count(db, "SELECT COUNT(*) FROM text_notes_live_data"));
        // Waits up to 20000 ms until the scan is copied into scanner_measures.
        host.await("scan copied in", () -> Tasks.count(db, "SELECT COUNT(*) FROM scanner_measures") == 1, 20000);

        assertEquals(Arrays.asList(0.5f, 1.5f, 2.5f, 1.0f), view.layer(0).data());
        assertEquals(Arrays.asList(5f, 15f, 25f, 10f), view.layer(1).data());
        assertNotNull(view.getTextOverlay(1));
        // Live mode is expected to be off once the scan has ended.
        assertFalse(org.robolectric.util.ReflectionHelpers.<Boolean>getField(view, "mLiveData"));
        // The note is expected to be tied to the stored scan through measure_id.
        host.await("live note kept", () -> Tasks.count(db, "SELECT COUNT(*) FROM text_notes JOIN scanner_measures "
                + "USING (measure_id) WHERE text = 'start of vein'") == 1, 5000);
        Cursor c = db.query("SELECT sigma_data FROM scanner_sigma_measures", null);
        c.moveToFirst();
        ByteBuffer sigma = ByteBuffer.wrap(c.getBlob(0));
        // The blob is read in ByteBuffer's default big-endian order; offset 8 is the third float,
        // which is the sigma value 25.
        assertEquals(25f, sigma.getFloat(8), 0);
        c.close();
        db.close();
    }
}
