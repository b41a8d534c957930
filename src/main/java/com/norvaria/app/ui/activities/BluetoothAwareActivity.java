/*
 * Base screen that keeps the user on Bluetooth-ready screens. On create it fetches the system
 * Bluetooth adapter and builds a state receiver with itself as listener. On each resume it
 * registers that receiver and checks that Bluetooth and location are both on. If either is off, or
 * the event bus reports BT_NOT_AVAILABLE, it launches BluetoothDisabledActivity; otherwise it
 * calls the onBluetoothEnabled hook, which is empty here. The receiver is registered in onResume
 * and unregistered in onPause, so it is live only while the screen is in the foreground.
 */
package com.norvaria.app.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.eventbus.EventBusData;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.receivers.BluetoothStateReceiver;
import com.norvaria.app.utils.LocationUtils;

import org.greenrobot.eventbus.Subscribe;

public class BluetoothAwareActivity extends EventBusAwareActivity implements BluetoothStateReceiver.BroadcastReceiverListener {

    BluetoothAdapter mBtAdapter;

    private BroadcastReceiver mBluetoothStateReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getAdapter can return null on hardware without Bluetooth, so isBluetoothEnabled checks
        // for null before using it.
        mBtAdapter = ((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        mBluetoothStateReceiver = new BluetoothStateReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothStateReceiver, filter);
        areBtAndLocationServicesEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This must stay paired with the registration in onResume, because unregistering a
        // receiver that is not registered throws.
        unregisterReceiver(mBluetoothStateReceiver);
    }

    @Subscribe
    @Override
    public void onEvent(final EventBusData event) {
        if (event.getResponseCode() == EventBusKeys.BT_NOT_AVAILABLE) {
            launchActivityClosingThisOne(BluetoothDisabledActivity.class);
        }
    }

    private boolean areBtAndLocationServicesEnabled() {
        boolean ret;
        // The check short-circuits, so location is not queried when Bluetooth is already off.
        if (!isBluetoothEnabled() || !LocationUtils.isLocationEnabled(this)) {
            launchActivityClosingThisOne(BluetoothDisabledActivity.class);
            ret = false;
        } else {
            onBluetoothEnabled();
            ret = true;
        }

        return ret;
    }

    private boolean isBluetoothEnabled() {
        return mBtAdapter != null && mBtAdapter.isEnabled();
    }

    @Override
    public void onBluetoothDisabled() {
        // The receiver reports Bluetooth turning off here, and re-running the full check sends the
        // user to the disabled screen.
        areBtAndLocationServicesEnabled();
    }

    //Placeholder
    @Override
    public void onBluetoothEnabled() {
    }

    /**
     * Connects to a bt device through the RxBleManager.
     *
     * @param macAddress The Bluetooth address of the device to connect to.
     * @param connectionRetryMilliseconds Connection retry time in milliseconds.
     */
    public boolean connectToDevice(String macAddress, long connectionRetryMilliseconds) {
        return RxBleManager.getInstance().connect(macAddress, connectionRetryMilliseconds);
    }

}
