/*
 * Shows which software version the connected device will move from and to, lists the update's
 * features, and starts the over-the-air update. onCreate binds the views and then fills them. The
 * update button stores the transport type and the connected device's Bluetooth address in shared
 * preferences, logs an analytics event naming both versions, and then hands off to
 * GaiaBleDisconnectionActivity.
 */
package com.norvaria.app.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvaria.app.R;
import com.norvaria.app.ble.BleDevice;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.ui.adapters.FeaturesListAdapter;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UpdateInfoActivity extends BluetoothAwareActivity {

  @BindView(R.id.version_to_version)
  TextView mVersionsTv;
  @BindView(R.id.features_list)
  RecyclerView mFeaturesRecyclerView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update_info);

    // Binding must come after setContentView, because the views are looked up in the inflated
    // layout. initUI needs these fields to be non-null.
    ButterKnife.bind(this);

    initUI();
  }

  private void initUI() {
    LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this);
    mFeaturesRecyclerView.setLayoutManager(recyclerLayoutManager);
    // The feature texts come from a string-array resource. The adapter numbers them from 1 in list
    // order.
    FeaturesListAdapter adapter = new FeaturesListAdapter(this, getResources().getStringArray(R.array.features));
    mFeaturesRecyclerView.setAdapter(adapter);

    // The text is filled with the device's current version and the fixed target version, which
    // the analytics event below also names. Locale.ENGLISH keeps the formatting independent of the
    // device locale.
    mVersionsTv.setText(String.format(Locale.ENGLISH, getString(R.string.current_to_target_version),
	BleDevice.getInstance().getSwVersion(),
	BleDevice.OTA_IMAGE_SW_VERSION));
  }

  @OnClick(R.id.update_now_container)
  protected void onClickBtnUpdateNow() {
    // Saving in shared preferences the data of the device we want to OTAU flash
    SharedPreferences sharedPref = getSharedPreferences(ServiceActivity.PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    // The keys are literal strings, so any reader of these preferences must use exactly the same
    // spellings.
    editor.putInt("Transport type", 1);
    editor.putString("Device Bluetooth address", RxBleManager.getInstance().getConnectedDevice().getMacAddress());
    // apply updates the in-memory preferences at once and writes to disk in the background. The
    // values are therefore already readable by the next screen without blocking here.
    editor.apply();
    Map<String, String> evtProperties = new HashMap<>();
    // For example, if the device reports 1.2 and the target is 1.4, the event property reads "1.2
    // to 1.4".
    evtProperties.put("Versions", BleDevice.getInstance().getSwVersion() + " to " + BleDevice.OTA_IMAGE_SW_VERSION);
    Analytics.trackEvent("OTAU start", evtProperties);

    launchActivityClosingThisOne(GaiaBleDisconnectionActivity.class);
  }
}
