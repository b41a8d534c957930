package com.norvaria.app.gaia;

import com.qualcomm.qti.libraries.gaia.GaiaManager;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

/**
 * Abstract Base Manager of the gaia LE, BR/EDR
 */
abstract class BaseGaiaManager extends GaiaManager {

    /**
     * BR/EDR packets are built without a checksum. BLE packets take no checksum argument.
     */
    private final boolean mHasChecksum = false;
    /**
     * The same vendor value is used for packets on both transports.
     */
    private final int mVendor = 10; // Vendor of ID for communications

    /**
     * Constructs a Manager of ID with the specified type of connections.
     *
     * @param transportType {@code int} Type of connections
     */
    BaseGaiaManager(int transportType) {
        super(transportType);

        // Hide the Android debugging logs.
        showDebugLogs(false);
    }

    /**
     * Creates a {@code GaiaPacket} base on the Type of connections with a command.
     *
     * @param command {@code int}
     * @return {@code GaiaPacket}
     */
    GaiaPacket createPacket(int command) {
        // transport type 0 is BLE
        return (getTransportType() == 0)
                ? new GaiaPacketBLE(mVendor, command) :
                new GaiaPacketBREDR(mVendor, command, mHasChecksum);
    }

    /**
     * Creates a {@code GaiaPacket} base on the Type of connections with a command and a payload.
     *
     * @param command {@code int}
     * @return {@code GaiaPacket}
     */
    GaiaPacket createPacket(int command, byte[] payload) {
        // This must select the transport the same way as the overload above: 0 builds a BLE
        // packet, and any other value builds a BR/EDR packet.
        return (getTransportType() == 0)
                ? new GaiaPacketBLE(mVendor, command, payload)
                : new GaiaPacketBREDR(mVendor, command, payload, mHasChecksum);
    }
}
