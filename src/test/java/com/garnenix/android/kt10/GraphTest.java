package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garnenix.android.graphics.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class GraphTest extends AppCase {



    @Test
    public void menuZoomsAutomaticallyAndRepositions() {
        KTXXDatabase db = new KTXXDatabase(RuntimeEnvironment.getApplication(), Database.Access.READ_WRITE);
        long deviceId = Logs.device(db, ScannerBrowserTest.SERIAL);
        Logs.scan(db, deviceId, 0, Logs.entry(1, 2026, 8, 1, 8, 0),
                new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, new float[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        db.close();
        KT10GraphActivity graph = TextNotesTest.openScan(host, ScannerBrowserTest.browse(deviceId));
        GraphView view = graph.findViewById(R.id.graph_view);

        RoboMenu menu = new RoboMenu(graph);
        assertTrue(graph.onCreateOptionsMenu(menu));
        assertEquals("Automatic zoom", menu.getItem(0).getTitle().toString());
        assertEquals("Reposition", menu.getItem(1).getTitle().toString());
        ShadowActivity shadowGraph = Shadow.extract(graph);

        assertEquals(5f, (float) ReflectionHelpers.getField(view, "mCenterItem"), 0);
        for (int i = 0; i < 10; i++)
            view.layer(0).add(i);
        assertTrue(shadowGraph.clickMenuItem(menu.getItem(1).getItemId()));
        assertEquals(10f, (float) ReflectionHelpers.getField(view, "mCenterItem"), 0);

        view.setMaxValueManually(4f);
        assertEquals(4f, (float) ReflectionHelpers.getField(view, "mMaxManually"), 0);
        assertTrue(shadowGraph.clickMenuItem(menu.getItem(0).getItemId()));
        assertEquals(-1f, (float) ReflectionHelpers.getField(view, "mMaxManually"), 0);
        assertFalse(graph.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(99)));
    }

    @Test
    public void debugHandlersClearWipeAndOpenTheTestGraph() {
        KTXXDatabase db = new KTXXDatabase(RuntimeEnvironment.getApplication(), Database.Access.READ_WRITE);
        long deviceId = Logs.device(db, "A1230080");
        Logs.single(db, deviceId, 0, Logs.entry(1, 2026, 8, 1, 8, 0), 1f, 2f, 1, false, false);
        KT10MainActivity main = host.launch(KT10MainActivity.class, new Intent());

        main.clearLogs(main.findViewById(R.id.debug_clear_btn));
        assertEquals(0, Tasks.count(db, "SELECT COUNT(*) FROM devices"));
        assertEquals(0, Tasks.count(db, "SELECT COUNT(*) FROM measures"));

        deviceId = Logs.device(db, "A1230080");
        Logs.single(db, deviceId, 0, Logs.entry(1, 2026, 8, 1, 8, 0), 1f, 2f, 1, false, false);
        main.wipeDatabase(main.findViewById(R.id.debug_wipe_btn));
        assertEquals(0, Tasks.count(db, "SELECT COUNT(*) FROM devices"));
        assertEquals(0, Tasks.count(db, "SELECT COUNT(*) FROM single_measures"));
        assertTrue(Logs.device(db, "A1230081") > 0);
        db.close();

        main.testGraph(main.findViewById(R.id.debug_graph));
        KT10GraphActivity graph = host.launchStarted(KT10GraphActivity.class);
        GraphView view = graph.findViewById(R.id.graph_view);
        assertEquals("Live measurement", graph.getTitle().toString());
        assertEquals(2, view.numLayers());
        assertEquals(graph.getString(R.string.susc), view.layer(0).name());
        assertEquals(graph.getString(R.string.cond), view.layer(1).name());
    }
}
