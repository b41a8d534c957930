/*
 * Runs the connection screen. When a BLE link already exists it reads the settings at once;
 * otherwise it asks RxBleManager to connect to the MAC from the arguments. The rest arrives as
 * EventBus events handled on the main thread. A ready peer starts pairing, then bonding and A2DP,
 * then a batch of characteristic reads. That batch's termination event, matched by
 * mTerminationKey, either routes to the update or main screen or resubmits the reads, and a
 * disconnect returns to scanning. onDestroy releases the bonding subscription and the A2DP proxy.
 */
package com.norvaria.app.ui.fragments;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvaria.app.R;
import com.norvaria.app.ble.BleDevice;
import com.norvaria.app.ble.BleDeviceOperation;
import com.norvaria.app.ble.BleOperation;
import com.norvaria.app.ble.BlePairingManager;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.eventbus.EventBusData;
import com.norvaria.app.eventbus.EventBusBundleKeys;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.ui.activities.BasicActivity;
import com.norvaria.app.ui.activities.MainActivity;
import com.norvaria.app.ui.activities.ScanActivity;
import com.norvaria.app.ui.activities.UpdateInfoActivity;
import com.norvaria.app.utils.AppUtils;
import com.norvaria.app.utils.BundleConstants;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Connects to the device whose MAC arrives in PEER_MAC_ADDRESS, bonds, reads its settings over
 * BLE, then opens the update or main screen.
 */
public class ConnectToDeviceFragment extends EventBusAwareFragment
{
	/**
	 * Handed to RxBleManager.connect as its second argument, in milliseconds.
	 */
	static final long RECONNECTION_TIME_MILLISECONDS = 5000;
	
	/**
	 * Checked when a batch terminates; while it is true, the reads are resubmitted instead of
	 * navigating.
	 */
	AtomicBoolean mErrorOccurred = new AtomicBoolean(false);
	BluetoothAdapter mBtAdapter;
	
	@BindView(R.id.connect_message) TextView mMessage;
	
	/**
	 * Holds the pairing subscription from createBonding; onDestroy disposes it so pairing
	 * callbacks do not run against a destroyed fragment.
	 */
	Disposable mDisposableBonding;
	protected View mMainView;
	BluetoothA2dp mA2dpService;
	/**
	 * Key of the latest read batch; termination events carrying any other key are ignored, so an
	 * older batch cannot trigger navigation.
	 */
	int mTerminationKey;
	/**
	 * Keeps the A2DP proxy once the system delivers it; connectA2dp invokes connect on it.
	 */
	private BluetoothProfile.ServiceListener mA2dpListener = new BluetoothProfile.ServiceListener()
	{
		@Override
		public void onServiceConnected(int profile, BluetoothProfile a2dp)
		{
			if(profile == BluetoothProfile.A2DP)
			{
				mA2dpService = (BluetoothA2dp) a2dp;
			}
		}
		
		@Override
		public void onServiceDisconnected(int profile)
		{
			
		}
	};
	
	/**
	 * Stores the MAC in the arguments so it survives fragment re-creation; onViewCreated and the
	 * BT_PEER_READY_TO_GO handler read it back.
	 */
	public static ConnectToDeviceFragment getNewInstance(String macAddress)
	{
		Bundle bundle;
		ConnectToDeviceFragment fragment;
		
		fragment = new ConnectToDeviceFragment();
		bundle = new Bundle();
		bundle.putString(BundleConstants.PEER_MAC_ADDRESS, macAddress);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mMainView = inflater.inflate(R.layout.fragment_connect_device, container, false);
		
		// Kept so BasicFragment.onDestroyView can release the mMessage binding.
		mButterKnifeBinderHolder = ButterKnife.bind(this, mMainView);
		
		return mMainView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Null when no bonding was started.
		if(mDisposableBonding != null)
		{
			mDisposableBonding.dispose();
		}
		// Null if the proxy never arrived; otherwise it is returned to the adapter.
		if(mA2dpService != null)
		{
			mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpService);
		}
		
	}
	
	@Override
	public void loadFragment(Fragment fragment, int idMainContainer)
	{
		super.loadFragment(fragment, idMainContainer);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		setStatusBarColor(getResources().getColor(R.color.status_bg_color));
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// The proxy arrives asynchronously through mA2dpListener, so mA2dpService stays null
		// until then.
		mBtAdapter.getProfileProxy(getActivity(), mA2dpListener, BluetoothProfile.A2DP);
		
		// An existing link skips connecting and goes straight to the reads; otherwise the reads
		// start only after pairing, which follows BT_PEER_READY_TO_GO.
		if(RxBleManager.getInstance().isDeviceConnected())
		{
			new LoadDataTask(this).execute();
		}
		else
		{
			RxBleDevice device;
			
			device = RxBleManager.getInstance().getDeviceByMacAddress(getArguments().getString(BundleConstants.PEER_MAC_ADDRESS));
			
			RxBleManager.getInstance().connect(device, RECONNECTION_TIME_MILLISECONDS);
		}
	}
	
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventBusData event)
	{
		switch(event.getResponseCode())
		{
			// bond requested
			case EventBusKeys.BT_PEER_READY_TO_GO:
				
				createBonding(RxBleManager.getInstance().getDeviceByMacAddress(getArguments().getString(BundleConstants.PEER_MAC_ADDRESS)));
			
			break;
			
			// all submitted operations completed
			case EventBusKeys.BT_OPERATION_ON_TERMINATION:
			{
				// Events without a bundle, without the key or with another batch's key fall
				// through without action.
				if(event.getBundle() != null)
				{
					if(event.getBundle().containsKey(EventBusBundleKeys.TERMINATION_KEY))
					{
						if(event.getBundle().getInt(EventBusBundleKeys.TERMINATION_KEY) == mTerminationKey)
						{
							// On success the screen is chosen by firmware and hardware version; on
							// failure or a flagged error the whole batch is resubmitted under a
							// fresh key, and this branch runs again when that batch ends.
							if(!mErrorOccurred.get() && event.hasSuccess())
							{
								checkFwAndHwVersion();
							}
							else
							{
								loadDataFromDevice();
							}
						}
					}
				}
				
				break;
			}
			
			// device disconnected
			case EventBusKeys.BT_PEER_DISCONNECTED:
			{
				// Any disconnect while this screen is up sends the user back to scanning and
				// finishes the host activity.
				launchScanActivity();
			}
		}
	}
	
	private void loadDataFromDevice()
	{
		// The key must be assigned before submitting, because onEvent compares the termination
		// event against mTerminationKey.
		mTerminationKey = RxBleManager.getInstance().generateTerminationKey();
		// Seven operations in one batch: six reads and one notification subscription, with the
		// battery level characteristic both read and subscribed.
		RxBleManager.getInstance().submitOperations(mTerminationKey, false, BleOperation.createBleReadOperation(BleDeviceOperation.DEVICE_EQ_CHAR_UUID, EventBusKeys.BT_CHAR_EQUALIZER_DATA_READ),
				BleOperation.createBleReadOperation(BleDeviceOperation.DEVICE_SW_VERSION_CHAR_UUID, EventBusKeys.BT_CHAR_FW_VERSION),
				BleOperation.createBleReadOperation(BleDeviceOperation.DEVICE_HW_REVISION_CHAR_UUID, EventBusKeys.BT_CHAR_HW_REVISION),
				BleOperation.createBleReadOperation(BleDeviceOperation.DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID, EventBusKeys.BT_CHAR_VU_METER_BACKLIGHT_COLOUR_READ),
				BleOperation.createBleReadOperation(BleDeviceOperation.DEVICE_BATTERY_LEVEL_CHAR_UUID, EventBusKeys.BT_CHAR_BATTERY_LEVEL),
				BleOperation.createBleSubscribeNotificationOperation(BleDeviceOperation.DEVICE_BATTERY_LEVEL_CHAR_UUID, EventBusKeys.BT_CHAR_BATTERY_LEVEL),
				BleOperation.createBleReadOperation(BleDeviceOperation.DEVICE_FRIENDLY_NAME_CHAR_UUID, EventBusKeys.BT_CHAR_FRIENDLY_DEVICE_NAME));
	}
	
	// BluetoothA2dp.connect is hidden API, so it is invoked through reflection
	protected void connectA2dp()
	{
		Method connect;
		RxBleDevice device;
		
		// If the hidden method is absent or no device is connected, the A2DP connect is skipped.
		connect = getConnectMethod();
		device = RxBleManager.getInstance().getConnectedDevice();
		if(connect != null && device != null)
		{
			try
			{
				// InvocationTargetException and IllegalAccessException are caught and ignored, so
				// those failures do not stop the loadDataFromDevice call that createBonding makes
				// next.
				connect.setAccessible(true);
				connect.invoke(mA2dpService, device.getBluetoothDevice());
			}
			catch(InvocationTargetException e)
			{
			
			}
			catch(IllegalAccessException e)
			{
			
			}
		}
	}
	
	private Method getConnectMethod()
	{
		try
		{
			// Finds the method by name and BluetoothDevice parameter; returns null when the
			// platform class does not declare it.
			return BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
		}
		catch(NoSuchMethodException e)
		{
			return null;
		}
	}
	
	public void launchScanActivity()
	{
		Intent i;
		
		i = new Intent(getActivity(), ScanActivity.class);
		// Sets PEER_DISCONNECTED to true for ScanActivity; finishing the current activity keeps it
		// out of the back stack.
		i.putExtra(BundleConstants.PEER_DISCONNECTED, true);
		
		startActivity(i);
		getActivity().finish();
	}
	
	private void checkFwAndHwVersion()
	{
		// Only the OTA image's hardware revision whose firmware needs updating relative to the OTA
		// image's version goes to the update screen; every other combination goes to the main
		// screen.
		if(AppUtils.isFwUpdatedNeeded(BleDevice.getInstance().getSwVersion(), BleDevice.OTA_IMAGE_SW_VERSION) && BleDevice.getInstance().getHwRevision().equalsIgnoreCase(BleDevice.OTA_IMAGE_HW_REVISION))
		{
			((BasicActivity) getActivity()).launchActivityClosingThisOne(UpdateInfoActivity.class);
		}
		else
		{
			((BasicActivity) getActivity()).launchActivityClosingThisOne(MainActivity.class);
		}
	}
	
	private void createBonding(RxBleDevice device)
	{
		// Pairing must complete first; then createBond, the A2DP connect and the data load run in
		// that order, and any pairing error sends the user back to scanning.
		mDisposableBonding = BlePairingManager.pairWithDevice(getContext(), device).subscribe(() ->
		{
			device.getBluetoothDevice().createBond();
			connectA2dp();
			loadDataFromDevice();
		}, (throwable -> launchScanActivity()));
	}
	
	/**
	 * Shows a loading message and then submits the read batch from a background thread; it holds
	 * the fragment weakly, so a collected fragment is not kept alive and the task just returns.
	 */
	private static class LoadDataTask extends AsyncTask<Void, Integer, Boolean>
	{
		
		private WeakReference<ConnectToDeviceFragment> mFragment;
		
		LoadDataTask(ConnectToDeviceFragment fragment)
		{
			mFragment = new WeakReference<>(fragment);
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			ConnectToDeviceFragment frag = mFragment.get();
			
			if(frag == null)
			{
				// The fragment is gone, so there is nothing to submit; the result is unused
				// because onPostExecute is empty.
				return true;
			}
			
			frag.loadDataFromDevice();
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
		
		@Override
		protected void onPreExecute()
		{
			ConnectToDeviceFragment frag = mFragment.get();
			
			if(frag == null)
			{
				return;
			}
			
			// onPreExecute runs on the main thread, so the view can be touched here.
			frag.mMessage.setText(R.string.loading_data_from_ble_device);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}
}
