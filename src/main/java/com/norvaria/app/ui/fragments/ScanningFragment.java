/*
 * Shows a scanning screen for a fixed five seconds, then replaces itself in the main container. If
 * RxBleManager holds no scan results at that point it shows the devices-not-found screen,
 * otherwise the devices-found screen.
 */
package com.norvaria.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.norvaria.app.R;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.ui.activities.BasicActivity;

public class ScanningFragment extends TimerBaseFragment {

    protected View mMainView;

    /**
     * 5 * 1000 = 5000 ms of scanning before a result screen is chosen.
     */
    static final long SCANNING_TIMEOUT_MILLISECONDS = 5 * 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_scanning, container, false);
        mButterKnifeBinderHolder = ButterKnife.bind(this, mMainView);
        return mMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.status_bg_color));

        // The timer starts each time the view is created, and TimerBaseFragment clears it in
        // onDestroy.
        runTimeout(SCANNING_TIMEOUT_MILLISECONDS);
    }

    @Override
    protected void onTimeoutCompleted() {
        // The cast requires the host activity to be a BasicActivity.
        if (RxBleManager.getInstance().getScanResults().isEmpty()) {
            ((BasicActivity) getActivity()).loadFragment(new DevicesNotFoundFragment(), R.id.fl_main_container);
        } else {
            ((BasicActivity) getActivity()).loadFragment(new DevicesFoundFragment(), R.id.fl_main_container);
        }
    }
}
