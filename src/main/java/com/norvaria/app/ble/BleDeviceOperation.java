package com.norvaria.app.ble;

import com.norvaria.app.eventbus.EventBusKeys;
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.ServiceData;
import com.polidea.rxandroidble2.scan.ScanResult;

import java.util.List;
import java.util.UUID;

/**
 * Class that handles the operations with the fixed BLE characteristics. Additionally provides a
 * static method to check if a device found during a scan is a meters device.
 */
public class BleDeviceOperation extends BleOperation {
    /**
     * This is the Bluetooth base UUID. A 16-bit assigned number goes in the first group, as in
     * 00002a19 for battery level.
     */
    public static final String BASE_BT_UUID_POSTFIX = "-0000-1000-8000-00805F9B34FB";
    /**
     * Kept lowercase because it is matched with contains() against UUID.toString(), which writes
     * lowercase hex. The base postfix only goes through UUID.fromString, which accepts either
     * case.
     */
    public static final String METERS_UUID_POSTFIX = "-5066-4f50-9df3-eee5674d0d1e";

    public static final UUID DEVICE_NAME_CHAR_UUID =
            UUID.fromString("00002a00" + BASE_BT_UUID_POSTFIX);

    public static final UUID DEVICE_BATTERY_LEVEL_CHAR_UUID =
            UUID.fromString("00002a19" + BASE_BT_UUID_POSTFIX);

    public static final UUID DEVICE_SW_VERSION_CHAR_UUID =
            UUID.fromString("00002a28" + BASE_BT_UUID_POSTFIX);

    public static final UUID DEVICE_HW_REVISION_CHAR_UUID =
            UUID.fromString("00002a27" + BASE_BT_UUID_POSTFIX);

    public static final UUID DEVICE_EQ_CHAR_UUID =
            UUID.fromString("00001001" + METERS_UUID_POSTFIX);

    public static final UUID DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID =
            UUID.fromString("00001003" + METERS_UUID_POSTFIX);

    public static final UUID DEVICE_FRIENDLY_NAME_CHAR_UUID =
            UUID.fromString("00001004" + METERS_UUID_POSTFIX);

    /**
     * Termination key returned when the operation has not been attempted, so the caller can
     * ignore the result.
     */
    public static int OPERATION_NOT_ATTEMPTED_KEY = -1;


    /**
     * Checks if the scan result is an expected Meters device.
     *
     * @param scanResult The scan result to check.
     * @return The device info if the scan result is a Meters product. Null otherwise.
     */
    public static final BleDeviceInfo isOurProduct(final ScanResult scanResult) {
        // A missing result, scan record or raw payload means the result is not one of ours.
        if (scanResult == null || scanResult.getScanRecord() == null
                || scanResult.getScanRecord().getBytes() == null) {
            return null;
        }

        final List<ADStructure> dataSegments = ADPayloadParser.getInstance().parse(
                scanResult.getScanRecord().getBytes());

        for (final ADStructure dataSegment : dataSegments) {
            if (dataSegment instanceof ServiceData) {
                final ServiceData serviceData = (ServiceData) dataSegment;
                // The first segment with the Meters postfix decides. If its data is too short,
                // null is returned and later segments are not checked.
                if (serviceData.getServiceUUID().toString().contains(METERS_UUID_POSTFIX)) {
                    return BleDeviceInfo.create(scanResult, serviceData);
                }
            }
        }
        return null;
    }

    /**
     * Reads the device's name.
     *
     * @return Read operation termination key.
     */
    public static int readDeviceName() {
        final int terminationKey = RxBleManager.getInstance().generateTerminationKey();
        // The result is posted under BT_CHAR_DEVICE_NAME, which BaseApplication.onEvent does not
        // handle. The friendly name it stores arrives under BT_CHAR_FRIENDLY_DEVICE_NAME.
        RxBleManager.getInstance().submitOperations(terminationKey, false,
                createBleReadOperation(DEVICE_NAME_CHAR_UUID, EventBusKeys.BT_CHAR_DEVICE_NAME));
        return terminationKey;
    }

    /**
     * Writes the device name.
     *
     * @return Write operation termination key.
     */
    public static int setDeviceName(final String name) {
        // Nothing is submitted. Callers must compare the result with OPERATION_NOT_ATTEMPTED_KEY
        // before waiting on it.
        if (name == null || name.isEmpty()){
            return OPERATION_NOT_ATTEMPTED_KEY;
        }

        final int terminationKey = RxBleManager.getInstance().generateTerminationKey();
        // A long write is used so the name is not limited to what one write request carries.
        RxBleManager.getInstance().submitOperations(terminationKey, false,
                createBleLongWriteOperation(DEVICE_FRIENDLY_NAME_CHAR_UUID, name.getBytes(),
                        EventBusKeys.BT_CHAR_FRIENDLY_DEVICE_NAME));
        return terminationKey;
    }

    /**
     * Sets the VU meter led backlight colour.
     * @param hsv The new colour to set
     * @return The BLE operation object.
     */
    public static BleOperation createVuMeterBacklightColourBleOperation(final byte[] hsv){
        // This only builds the operation. The caller submits it and sets its termination key.
        // Write results use the colour's WRITE key, while colour read results use its READ key.
        return createBleWriteOperation(DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID, hsv,
                EventBusKeys.BT_CHAR_VU_METER_BACKLIGHT_COLOUR_WRITE);
    }

    /**
     * Sets the equalizer data.
     * @param eqData The equalizer data raw format.
     * @return The BLE operation object.
     */
    public static BleOperation createEqDataWriteOperation(final byte[] eqData){
        return createBleWriteOperation(DEVICE_EQ_CHAR_UUID, eqData,
                EventBusKeys.BT_CHAR_EQUALIZER_DATA_WRITE);
    }
}
