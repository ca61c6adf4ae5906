/*
 * Part of the meter stand-in (see Meter): Robolectric's Bluetooth adapter, whose discovery finds
 * the meters in range that are not paired (ACTION_FOUND each, then ACTION_DISCOVERY_FINISHED), and
 * which, as a phone's, knows its paired meters only while Bluetooth is on.
 */
package meterstub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Collections;
import java.util.Set;

@Implements(BluetoothAdapter.class)
public class ShadowMeterAdapter extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter mAdapter;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        Handler main = new Handler(Looper.getMainLooper());
        for (Meter meter : Meters.all()) {
            if (!meter.paired) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, mAdapter.getRemoteDevice(meter.address));
                main.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(found));
            }
        }
        main.post(() -> {
            mAdapter.cancelDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        });
        return started;
    }

    @Implementation
    @Override
    protected Set<BluetoothDevice> getBondedDevices() {
        return isEnabled() ? super.getBondedDevices() : Collections.emptySet();
    }
}
