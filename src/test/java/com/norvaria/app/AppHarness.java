package com.norvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvaria.app.ble.BleDevice;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.services.GaiaGattBleService;
import com.norvaria.app.ui.activities.ScanActivity;
import com.norvaria.host.MetersHeadphones;

import com.norvaria.app.eventbus.EventBusData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import timber.log.Timber;

/**
 * Runs the app as Android would under Robolectric: Bluetooth on, the app's permissions granted
 * and the headphones stand-in in range. Statics the app keeps are reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String MAC = "00:11:22:33:44:55";

    private static final Map<Activity, ActivityController<?>> sLaunched = new HashMap<>();

    protected BaseApplication app;
    protected MetersHeadphones headphones;

    @Before
    public void setUpHost() throws Exception {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        sLaunched.clear();
        resetStatics();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        headphones = new MetersHeadphones(MAC, "METERS OV-1-B", -50).install();
    }

    /**
     * Statics outlive the test that set them, so BaseApplication.onCreate met the previous
     * test's RxBleManager, closed by its onTerminate, and event bus.
     */
    private void resetStatics() throws Exception {
        setStatic(BleDevice.class, "mInstance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        EventBus.getDefault().register(app);
        RxBleManager.getInstance().close();
        setStatic(RxBleManager.class, "mInstance", null);
        RxBleManager.getInstance().init(app);
        // Re-enabled by a post that the previous test's looper reset dropped.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
    }

    @After
    public void uprootTimber() {
        Timber.uprootAll();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the main looper and the BLE threads run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("Timed out waiting for " + what);
    }

    /** Lets the BLE threads and the main looper run, moving the clock on by millis. */
    protected static void pass(long millis) {
        for (long passed = 0; passed <= millis; passed += 100) {
            sleep();
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sLaunched.put(controller.get(), controller);
        return controller.get();
    }

    /** A finished screen is paused, stopped and destroyed, as Android does. */
    protected static void destroy(Activity activity) {
        sLaunched.remove(activity).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user left the screen for a moment, as when the display goes off and on. */
    protected static void pauseAndResume(Activity activity) {
        sLaunched.get(activity).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The user picked the headphones on the scan screen; waits until the app opens the next one. */
    protected ScanActivity pickHeadphones() {
        ScanActivity scan = launch(ScanActivity.class,
                new Intent(app, ScanActivity.class).putExtra("peer_mac_address", MAC));
        waitFor("the next screen", () -> shadowOf(scan).peekNextStartedActivity() != null);
        return scan;
    }

    /** The activity the given one started, created as Android would. */
    protected static Activity follow(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return launch(expected, next);
    }

    protected static void assertStarted(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    /** Taps a view of the screen and lets the main looper run what follows. */
    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view showing the text, as layouts wire their onClick handlers to such views. */
    protected static void tapText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment shownFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    protected static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Records the codes of the events the app posts. */
    public static class Events {
        public final List<Integer> codes = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(EventBusData event) {
            codes.add(event.getResponseCode());
        }
    }

    protected static Events recordEvents() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        return events;
    }

    /** Waits until the app's scan runs, then delivers each advertiser to it. */
    protected static void advertise(MetersHeadphones... advertisers) {
        waitFor("a running scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().isEmpty());
        for (MetersHeadphones advertiser : advertisers) {
            advertiser.advertise();
        }
    }

    /** Android creates the service for bindService; Robolectric needs it handed in. */
    protected GaiaGattBleService bindableService() {
        GaiaGattBleService service = Robolectric.setupService(GaiaGattBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GaiaGattBleService.class), service.onBind(null));
        return service;
    }
}
