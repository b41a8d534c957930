/*
 * Stand-in for the GAIA library's packet (the library is not served by a registry). A GAIA packet
 * carries a vendor id, a command id and a payload; an acknowledgement has bit 15 of its command
 * set and its status in the first payload byte.
 */
package com.qualcomm.qti.libraries.gaia.packets;

public abstract class GaiaPacket {

    public static final int ACKNOWLEDGMENT_MASK = 0x8000;

    final int mVendorId;
    final int mCommandId;
    final byte[] mPayload;

    GaiaPacket(int vendorId, int commandId, byte[] payload) {
        mVendorId = vendorId;
        mCommandId = commandId;
        mPayload = payload == null ? new byte[0] : payload;
    }

    public int getVendorId() {
        return mVendorId;
    }

    /**
     * @return the command id without the acknowledgement bit.
     */
    public int getCommand() {
        return mCommandId & ~ACKNOWLEDGMENT_MASK;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public boolean isAcknowledgement() {
        return (mCommandId & ACKNOWLEDGMENT_MASK) != 0;
    }

    /**
     * @return the status of an acknowledgement, or -1 when it carries none.
     */
    public int getStatus() {
        return isAcknowledgement() && mPayload.length > 0 ? mPayload[0] & 0xFF : -1;
    }

    /**
     * @return the packet as it travels on its transport.
     */
    public abstract byte[] getBytes();

    static void putHeader(byte[] bytes, int offset, int vendorId, int commandId) {
        bytes[offset] = (byte) (vendorId >> 8);
        bytes[offset + 1] = (byte) vendorId;
        bytes[offset + 2] = (byte) (commandId >> 8);
        bytes[offset + 3] = (byte) commandId;
    }

    static int readShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }
}
