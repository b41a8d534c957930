/*
 * Shows the connected device's name, firmware version and battery level, and hosts an equalizer
 * page and a meter page in a pager switched by two tab buttons. Bluetooth events reach onEvent on
 * the main thread. A dropped connection shows a blocking progress dialog until the device is ready
 * again, and a disconnection opens the scan screen. A finished name change is matched against the
 * key stored when the change was requested. The scan screen also opens on resume without a
 * connection, and destroying this activity disconnects the device.
 */
package com.norvaria.app.ui.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvaria.app.R;
import com.norvaria.app.ble.BleDevice;
import com.norvaria.app.ble.BleDeviceOperation;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.eventbus.EventBusData;
import com.norvaria.app.eventbus.EventBusBundleKeys;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.ui.fragments.EqControllerFragment;
import com.norvaria.app.ui.fragments.VuControllerFragment;
import com.norvaria.app.ui.views.NonSwipeableViewPager;
import com.norvaria.app.utils.BundleConstants;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BluetoothAwareActivity {

    /**
     * Page count and page indices for the pager. The EQ page is index 0 and is selected first.
     */
    static final int FRAGMENTS_SIZE = 2;
    static final int VU_FRAGMENT = 1;
    static final int EQ_FRAGMENT = 0;
    VuControllerFragment mVuControllerFragment;
    EqControllerFragment mEqControllerFragment;
    @BindView(R.id.vu_text)
    TextView mVuTv;
    @BindView(R.id.vu_img)
    ImageView mVuImg;
    @BindView(R.id.eq_text)
    TextView mEqTv;
    @BindView(R.id.eq_img)
    ImageView mEqImg;
    @BindView(R.id.view_pager)
    NonSwipeableViewPager mViewPager;
    @BindView(R.id.fw_version)
    TextView mDeviceFwTv;
    @BindView(R.id.device_name)
    TextView mDeviceNameTv;
    @BindView(R.id.battery_level)
    TextView mBatteryLevelTv;
    /**
     * When false, launchScanActivity tells the scan screen that the peer disconnected.
     */
    boolean mIsDisconnectionIntended = false;
    /**
     * Key returned by BleDeviceOperation.setDeviceName. It is compared with the key in
     * BT_OPERATION_ON_TERMINATION events to recognise the name operation.
     */
    int mDeviceNameTerminationKey;
    /**
     * The requested name is held here until the operation terminates, and only then copied into
     * BleDevice.
     */
    String mDeviceNameToChange;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        initUI();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusData event) {
        // The superclass handles its own events first; this switch adds the screen-specific
        // reactions.
        super.onEvent(event);
        switch (event.getResponseCode()) {
            case EventBusKeys.BT_PEER_DISCONNECTED: // device disconnected
                dismissDialog();
                launchScanActivity();
                break;
            case EventBusKeys.BT_PEER_CONNECTION_DROPPED: // connection lost unexpectedly
                // The indeterminate dialog is stored so that READY_TO_GO or a disconnection can
                // dismiss it.
                mProgressDialog = ProgressDialog.show(this, getString(R.string.bt_connection_lost),
                        getString(R.string.retrying_connection_message), true);
                break;
            case EventBusKeys.BT_PEER_READY_TO_GO: // device reconnected
                dismissDialog();
                break;
            case EventBusKeys.UI_DEVICE_BATTERY_LEVEL: // battery level changed
                updateBatteryLevelUI();
                break;
            case EventBusKeys.BT_OPERATION_ON_TERMINATION: // device name change status
                int key = event.getBundle().getInt(EventBusBundleKeys.TERMINATION_KEY);

                // Only the termination of the stored name request updates the name. The
                // terminations of other operations leave it unchanged.
                if (key == mDeviceNameTerminationKey) {
                    BleDevice.getInstance().setDeviceName(mDeviceNameToChange);
                    mDeviceNameTv.setText(BleDevice.getInstance().getDeviceName());
                    Toast.makeText(this, getResources().getString(R.string.bt_device_name_changed), Toast.LENGTH_SHORT).show();
                }

            default:
                break;
        }
    }

    private void updateBatteryLevelUI() {
        // The icon is chosen by range; for example, 85 selects the 80 icon and 39 selects the 20
        // icon. The text always shows the exact value.
        int batteryLevel = BleDevice.getInstance().getBatteryLevel();
        mBatteryLevelTv.setText(String.format(Locale.ENGLISH, getString(R.string.percentage_value), batteryLevel));
        Drawable img;

        if((batteryLevel >= 90)){ // range: 90-100%
            img = getResources().getDrawable(R.drawable.ic_battery_100);
        }
        else if(batteryLevel >= 80){ // range: 80-89%
            img = getResources().getDrawable(R.drawable.ic_battery_80);
        }
        else if(batteryLevel >= 60){  // range: 60-79%
            img = getResources().getDrawable(R.drawable.ic_battery_60);
        }
        else if(batteryLevel >= 40){ // range: 40-59%
            img = getResources().getDrawable(R.drawable.ic_battery_40);
        }
        else { // range:0-39%
            img = getResources().getDrawable(R.drawable.ic_battery_20);
        }
        // Bounds must be set because setCompoundDrawables draws with the drawable's own bounds.
        img.setBounds(0, 0, 50, 25);
        mBatteryLevelTv.setCompoundDrawables(img, null, null, null);
    }

    private void dismissDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the reference makes a later call a no-op.
            mProgressDialog = null;
        }
    }

    private void initUI() {
        // Runs after ButterKnife.bind, because the views it fills are bound there. The values come
        // from the BleDevice singleton.
        mDeviceNameTv.setText(BleDevice.getInstance().getDeviceName());
        mDeviceFwTv.setText(BleDevice.getInstance().getSwVersion());
        updateBatteryLevelUI();
        initFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the connection ended while this screen was away, it is replaced by the scan screen.
        if (!RxBleManager.getInstance().isDeviceConnected()) {
            launchScanActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxBleManager.getInstance().disconnect();
    }

    @OnClick(R.id.change_name)
    protected void onClickChangeName() {
        openDeviceNameDialog();
    }

    @OnClick(R.id.vu_btn)
    protected void onVuBtnClicked() {
        setCurrentItem(VU_FRAGMENT);
    }

    @OnClick(R.id.eq_btn)
    protected void onEqBtnClicked() {
        setCurrentItem(EQ_FRAGMENT);
    }

    protected void openDeviceNameDialog() {
        // Input is trimmed before validation. A valid name starts the operation, and the dialog
        // closes only if the operation was actually attempted. An invalid name keeps the dialog
        // open: an empty one gets the "cannot be empty" message, and any other invalid one gets
        // "too long".
        Dialog d = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_device_name, findViewById(R.id.root));
        EditText etDeviceName = layout.findViewById(R.id.deviceName);
        etDeviceName.setHint(BleDevice.getInstance().getDeviceName());
        layout.findViewById(R.id.applyBtn).setOnClickListener(view -> {
            String deviceName = etDeviceName.getEditableText().toString().trim();
            if (BleDevice.isDeviceNameValid(deviceName)) {
                // The name is stored before the operation starts, so the termination handler has
                // it ready when the matching key arrives.
                mDeviceNameToChange = deviceName;
                mDeviceNameTerminationKey = BleDeviceOperation.setDeviceName(deviceName);
                if (mDeviceNameTerminationKey == BleDeviceOperation.OPERATION_NOT_ATTEMPTED_KEY) {
                    Toast.makeText(this, R.string.bt_device_name_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    d.dismiss();
                }
            } else {
                Toast.makeText(this, deviceName.isEmpty() ? R.string.bt_device_name_cannot_be_empty : R.string.bt_device_name_too_long, Toast.LENGTH_SHORT).show();
            }
        });
        layout.findViewById(R.id.cancelBtn).setOnClickListener(view -> d.dismiss());
        d.setContentView(layout);
        d.show();
        Window window = d.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initFragments() {
        // Each fragment is created once here, and the adapter returns the same instances every
        // time.
        mVuControllerFragment = VuControllerFragment.getNewInstance();
        mEqControllerFragment = EqControllerFragment.getNewInstance();
        SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        setCurrentItem(EQ_FRAGMENT);
    }

    /**
     * Opens the About Meters screen.
     */
    public void getMainEdition(View view) {
        Intent aboutMetersIntent = new Intent(this, AboutMetersActivity.class);
        startActivity(aboutMetersIntent);
    }

    public void launchScanActivity() {
        Intent i = new Intent(MainActivity.this, ScanActivity.class);
        // The extra is added only when the disconnection was not intended. This screen then
        // finishes, so Back does not return to it.
        if (!mIsDisconnectionIntended) {
            i.putExtra(BundleConstants.PEER_DISCONNECTED, true);
        }
        startActivity(i);
        finish();
    }

    private class SlidePagerAdapter extends FragmentStatePagerAdapter {
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than VU_FRAGMENT returns the EQ fragment.
            return (position == VU_FRAGMENT) ? mVuControllerFragment : mEqControllerFragment;
        }

        @Override
        public int getCount() {
            return FRAGMENTS_SIZE;
        }
    }

    private void setCurrentItem(int item) {
        // Switches pages without animation, then colours the tabs. For example, item 0 marks the
        // EQ text and icon as selected and the VU ones as unselected.
        mViewPager.setCurrentItem(item, false);
        mVuTv.setTextColor(item == VU_FRAGMENT ? getResources().getColor(R.color.main_tab_color_selected) : getResources().getColor(R.color.main_tab_color_unselected));
        mEqTv.setTextColor(item == EQ_FRAGMENT ? getResources().getColor(R.color.main_tab_color_selected) : getResources().getColor(R.color.main_tab_color_unselected));
        mVuImg.setColorFilter(item == VU_FRAGMENT ? getResources().getColor(R.color.main_tab_color_selected) : getResources().getColor(R.color.main_tab_color_unselected));
        mEqImg.setColorFilter(item == EQ_FRAGMENT ? getResources().getColor(R.color.main_tab_color_selected) : getResources().getColor(R.color.main_tab_color_unselected));
    }
}
