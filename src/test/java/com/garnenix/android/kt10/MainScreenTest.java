/*
 * Tests the state of the main screen at launch, after the link to the comm service is lost, and on
 * reopening. The launcher's activity must open disconnected. A new-client broadcast that arrives
 * after the service is lost must not switch the screen to connected. A main screen opened after a
 * connected one is closed must show that connection again.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import android.content.Intent;

import com.garnenix.android.comm.ConnString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import meterstub.Meter;
import meterstub.Meters;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppCase {

    @Test
    public void launcherOpensMainScreenDisconnected() throws Exception {
        // launchApp returns the launcher's activity, which is expected to be the main screen.
        KT10MainActivity main = (KT10MainActivity) host.launchApp();

        assertEquals(View.VISIBLE, main.findViewById(R.id.connect_btn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.disconnect_btn).getVisibility());
        assertFalse(main.findViewById(R.id.scanner_btn).isEnabled());
        assertEquals(main.getString(R.string.no_connect_device),
                     ((TextView) main.findViewById(R.id.text_status)).getText().toString());
    }

    @Test
    public void aNewClientAnnouncedAfterTheServiceIsLostLeavesTheScreenDisconnected() {
        KT10MainActivity main = host.launch(KT10MainActivity.class, new Intent());
        host.serviceLost();
        // The broadcast is limited to the app's package and names a meter that was never
        // installed.
        main.sendBroadcast(new Intent("com.garnenix.android.commservice.action.NEW_CLIENT_AVAILABLE")
                .setPackage(main.getPackageName())
                .putExtra("com.garnenix.android.commservice.extra.CONNECTION_STRING", ConnString.forBT("Meter", "00:11:22:33:45:01")));
        // Lets the broadcast be delivered before the screen is checked.
        host.run();
        assertEquals(View.VISIBLE, main.findViewById(R.id.connect_btn).getVisibility());
        assertEquals(main.getString(R.string.no_connect_device),
                     ((TextView) main.findViewById(R.id.text_status)).getText().toString());
    }

    @Test
    public void reopenedMainScreenRestoresTheLastConnection() {
        Meter meter = new Meter("A1230100", "Kept meter", "00:11:22:33:45:00", true, 64);
        Meters.install(meter);
        KT10MainActivity first = ConnectTest.connect(host, meter);
        // Closes the connected screen, so the new one below must get the connection back without
        // the user tapping Connect.
        host.close(first);

        KT10MainActivity main = host.launch(KT10MainActivity.class, new Intent());
        assertEquals("Device Kept meter connected",
                     ((TextView) main.findViewById(R.id.text_status)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.disconnect_btn).getVisibility());
    }
}
