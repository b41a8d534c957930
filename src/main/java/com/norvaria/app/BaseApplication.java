/*
 * Starts app-wide services at process start and copies characteristic values read from the device
 * into the BleDevice singleton. Read results arrive as EventBusData events, and onEvent chooses a
 * setter by response code and hands it the raw bytes stored in the bundle under
 * CHARACTERISTIC_VALUE. Bus registration and RxBleManager setup happen in onCreate and are undone
 * in onTerminate.
 */
package com.norvaria.app;

import android.app.Application;

import com.norvaria.app.ble.BleDevice;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.eventbus.EventBusData;
import com.norvaria.app.eventbus.EventBusBundleKeys;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.utils.BleUtils;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import io.reactivex.plugins.RxJavaPlugins;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Application class defined in Manifest file.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts App Center analytics and crash reporting first, ahead of the BLE setup below.
        AppCenter.start(this, "YOUR_APP_CENTER_SECRET", Analytics.class,
                Crashes.class);

        if (BuildConfig.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        }
        // An empty handler means errors that RxJava cannot deliver to a subscriber are dropped
        // instead of reaching the default handler, which would crash the process.
        RxJavaPlugins.setErrorHandler(throwable -> {
        });

        // Registration comes before RxBleManager is initialised, so this subscriber is already on
        // the bus when BLE results start to be posted.
        EventBus.getDefault().register(this);
        RxBleManager.getInstance().init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        EventBus.getDefault().unregister(this);
        RxBleManager.getInstance().close();
    }

    /**
     * Runs on the main thread, so BleDevice is updated from here on that thread only. Response
     * codes not listed below are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EventBusData event){
        switch (event.getResponseCode()){
            // Friendly name read
            case EventBusKeys.BT_CHAR_FRIENDLY_DEVICE_NAME:
                // The same key is passed by BleDeviceOperation.setDeviceName for its long
                // write. Bytes are decoded with the platform default charset.
                byte[] value = event.getBundle().getByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE);
                BleDevice.getInstance().setDeviceName(new String(value));
                break;
            // Battery level read
            case EventBusKeys.BT_CHAR_BATTERY_LEVEL:
                byte[] battery = event.getBundle().getByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE);
                // Only the first byte is used, read as unsigned: 0x64 becomes 100 and is stored,
                // while 0xC8 becomes 200 and is dropped by the 0..100 check in setBatteryLevel.
                BleDevice.getInstance().setBatteryLevel(BleUtils.unsignedByteToInteger(battery[0]), true);
                break;
            // Equalizer data read
            case EventBusKeys.BT_CHAR_EQUALIZER_DATA_READ:
                byte[] eqData = event.getBundle().getByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE);
                BleDevice.getInstance().setEqualizerData(eqData);
                break;
            // LED colour read
            case EventBusKeys.BT_CHAR_VU_METER_BACKLIGHT_COLOUR_READ:
                byte[] ledColor = event.getBundle().getByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE);
                BleDevice.getInstance().setVuMeterBacklightColour(ledColor, true);
                break;
            // HW revision read
            case EventBusKeys.BT_CHAR_HW_REVISION:
                byte[] hwRevision = event.getBundle().getByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE);
                BleDevice.getInstance().setHwRevision(new String(hwRevision));
                break;
            // SW version read
            case EventBusKeys.BT_CHAR_FW_VERSION:
                byte[] swVersion = event.getBundle().getByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE);
                BleDevice.getInstance().setSwVersion(new String(swVersion));
                break;
        }
    }

}
