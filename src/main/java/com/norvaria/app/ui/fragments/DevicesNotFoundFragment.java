/*
 * Offers two actions: scanning again, which puts a ScanningFragment into R.id.fl_main_container,
 * and opening the troubleshooting URL from a string resource through an ACTION_VIEW intent.
 */
package com.norvaria.app.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvaria.app.R;

public class DevicesNotFoundFragment extends BasicFragment
{
	
	protected View mMainView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mMainView = inflater.inflate(R.layout.fragment_devices_not_found, container, false);
		
		mButterKnifeBinderHolder = ButterKnife.bind(this, mMainView);
		
		return mMainView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		setStatusBarColor(getResources().getColor(R.color.status_bg_color));
	}
	
	@OnClick(R.id.ly_scan_button)
	protected void onStartScanClicked()
	{
		loadFragment(new ScanningFragment(), R.id.fl_main_container);
	}
	
	@OnClick(R.id.buy_container)
	protected void onTroubleShootingClicked()
	{
		// The address comes from R.string.trouble_shooting_url, so it can change without a code
		// change.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.trouble_shooting_url)));
		startActivity(browserIntent);
	}
}
