/*
 * Builds a Prober and an M21Protocol on one BTDevice that shares an MXXPacketParser. It then
 * checks the decoder's callback map after unlinkAll, and checks that a reply on key 9007 reaches
 * every Handler registered with the Prober.
 */
package com.garnenix.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.garnenix.android.comm.mxx.M21Protocol;
import com.garnenix.android.comm.mxx.MXXPacketParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void everyProberHandlerHearsTheSerialAndUnlinkingRemovesOnlyThatProtocolsCallbacks() {
        MXXPacketParser parser = new MXXPacketParser();
        // The device is never connected; only its parser is used, and its state callback ignores
        // every change.
        Device dev = new BTDevice(ConnString.forBT("Meter", "00:11:22:33:44:01"), parser, (d, state) -> { });
        Prober prober = new Prober(dev);
        Protocol m21 = new M21Protocol(dev);
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            prober.register(new Handler(Looper.getMainLooper(), msg -> heard.add(msg.getData().getString(Prober.EXTRA_SERIAL_NUMBER))));

        // Unlinking the M21Protocol must remove that protocol's own keys but leave the Prober's
        // callback on 9007 in place.
        m21.unlinkAll();
        assertFalse(parser.decoder().mCallbacks.containsKey(M21Protocol.CMD_EVENT_DATA));
        assertFalse(parser.decoder().mCallbacks.containsKey(M21Protocol.CMD_READ_FILE + 1000));
        assertTrue(parser.decoder().mCallbacks.containsKey(9007));

        parser.decoder().incomingData(9007, ByteBuffer.wrap("A1230001".getBytes()), (short) 0, false);
        ((ShadowLooper) Shadow.extract(Looper.getMainLooper())).idle();
        assertEquals(List.of("A1230001", "A1230001"), heard);
    }
}
