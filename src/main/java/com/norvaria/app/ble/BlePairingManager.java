/*
 * Wraps Android bonding with one device in an RxJava Completable. It completes when the system
 * reports the device bonded and fails when bonding drops back to none. Each subscription checks
 * the current bond state, then listens for bond-state broadcasts and sets a PIN. Finishing or
 * unsubscribing unregisters the listener.
 */
package com.norvaria.app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposables;

public class BlePairingManager {

    public static Completable pairWithDevice(final Context context, final RxBleDevice rxBleDevice) {

        return Completable.create(completion -> {
            // An already bonded device completes at once, without registering a receiver or
            // setting a PIN.
            if (rxBleDevice.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                completion.onComplete();
                return;
            }
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BluetoothDevice deviceBeingPaired = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bond-state broadcasts for other devices are skipped, and the intermediate
                    // bonding state leaves the Completable pending.
                    if (deviceBeingPaired.getAddress()
                            .equals(rxBleDevice.getBluetoothDevice().getAddress())) {
                        final int newBondingState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                                BluetoothDevice.BOND_NONE);
                        if (newBondingState == BluetoothDevice.BOND_BONDED) {
                            completion.onComplete();
                            abortBroadcast();
                        } else if (newBondingState == BluetoothDevice.BOND_NONE) {
                            // Unlike onError, tryOnError does not pass the exception to the global
                            // RxJava handler if the subscriber is already gone.
                            completion.tryOnError(new PairingFailedException());
                            abortBroadcast();
                        }
                    }
                }
            };
            // Completable.create disposes this after completion, error or unsubscription, so the
            // receiver is removed in each case.
            completion.setDisposable(Disposables.fromAction(() -> context.unregisterReceiver(receiver)));
            // register for system broadcasts on bluetooth bonding state change
            context.registerReceiver(receiver,
                    new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

            // enter a dummy pin
            rxBleDevice.getBluetoothDevice().setPin(new byte[]{0, 0, 0, 0});
        });
    }

    public static class PairingFailedException extends RuntimeException
    {

    }
}
