package com.norvaria.app.ui.activities;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvaria.app.R;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.eventbus.EventBusData;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.gaia.MainGaiaManager;
import com.norvaria.app.services.GaiaGattBleService;

import org.greenrobot.eventbus.Subscribe;

/**
 * Drops the RxBleManager connection once the service binds, then reconnects through the service.
 * Moves to GaiaUpgradeActivity when connected.
 */
public class GaiaBleDisconnectionActivity extends ServiceActivity implements MainGaiaManager.MainGaiaManagerListener {
    @SuppressWarnings("UnusedDeclaration")
    private final static String TAG = "BleDisconnectionActivity";
    private final static int MAX_RETRIES = 5;


    /**
     * Counts reconnect attempts, capped at MAX_RETRIES (5) for the life of this instance. Nothing
     * in this class resets it.
     */
    private int mCounterRetry;

    public GaiaBleDisconnectionActivity() {
        mCounterRetry = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaia_ble_disconnection);

        // Abort closes this screen, so Back from TutorialActivity does not return here.
        findViewById(R.id.abortBtn).setOnClickListener(view -> {
            Intent i = new Intent(GaiaBleDisconnectionActivity.this, TutorialActivity.class);
            startActivity(i);
            finish();
        });

    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume() runs, so any use of it there already sees false.
        mAutoConnect = false;
        super.onResume();
    }

    @Override
    protected void onServiceConnected() {
        if (getTransport() == 1) {

        }
        RxBleManager.getInstance().disconnect();
        mAutoConnect = false;
    }

    @Override
    protected void onServiceDisconnected() {

    }

    @Override
    @Subscribe
    public void onEvent(final EventBusData event) {
        // On BT_PEER_DISCONNECTED, a reconnect is attempted 5 seconds later (5 * 1000 ms) on the main
        // thread.
        if (event.getResponseCode() == EventBusKeys.BT_PEER_DISCONNECTED) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectToDevice();
                }
            }, 5 * 1000);
        }
    }

    /**
     * Launches the upgrade activity and closes this one.
     */
    private void goToUpdate() {
        launchActivity(GaiaUpgradeActivity.class, true);
    }

    /**
     * Launches an activity.
     *
     * @param className the class corresponding to the new activity
     * @param finish    boolean which indicates whether we should close this activity or not
     */
    public void launchActivity(Class<?> className, boolean finish) {
        Intent i = new Intent(this, className);
        startActivity(i);
        if (finish) finish();
    }

    /**
     * This screen sends no GAIA packets and always reports false. The listener callbacks below do
     * nothing here.
     */
    @Override
    public boolean sendGAIAPacket(byte[] packet) {
        return false;
    }

    @Override
    public void onGetLedControl(boolean activate) {
    }

    @Override
    public void onFeatureSupported(int code) {
    }

    @Override
    public void onInformationNotSupported(int packetType) {
    }

    @Override
    public void onChargerConnected(boolean connected) {
    }

    @Override
    public void onGetBatteryLevel(int level) {
    }

    @Override
    public void onGetRSSILevel(int level) {
    }

    @Override
    public void onGetAPIVersion(int major, int minor, int patch) {
    }

    @Override
    public void onFeaturesDiscovered() {
    }

    @Override
    protected void handleMessageFromService(Message msg) {
        int status;
        switch (msg.what) {
            // This message carries the connection state, and msg.obj must be an Integer. Connected
            // leads to the upgrade, disconnected to another capped reconnect attempt, and other
            // values are ignored.
            case GaiaGattBleService.CONNECTION_STATE_HAS_CHANGED:
                status = (Integer) msg.obj;
                if (status == BluetoothProfile.STATE_CONNECTED) {
                    goToUpdate();
                }
                if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    connectToDevice();
                }

        }
    }

    private void connectToDevice() {
        // Attempts from the delayed event and from disconnected-state messages share one cap. A call made
        // while the service is unbound does nothing and uses no retry.
        if (mCounterRetry < MAX_RETRIES && mService != null) {
            SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
            // The address comes from PREFERENCES. If no address was ever stored, the
            // empty default is passed to the service unchanged.
            String address = prefs.getString("Device Bluetooth address", "");
            mService.connectToDevice(address);
            mCounterRetry++;
        }
    }
}
