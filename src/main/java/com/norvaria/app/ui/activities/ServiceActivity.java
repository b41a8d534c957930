package com.norvaria.app.ui.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.norvaria.app.services.GaiaGattBleService;

/**
 * Base for the screens driven by GaiaGattBleService: starts and binds it while the screen lives,
 * hands its messages to handleMessageFromService on the main thread and, while mAutoConnect is
 * set, connects it to the device saved in "GaiaControlPreferences".
 */
public abstract class ServiceActivity extends EventBusAwareActivity {

    static final String PREFERENCES = "GaiaControlPreferences";

    protected GaiaGattBleService mService;
    protected boolean mAutoConnect = true;
    private boolean mBound;

    private final Handler mHandler = new Handler(Looper.getMainLooper(), msg -> {
        handleMessageFromService(msg);
        return true;
    });

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((GaiaGattBleService.LocalBinder) binder).getService();
            mService.addHandler(mHandler);
            ServiceActivity.this.onServiceConnected();
            // Checked after the subclass hook, which may clear it.
            if (mAutoConnect) {
                connectToSavedDevice();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only a link lost while bound; the host may report the screen's own unbind too.
            if (mBound) {
                ServiceActivity.this.onServiceDisconnected();
            }
            mService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (!mBound) {
            Intent intent = new Intent(this, GaiaGattBleService.class);
            startService(intent);
            mBound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        } else if (mService != null && mAutoConnect) {
            connectToSavedDevice();
        }
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            mService.removeHandler(mHandler);
        }
        if (mBound) {
            mBound = false;
            unbindService(mServiceConnection);
        }
        mService = null;
        super.onDestroy();
    }

    /**
     * @return the transport saved with the device to update: 0 for BLE, 1 for BR/EDR.
     */
    protected int getTransport() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE).getInt("Transport type", 0);
    }

    private void connectToSavedDevice() {
        String address = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getString("Device Bluetooth address", "");
        mService.connectToDevice(address);
    }

    protected abstract void handleMessageFromService(Message msg);

    protected abstract void onServiceConnected();

    protected abstract void onServiceDisconnected();
}
