/*
 * Fills a device row holder's name, status and container fields from its item view, and clears
 * them in unbind. No click listeners are set here, because the adapter attaches the container's
 * listener on every bind. unbind nulls target first, so calling it twice throws.
 */
package com.norvaria.app.ui.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvaria.app.R;

public class DevicesFoundAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DevicesFoundAdapter.ViewHolder target;

  public DevicesFoundAdapter$ViewHolder_ViewBinding(DevicesFoundAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'mDeviceName'", TextView.class);
    // Despite its id, this view shows the bonded or not-bonded label set by the adapter.
    target.mDeviceSubName = Utils.findRequiredViewAsType(source, R.id.device_version, "field 'mDeviceSubName'", TextView.class);
    target.mDeviceContainer = Utils.findRequiredViewAsType(source, R.id.device_container, "field 'mDeviceContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    DevicesFoundAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceName = null;
    target.mDeviceSubName = null;
    target.mDeviceContainer = null;
  }
}
