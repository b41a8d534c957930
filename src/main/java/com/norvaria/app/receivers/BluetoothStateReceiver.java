/*
 * Turns the adapter's ACTION_STATE_CHANGED broadcasts into one of two listener calls, one for off
 * and one for on. The listener is fixed at construction, and any other action or state is ignored.
 */
package com.norvaria.app.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the Bluetooth adapter has turned on or off.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    public interface BroadcastReceiverListener {
        void onBluetoothDisabled();

        void onBluetoothEnabled();
    }

    private final BroadcastReceiverListener mListener;

    public BluetoothStateReceiver(final BroadcastReceiverListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action returns before the state extra is read.
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A missing extra yields ERROR, which matches neither branch.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // STATE_TURNING_ON and STATE_TURNING_OFF also fall through, so each switch is reported
        // once, when it ends.
        if (state == BluetoothAdapter.STATE_OFF) {
            mListener.onBluetoothDisabled();
        } else if (state == BluetoothAdapter.STATE_ON) {
            mListener.onBluetoothEnabled();
        }
    }
}
