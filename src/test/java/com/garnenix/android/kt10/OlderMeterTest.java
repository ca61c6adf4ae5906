/*
 * Connects to a Meter that identifies as an M20-class device and checks that one CommClient
 * answers both M17 and M20 protocol calls on it. The meter is installed with one single measure
 * and one scan, then CommService gets a connect intent carrying the Bluetooth connection string,
 * and the test polls until the service holds a client for that string. Each synchronous call
 * returns a Pair whose first element reports success and whose second holds the value. Finally a
 * measures browser bound to that connection must survive the loss of the service.
 */
package com.garnenix.android.kt10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Pair;

import com.garnenix.android.comm.CommClient;
import com.garnenix.android.comm.CommService;
import com.garnenix.android.comm.ConnString;
import com.garnenix.android.comm.Prober;
import com.garnenix.android.comm.mxx.M17Protocol;
import com.garnenix.android.comm.mxx.M20Protocol;
import com.garnenix.android.comm.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import meterstub.Measurement;
import meterstub.Meter;
import meterstub.Meters;

@RunWith(RobolectricTestRunner.class)
public class OlderMeterTest extends AppCase {



    @Test
    public void anM20MeterIsIdentifiedAndServedByM17AndM20Calls() {
        // The last constructor argument, 16, is what getParams reports below as maxStoredMeas.
        Meter meter = new Meter("51230090", "Older meter", "00:11:22:33:44:90", true, 16);
        meter.store(Measurement.single(2024, 9, 1, 10, 0, 0.75f, 0));
        // A scan with two kappa values and no sigma values; it becomes the second log entry, whose
        // F[1] is read back as 2.
        meter.store(Measurement.scan(2024, 9, 1, 10, 5, new float[] {1, 2}, new float[0]));
        Meters.install(meter);
        String connStr = ConnString.forBT(meter.name, meter.address);
        // Starting the service only queues the intent; host.await calls AndroidHost.run, which
        // hands the start command to CommService, and polls until a client exists, failing after
        // 5000 ms.
        RuntimeEnvironment.getApplication().startService(
                new Intent(RuntimeEnvironment.getApplication(), CommService.class)
                        .setAction(CommService.ACTION_CONNECT_DEVICE)
                        .putExtra(CommService.EXTRA_CONNECTION_STRING, connStr));
        // host.service creates each service class once and then returns that instance, so this is
        // the service that receives the queued start command.
        CommService service = host.service(CommService.class);
        host.await("identified", () -> service.client(connStr) != null, 5000);

        CommClient client = service.client(connStr);
        assertEquals(Prober.M20_BASED_DEVICE, client.deviceClass());
        assertEquals(meter.serial, client.deviceSerialNo());
        Pair<Boolean, String> serial = ((M17Protocol) client.protocol(M17Protocol.TYPE)).getSerial(Protocol.Call.SYNC);
        assertTrue(serial.first);
        assertEquals(meter.serial, serial.second);

        M20Protocol m20 = (M20Protocol) client.protocol(M20Protocol.TYPE);
        assertEquals(16, m20.getParams(Protocol.Call.SYNC).second.maxStoredMeas);
        // The list from index 0 holds both stored entries, in the order they were stored.
        List<M20Protocol.EntryTableRec> entries = m20.getMeasLogEntryList(0, Protocol.Call.SYNC).second;
        assertEquals(2, entries.size());
        M20Protocol.MeasLogEntry entry = m20.getMeasLogEntry(entries.get(0).id, false, Protocol.Call.SYNC).second;
        assertEquals(M20Protocol.EntryType.SINGLE, entry.type);
        assertEquals(0.75f, entry.singleData.kappa, 0);
        M20Protocol.MeasLogEntry scan = m20.getMeasLogEntry(entries.get(1).id, false, Protocol.Call.SYNC).second;
        assertEquals(2f, scan.measData.F[1], 0);
        // With the flag set to true only the header is fetched: the entry type is filled but
        // measData stays null.
        M20Protocol.MeasLogEntry header = m20.getMeasLogEntry(entries.get(1).id, true, Protocol.Call.SYNC).second;
        assertEquals(M20Protocol.EntryType.SCANNER, header.type);
        assertNull(header.measData);
        assertTrue(m20.setState(M20Protocol.STATE_MAIN_MENU, Protocol.Call.SYNC));
        assertEquals(M20Protocol.STATE_MAIN_MENU, (int) m20.getState(Protocol.Call.SYNC).second);

        // its measures browser has no player, and keeps running when the service is lost
        KT10MeasuresBrowser browser = host.launch(KT10MeasuresBrowser.class,
                MeasuresBrowserTest.browse(1).putExtra(KT10MeasuresBrowser.EXTRA_CONNECTION_STRING, connStr));
        // serviceLost calls onServiceDisconnected on every bound connection and then runs the main
        // looper, so the browser has had its chance to react before isFinishing is checked.
        host.serviceLost();
        assertFalse(browser.isFinishing());
    }
}
