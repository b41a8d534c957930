/*
 * Shows RxBleManager's scan results in a RecyclerView under a device count heading. Tapping a row
 * replaces this screen with a ConnectToDeviceFragment for that row's MAC, and so does creating the
 * view when exactly one device was found. The scan-again button replaces it with a
 * ScanningFragment instead. Each replacement goes into R.id.fl_main_container through this class's
 * own one-argument loadFragment.
 */
package com.norvaria.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvaria.app.R;
import com.norvaria.app.ble.BleDeviceInfo;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.ui.adapters.DevicesFoundAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class DevicesFoundFragment extends BasicFragment
{
	DevicesFoundAdapter mDevicesFoundAdapter;
	@BindView(R.id.devices_list) RecyclerView mRecyclerView;
	@BindView(R.id.number_devices) TextView mNumberOfDevices;
	protected View mMainView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mMainView = inflater.inflate(R.layout.fragment_devices_found, container, false);
		
		mButterKnifeBinderHolder = ButterKnife.bind(this, mMainView);
		
		return mMainView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		setStatusBarColor(getResources().getColor(R.color.status_bg_color));
		
		configureResultList();
		
		ArrayList<BleDeviceInfo> results = RxBleManager.getInstance().getScanResults();
		// With exactly one result the list is skipped and that device is connected at once; zero
		// or several results leave the list showing, and the list is configured before this check
		// either way.
		if(results.size() == 1)
		{
			loadFragment(ConnectToDeviceFragment.getNewInstance(results.get(0).mScanResult.getBleDevice().getMacAddress()));
		}
	}
	
	private void configureResultList()
	{
		mRecyclerView.setHasFixedSize(true);
		// setHasFixedSize tells RecyclerView that item changes do not change its own size; with no
		// item animator, rows are not animated when the data is set.
		mRecyclerView.setItemAnimator(null);
		
		LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(recyclerLayoutManager);
		
		mDevicesFoundAdapter = new DevicesFoundAdapter(getContext());
		mRecyclerView.setAdapter(mDevicesFoundAdapter);
		
		ArrayList<BleDeviceInfo> results = RxBleManager.getInstance().getScanResults();
		// Locale.ENGLISH keeps the count's formatting the same under every device locale; the
		// string resource takes the count as its one format argument.
		mNumberOfDevices.setText(String.format(Locale.ENGLISH, getString(R.string.headphones_number), results.size()));
		
		mDevicesFoundAdapter.setData(results);
		mDevicesFoundAdapter.setOnAdapterItemClickListener((bleDeviceInfo) ->
		{
			loadFragment(ConnectToDeviceFragment.getNewInstance(bleDeviceInfo.mScanResult.getBleDevice().getMacAddress()));
		});
	}
	
	@OnClick(R.id.bt_scan_again)
	protected void onStartScanClicked()
	{
		loadFragment(new ScanningFragment());
	}
	
	/**
	 * Does the same as BasicFragment.loadFragment, but with the container fixed to
	 * R.id.fl_main_container.
	 */
	public void loadFragment(Fragment fragment)
	{
		FragmentManager fragmentManager;
		FragmentTransaction fragmentTransaction;
		
		fragmentManager = getActivity().getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fl_main_container, fragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
}
