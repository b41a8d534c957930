/*
 * Chooses the first screen of the scan flow from the launch extras and keeps a BLE scan running
 * only while the activity is in the foreground. A peer address opens the connect screen for that
 * device, and a disconnect flag opens the disconnected screen. Without either, the scanning screen
 * is shown. All three are loaded into the same container.
 */
package com.norvaria.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.norvaria.app.R;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.ui.fragments.ConnectToDeviceFragment;
import com.norvaria.app.ui.fragments.DeviceDisconnectedFragment;
import com.norvaria.app.ui.fragments.ScanningFragment;
import com.norvaria.app.utils.BundleConstants;

public class ScanActivity extends BluetoothAwareActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		ButterKnife.bind(this);

		// The address key is tested before the disconnect key, so an intent carrying both opens
		// the connect screen.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(BundleConstants.PEER_MAC_ADDRESS)) {
			String macAddress = getIntent().getExtras().getString(BundleConstants.PEER_MAC_ADDRESS);
			loadFragment(ConnectToDeviceFragment.getNewInstance(macAddress), R.id.fl_main_container);
		} else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(BundleConstants.PEER_DISCONNECTED)) {
			loadFragment(new DeviceDisconnectedFragment(), R.id.fl_main_container);
		} else {
			loadFragment(new ScanningFragment(), R.id.fl_main_container);
		}
	}

	/**
	 * Opens AboutMetersActivity on top without finishing this one, so back returns here.
	 */
	public void getEdition(View v) {
		Intent aboutMetersIntent = new Intent(this, AboutMetersActivity.class);
		startActivity(aboutMetersIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Results are cleared before the scan restarts, so devices found on an earlier visit are
		// not listed again.
		RxBleManager.getInstance().clearScanDevicesResult();
		RxBleManager.getInstance().startBLEScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scanning stops on every pause and the results are cleared, so nothing scans while
		// another screen is in front.
		RxBleManager.getInstance().stopBLEScan();
		RxBleManager.getInstance().clearScanDevicesResult();
	}
}
