/*
 * Routes clicks on R.id.ly_scan_button in DeviceDisconnectedFragment to onStartScanClicked through
 * ButterKnife's DebouncingOnClickListener, which drops rapid repeat clicks, and detaches that
 * listener on unbind.
 */
package com.norvaria.app.ui.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvaria.app.R;

public class DeviceDisconnectedFragment_ViewBinding implements Unbinder
{
	private DeviceDisconnectedFragment target;
	
	/**
	 * Kept so unbind can remove the listener it installed.
	 */
	private View lyScanButtonView;
	
	@UiThread
	public DeviceDisconnectedFragment_ViewBinding(final DeviceDisconnectedFragment target, View source)
	{
		this.target = target;
		
		View view;
		
		// Throws an IllegalStateException naming the bound method if the layout lacks this id.
		view = Utils.findRequiredView(source, R.id.ly_scan_button, "method 'onStartScanClicked'");
		lyScanButtonView = view;
		
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View p0)
			{
				target.onStartScanClicked();
			}
		});
	}
	
	@Override
	@CallSuper
	public void unbind()
	{
		// Unbinding twice throws, because target is cleared the first time.
		if(target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		target = null;
		
		lyScanButtonView.setOnClickListener(null);
		lyScanButtonView = null;
	}
}
