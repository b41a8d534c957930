package com.norvaria.app.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

import timber.log.Timber;

/**
 * Byte conversions for BLE data and helpers around the default Bluetooth adapter.
 */
public class BleUtils {

    /**
     * @return the byte read as unsigned, 0 to 255.
     */
    public static int unsignedByteToInteger(final byte value) {
        return value & 0xFF;
    }

    /**
     * Reads two octets, least significant first as BLE sends them, as an unsigned value.
     */
    public static int twoOctetsToInteger(final byte[] data, final int index) {
        return unsignedByteToInteger(data[index]) | (unsignedByteToInteger(data[index + 1]) << 8);
    }

    /**
     * Writes the low 16 bits of value at index and index + 1, least significant first; the inverse
     * of twoOctetsToInteger.
     */
    public static void integerToTwoOctets(final byte[] data, final int index, final int value) {
        data[index] = (byte) value;
        data[index + 1] = (byte) (value >> 8);
    }

    /**
     * @return true if the adapter lists the device with this MAC address among its bonded devices.
     */
    public static boolean isDeviceBonded(final String macAddress) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        for (final BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(macAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the bond through the hidden BluetoothDevice.removeBond.
     */
    public static void removeBondDevice(final BluetoothDevice device) {
        try {
            final Method removeBond = device.getClass().getMethod("removeBond");
            removeBond.invoke(device);
        } catch (ReflectiveOperationException e) {
            Timber.e(e, "removeBond failed");
        }
    }

    /**
     * @return true if the device has a Bluetooth adapter and it is on.
     */
    public static boolean isBluetoothAvailable() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
