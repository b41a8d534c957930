/*
 * Binds DevicesFoundFragment's list and count views and routes R.id.bt_scan_again clicks to
 * onStartScanClicked through a debouncing listener; unbind clears both fields and removes the
 * listener.
 */
package com.norvaria.app.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvaria.app.R;

public class DevicesFoundFragment_ViewBinding implements Unbinder
{
	private DevicesFoundFragment target;
	
	private View btScanAgainView;
	
	@UiThread
	public DevicesFoundFragment_ViewBinding(final DevicesFoundFragment target, View source)
	{
		this.target = target;
		
		View view;
		
		// Each lookup throws if the id is missing or the view has another type, so a layout
		// mismatch shows up at bind time.
		target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.devices_list, "field 'mRecyclerView'", RecyclerView.class);
		target.mNumberOfDevices = Utils.findRequiredViewAsType(source, R.id.number_devices, "field 'mNumberOfDevices'", TextView.class);
		view = Utils.findRequiredView(source, R.id.bt_scan_again, "method 'onStartScanClicked'");
		btScanAgainView = view;
		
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
		// The target is copied to a local so its fields can still be nulled after this.target is
		// cleared; a repeated unbind throws.
		DevicesFoundFragment target = this.target;
		if(target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;
		
		target.mRecyclerView = null;
		target.mNumberOfDevices = null;
		
		// Removing the listener stops a late click from calling into the fragment after unbind.
		btScanAgainView.setOnClickListener(null);
		btScanAgainView = null;
	}
}
