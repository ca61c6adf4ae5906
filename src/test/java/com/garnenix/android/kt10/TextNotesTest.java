/*
 * Checks text notes on scan graphs: on a stored scan a note is saved, drawn, replaced by a second
 * note and left alone on cancel, and on a connected meter's scan it is written to that scan's aux
 * file. note drives one round of the editor: a long tap makes the graph start KT10AddTextNote for
 * a result, the test launches the editor from that intent, checks its draft, adds or cancels, and
 * passes the result back to the graph by hand. openScan opens the first row of a scanner browser
 * and returns the graph it starts.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garnenix.android.comm.ConnString;
import com.garnenix.android.graphics.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import meterstub.AndroidHost;
import meterstub.Measurement;
import meterstub.Meter;
import meterstub.Meters;

@RunWith(RobolectricTestRunner.class)
public class TextNotesTest extends AppCase {



    // Long tap on the graph, then the editor's answer: the text added, or null to cancel
    static void note(AndroidHost host, KT10GraphActivity graph, String text, String expectedDraft) {
        Logs.longTap(graph.findViewById(R.id.graph_view));
        ShadowActivity shadowGraph = Shadow.extract(graph);
        // Robolectric only records the started-for-result intent, so the editor is launched from
        // it here.
        Intent request = shadowGraph.getNextStartedActivityForResult().intent;
        KT10AddTextNote editor = host.launch(KT10AddTextNote.class, request);
        EditText edit = editor.findViewById(R.id.edit_note);
        // The editor opens prefilled with the scan's current note text, or empty when it has none.
        assertEquals(expectedDraft, edit.getText().toString());
        if (text != null) {
            edit.setText(text);
            editor.findViewById(R.id.button_add_text_note).performClick();
        } else {
            editor.findViewById(R.id.button_cancel).performClick();
        }
        ShadowActivity shadowEditor = Shadow.extract(editor);
        // Results are not delivered on their own; receiveResult gives the graph the editor's
        // result code and intent, and run lets the graph act on it.
        shadowGraph.receiveResult(request, shadowEditor.getResultCode(), shadowEditor.getResultIntent());
        host.run();
    }

    static KT10GraphActivity openScan(AndroidHost host, Intent browse) {
        KT10ScannerBrowser browser = host.launch(KT10ScannerBrowser.class, browse);
        ListView list = browser.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        return host.launchStarted(KT10GraphActivity.class);
    }

    @Test
    public void noteOnAStoredScanIsDrawnStoredReplacedAndCancelAddsNothing() {
        KTXXDatabase db = new KTXXDatabase(RuntimeEnvironment.getApplication(), Database.Access.READ_WRITE);
        long deviceId = Logs.device(db, ScannerBrowserTest.SERIAL);
        long measureId = Logs.scan(db, deviceId, 0, Logs.entry(1, 2026, 5, 1, 8, 0),
                new float[] {1, 2, 3, 4, 5, 6}, new float[] {1, 2, 3, 4, 5, 6});
        KT10GraphActivity graph = openScan(host, ScannerBrowserTest.browse(deviceId));
        GraphView view = graph.findViewById(R.id.graph_view);

        note(host, graph, "quartz", "");
        List<KTXXDatabase.TextNote> notes = db.getTextNotes(measureId);
        assertEquals(1, notes.size());
        assertEquals("quartz", notes.get(0).text);
        // The position comes from where the long tap lands, so it is read back from the database
        // and not fixed.
        int pos = notes.get(0).triggerPos;
        assertEquals("quartz", view.getTextOverlay(pos).text());

        // A second note on the same scan replaces the first, so there is still exactly one note.
        note(host, graph, "calcite", "quartz");
        notes = db.getTextNotes(measureId);
        assertEquals(1, notes.size());
        assertEquals("calcite", notes.get(0).text);

        // A null text presses cancel, which must leave the stored note unchanged.
        note(host, graph, null, "calcite");
        assertEquals(1, db.getTextNotes(measureId).size());
        assertEquals("calcite", db.getTextNotes(measureId).get(0).text);
        db.close();
    }

    @Test
    public void noteOnAConnectedMetersScanReachesItsAuxFile() {
        Meter meter = new Meter("A1230040", "Note meter", "00:11:22:33:44:40", true, 64);
        int slot = meter.store(Measurement.scan(2026, 5, 2, 8, 0, new float[] {1, 2, 3}, new float[] {4, 5, 6}));
        Meters.install(meter);
        KT10MainActivity main = ConnectTest.connect(host, meter);
        KTXXDatabase db = new KTXXDatabase(main, Database.Access.READ);
        // Waits until the scan has been copied, so that the device row exists and its id can be
        // looked up.
        host.await("scan copied", () -> Tasks.count(db, "SELECT COUNT(*) FROM scanner_measures") == 1, 20000);
        long deviceId = db.deviceInfo(meter.serial).id;
        db.close();

        // The connection string tells the browser the meter is connected, so a note added on the
        // graph is also sent to the meter.
        Intent browse = ScannerBrowserTest.browse(deviceId).putExtra(KT10ScannerBrowser.EXTRA_CONNECTION_STRING,
                ConnString.forBT(meter.name, meter.address));
        browse.putExtra(KT10ScannerBrowser.EXTRA_DEVICE_SERIAL, meter.serial);
        KT10GraphActivity graph = openScan(host, browse);
        // The aux file name is built from the scan's slot, and there is no such file before a note
        // is added.
        assertNull(meter.file("aux/aux000" + slot + ".dat"));
        // 100 characters, 200 bytes: the record keeps the first 140 bytes
        note(host, graph, "\u00e4".repeat(100), "");
        // 144 bytes: two 2-byte fields followed by the 140 text bytes.
        host.await("note sent", () -> meter.file("aux/aux000" + slot + ".dat") != null
                && meter.file("aux/aux000" + slot + ".dat").length == 144, 10000);

        ByteBuffer aux = ByteBuffer.wrap(meter.file("aux/aux000" + slot + ".dat"));
        aux.getShort();
        // The second short holds the stored text length, 140.
        assertEquals(140, aux.getShort());
        // Each character takes 2 bytes in UTF-8, so 140 bytes decode to exactly 70 whole
        // characters.
        assertEquals("\u00e4".repeat(70), new String(aux.array(), 4, 140, StandardCharsets.UTF_8));
    }
}
