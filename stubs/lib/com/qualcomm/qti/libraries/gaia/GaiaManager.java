/*
 * Stand-in for the GAIA library's manager base (the library is not served by a registry): it keeps
 * the transport its packets are built for and whether it logs.
 */
package com.qualcomm.qti.libraries.gaia;

public abstract class GaiaManager {

    private final int mTransportType;
    private boolean mShowDebugLogs;

    public GaiaManager(int transportType) {
        mTransportType = transportType;
    }

    /**
     * @return 0 for BLE, 1 for BR/EDR.
     */
    public int getTransportType() {
        return mTransportType;
    }

    public void showDebugLogs(boolean show) {
        mShowDebugLogs = show;
    }
}
