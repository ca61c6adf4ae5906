/*
 * Abstract protocol base that only passes its device on to Protocol and defines GPSCoords, a
 * holder for four integers read from a ByteBuffer.
 */
package com.garnenix.android.comm.mxx;

import com.garnenix.android.comm.Device;
import com.garnenix.android.comm.Protocol;

import java.nio.ByteBuffer;

public abstract class MXXProtocol extends Protocol {

    public static class GPSCoords {
        public int flags;
        public int latitude;
        public int longitude;
        public int altitude;

        public GPSCoords() { }

        /**
         * Reads four ints in a row in the buffer's current byte order and moves its position on by
         * 16 bytes; it throws BufferUnderflowException if fewer remain.
         */
        public GPSCoords(ByteBuffer buffer) {
            flags = buffer.getInt();
            latitude = buffer.getInt();
            longitude = buffer.getInt();
            altitude = buffer.getInt();
        }
    }

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    MXXProtocol(Device dev) {
        super(dev);
    }

}
