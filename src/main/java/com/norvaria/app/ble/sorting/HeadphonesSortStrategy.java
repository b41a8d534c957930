package com.norvaria.app.ble.sorting;

import com.norvaria.app.ble.BleDeviceInfo;

import java.util.Comparator;

/**
 * Sort order: bonded devices first, then stronger signal, then name in descending order, ignoring
 * case.
 */
public class HeadphonesSortStrategy implements Comparator<BleDeviceInfo> {

    @Override
    public int compare(BleDeviceInfo lhs, BleDeviceInfo rhs) {
        // unbonded device will always be set after bonded one
        if(lhs.mBonded && !rhs.mBonded)
            return -1;
        if(rhs.mBonded && !lhs.mBonded)
            return 1;

        // Higher RSSI sorts first. For example, lhs -40 and rhs -70 gives -30, so lhs comes first.
        if (lhs.mScanResult.getRssi() != rhs.mScanResult.getRssi())
            return rhs.mScanResult.getRssi() - lhs.mScanResult.getRssi(); // stronger signal will always be arranged to the top

        String lhsName = lhs.mScanResult.getBleDevice().getName();
        // A null or empty name falls back to the MAC address, so devices without names still get
        // an order.
        if(lhsName == null || (lhsName != null && lhsName.isEmpty()))
            lhsName = lhs.mScanResult.getBleDevice().getMacAddress();

        String rhsName = rhs.mScanResult.getBleDevice().getName();
        if(rhsName == null || (rhsName  != null && rhsName .isEmpty()))
            rhsName = rhs.mScanResult.getBleDevice().getMacAddress();

        return rhsName.compareToIgnoreCase(lhsName); // descending name order, case-insensitive
    }
}
