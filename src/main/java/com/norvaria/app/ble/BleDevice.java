package com.norvaria.app.ble;

import com.norvaria.app.ble.equalizer.BleDeviceEqualizer;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.utils.EventBusUtils;

import timber.log.Timber;

/**
 * This is a representation of the currently connected BLE device.
 */
public class BleDevice {
    private static BleDevice mInstance;
    private String mSwVersion;
    private String mHwRevision;
    /**
     * Stays 0 until the first in-range value is set.
     */
    private int mBatteryLevel;
    private String mDeviceName;
    private byte[] mHsvColor;

    /**
     * Max length of a friendly name.
     */
    public static final int MAX_DEVICE_NAME_LENGTH = 20;

    /**
     * The default friendly name.
     */
    public static final String DEFAULT_FRIENDLY_NAME = "METERS OV-1-B";

    /**
     * The SW version that is available as OTA.
     */
    public static final String OTA_IMAGE_SW_VERSION = "1.47";

    /**
     * The HW revision for OTA.
     */
    public static final String OTA_IMAGE_HW_REVISION = "1.1";

    /**
     * The min valid battery level.
     */
    public static final int MIN_BATTERY_LEVEL_VALUE = 0;

    /**
     * The max valid battery level.
     */
    public static final int MAX_BATTERY_LEVEL_VALUE = 100;

    /**
     * Min valid LED value.
     */
    public static final int MIN_LED_BRIGHTNESS_VALUE = 0;

    /**
     * Max valid LED value.
     */
    public static final int MAX_LED_BRIGHTNESS_VALUE = 100;

    /**
     * Representation of the equalizer data.
     */
    private BleDeviceEqualizer mEqualizer = new BleDeviceEqualizer();

    /**
     * Created on the first call and then reused, so every caller shares one device state.
     */
    public static BleDevice getInstance() {
        if (mInstance == null) {
            mInstance = new BleDevice();
        }
        return mInstance;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Return true if the device name is not null nor empty nor longer than 20 chars.
     * @param deviceName Device name to check
     * @return True if the device name is valid.
     */
    public static boolean isDeviceNameValid(final String deviceName){
        // The length is counted in UTF-16 chars, not encoded bytes. A 20-char name with non-ASCII
        // letters can be longer than 20 bytes once getBytes() encodes it.
        return (deviceName != null && !deviceName.isEmpty()
                && deviceName.length() <= MAX_DEVICE_NAME_LENGTH);
    }

    public void setDeviceName(final String deviceName) {
        mDeviceName = deviceName;
    }

    public String getSwVersion() {
        return mSwVersion;
    }

    public void setSwVersion(final String swVersion) {
        this.mSwVersion = swVersion;
    }

    public String getHwRevision() {
        return mHwRevision;
    }

    public void setHwRevision(final String hwRevision) {
        this.mHwRevision = hwRevision;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Sets the battery level.
     * @param batteryLevel The new battery level. If this value is outside 0..100, nothing
     *                      happens.
     * @param sendNotification True to post an update event on the event bus.
     */
    public void setBatteryLevel(final int batteryLevel, final boolean sendNotification) {
        // An out-of-range value keeps the previous level and posts no event, even when
        // sendNotification is true.
        if (batteryLevel < MIN_BATTERY_LEVEL_VALUE || batteryLevel > MAX_BATTERY_LEVEL_VALUE){
            final String msg = "batteryLevel received (%d) is not within the range (%d, %d)";
            Timber.d(msg, batteryLevel, MIN_BATTERY_LEVEL_VALUE, MAX_BATTERY_LEVEL_VALUE);
            return;
        }
        mBatteryLevel = batteryLevel;
        if(sendNotification) {
            // Posted only after the new level is stored, so subscribers that call getBatteryLevel
            // see the new value.
            EventBusUtils.postResponse(true, EventBusKeys.UI_DEVICE_BATTERY_LEVEL);
        }
    }

    /**
     * Sets the current vu meter led backlight colour.
     * @param hsv The hsv colour to set.
     * @param sendNotification True to post an update event on the event bus.
     */
    public void setVuMeterBacklightColour(final byte[] hsv, final boolean sendNotification) {
        final int expectedLength = 3;
        // Any length other than 3 keeps the previous colour and posts no event.
        if (hsv.length != expectedLength){
            final String msg = "Wrong hsv length. (received %d, expected %d)";
            Timber.d(msg, hsv.length, expectedLength);
            return;
        }
        // The array is kept by reference, so later changes the caller makes to it show up in
        // getVuMeterBacklightColour.
        mHsvColor = hsv;
        if (sendNotification) {
            EventBusUtils.postResponse(true, EventBusKeys.UI_DEVICE_LED_COLOR);
        }
    }

    /**
     * @return The current vu meter led backlight colour.
     */
    public byte[] getVuMeterBacklightColour() {
        return mHsvColor;
    }

    /**
     * Sets the new equalizer data.
     * @param eqData New data to set.
     */
    public void setEqualizerData(final byte[] eqData){
        final int expectedLength = BleDeviceEqualizer.EQ_DATA_SIZE;
        // Any other length keeps the previous equalizer. Unlike the other setters, no
        // event is posted here.
        if (eqData.length != expectedLength){
            final String msg = "Wrong equalizer data length. (received %d, expected %d)";
            Timber.d(msg, eqData.length, expectedLength);
            return;
        }

        mEqualizer = BleDeviceEqualizer.create(eqData);
    }

    /**
     * @return The current equalizer data
     */
    public BleDeviceEqualizer getEqualizer(){
        return mEqualizer;
    }

    /**
     * Clears the device name and the SW version.
     */
    public void clearData(){
        // Set to empty strings, not null. Battery level, HW revision, colour and equalizer keep
        // their values.
        mDeviceName = "";
        mSwVersion = "";
    }

}
