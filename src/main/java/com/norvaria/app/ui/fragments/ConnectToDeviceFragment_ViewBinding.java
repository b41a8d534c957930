/*
 * Binds ConnectToDeviceFragment to its view: the constructor resolves R.id.connect_message into
 * mMessage, and unbind clears that field so the fragment no longer reaches the view.
 */
package com.norvaria.app.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvaria.app.R;

public class ConnectToDeviceFragment_ViewBinding implements Unbinder
{
	private ConnectToDeviceFragment target;
	
	@UiThread
	public ConnectToDeviceFragment_ViewBinding(ConnectToDeviceFragment target, View source)
	{
		this.target = target;
		
		target.mMessage = Utils.findRequiredViewAsType(source, R.id.connect_message, "field 'mMessage'", TextView.class);
	}
	
	@Override
	@CallSuper
	public void unbind()
	{
		ConnectToDeviceFragment target = this.target;
		// A second unbind throws rather than passing silently.
		if(target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;
		
		target.mMessage = null;
	}
}
