/*
 * Stand-in for the GAIA library's BR/EDR packet (the library is not served by a registry). Over
 * RFCOMM a packet is start of frame 0xFF, version 1, flags (1 when a checksum follows), payload
 * length, vendor id, command id, payload and, when flagged, the XOR of all bytes before it.
 */
package com.qualcomm.qti.libraries.gaia.packets;

public class GaiaPacketBREDR extends GaiaPacket {

    private static final int HEADER_LENGTH = 8;
    private final boolean mHasChecksum;

    public GaiaPacketBREDR(int vendorId, int commandId, boolean hasChecksum) {
        this(vendorId, commandId, null, hasChecksum);
    }

    public GaiaPacketBREDR(int vendorId, int commandId, byte[] payload, boolean hasChecksum) {
        super(vendorId, commandId, payload);
        mHasChecksum = hasChecksum;
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[HEADER_LENGTH + mPayload.length + (mHasChecksum ? 1 : 0)];
        bytes[0] = (byte) 0xFF;
        bytes[1] = 1;
        bytes[2] = (byte) (mHasChecksum ? 1 : 0);
        bytes[3] = (byte) mPayload.length;
        putHeader(bytes, 4, mVendorId, mCommandId);
        System.arraycopy(mPayload, 0, bytes, HEADER_LENGTH, mPayload.length);
        if (mHasChecksum) {
            byte checksum = 0;
            for (int i = 0; i < bytes.length - 1; i++) {
                checksum ^= bytes[i];
            }
            bytes[bytes.length - 1] = checksum;
        }
        return bytes;
    }
}
