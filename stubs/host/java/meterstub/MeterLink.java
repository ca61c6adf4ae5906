/*
 * Part of the meter stand-in (see Meter): the meter's end of one RFCOMM link. It reads the MXX
 * packets the phone writes into its Robolectric socket, has the meter answer each one (reply
 * number = command + 1000) and writes replies and live data back from one writer thread.
 */
package meterstub;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MeterLink {
    private static final int HEADER = 12;

    private final Meter mMeter;
    private final InputStream mFromPhone;
    private final OutputStream mToPhone;
    // Piped streams want their writer alive as long as the link: all writes go through this one
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "meter link writer");
        t.setDaemon(true);
        return t;
    });

    MeterLink(Meter meter, BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        mMeter = meter;
        mFromPhone = shadow.getOutputStreamSink();
        mToPhone = shadow.getInputStreamFeeder();
        meter.linked(this);
        Thread reader = new Thread(this::serve, "meter " + meter.serial + " link");
        reader.setDaemon(true);
        reader.start();
    }

    private void serve() {
        try {
            byte[] header = new byte[HEADER];
            while (true) {
                // find "BRNO", then the rest of the header
                int matched = 0;
                while (matched < 4) {
                    int b = mFromPhone.read();
                    if (b < 0)
                        return;
                    matched = b == "BRNO".charAt(matched) ? matched + 1 : (b == 'B' ? 1 : 0);
                }
                readFully(header, 4, HEADER - 4);
                System.arraycopy("BRNO".getBytes(), 0, header, 0, 4);
                ByteBuffer h = Meter.le(HEADER).put(header);
                if (xor(header, HEADER) != 0)
                    continue;
                int cmd = h.getShort(4) & 0xFFFF;
                byte[] data = new byte[h.getShort(6) & 0xFFFF];
                readFully(data, 0, data.length);
                if (data.length == 0 || xor(data, data.length) != 0)
                    continue;
                ByteBuffer payload = Meter.le(data.length - 1).put(data, 0, data.length - 1);
                payload.rewind();
                byte[] reply = mMeter.answer(cmd, payload);
                send(cmd + 1000, reply != null ? reply : new byte[0], reply == null);
            }
        } catch (IOException e) {
            // the phone closed the link
        } finally {
            close();
        }
    }

    private void readFully(byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = mFromPhone.read(buf, off, len);
            if (n < 0)
                throw new IOException("link closed");
            off += n;
            len -= n;
        }
    }

    private static byte xor(byte[] bytes, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++)
            x ^= bytes[i];
        return x;
    }

    // Sends one packet: header, payload and its checksum
    void send(int cmd, byte[] data, boolean error) {
        ByteBuffer packet = Meter.le(HEADER + data.length + 1);
        packet.put("BRNO".getBytes()).putShort((short) cmd).putShort((short) (data.length + 1))
                .putShort((short) 0).put((byte) (error ? 1 : 0));
        packet.put(xor(packet.array(), HEADER - 1)).put(data).put(xor(data, data.length));
        try {
            mWriter.execute(() -> {
                try {
                    mToPhone.write(packet.array());
                    mToPhone.flush();
                } catch (IOException e) {
                    close();
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // closed
        }
    }

    void close() {
        mMeter.unlinked(this);
        try {
            mWriter.execute(() -> {
                try {
                    mToPhone.close();
                } catch (IOException e) {
                    // already closed
                }
            });
            mWriter.shutdown();
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // already closing
        }
    }
}
