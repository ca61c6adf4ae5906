/*
 * Part of the meter stand-in (see Meter): Robolectric's Bluetooth device with a meter on the far
 * end. Robolectric hands every caller one shared socket that stays closed once closed; here each
 * RFCOMM socket is a fresh one, served by the meter at that address. A socket to an address where
 * no meter is fails to connect.
 */
package meterstub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowMeterDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice mDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        Meter meter = Meters.at(mDevice.getAddress());
        if (meter != null) {
            new MeterLink(meter, socket);
        } else {
            // Robolectric's socket throws this on connect once it is closed
            ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(
                    new IOException("No device at " + mDevice.getAddress()));
            socket.close();
        }
        return socket;
    }
}
