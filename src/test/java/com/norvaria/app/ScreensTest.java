/*
 * assertShows finds an expected string anywhere in an activity's view tree, and assertImage checks
 * which resource the disabled screen's image came from. Bluetooth is turned off through the shadow
 * adapter and location through the LOCATION_MODE secure setting, before or after ScanActivity
 * starts. The inherited follow moves from one activity to the one it started, so a test can chain
 * screens. Event bus responses posted with EventBusUtils drive the screens that listen for them.
 */
package com.norvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.receivers.BluetoothStateReceiver;
import com.norvaria.app.ui.activities.AboutMetersActivity;
import com.norvaria.app.ui.activities.BluetoothDisabledActivity;
import com.norvaria.app.ui.activities.FunctionActivity;
import com.norvaria.app.ui.activities.HelpMessActivity;
import com.norvaria.app.ui.activities.MainActivity;
import com.norvaria.app.ui.activities.PrivacyActivity;
import com.norvaria.app.ui.activities.ScanActivity;
import com.norvaria.app.ui.activities.ServiceAndPrivacyActivity;
import com.norvaria.app.ui.activities.ServiceTitleActivity;
import com.norvaria.app.utils.EventBusUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Bluetooth-off and location-off redirection, and the About screens. */
public class ScreensTest extends AppHarness {

    /**
     * Searches the whole decor view for views whose text contains the resolved string. A TextView
     * matches on a substring, ignoring case, so the string inside a longer text also counts.
     */
    private static void assertShows(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        // The failure message names the activity and the expected text.
        assertTrue(activity + " shows " + activity.getString(text), !found.isEmpty());
    }

    /**
     * Resources share one ConstantState for drawables they cache from the same resource.
     * assertSame on the two constant states therefore holds only when the image was loaded from
     * that drawable.
     */
    private void assertImage(Activity activity, int drawable) {
        ImageView image = activity.findViewById(R.id.bt_disabled_main_image);
        assertSame(app.getResources().getDrawable(drawable).getConstantState(), image.getDrawable().getConstantState());
    }

    @Test
    public void bluetoothOffRedirectsAndAsksToEnableBluetooth() {
        // With the adapter off at launch, ScanActivity finishes at once and starts the disabled
        // screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanActivity scan = launch(ScanActivity.class);
        assertTrue(scan.isFinishing());

        Activity disabled = follow(scan, BluetoothDisabledActivity.class);
        assertShows(disabled, R.string.bluetooth_is_off);
        assertShows(disabled, R.string.turn_on_bluetooth);
        assertImage(disabled, R.drawable.ic_bluetooth_off);
        // The same button asks to enable Bluetooth here and opens location settings in the
        // location-off case below.
        tap(disabled, R.id.bt_disabled_turn_bt_button);

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(disabled).getNextStartedActivity().getAction());
    }

    @Test
    public void locationOffRedirectsAndOpensLocationSettings() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        ScanActivity scan = launch(ScanActivity.class);

        Activity disabled = follow(scan, BluetoothDisabledActivity.class);
        assertShows(disabled, R.string.location_is_off);
        assertShows(disabled, R.string.turn_on_location);
        assertImage(disabled, R.drawable.ic_location_permission);
        tap(disabled, R.id.bt_disabled_turn_bt_button);

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(disabled).getNextStartedActivity().getAction());
    }

    @Test
    public void disabledScreenGoesOnToScanningWhenReadyOrConnected() {
        // With Bluetooth and location both on, the disabled screen forwards straight to
        // ScanActivity.
        assertStarted(launch(BluetoothDisabledActivity.class), ScanActivity.class);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothDisabledActivity disabled = launch(BluetoothDisabledActivity.class);
        // With Bluetooth off it starts nothing until a BT_PEER_READY_TO_GO response posted with
        // true arrives.
        assertEquals(null, shadowOf(disabled).getNextStartedActivity());
        EventBusUtils.postResponse(true, EventBusKeys.BT_PEER_READY_TO_GO);
        assertStarted(disabled, ScanActivity.class);
    }

    @Test
    public void bluetoothTurningOffOrBecomingUnavailableLeavesABluetoothAwareScreen() {
        // Two ways to reach the disabled screen are checked: a STATE_OFF broadcast while scanning,
        // and a BT_NOT_AVAILABLE response even while the adapter is enabled.
        ScanActivity scan = launch(ScanActivity.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Idling runs work the broadcast posted before the started activity is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertStarted(scan, BluetoothDisabledActivity.class);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ScanActivity other = launch(ScanActivity.class);
        EventBusUtils.postResponse(false, EventBusKeys.BT_NOT_AVAILABLE);
        assertStarted(other, BluetoothDisabledActivity.class);
    }

    @Test
    public void bluetoothStateReceiverTellsOffAndOn() {
        List<String> calls = new ArrayList<>();
        BluetoothStateReceiver receiver = new BluetoothStateReceiver(new BluetoothStateReceiver.BroadcastReceiverListener() {
            @Override
            public void onBluetoothDisabled() {
                calls.add("off");
            }

            @Override
            public void onBluetoothEnabled() {
                calls.add("on");
            }
        });
        // STATE_TURNING_OFF must produce no call. STATE_OFF maps to off and STATE_ON to on, one
        // call each.
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            receiver.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        assertEquals(List.of("off", "on"), calls);
    }

    @Test
    public void aboutShowsTheVersionAndOpensEachScreenWithItsText() {
        ScanActivity scan = launch(ScanActivity.class);
        tapText(scan, R.string.about);
        AboutMetersActivity about = (AboutMetersActivity) follow(scan, AboutMetersActivity.class);
        // The About screen shows the version text as 1.0.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_edition)).getText().toString());

        tapText(about, R.string.about_function);
        assertShows(follow(about, FunctionActivity.class), R.string.function_text);
        tapText(about, R.string.trouble_shooting);
        // The troubleshooting entry starts an intent whose data is the troubleshooting URL.
        assertEquals(Uri.parse(app.getString(R.string.trouble_shooting_url)), shadowOf(about).getNextStartedActivity().getData());
        tapText(about, R.string.about_help);
        assertShows(follow(about, HelpMessActivity.class), R.string.help_text);
        tapText(about, R.string.about_service_and_privacy);
        Activity serviceAndPrivacy = follow(about, ServiceAndPrivacyActivity.class);
        tapText(serviceAndPrivacy, R.string.service_title);
        assertShows(follow(serviceAndPrivacy, ServiceTitleActivity.class), R.string.service_text);
        tapText(serviceAndPrivacy, R.string.privacy_title);
        assertShows(follow(serviceAndPrivacy, PrivacyActivity.class), R.string.privacy_text);
    }

    @Test
    public void mainScreenOpensAbout() {
        MainActivity main = launch(MainActivity.class);
        shadowOf(main).getNextStartedActivity(); // not connected: back to scanning

        tapText(main, R.string.about);

        assertStarted(main, AboutMetersActivity.class);
    }
}
