/*
 * Lists the Bluetooth devices found by a scan, one row per BleDeviceInfo, ordered by
 * HeadphonesSortStrategy. setData replaces the whole list and re-sorts it. onBindViewHolder
 * chooses a display name and bonding label for each row, and wires the row so a tap passes its
 * BleDeviceInfo to the registered listener. The listener is read when the tap happens, so it can
 * be set before or after data arrives.
 */
package com.norvaria.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvaria.app.R;
import com.norvaria.app.ble.BleDevice;
import com.norvaria.app.ble.BleDeviceInfo;
import com.norvaria.app.ble.sorting.HeadphonesSortStrategy;
import com.polidea.rxandroidble2.RxBleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevicesFoundAdapter extends RecyclerView.Adapter<DevicesFoundAdapter.ViewHolder> {

  /**
   * The caller's list is not kept. setData copies its entries into this list, and only this list
   * is sorted and shown.
   */
  private final List<BleDeviceInfo> mData = new ArrayList<>();
  private OnAdapterItemClickListener mOnAdapterItemClickListener;
  private Context mContext;

  public DevicesFoundAdapter(Context context) {
    mContext = context;
  }


  public void setData(ArrayList<BleDeviceInfo> bleDeviceInfos) {
    // Clearing first makes setData a replacement rather than an append. An empty input leaves the
    // adapter with no rows.
    clearScanResults();
    mData.addAll(bleDeviceInfos);
    // Sorting happens after the copy, so the row order comes from the comparator and not from scan
    // order.
    Collections.sort(mData, new HeadphonesSortStrategy());
    // A full refresh is used because the sort can move any row.
    notifyDataSetChanged();
  }

  void clearScanResults() {
    mData.clear();
    notifyDataSetChanged();
  }


  /**
   * There is no bounds check. A position outside 0 to getItemCount() minus 1 throws from the list.
   */
  public BleDeviceInfo getItemAtPosition(int childAdapterPosition) {
    return mData.get(childAdapterPosition);
  }

  @Override
  public int getItemCount() {
    return mData.size();
  }


  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {

    final BleDeviceInfo rxBleScanResult = mData.get(position);
    final RxBleDevice bleDevice = rxBleScanResult.mScanResult.getBleDevice();
    holder.mDeviceSubName.setText(rxBleScanResult.mBonded ? mContext.getString(R.string.ble_device_bonded) : mContext.getString(R.string.ble_device_not_bonded));

    String displayName;
    // A null or empty advertised name falls back to the device's MAC address, so every row shows
    // some label.
    if (bleDevice.getName() != null && !bleDevice.getName().isEmpty()) {
      displayName = bleDevice.getName();
    } else {
      displayName = bleDevice.getMacAddress();
    }
    // Devices that still carry the default friendly name get their MAC in parentheses, so several
    // identical ones can be told apart.
    if (displayName.equals(BleDevice.DEFAULT_FRIENDLY_NAME)) {
      displayName += " (" + bleDevice.getMacAddress() + ")";
    }

    holder.mDeviceName.setText(displayName);


    // The listener is reset on every bind because holders are reused for other positions. The
    // lambda captures this row's entry, and the null check ignores taps made before any listener
    // is registered.
    holder.mDeviceContainer.setOnClickListener(view -> {
      if (mOnAdapterItemClickListener != null) {
        mOnAdapterItemClickListener.onAdapterViewClick(rxBleScanResult);
      }
    });
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
	.inflate(R.layout.item_device, parent, false);

    return new ViewHolder(itemView);
  }


  public void setOnAdapterItemClickListener(OnAdapterItemClickListener onAdapterItemClickListener) {
    mOnAdapterItemClickListener = onAdapterItemClickListener;
  }


  static class ViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.device_name)
    TextView mDeviceName;
    @BindView(R.id.device_version)
    TextView mDeviceSubName;
    @BindView(R.id.device_container)
    RelativeLayout mDeviceContainer;

    ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  public interface OnAdapterItemClickListener {

    void onAdapterViewClick(BleDeviceInfo view);
  }
}
