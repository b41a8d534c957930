package com.norvaria.app.ble;

import com.norvaria.app.utils.BleUtils;
import com.neovisionaries.bluetooth.ble.advertising.ServiceData;
import com.polidea.rxandroidble2.scan.ScanResult;

/**
 * Representation of a device.
 */
public class BleDeviceInfo {
    public ScanResult mScanResult;
    public boolean mBondable = false;
    public boolean mBonded = false;
    public int mDeviceType;
    /**
     * 19 bytes is the smallest size that holds index 18, the second octet read for the device
     * type.
     */
    private static int SERVICE_DATA_EXPECTED_SIZE = 19;
    private static int BONDING_MODE_INDEX = 16;
    private static int DEVICE_TYPE_INDEX = 17;

    /**
     * Factory method.
     *
     * @param scanResult  The scan result for the device.
     * @param serviceData The service data inside of the scan result
     * @return a BleDeviceInfo object with all data filled. If the input parameters do not have
     * the expected values, null is returned.
     */
    public static BleDeviceInfo create(ScanResult scanResult, ServiceData serviceData) {
        // This repeats the check in isOurProduct, so create also rejects foreign service data when
        // called on its own.
        if (!serviceData.getServiceUUID().toString().contains(BleDeviceOperation.METERS_UUID_POSTFIX)){
            return null;
        }
        if (serviceData.getData().length < SERVICE_DATA_EXPECTED_SIZE){
            return null;
        }

        final BleDeviceInfo bleDeviceInfo = new BleDeviceInfo();
        bleDeviceInfo.mScanResult = scanResult;
        bleDeviceInfo.mBondable = (serviceData.getData()[BONDING_MODE_INDEX] == 0x01);
        // The bond state is looked up by MAC address through BleUtils, not taken from the
        // advertisement.
        bleDeviceInfo.mBonded = BleUtils.isDeviceBonded(
                scanResult.getBleDevice().getMacAddress());
        bleDeviceInfo.mDeviceType = BleUtils.twoOctetsToInteger(serviceData.getData(),
                DEVICE_TYPE_INDEX);

        return bleDeviceInfo;
    }

}
