/*
 * Frames and unframes packets for a byte-stream protocol. Each packet is a 12-byte header that
 * starts with the ASCII marker BRNO and ends with an XOR checksum, followed by a payload whose
 * last byte is a second XOR checksum. The encoder builds one complete packet per call. The decoder
 * is a byte-at-a-time state machine whose state lives in one context object, so a packet split
 * over several read calls is put back together. Multi-byte header fields are little-endian on both
 * sides, and each verified payload is passed to incomingData with its command, status and error
 * flag.
 */
package com.garnenix.android.comm.mxx;

import com.garnenix.android.comm.PacketParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MXXPacketParser extends PacketParser {

    private static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Header layout: marker in bytes 0-3, command in 4-5, length in 6-7, status in 8-9, error flag
     * in 10 and checksum in 11.
     */
    private static final int HEADER_SIZE = 12;
    /**
     * Largest length field the decoder accepts; the length counts the trailing checksum byte, so a
     * payload holds at most 2047 bytes.
     */
    private static final int INCOMING_DATA_MAX_SIZE = 2048;

    public MXXPacketParser() {
        mDecoder = new MXXDecoder();
        mEncoder = new MXXEncoder();
    }

    @Override
    public ByteOrder byteOrder() {
        return BYTE_ORDER;
    }

    public static class MXXDecoder extends PacketParser.Decoder {

        /**
         * Parser state that must survive between read calls, which is what lets a packet arrive in
         * several chunks.
         */
        private static class DeviceCommContext {
            // operational stuff
            int typData = 0;
            /**
             * Stays 0 until a header has passed validation, then holds that header's length field.
             */
            int lenData = 0;

            short status = 0;
            boolean error = false;

            byte[] header = new byte[HEADER_SIZE];
            /**
             * Holds the payload plus its checksum byte; it is little-endian so multi-byte reads
             * from the delivered buffer use the protocol's byte order.
             */
            ByteBuffer inData = ByteBuffer.allocate(INCOMING_DATA_MAX_SIZE);

            DeviceCommContext() {
                inData.order(BYTE_ORDER);
            }
        }

        private DeviceCommContext mDevContext = new DeviceCommContext();


        @Override
        public void read(byte[] data, int dataSize) {

            // typData is the state: 0 hunts for 'B', 1-3 expect R, N and O, 4-11 copy header bytes
            // unchecked, and 12 means the header is complete and payload is being collected. A
            // byte that breaks the marker drops back to 0, or to 1 if that byte is itself 'B', so
            // the input B B R N O still ends with typData at 4.
            for (int i=0 ; i < dataSize ; ++i) {
                // scanning loop
                if ((mDevContext.typData == 0) && (data[i] == 'B')) {
                    mDevContext.header[mDevContext.typData++] = data[i];
                    // Clears a length left over from an earlier packet or a rejected header, so
                    // the validation block below runs again for this header.
                    mDevContext.lenData = 0;
                } else if ((mDevContext.typData == 1) && (data[i] == 'R')) {
                    mDevContext.header[mDevContext.typData++] = data[i];
                } else if ((mDevContext.typData == 2) && (data[i] == 'N')) {
                    mDevContext.header[mDevContext.typData++] = data[i];
                } else if ((mDevContext.typData == 3) && (data[i] == 'O')) {
                    mDevContext.header[mDevContext.typData++] = data[i];
                } else if ( (mDevContext.typData > 3) && (mDevContext.typData < HEADER_SIZE) ) {
                    mDevContext.header[mDevContext.typData++] = data[i];
                } else if (mDevContext.typData < HEADER_SIZE) {
                    // reset to scanning mode, or to a new header when this byte starts one
                    mDevContext.typData = (data[i] == 'B') ? 1 : 0;
                }

                // full header received
                // check the checksum
                // wait for full size data
                // get data
                if (mDevContext.typData == HEADER_SIZE) {
                    // lenData is still 0 only on the pass that stored the twelfth header byte, so
                    // each header is validated once and that byte is not copied into the payload.
                    if (mDevContext.lenData == 0) {

                        // The sender picks byte 11 so that all twelve header bytes XOR to zero.
                        byte chsum = 0;

                        for (int j = 0; j < HEADER_SIZE; ++j)
                            chsum ^= mDevContext.header[j];

                        if (chsum != 0) {
                            mDevContext.typData = 0; // reset, checksum error
                            continue;
                        }

                        // Low byte first: header[6]=0x03 and header[7]=0x00 give a length of 3.
                        mDevContext.lenData = bytesToShort(mDevContext.header[7],
                                                           mDevContext.header[6]) & 0xFFFF;

                        // A zero length leaves no room for the checksum byte, and a length above
                        // capacity could not fit in inData.
                        if ((mDevContext.lenData < 1)
                                || (mDevContext.lenData > mDevContext.inData.capacity())) {
                            mDevContext.typData = 0; // reset, invalid data length
                            continue;
                        }
                        // Status is read from bytes 8-9 the same way; the encoder writes zero
                        // there.
                        mDevContext.status = bytesToShort(mDevContext.header[9],
                                                          mDevContext.header[8]);

                        // 1 means an error, 0 no error
                        mDevContext.error = (mDevContext.header[10] > 0);

                        // reset the incoming buffer
                        mDevContext.inData.limit(mDevContext.inData.capacity());
                        // Restores the full limit after an earlier delivery shrank it, and moves
                        // position back to 0 so the payload fills from the start.
                        mDevContext.inData.rewind();

                    } else {

                        // The bound keeps position from passing lenData.
                        if (mDevContext.inData.position() < mDevContext.lenData)
                            mDevContext.inData.put(data[i]);

                    }


                    // This is also reached right after header validation with position 0; lenData
                    // is at least 1 then, so nothing is delivered until payload bytes arrive.
                    if (mDevContext.inData.position() == mDevContext.lenData) {
                        // end of packet received, do checksum
                        byte chsum = 0;

                        // The last of the lenData bytes is the sender's checksum, so a good packet
                        // XORs to zero: payload 01 02 with checksum 03 gives 01^02^03 = 0.
                        for (int j = 0; j < mDevContext.lenData; ++j)
                            chsum ^= mDevContext.inData.get(j);

                        if (chsum != 0) {
                            mDevContext.typData = 0; // reset, checksum error
                            continue;
                        }

                        // get command
                        short cmd = bytesToShort(mDevContext.header[5], mDevContext.header[4]);

                        // normalize data limits
                        mDevContext.inData.limit(mDevContext.lenData-1);
                        // The limit cuts off the checksum byte and rewind sets position to 0, so
                        // the consumer sees exactly lenData-1 bytes; a length of 3 yields 2
                        // payload bytes.
                        mDevContext.inData.rewind();

                        // deliver incoming data
                        incomingData(cmd, mDevContext.inData, mDevContext.status, mDevContext.error);

                        // scan for next message
                        mDevContext.typData = 0;
                    }
                }
            }
        }

        // combines a high and a low byte into a short
        private short bytesToShort(byte fst, byte snd) {
            // Masking with 0xFF stops sign extension: fst 0x01 and snd 0xFF give 0x01FF rather
            // than -1.
            return (short) (((fst & 0xFF) << 8) | (snd & 0xFF));
        }

    }


    public static class MXXEncoder extends Encoder {

        /**
         * The buffer is one byte longer than header plus data, to hold the trailing payload
         * checksum. The length field is data.length+1 because it counts that checksum. Null or
         * empty data still gives a packet with length 1 and a lone zero checksum byte, which the
         * decoder delivers as an empty payload.
         */
        @Override
        protected byte[] serialize(int cmd, byte [] data) {

            int len = HEADER_SIZE + ((data != null) ? data.length : 0);

            ByteBuffer msg = ByteBuffer.allocate(len+1);
            msg.order(BYTE_ORDER);
            msg.put((byte)'B');
            msg.put((byte)'R');
            msg.put((byte)'N');
            msg.put((byte)'O');
            // Only the low 16 bits of cmd are sent.
            msg.putShort((short)cmd);

            // data length
            msg.putShort( (data != null) ? (short)(data.length+1) : (short)1);

            // data position
            msg.putShort((short)0);

            // error code
            msg.put((byte)0);

            // header checksum
            byte chksum = 0;
            // XOR of the 11 bytes written so far; appending it makes all 12 header bytes XOR to
            // zero, which the decoder checks.
            for (int i=0 ; i < msg.position() ; ++i)
                chksum ^= msg.get(i);

            msg.put(chksum);

            // put data if there any
            chksum = 0;
            if (data != null) {
                for (int i=0 ; i < data.length ; ++i)
                    chksum ^= data[i];

                msg.put(data);
            }

            // put message checksum there
            msg.put(chksum);

            // The buffer was sized exactly, so its backing array is the whole packet.
            return msg.array();
        }

    }

}
