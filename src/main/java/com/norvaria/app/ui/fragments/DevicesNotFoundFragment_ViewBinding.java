/*
 * Connects DevicesNotFoundFragment's two clickable views, R.id.ly_scan_button and
 * R.id.buy_container, to onStartScanClicked and onTroubleShootingClicked through debouncing
 * listeners, and keeps both views so unbind can detach them.
 */
package com.norvaria.app.ui.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvaria.app.R;

public class DevicesNotFoundFragment_ViewBinding implements Unbinder
{
	private DevicesNotFoundFragment target;
	
	private View lyScanButtonView;
	private View buyContainerView;
	
	@UiThread
	public DevicesNotFoundFragment_ViewBinding(final DevicesNotFoundFragment target, View source)
	{
		this.target = target;
		
		View view;
		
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
		
		// The same local is reused; buyContainerView keeps its own reference for unbind.
		view = Utils.findRequiredView(source, R.id.buy_container, "method 'onTroubleShootingClicked'");
		buyContainerView = view;
		
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View p0)
			{
				target.onTroubleShootingClicked();
			}
		});
	}
	
	@Override
	@CallSuper
	public void unbind()
	{
		// A repeated unbind throws; both listeners are removed so late clicks cannot reach the
		// cleared fragment.
		if(target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		target = null;
		
		lyScanButtonView.setOnClickListener(null);
		lyScanButtonView = null;
		buyContainerView.setOnClickListener(null);
		buyContainerView = null;
	}
}
