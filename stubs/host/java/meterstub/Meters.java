/*
 * Part of the meter stand-in (see Meter): the meters around the phone. install puts them in
 * Robolectric's Bluetooth adapter (paired ones among its bonded devices, the others found by
 * discovery); load reads meters and their measurements from a plain data file, one record a line,
 * fields split by '|':
 *   meter|serial|name|address|paired or inrange|number of entries
 *   single|yyyy-MM-dd HH:mm|kappa|sigma|pin (0/1)|average group|voice note seconds|pos:text,...
 *   scan|yyyy-MM-dd HH:mm|kappas (,)|sigmas (,)|button positions (,)|pos:text,...
 *   live|kappas (,)|sigmas (,)|button positions (,)
 * Measurement and live lines belong to the meter line above them.
 */
package meterstub;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Meters {
    private static final Map<String, Meter> METERS = new ConcurrentHashMap<>();

    private Meters() { }

    // Puts these meters, and no others, around the phone, with Bluetooth on and allowed
    public static void install(Collection<Meter> meters) {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);

        METERS.clear();
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (Meter meter : meters) {
            METERS.put(meter.address, meter);
            BluetoothDevice device = adapter.getRemoteDevice(meter.address);
            ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
            shadowDevice.setName(meter.name);
            if (meter.paired) {
                shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
                bonded.add(device);
            }
        }
        shadowAdapter.setBondedDevices(bonded);
    }

    public static void install(Meter... meters) {
        install(List.of(meters));
    }

    public static Meter at(String address) {
        return METERS.get(address);
    }

    public static Collection<Meter> all() {
        return METERS.values();
    }

    // Reads meters and their measurements from a data file in the format above
    public static List<Meter> load(InputStream in) throws IOException {
        List<Meter> meters = new ArrayList<>();
        Meter meter = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "meter":
                    meter = new Meter(f[1], f[2], f[3], f[4].equals("paired"), Integer.parseInt(f[5]));
                    meters.add(meter);
                    break;
                case "single": {
                    Measurement m = dated(f[1]);
                    m.kappa = Float.parseFloat(f[2]);
                    m.sigma = Float.parseFloat(f[3]);
                    m.pin = f[4].equals("1");
                    m.avgGroup = Integer.parseInt(f[5]);
                    if (!f[6].isEmpty())
                        m.voiceNote = tone(Float.parseFloat(f[6]));
                    notes(m, f[7]);
                    meter.store(m);
                    break;
                }
                case "scan": {
                    Measurement m = dated(f[1]);
                    m.scanner = true;
                    m.kappas = floats(f[2]);
                    m.sigmas = floats(f[3]);
                    m.buttons = ints(f[4]);
                    notes(m, f[5]);
                    meter.store(m);
                    break;
                }
                case "live":
                    meter.setLiveScan(floats(f[1]), floats(f[2]), ints(f[3]));
                    break;
                default:
                    break;
            }
        }
        return meters;
    }

    private static Measurement dated(String date) {
        String[] d = date.split("[- :]");
        Measurement m = new Measurement();
        m.date.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]),
                   Integer.parseInt(d[3]), Integer.parseInt(d[4]), 0);
        return m;
    }

    private static void notes(Measurement m, String field) {
        for (String note : field.isEmpty() ? new String[0] : field.split(",")) {
            int colon = note.indexOf(':');
            m.note(Integer.parseInt(note.substring(0, colon)), note.substring(colon + 1));
        }
    }

    private static float[] floats(String field) {
        String[] parts = field.isEmpty() ? new String[0] : field.split(",");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++)
            values[i] = Float.parseFloat(parts[i]);
        return values;
    }

    private static int[] ints(String field) {
        float[] values = floats(field);
        int[] ints = new int[values.length];
        for (int i = 0; i < values.length; i++)
            ints[i] = (int) values[i];
        return ints;
    }

    // A voice note: a WAV file of a plain 440 Hz tone, 8 kHz 8-bit mono
    public static byte[] tone(float seconds) {
        int n = (int) (seconds * 8000);
        ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
           .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
           .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++)
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return wav.array();
    }
}
