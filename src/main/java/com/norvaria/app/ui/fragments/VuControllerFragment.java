/*
 * Keeps the VU meter backlight colour in step between the shared BleDevice state and two seek
 * bars. One bar holds the HSV value byte. The other packs hue and saturation into one position.
 * The bars are first filled from the stored colour. After that, each change rebuilds the three
 * bytes and, if they changed, stores them and queues a BLE write.
 */
package com.norvaria.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.norvaria.app.R;
import com.norvaria.app.ble.BleDevice;
import com.norvaria.app.ble.BleDeviceOperation;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.eventbus.EventBusData;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.utils.ColorSeekBar;

import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VuControllerFragment extends EventBusAwareFragment {

	/**
	 * Root of the inflated layout; ButterKnife binds both seek bars against it.
	 */
	protected View mMainView;

	@BindView(R.id.brightness_seek_bar)
	RangeSeekBar mBrightnessLevelSeekBar;

	/**
	 * Positions 0 to 255 pick a hue at full saturation; positions from 256 up pick lower
	 * saturation.
	 */
	@BindView(R.id.color_seek_bar)
	ColorSeekBar mBrightnessColorSeekBar;


	public static VuControllerFragment getNewInstance() {
		return new VuControllerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mMainView = inflater.inflate(R.layout.fragment_vu_controller, container, false);
		mButterKnifeBinderHolder = ButterKnife.bind(this, mMainView);
		return mMainView;
	}

	/**
	 * The hue byte is ignored when saturation is below 255. For example, sat 127 puts the bar at
	 * 256 + 129 / 4 = 288.
	 */
	private void updateUIFromBleDevice() {
		byte backlightHSV[] = BleDevice.getInstance().getVuMeterBacklightColour();

		if (null != backlightHSV && backlightHSV.length >= 3) {
			int hue = (backlightHSV[0] & 0xFF); // Interpret as unsigned
			int sat = (backlightHSV[1] & 0xFF); // Interpret as unsigned
			int val = (backlightHSV[2] & 0xFF); // Interpret as unsigned

			if (sat == 255) {
				mBrightnessColorSeekBar.setColorBarPosition(hue);
			}
			else {
				// Positions past 256 stand for decreasing saturation
				mBrightnessColorSeekBar.setColorBarPosition(256 + ((256 - sat) / 4));
			}

			mBrightnessLevelSeekBar.setProgress(val);
		}
	}

	private void updateBleDeviceFromUI() {
		int colorSelector = mBrightnessColorSeekBar.getColorBarPosition();
		int hue;
		int sat;

		// This reverses the mapping in updateUIFromBleDevice. Position 288 gives sat 255 - 32 * 4
		// = 127, while position 320 gives -1, which is clamped to 0.
		if (colorSelector < 256) {
			hue = colorSelector;
			sat = 255;
		}
		else {
			hue = 255;
			sat = 255 - ((colorSelector - 256) * 4);
			if (sat < 0) {
				sat = 0;
			}
		}

		int val = Math.round(mBrightnessLevelSeekBar.getRangeSeekBarState()[0].value);

		// The casts keep the low 8 bits, so a value of 200 is stored as a negative byte and read
		// back as 200 through & 0xFF.
		byte hsv[] = { (byte) hue, (byte) sat, (byte) val };

		byte[] existingBacklight = BleDevice.getInstance().getVuMeterBacklightColour();

		// Writing only on a change avoids queuing duplicate BLE operations. A null stored colour
		// never equals the new array, so it is always written.
		if (! Arrays.equals(existingBacklight, hsv)) {
			BleDevice.getInstance().setVuMeterBacklightColour(hsv, false);
			RxBleManager.getInstance().addOperationToQueue(EventBusKeys.BT_CHAR_VU_METER_BACKLIGHT_COLOUR_WRITE, BleDeviceOperation.createVuMeterBacklightColourBleOperation(hsv));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		setStatusBarColor(getResources().getColor(R.color.app_bg_color));

		// The initial fill runs before any listener is attached, so setting the bars here sends
		// nothing to the device.
		updateUIFromBleDevice();

		mBrightnessLevelSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
			@Override
			public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
				// Only user drags cause a write; programmatic progress changes are ignored.
				if (isFromUser) {
					updateBleDeviceFromUI();
				}
			}

			@Override
			public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
			}

			@Override
			public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft)  {
			}
		});

		// Unlike the brightness bar, every colour change is written here, with no check of who
		// made it.
		mBrightnessColorSeekBar.setOnColorChangeListener((colorBarPosition,alphaBarPosition,color)->{
			updateBleDeviceFromUI();
		});

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	@Override
	public void onEvent(EventBusData eventBusData) {
	}
}
