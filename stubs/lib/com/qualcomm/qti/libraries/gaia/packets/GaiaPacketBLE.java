/*
 * Stand-in for the GAIA library's BLE packet (the library is not served by a registry). Over GATT
 * a packet is vendor id (2 bytes), command id (2 bytes), then the payload, big-endian.
 */
package com.qualcomm.qti.libraries.gaia.packets;

import java.util.Arrays;

public class GaiaPacketBLE extends GaiaPacket {

    private static final int HEADER_LENGTH = 4;

    public GaiaPacketBLE(int vendorId, int commandId) {
        this(vendorId, commandId, null);
    }

    public GaiaPacketBLE(int vendorId, int commandId, byte[] payload) {
        super(vendorId, commandId, payload);
    }

    /**
     * Reads a packet received over GATT.
     */
    public GaiaPacketBLE(byte[] source) {
        super(readShort(source, 0), readShort(source, 2),
                Arrays.copyOfRange(source, HEADER_LENGTH, source.length));
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[HEADER_LENGTH + mPayload.length];
        putHeader(bytes, 0, mVendorId, mCommandId);
        System.arraycopy(mPayload, 0, bytes, HEADER_LENGTH, mPayload.length);
        return bytes;
    }
}
