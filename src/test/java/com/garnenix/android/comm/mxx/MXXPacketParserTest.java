/*
 * Feeds the MXX decoder junk bytes, two packets with one bit flipped in each, and one intact
 * packet. It checks that only the intact packet reaches the callback registered for 9007, with
 * error false.
 */
package com.garnenix.android.comm.mxx;

import static org.junit.Assert.assertEquals;

import com.garnenix.android.comm.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MXXPacketParserTest {

    @Test
    public void decoderDropsCorruptPacketsAndDeliversTheNextGoodOne() {
        MXXPacketParser parser = new MXXPacketParser();
        MXXPacketParser.MXXEncoder encoder = new MXXPacketParser.MXXEncoder();
        List<String> delivered = new ArrayList<>();
        Protocol.DataCallback callback = (cmdNo, data, status, error) -> {
            byte[] payload = new byte[data.remaining()];
            data.get(payload);
            delivered.add(cmdNo + ":" + new String(payload) + ":" + error);
        };
        parser.decoder().register(9007, callback);

        byte[] badHeader = encoder.serialize(9007, "A1230001".getBytes());
        // Flipping the low bit of byte 6 in the first packet and of byte 14 in the second spoils
        // each packet while keeping its length.
        badHeader[6] ^= 1;
        byte[] badData = encoder.serialize(9007, "A1230002".getBytes());
        badData[14] ^= 1;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Three stray bytes lead the stream, so the decoder must get past them before the first
        // packet.
        stream.write(new byte[] {'x', 'B', 'R'}, 0, 3);
        stream.write(badHeader, 0, badHeader.length);
        stream.write(badData, 0, badData.length);
        byte[] good = encoder.serialize(9007, "A1230003".getBytes());
        stream.write(good, 0, good.length);
        byte[] bytes = stream.toByteArray();

        // in two reads, split inside the good packet
        parser.decoder().read(bytes, bytes.length - 5);
        parser.decoder().read(java.util.Arrays.copyOfRange(bytes, bytes.length - 5, bytes.length), 5);

        assertEquals(List.of("9007:A1230003:false"), delivered);
    }
}
