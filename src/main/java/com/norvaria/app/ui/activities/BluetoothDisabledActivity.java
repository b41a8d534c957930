package com.norvaria.app.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvaria.app.R;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.eventbus.EventBusData;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.utils.BleUtils;
import com.polidea.rxandroidble2.RxBleClient;

import org.greenrobot.eventbus.Subscribe;

public class BluetoothDisabledActivity extends EventBusAwareActivity {

    @BindView(R.id.bt_disabled_main_image)
    ImageView mMainImage;

    @BindView(R.id.bt_disabled_title)
    TextView mMainTitle;

    @BindView(R.id.bt_disabled_turn_bt_text)
    TextView mBtnTxt;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_disabled);
        // Binding must follow setContentView, because the generated binder looks up required views
        // and throws if they are absent.
        ButterKnife.bind(this);
    }

    /**
     * Asks to enable Bluetooth when it is off; otherwise opens the location settings.
     */
    @OnClick(R.id.bt_disabled_turn_bt_button)
    protected void onTurnOnBtnClicked() {

        // This test matches the one onResume uses to pick the prompt, so the button's action
        // always fits the text shown.
        if (!BleUtils.isBluetoothAvailable()) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        } else {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again when the user comes back from the system dialog or settings, so the
        // state is re-checked on every return.
        if (BleUtils.isBluetoothAvailable()) {
            // Bluetooth being on while the manager's state is not READY is shown as location off,
            // for example because the location services are disabled.
            if (RxBleManager.getInstance().getCurrentBluetoothState() == RxBleClient.State.READY) {
                launchActivityClosingThisOne(ScanActivity.class);
            } else {
                updateUILocationOff();
            }
        } else {
            updateUIBluetoothOff();
        }
    }

    /**
     * Jumps to the scan screen once the event bus reports the device state as ready.
     */
    @Subscribe
    @Override
    public void onEvent(final EventBusData event) {
        // This covers readiness that arrives while the screen is in the foreground, when no resume
        // would fire.
        if (event.getResponseCode() == EventBusKeys.BT_PEER_READY_TO_GO) {
            launchActivityClosingThisOne(ScanActivity.class);
        }
    }

    /**
     * Shows the image and texts for Bluetooth on but location off.
     */
    private void updateUILocationOff() {
        mBtnTxt.setText(getResources().getString(R.string.turn_on_location));
        mMainTitle.setText(getResources().getString(R.string.location_is_off));
        mMainImage.setImageResource(R.drawable.ic_location_permission);
    }

    /**
     * Shows the image and texts for Bluetooth off.
     */
    private void updateUIBluetoothOff() {
        mBtnTxt.setText(getResources().getString(R.string.turn_on_bluetooth));
        mMainTitle.setText(getResources().getString(R.string.bluetooth_is_off));
        mMainImage.setImageResource(R.drawable.ic_bluetooth_off);
    }

}
