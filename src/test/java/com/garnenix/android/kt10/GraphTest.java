/*
 * Tests the graph screen: its options menu, multi-touch zoom, graph-only mode, the scaling of live
 * data, and the main screen's debug buttons that clear the database, wipe it and open a test
 * graph. Most tests open a stored scan of ten values through storedScanGraph. GraphView's internal
 * state is read and called with ReflectionHelpers by field and method name, so those names must
 * stay in step with the view. Two tests use native graphics mode so that drawing into a real
 * bitmap runs the view's layout.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.garnenix.android.graphics.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class GraphTest extends AppCase {



    // The graph of a stored scan of ten values
    private KT10GraphActivity storedScanGraph() {
        KTXXDatabase db = new KTXXDatabase(RuntimeEnvironment.getApplication(), Database.Access.READ_WRITE);
        long deviceId = Logs.device(db, ScannerBrowserTest.SERIAL);
        Logs.scan(db, deviceId, 0, Logs.entry(1, 2026, 8, 1, 8, 0),
                new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, new float[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        db.close();
        // Opens the scan through the scanner browser of the device, as TextNotesTest does.
        return TextNotesTest.openScan(host, ScannerBrowserTest.browse(deviceId));
    }

    @Test
    public void menuZoomsAutomaticallyAndRepositions() {
        KT10GraphActivity graph = storedScanGraph();
        GraphView view = graph.findViewById(R.id.graph_view);

        RoboMenu menu = new RoboMenu(graph);
        assertTrue(graph.onCreateOptionsMenu(menu));
        assertEquals("Automatic zoom", menu.getItem(0).getTitle().toString());
        assertEquals("Reposition", menu.getItem(1).getTitle().toString());
        ShadowActivity shadowGraph = Shadow.extract(graph);

        // The expected centre is 5 with the ten stored values, and 10 once ten more are added to
        // layer 0 and Reposition is clicked.
        assertEquals(5f, (float) ReflectionHelpers.getField(view, "mCenterItem"), 0);
        for (int i = 0; i < 10; i++)
            view.layer(0).add(i);
        assertTrue(shadowGraph.clickMenuItem(menu.getItem(1).getItemId()));
        assertEquals(10f, (float) ReflectionHelpers.getField(view, "mCenterItem"), 0);

        // A manual maximum of 4 is set first, so the test can see Automatic zoom reset it.
        view.setMaxValueManually(4f);
        assertEquals(4f, (float) ReflectionHelpers.getField(view, "mMaxManually"), 0);
        assertTrue(shadowGraph.clickMenuItem(menu.getItem(0).getItemId()));
        // -1 is the value expected once Automatic zoom has been chosen.
        assertEquals(-1f, (float) ReflectionHelpers.getField(view, "mMaxManually"), 0);
        // An item id the menu does not have is not handled.
        assertFalse(graph.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(99)));
    }

    /**
     * Raised by 20 ms for each event touch builds, so every event is later than the one before it.
     */
    private long mTime;

    // Fingers with the given ids, one above the other at x
    private MotionEvent touch(int action, int[] ids, float x, float... ys) {
        // ys must have at least as many values as ids; every finger gets pressure and size 1.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = ys[i];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        mTime += 20;
        // The down time is 0 and the event time is mTime; the remaining arguments are no meta or
        // button state, precision 1, device 0, no edge flags, a touchscreen source and no flags.
        return MotionEvent.obtain(0, mTime, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aThreeFingerPinchAndAVerticalZoomLeaveLaterRedrawsSteady() {
        GraphView view = storedScanGraph().findViewById(R.id.graph_view);
        float x = view.getWidth() / 2f;
        int[] three = {0, 1, 2};
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] {0}, x, 200));
        // The pointer index sits in the action's bits from 8 up, so (1 << 8) means the finger at
        // index 1 went down; (2 << 8) below means index 2.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), new int[] {0, 1}, x, 200, 600));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (2 << 8), three, x, 200, 600, 1000));
        // The outer fingers move 50 px apart on each step while the middle one stays, which is a
        // vertical pinch.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, three, x, 150, 600, 1050));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, three, x, 100, 600, 1100));
        // the middle finger lifts while the other two go on pinching
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), three, x, 100, 600, 1100));
        // After the pointer-up, the move carries only fingers 0 and 2.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {0, 2}, x, 50, 1150));

        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The first draw must leave a positive bottom offset, and the second draw must not change
        // it.
        float offset = ReflectionHelpers.getField(view, "mBottomOffset");
        assertTrue(offset > 0);
        view.draw(canvas);
        assertEquals(offset, (float) ReflectionHelpers.getField(view, "mBottomOffset"), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphOnlyHidesTheLabelsAndNegativeLiveValuesKeepTheirScale() {
        GraphView view = storedScanGraph().findViewById(R.id.graph_view);
        view.showGraphOnly(true);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // In graph-only mode, drawing leaves no horizontal offset for the labels.
        assertEquals(0f, (float) ReflectionHelpers.getField(view, "mGraphOffsetX"), 0);

        // the scale of live data follows its latest ten values, here all negative
        view.setLiveDataStatus(true);
        // Eleven values go to each layer, one more than the ten the scale follows.
        for (int i = 0; i < 11; i++) {
            view.layer(0).add(-5);
            view.layer(1).add(-5);
        }
        // maxDataValueSpan is called with -1, and a span of 10 is expected for these negative
        // values.
        assertEquals(10f, (float) ReflectionHelpers.callInstanceMethod(view, "maxDataValueSpan",
                ReflectionHelpers.ClassParameter.from(int.class, -1)), 0);
    }

    @Test
    public void debugHandlersClearWipeAndOpenTheTestGraph() {
        KTXXDatabase db = new KTXXDatabase(RuntimeEnvironment.getApplication(), Database.Access.READ_WRITE);
        long deviceId = Logs.device(db, "A1230080");
        Logs.single(db, deviceId, 0, Logs.entry(1, 2026, 8, 1, 8, 0), 1f, 2f, 1, false, false);
        KT10MainActivity main = host.launch(KT10MainActivity.class, new Intent());

        // Clear logs is expected to empty both devices and measures.
        main.clearLogs(main.findViewById(R.id.debug_clear_btn));
        assertEquals(0, Tasks.count(db, "SELECT COUNT(*) FROM devices"));
        assertEquals(0, Tasks.count(db, "SELECT COUNT(*) FROM measures"));

        deviceId = Logs.device(db, "A1230080");
        Logs.single(db, deviceId, 0, Logs.entry(1, 2026, 8, 1, 8, 0), 1f, 2f, 1, false, false);
        // Wipe empties the tables, and adding a device afterwards must still return a positive id.
        main.wipeDatabase(main.findViewById(R.id.debug_wipe_btn));
        assertEquals(0, Tasks.count(db, "SELECT COUNT(*) FROM devices"));
        assertEquals(0, Tasks.count(db, "SELECT COUNT(*) FROM single_measures"));
        assertTrue(Logs.device(db, "A1230081") > 0);
        db.close();

        // The test graph opens as a live measurement with two layers, named by the susc and cond
        // strings.
        main.testGraph(main.findViewById(R.id.debug_graph));
        KT10GraphActivity graph = host.launchStarted(KT10GraphActivity.class);
        GraphView view = graph.findViewById(R.id.graph_view);
        assertEquals("Live measurement", graph.getTitle().toString());
        assertEquals(2, view.numLayers());
        assertEquals(graph.getString(R.string.susc), view.layer(0).name());
        assertEquals(graph.getString(R.string.cond), view.layer(1).name());
    }
}
