/*
 * Part of the headphones stand-in for host runs: a Robolectric shadow of BluetoothGatt that hands
 * every characteristic write to the MetersHeadphones at the remote address, before and after the
 * stack acknowledges it, and answers reads and writes on the stack's thread, as a phone does.
 */
package com.norvaria.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Routes the app's characteristic reads and writes through the MetersHeadphones at the device's
 * address, answering them later on one background thread.
 */
@Implements(BluetoothGatt.class)
public class HeadphonesGattShadow extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt mGatt;

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0
                || characteristic.getService() == null) {
            return false;
        }
        MetersHeadphones headphones = MetersHeadphones.forAddress(mGatt.getDevice().getAddress());
        MetersHeadphones.onStack(() -> {
            if (headphones != null && headphones.readFails(characteristic.getUuid())) {
                getGattCallback().onCharacteristicRead(mGatt, characteristic, BluetoothGatt.GATT_FAILURE);
            } else {
                HeadphonesGattShadow.super.readCharacteristic(characteristic);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        MetersHeadphones headphones = MetersHeadphones.forAddress(mGatt.getDevice().getAddress());
        if (headphones != null) {
            headphones.onWrite(characteristic, value);
        }
        MetersHeadphones.onStack(() -> {
            if (headphones != null) {
                headphones.awaitAnswer();
            }
            if (headphones != null && headphones.writesFail()) {
                getGattCallback().onCharacteristicWrite(mGatt, characteristic, BluetoothGatt.GATT_FAILURE);
            } else if (HeadphonesGattShadow.super.writeCharacteristic(characteristic) && headphones != null) {
                headphones.afterWrite(characteristic, value);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        characteristic.setValue(value);
        return writeCharacteristic(characteristic) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }
}
