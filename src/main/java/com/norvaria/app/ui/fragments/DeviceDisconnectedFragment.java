/*
 * Inflates the disconnected layout, binds its click handler with ButterKnife, and loads a new
 * ScanningFragment into the main container when the scan button is tapped.
 */
package com.norvaria.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvaria.app.R;

/**
 * Shown when the connected device went away; offers a new scan.
 */
public class DeviceDisconnectedFragment extends BasicFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_device_disconnected, container, false);
        // The binding is kept in the inherited holder field instead of being dropped.
        mButterKnifeBinderHolder = ButterKnife.bind(this, mainView);
        return mainView;
    }

    @OnClick(R.id.ly_scan_button)
    protected void onStartScanClicked() {
        // Each tap creates a fresh ScanningFragment.
        loadFragment(new ScanningFragment(), R.id.fl_main_container);
    }
}
