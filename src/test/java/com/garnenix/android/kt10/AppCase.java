package com.garnenix.android.kt10;

import org.junit.After;
import org.junit.Before;

import meterstub.AndroidHost;

/**
 * A test of the app under Robolectric, with the host's part done by AndroidHost.
 */
abstract class AppCase {
    protected AndroidHost host;

    @Before
    public void startHost() {
        host = new AndroidHost();
    }

    @After
    public void stopHost() {
        Tasks.drain(host);
        host.shutdown();
    }
}
