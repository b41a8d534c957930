/*
 * Declares the callbacks a listener implements to send GAIA packets and to receive the device's
 * feature, battery, signal, charger, LED and API version answers; the manager itself only hands
 * its transport type to BaseGaiaManager.
 */
package com.norvaria.app.gaia;

/**
 * GAIA manager for the device's main features, with the callbacks its listener receives.
 */
public class MainGaiaManager extends BaseGaiaManager {

    public interface MainGaiaManagerListener {
        boolean sendGAIAPacket(byte[] packet);

        void onGetLedControl(boolean activate);

        void onFeatureSupported(int code);

        void onInformationNotSupported(int packetType);

        void onChargerConnected(boolean connected);

        void onGetBatteryLevel(int level);

        void onGetRSSILevel(int level);

        void onGetAPIVersion(int major, int minor, int patch);

        void onFeaturesDiscovered();
    }

    /**
     * transportType is passed on unchanged; ServiceActivity.getTransport stores 0 for BLE and 1
     * for BR/EDR.
     */
    public MainGaiaManager(int transportType) {
        super(transportType);
    }
}
