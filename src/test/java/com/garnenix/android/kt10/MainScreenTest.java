package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import meterstub.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherOpensMainScreenDisconnected() throws Exception {
        AndroidHost host = new AndroidHost();
        KT10MainActivity main = (KT10MainActivity) host.launchApp();

        assertEquals(View.VISIBLE, main.findViewById(R.id.connect_btn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.disconnect_btn).getVisibility());
        assertFalse(main.findViewById(R.id.scanner_btn).isEnabled());
        assertEquals(main.getString(R.string.no_connect_device),
                     ((TextView) main.findViewById(R.id.text_status)).getText().toString());
        host.shutdown();
    }
}
