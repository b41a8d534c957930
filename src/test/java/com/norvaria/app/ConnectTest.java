/*
 * Drives the app from the scan screen through connecting to the headphones, then checks what
 * follows: the values read from the device, which screen opens next, refused pairing, link loss
 * and recovery, renaming, and the order of queued BLE writes. Tests change the headphones'
 * behaviour before or during the flow, then let the looper and BLE threads run with waitFor or
 * pass before asserting. The last test checks RxBleManager's termination-key counter on its own.
 */
package com.norvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.TextView;

import com.norvaria.app.ble.BleDevice;
import com.norvaria.app.ble.BleDeviceOperation;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.ui.activities.MainActivity;
import com.norvaria.app.ui.activities.ScanActivity;
import com.norvaria.app.ui.activities.UpdateInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class ConnectTest extends AppHarness {

    /** The user picked the headphones on the scan screen; returns the screen the app opens next. */
    private Activity connect(Class<? extends Activity> expected) {
        // Launches the scan screen with the headphones' MAC and waits for it to start another
        // activity. It checks that activity is of the expected class, then launches it.
        return follow(pickHeadphones(), expected);
    }

    @Test
    public void connectingReadsTheDeviceAndOpensTheMainScreen() {
        // Only battery and backlight are set here, so the version, revision and name checked below
        // are the headphones' defaults; colour index 2 is the third HSV byte, 30.
        headphones.setBatteryLevel(80).setBacklightHsv(new byte[]{10, 20, 30});

        connect(MainActivity.class);

        BleDevice device = BleDevice.getInstance();
        assertEquals("1.47", device.getSwVersion());
        assertEquals("1.1", device.getHwRevision());
        assertEquals("METERS OV-1-B", device.getDeviceName());
        assertEquals(80, device.getBatteryLevel());
        assertEquals(30, device.getVuMeterBacklightColour()[2]);
        assertEquals(BluetoothDevice.BOND_BONDED, headphones.device().getBondState());
    }

    @Test
    public void aFailedReadIsReadAgainAndLeavingTheMainScreenDisconnects() {
        // Only the next hardware-revision read fails, so getting "1.1" shows that the app read it
        // again.
        headphones.failNextRead(BleDeviceOperation.DEVICE_HW_REVISION_CHAR_UUID);

        ScanActivity scan = pickHeadphones();
        // The main screen is built here rather than through follow, so the test keeps its
        // controller and can destroy it below; destroying it must end the BLE connection.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup();
        assertEquals("1.1", BleDevice.getInstance().getHwRevision());

        main.pause().stop().destroy();
        pass(200); // the equalizer's first fill was due 100 ms after its view

        assertFalse(RxBleManager.getInstance().isDeviceConnected());
    }

    @Test
    public void oldFirmwareOnRevision11OpensTheUpdateScreen() {
        // Only the software version differs from the connection test; with the revision still
        // "1.1", the app opens the update screen instead of the main one.
        headphones.setSwVersion("1.40");

        connect(UpdateInfoActivity.class);
    }

    @Test
    public void refusedPairingReturnsToTheDisconnectedScanScreen() {
        headphones.setAcceptsPairing(false);
        ScanActivity scan = launch(ScanActivity.class,
                new Intent(app, ScanActivity.class).putExtra("peer_mac_address", MAC));
        // Waits until the app has registered a receiver for bond state changes, so the change made
        // below has a listener.
        waitFor("pairing", () -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));

        // Dropping the bond to none refuses the pairing; one idle delivers the broadcast, and the
        // scan screen restarts itself flagged as disconnected.
        headphones.setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("peer_disconnected", false));
    }

    @Test
    public void mainScreenShowsTheDeviceAndFollowsBatteryNotifications() {
        headphones.setBatteryLevel(95);
        MainActivity main = (MainActivity) connect(MainActivity.class);
        TextView battery = main.findViewById(R.id.battery_level);
        assertEquals("METERS OV-1-B", ((TextView) main.findViewById(R.id.device_name)).getText().toString());
        assertEquals("1.47", ((TextView) main.findViewById(R.id.fw_version)).getText().toString());
        assertEquals("95%", battery.getText().toString());
        // A level of 95 shows the full-battery icon, and 45 below shows the 40 icon; only these
        // two levels are checked.
        assertBatteryIcon(R.drawable.ic_battery_100, battery);

        // The new level is pushed by the headphones, so the test polls the label until the BLE
        // thread and the main looper have carried it through.
        headphones.notifyBatteryLevel(45);
        waitFor("the new level", () -> battery.getText().toString().equals("45%"));
        assertBatteryIcon(R.drawable.ic_battery_40, battery);
    }

    private void assertBatteryIcon(int expected, TextView battery) {
        // Each getDrawable call returns a new Drawable, so the check compares the left compound
        // drawable by the ConstantState that drawables from one resource share.
        Drawable shown = battery.getCompoundDrawables()[0];
        assertSame(app.getResources().getDrawable(expected).getConstantState(), shown.getConstantState());
    }

    @Test
    public void tabsSwitchTheNonSwipeablePager() {
        MainActivity main = (MainActivity) connect(MainActivity.class);
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.view_pager);

        // Tapping the VU tab selects page 1 and swaps the selected and unselected colours of the
        // two tab labels; tapping the equalizer tab returns to page 0.
        tap(main, R.id.vu_container);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(app.getColor(R.color.main_tab_color_selected), ((TextView) main.findViewById(R.id.vu_text)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.main_tab_color_unselected), ((TextView) main.findViewById(R.id.eq_text)).getCurrentTextColor());
        // The pager returns false for a touch, so swipes cannot change pages and only the tabs do.
        assertFalse(pager.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0)));
        tap(main, R.id.eq_container);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aDroppedLinkShowsTheRetryDialogUntilTheDeviceIsBack() {
        MainActivity main = (MainActivity) connect(MainActivity.class);

        // The headphones are out of range before the drop, so reconnect attempts cannot succeed
        // until setInRange(true) below.
        headphones.setInRange(false);
        headphones.dropLink();
        waitFor("the retry dialog", () -> shownDialog() instanceof ProgressDialog);
        Dialog retrying = shownDialog();
        waitFor("the dead link to count as disconnected", () -> !RxBleManager.getInstance().isDeviceConnected());
        byte[] equalizer = new byte[21];
        equalizer[0] = 1;
        // The equalizer write, with enable byte 1, is queued only after the link counts as down;
        // the last wait expects it to reach the headphones after they reconnect.
        RxBleManager.getInstance().addOperationToQueue(EventBusKeys.BT_CHAR_EQUALIZER_DATA_WRITE, BleDeviceOperation.createEqDataWriteOperation(equalizer));
        headphones.setInRange(true);

        // Recovery must close the retry dialog without finishing the main screen and leave the
        // manager connected.
        waitFor("the dialog to close", () -> !retrying.isShowing());
        assertFalse(main.isFinishing());
        assertTrue(RxBleManager.getInstance().isDeviceConnected());
        waitFor("the write queued while the link was down", () -> headphones.value(BleDeviceOperation.DEVICE_EQ_CHAR_UUID)[0] == 1);
    }

    @Test
    public void withoutReconnectionTheMainScreenReturnsToTheDisconnectedScanScreen() {
        MainActivity main = (MainActivity) connect(MainActivity.class);

        headphones.setInRange(false);
        headphones.dropLink();
        // pass(5500) runs 56 steps of 100 ms (0 through 5500 inclusive), so 5.6 s of looper time
        // pass with the headphones out of range; the main screen must then start the scan screen
        // flagged as disconnected.
        pass(5500);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("peer_disconnected", false));
    }

    private static EditText openRenameDialog(MainActivity main) {
        tap(main, R.id.device_name_container);
        return shownDialog().findViewById(R.id.deviceName);
    }

    @Test
    public void renameRefusesEmptyAndLongNamesAndSendsAValidOne() {
        MainActivity main = (MainActivity) connect(MainActivity.class);
        EditText name = openRenameDialog(main);

        // Spaces alone get the empty-name toast, and 21 characters get the too-long toast. The
        // dialog stays open after each refusal, so shownDialog still finds the apply button.
        name.setText("   ");
        shownDialog().findViewById(R.id.applyBtn).performClick();
        assertEquals(app.getString(R.string.bt_device_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        name.setText("123456789012345678901");
        shownDialog().findViewById(R.id.applyBtn).performClick();
        assertEquals(app.getString(R.string.bt_device_name_too_long), ShadowToast.getTextOfLatestToast());
        name.setText("Studio Cans");
        shownDialog().findViewById(R.id.applyBtn).performClick();

        TextView shown = main.findViewById(R.id.device_name);
        // The label updates asynchronously, hence the wait; after it, the toast and the
        // headphones' friendly name both reflect the new name.
        waitFor("the new name", () -> shown.getText().toString().equals("Studio Cans"));
        assertEquals(app.getString(R.string.bt_device_name_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("Studio Cans", headphones.text(BleDeviceOperation.DEVICE_FRIENDLY_NAME_CHAR_UUID));
    }

    @Test
    public void aNameLongerThanOneWriteArrivesWhole() {
        connect(MainActivity.class);
        // The name's 19 characters pass the 1–20 character rule, but its four accented letters
        // take two UTF-8 bytes each, making 23 bytes.
        String name = "Ünïcödé Studio Cans";
        assertTrue(name.getBytes(StandardCharsets.UTF_8).length > 20);

        // The name is sent directly, without the rename dialog; the wait expects the headphones to
        // end up with the whole string.
        BleDeviceOperation.setDeviceName(name);

        waitFor("the whole name", () -> name.equals(headphones.text(BleDeviceOperation.DEVICE_FRIENDLY_NAME_CHAR_UUID)));
    }

    @Test
    public void queuedOperationsRunInOrderAndAReusedKeyKeepsItsPlace() {
        connect(MainActivity.class);
        // Clears the writes made while connecting, so the indexes below count only the queued
        // operations.
        headphones.writes().clear();
        RxBleManager manager = RxBleManager.getInstance();

        byte[] latestEq = new byte[21];
        latestEq[0] = 1;
        // All four adds happen while the headphones do not answer. Key 2 is added twice, and the
        // expected writes show the second payload (first byte 1) taking key 2's original second
        // place, giving three writes, not four.
        headphones.setAnswering(false);
        manager.addOperationToQueue(1, BleDeviceOperation.createVuMeterBacklightColourBleOperation(new byte[]{1, 1, 1}));
        manager.addOperationToQueue(2, BleDeviceOperation.createEqDataWriteOperation(new byte[21]));
        manager.addOperationToQueue(3, BleDeviceOperation.createVuMeterBacklightColourBleOperation(new byte[]{3, 3, 3}));
        manager.addOperationToQueue(2, BleDeviceOperation.createEqDataWriteOperation(latestEq));
        headphones.setAnswering(true);

        waitFor("three writes", () -> headphones.writes().size() == 3);
        assertWrite(BleDeviceOperation.DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID, 1, headphones.writes().get(0));
        assertWrite(BleDeviceOperation.DEVICE_EQ_CHAR_UUID, 1, headphones.writes().get(1));
        assertWrite(BleDeviceOperation.DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID, 3, headphones.writes().get(2));
    }

    private static void assertWrite(UUID uuid, int firstByte, Map.Entry<UUID, byte[]> write) {
        assertEquals(uuid, write.getKey());
        assertEquals(firstByte, write.getValue()[0]);
    }

    @Test
    public void terminationKeysCycleFrom9000() {
        RxBleManager manager = RxBleManager.getInstance();
        assertEquals(9000, manager.generateTerminationKey());
        assertEquals(9001, manager.generateTerminationKey());
        // Keys start at 9000. The two calls above and the 997 in this loop (i = 2 to 998) use 9000
        // through 9998, so the next call wraps to 9000, a cycle of 999 keys.
        for (int i = 2; i < 999; i++) {
            manager.generateTerminationKey();
        }
        assertEquals(9000, manager.generateTerminationKey());
    }
}
