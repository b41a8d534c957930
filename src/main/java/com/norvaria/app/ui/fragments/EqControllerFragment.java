/*
 * Drives a five-band equalizer screen: five sliders with gain labels, an enable/disable button and
 * a chart of the combined frequency response. All of these read from and write to the equalizer
 * held by the BleDevice singleton, which is the only state shared with the rest of the app.
 * Reading goes through updateUIFromBleDevice, which refreshes the controls and then calls
 * updateGraphFromBleDevice to draw the chart. Writing happens when a slider moves or the button is
 * tapped: the new value is stored in the equalizer, the chart is redrawn, and
 * updateBleDeviceFromUI queues a write to the device only if the equalizer's bytes changed. Chart
 * drawing runs on a background AudioGraphAsyncTask, and each new one cancels the one before it.
 */
package com.norvaria.app.ui.fragments;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.norvaria.app.R;
import com.norvaria.app.ble.BleDevice;
import com.norvaria.app.ble.BleDeviceOperation;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.ble.equalizer.AudioGraphAsyncTask;
import com.norvaria.app.ble.equalizer.BleDeviceEqualizer;
import com.norvaria.app.ble.equalizer.EqualizerBand;
import com.norvaria.app.eventbus.EventBusData;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.utils.ArrayMathUtil;
import com.norvaria.app.utils.PeqBand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EqControllerFragment extends EventBusAwareFragment {

    protected View mMainView;
    @BindView(R.id.equalizer_img)
    ImageView mEqChart;
    @BindView(R.id.eq_enable_container)
    RelativeLayout mEqEnableButton;
    @BindView(R.id.eq_enable_text)
    TextView mEqEnableText;
    @BindView(R.id.band1)
    RangeSeekBar mBand1SeekBar;
    @BindView(R.id.band1_value)
    TextView mBand1GainValue;
    @BindView(R.id.band2)
    RangeSeekBar mBand2SeekBar;
    @BindView(R.id.band2_value)
    TextView mBand2GainValue;
    @BindView(R.id.band3)
    RangeSeekBar mBand3SeekBar;
    @BindView(R.id.band3_value)
    TextView mBand3GainValue;
    @BindView(R.id.band4)
    RangeSeekBar mBand4SeekBar;
    @BindView(R.id.band4_value)
    TextView mBand4GainValue;
    @BindView(R.id.band5)
    RangeSeekBar mBand5SeekBar;
    @BindView(R.id.band5_value)
    TextView mBand5GainValue;

    /**
     * Most recent chart render; each redraw replaces it after cancelling the previous one, and
     * onDestroy cancels it too.
     */
    AudioGraphAsyncTask mAudioGraphAsyncTask;
    /**
     * Last equalizer bytes queued for writing; while it is null, any non-null data counts as
     * changed, so the first call queues a write.
     */
    byte[] mLastEqData;

    public static EqControllerFragment getNewInstance() {
        return new EqControllerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_eq_controller, container, false);
        mButterKnifeBinderHolder = ButterKnife.bind(this, mMainView);
        return mMainView;
    }

    /**
     * Builds the summed response of all bands over a log-spaced frequency axis and starts a
     * background render of it into mEqChart.
     */
    private void updateGraphFromBleDevice() {
        BleDeviceEqualizer currentEq = BleDevice.getInstance().getEqualizer();
        ArrayList<EqualizerBand> values = new ArrayList<>();
        // Reads bands 0 to EQUALIZER_BANDS_SIZE - 1 from the device equalizer into a list.
        for (int i = 0; i < BleDeviceEqualizer.EQUALIZER_BANDS_SIZE; i++) {
            values.add(currentEq.getBand(i));
        }
        // 200 x points across the x axis. y gets one value per point.
        double[] x = PeqBand.logSpace(BleDeviceEqualizer.MIN_X_AXIS_VALUE, BleDeviceEqualizer.MAX_X_AXIS_VALUE, 200);
        double[] y = new double[x.length];
        // When the equalizer is disabled, y keeps the zeros Java gives a new double array, so the
        // chart shows a flat line.
        if (BleDevice.getInstance().getEqualizer().isEqEnabled()) {
            for (int i = 0; i < values.size(); i++) {
                PeqBand band;
                // First band is a low shelf, last band a high shelf, the others peaking filters
                switch (i) {
                    case 0:
                        band = PeqBand.createLowShelf(values.get(i).mFreq, values.get(i).mQ, values.get(i).mGain, 1);
                        break;
                    // Index 4 is the fifth band, the one driven by mBand5SeekBar.
                    case 4:
                        band = PeqBand.createHighShelf(values.get(i).mFreq, values.get(i).mQ, values.get(i).mGain, 1);
                        break;
                    default:
                        band = PeqBand.createPeq(values.get(i).mFreq, values.get(i).mQ, values.get(i).mGain);
                        break;

                }

                // Each band's response over the same 200 x points is combined into y, so the curve
                // reflects all bands together.
                y = ArrayMathUtil.sum(y, band.getResponse(x));
            }
        }

        // Requests cancellation of the previous render so rapid slider moves do not leave several
        // renders competing for the same ImageView.
        if (mAudioGraphAsyncTask != null) {
            mAudioGraphAsyncTask.cancel(true);
        }
        // The chart's height and width are read at this moment; both are 0 before layout, which is
        // why the first call is delayed.
        mAudioGraphAsyncTask = new AudioGraphAsyncTask(getContext(), mEqChart.getHeight(), mEqChart.getWidth(),
                x, y, mEqChart);
        mAudioGraphAsyncTask.setAnimationEnabled(false);
        mAudioGraphAsyncTask.setShowLabels(true);
        // Uses the thread-pool executor so the render does not wait behind other AsyncTasks on the
        // default serial executor.
        mAudioGraphAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mEqChart.invalidate();

    }

    /**
     * Refreshes the button label and all five sliders and labels from the device equalizer, then
     * redraws the chart. While disabled, sliders are greyed out, set to 0 and locked, but the
     * stored gains are untouched, so enabling again brings them back.
     */
    private void updateUIFromBleDevice() {
        boolean isEqEnabled = BleDevice.getInstance().getEqualizer().isEqEnabled();
        // The text names the action a tap would perform: disable when the equalizer is on, enable
        // when it is off.
        mEqEnableText.setText(isEqEnabled ? getResources().getString(R.string.disable_eq) : getResources().getString(R.string.enable_eq));

        mBand1SeekBar.setProgressColor(isEqEnabled ? getResources().getColor(R.color.gold_color) : getResources().getColor(R.color.dark_grey_color));
        mBand1SeekBar.setProgress(isEqEnabled ? (float) BleDevice.getInstance().getEqualizer().getGain(0) : 0);
        // The int cast truncates toward zero, so a gain of 3.7 shows as 3 and -2.6 shows as -2.
        mBand1GainValue.setText(String.format(Locale.ENGLISH, getString(R.string.db_value), isEqEnabled ? (int) BleDevice.getInstance().getEqualizer().getGain(0) : 0));
        mBand1SeekBar.setEnabled(isEqEnabled);
        mBand2SeekBar.setProgressColor(isEqEnabled ? getResources().getColor(R.color.gold_color) : getResources().getColor(R.color.dark_grey_color));
        mBand2SeekBar.setProgress(isEqEnabled ? (float) BleDevice.getInstance().getEqualizer().getGain(1) : 0);
        mBand2GainValue.setText(String.format(Locale.ENGLISH, getString(R.string.db_value), isEqEnabled ? (int) BleDevice.getInstance().getEqualizer().getGain(1) : 0));
        mBand2SeekBar.setEnabled(isEqEnabled);
        mBand3SeekBar.setProgressColor(isEqEnabled ? getResources().getColor(R.color.gold_color) : getResources().getColor(R.color.dark_grey_color));
        mBand3SeekBar.setProgress(isEqEnabled ? (float) BleDevice.getInstance().getEqualizer().getGain(2) : 0);
        mBand3GainValue.setText(String.format(Locale.ENGLISH, getString(R.string.db_value), isEqEnabled ? (int) BleDevice.getInstance().getEqualizer().getGain(2) : 0));
        mBand3SeekBar.setEnabled(isEqEnabled);
        mBand4SeekBar.setProgressColor(isEqEnabled ? getResources().getColor(R.color.gold_color) : getResources().getColor(R.color.dark_grey_color));
        mBand4SeekBar.setProgress(isEqEnabled ? (float) BleDevice.getInstance().getEqualizer().getGain(3) : 0);
        mBand4GainValue.setText(String.format(Locale.ENGLISH, getString(R.string.db_value), isEqEnabled ? (int) BleDevice.getInstance().getEqualizer().getGain(3) : 0));
        mBand4SeekBar.setEnabled(isEqEnabled);
        mBand5SeekBar.setProgressColor(isEqEnabled ? getResources().getColor(R.color.gold_color) : getResources().getColor(R.color.dark_grey_color));
        mBand5SeekBar.setProgress(isEqEnabled ? (float) BleDevice.getInstance().getEqualizer().getGain(4) : 0);
        mBand5GainValue.setText(String.format(Locale.ENGLISH, getString(R.string.db_value), isEqEnabled ? (int) BleDevice.getInstance().getEqualizer().getGain(4) : 0));
        mBand5SeekBar.setEnabled(isEqEnabled);
        updateGraphFromBleDevice();
    }

    /**
     * Serializes the equalizer and queues a write under BT_CHAR_EQUALIZER_DATA_WRITE only when the
     * bytes differ from the last queued ones. For example, a drag that keeps producing identical
     * bytes queues a single write.
     */
    private void updateBleDeviceFromUI() {
        byte[] eqData = BleDevice.getInstance().getEqualizer().getEqualizerData();
        if (!Arrays.equals(eqData, mLastEqData)) {
            RxBleManager.getInstance().addOperationToQueue(EventBusKeys.BT_CHAR_EQUALIZER_DATA_WRITE, BleDeviceOperation.createEqDataWriteOperation(eqData));
            // Records what was queued, not what the device confirmed, so a failed write is not
            // retried here with the same data.
            mLastEqData = eqData;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.app_bg_color));

        // Only moves made by the user are handled, so setProgress calls from updateUIFromBleDevice
        // do not write back to the equalizer or the device. leftValue is taken as the gain of band
        // 0.
        mBand1SeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (isFromUser) {
                    BleDevice.getInstance().getEqualizer().setGain(0, leftValue);
                    // The label reads the gain back from the equalizer rather than using
                    // leftValue, so it shows whatever setGain stored.
                    mBand1GainValue.setText(String.format(Locale.ENGLISH, getString(R.string.db_value), (int) BleDevice.getInstance().getEqualizer().getGain(0)));
                    updateGraphFromBleDevice();
                    // The chart is redrawn before the write is queued, so the curve updates even
                    // when no write is needed.
                    updateBleDeviceFromUI();
                }

            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });
        // Same handling as band 1, for equalizer index 1.
        mBand2SeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (isFromUser) {
                    BleDevice.getInstance().getEqualizer().setGain(1, leftValue);
                    mBand2GainValue.setText(String.format(Locale.ENGLISH, getString(R.string.db_value), (int) BleDevice.getInstance().getEqualizer().getGain(1)));
                    updateGraphFromBleDevice();
                    updateBleDeviceFromUI();
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });
        // Same handling as band 1, for equalizer index 2.
        mBand3SeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (isFromUser) {
                    BleDevice.getInstance().getEqualizer().setGain(2, leftValue);
                    mBand3GainValue.setText(String.format(Locale.ENGLISH, getString(R.string.db_value), (int) BleDevice.getInstance().getEqualizer().getGain(2)));
                    updateGraphFromBleDevice();
                    updateBleDeviceFromUI();
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        // Same handling as band 1, for equalizer index 3.
        mBand4SeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (isFromUser) {
                    BleDevice.getInstance().getEqualizer().setGain(3, leftValue);
                    mBand4GainValue.setText(String.format(Locale.ENGLISH, getString(R.string.db_value), (int) BleDevice.getInstance().getEqualizer().getGain(3)));
                    updateGraphFromBleDevice();
                    updateBleDeviceFromUI();
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        // Same handling as band 1, for equalizer index 4, the high-shelf band in the chart.
        mBand5SeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (isFromUser) {
                    BleDevice.getInstance().getEqualizer().setGain(4, leftValue);
                    mBand5GainValue.setText(String.format(Locale.ENGLISH, getString(R.string.db_value), (int) BleDevice.getInstance().getEqualizer().getGain(4)));
                    updateGraphFromBleDevice();
                    updateBleDeviceFromUI();
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        // The first fill of sliders and curve runs 100 ms after view creation, unless the view is
        // gone by then. The chart size is read in updateGraphFromBleDevice and is 0 before layout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    updateUIFromBleDevice();
                }
            }
        }, 100);
    }

    /**
     * Flips the enabled flag, refreshes every control and the chart, then queues a device write if
     * the equalizer bytes changed.
     */
    @OnClick(R.id.eq_enable_container)
    protected void onClickBtnEqEnabling() {
        BleDevice.getInstance().getEqualizer().setEqEnabled(!BleDevice.getInstance().getEqualizer().isEqEnabled());
        updateUIFromBleDevice();
        updateBleDeviceFromUI();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusData event) {
    }

    /**
     * Requests cancellation of any render still running once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAudioGraphAsyncTask != null) {
            mAudioGraphAsyncTask.cancel(true);
        }
    }
}
