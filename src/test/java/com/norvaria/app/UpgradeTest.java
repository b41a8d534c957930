/*
 * Tests for the firmware update path. They cover the update info screen, the reconnection screen
 * that hands the headphone link from RxBleManager to GaiaGattBleService, and the upgrade screen's
 * progress, completion and error views. They also cover the dialogs that ask the user during the
 * transfer and how error types map to text. The simulated headphones record GAIA packets and
 * received image bytes. They can be made to fail writes, drop the link, hold part of another
 * image, report a status, report low battery or stop answering. The device address and transport
 * type pass between screens through the GaiaControlPreferences shared preferences. Because the
 * transfer runs asynchronously, tests wait on view visibility instead of asserting at once.
 */
package com.norvaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norvaria.app.ble.BleDeviceOperation;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.services.GaiaGattBleService;
import com.norvaria.app.ui.activities.GaiaBleDisconnectionActivity;
import com.norvaria.app.ui.activities.GaiaUpgradeActivity;
import com.norvaria.app.ui.activities.ServiceActivity;
import com.norvaria.app.ui.activities.TutorialActivity;
import com.norvaria.app.ui.activities.UpdateInfoActivity;
import com.norvaria.host.MetersHeadphones;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;
import com.qualcomm.qti.libraries.vmupgrade.codes.ReturnCodes;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class UpgradeTest extends AppHarness {

    /**
     * The device reports version 1.40 before it is picked, and the info screen shows that as the
     * old version.
     */
    private UpdateInfoActivity connectToUpdateInfo() {
        headphones.setSwVersion("1.40");
        return (UpdateInfoActivity) follow(pickHeadphones(), UpdateInfoActivity.class);
    }

    /** The screens after "Update now": the device saved, the service bound to it and connected. */
    private GaiaUpgradeActivity upgradeScreen(GaiaGattBleService service) {
        // Writes the same two keys the update info screen saves, as its test below checks. The
        // upgrade screen can then be launched directly without going through the info and
        // reconnection screens.
        app.getSharedPreferences("GaiaControlPreferences", 0).edit()
                .putString("Device Bluetooth address", MAC).putInt("Transport type", 1).apply();
        service.connectToDevice(MAC);
        // Waits for the service to reach connection state 2, the same state the reconnection test
        // waits for before the upgrade screen starts.
        waitFor("GAIA", () -> service.getConnectionState() == 2);
        pass(100);
        return launch(GaiaUpgradeActivity.class);
    }

    /**
     * Reads the raw firmware_image resource fully into memory. Try-with-resources closes the
     * stream even when the copy fails.
     */
    private byte[] firmwareImage() throws Exception {
        try (InputStream input = app.getResources().openRawResource(R.raw.firmware_image)) {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            input.transferTo(image);
            return image.toByteArray();
        }
    }

    /**
     * Calls handleMessageFromService by reflection with a Message built from what, arg1 and obj,
     * with arg2 fixed at 0. This lets error handling run without a transfer. getDeclaredMethod
     * finds the method only if ServiceActivity itself declares it.
     */
    private static void deliver(ServiceActivity activity, int what, int arg1, Object obj) throws Exception {
        Method handle = ServiceActivity.class.getDeclaredMethod("handleMessageFromService", Message.class);
        handle.setAccessible(true);
        handle.invoke(activity, Message.obtain(null, what, arg1, 0, obj));
    }

    /**
     * Asserts that the error view is visible before reading its message, so a hidden stale message
     * never passes.
     */
    private static String errorShown(Activity upgrade) {
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.error_container).getVisibility());
        return ((TextView) upgrade.findViewById(R.id.error_message)).getText().toString();
    }

    @Test
    public void updateInfoShowsTheVersionsAndFeaturesAndSavesTheDevice() {
        UpdateInfoActivity info = connectToUpdateInfo();
        // The installed 1.40 is shown left of the arrow and 1.47 right of it.
        assertEquals("1.40 → 1.47", ((TextView) info.findViewById(R.id.version_to_version)).getText().toString());
        RecyclerView features = info.findViewById(R.id.features_list);
        features.measure(0, 0);
        features.layout(0, 0, 320, 400);
        assertEquals(3, features.getAdapter().getItemCount());
        TextView first = features.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.featureDesc);
        // Rows are numbered from 1, with a dot and a space before each entry of the features
        // string array.
        assertEquals("1. " + app.getResources().getStringArray(R.array.features)[0], first.getText().toString());

        tap(info, R.id.update_now_container);

        SharedPreferences saved = app.getSharedPreferences("GaiaControlPreferences", 0);
        assertEquals(MAC, saved.getString("Device Bluetooth address", null));
        assertEquals(1, saved.getInt("Transport type", 0));
        assertStarted(info, GaiaBleDisconnectionActivity.class);
    }

    @Test
    public void reconnectionDropsTheAppLinkAndReconnectsThroughTheService() {
        // The service is created before the screens, so it is there to bind and to connect later.
        GaiaGattBleService service = bindableService();
        UpdateInfoActivity info = connectToUpdateInfo();
        tap(info, R.id.update_now_container);
        Activity reconnecting = follow(info, GaiaBleDisconnectionActivity.class);
        // After Update now, the app's own link drops first while the service stays at state 0.
        // Only after the further pass does the service connect and the screen move on to
        // GaiaUpgradeActivity.
        waitFor("the app's link to drop", () -> !RxBleManager.getInstance().isDeviceConnected());
        pass(100);
        assertEquals(0, service.getConnectionState());

        pass(5000);

        waitFor("the service's link", () -> service.getConnectionState() == 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertStarted(reconnecting, GaiaUpgradeActivity.class);
    }

    @Test
    public void abortOnTheReconnectionScreenReturnsToTheTutorial() {
        bindableService();
        Activity reconnecting = launch(GaiaBleDisconnectionActivity.class);

        tap(reconnecting, R.id.abortBtn);

        assertStarted(reconnecting, TutorialActivity.class);
        assertTrue(reconnecting.isFinishing());
    }

    @Test
    public void upgradeSendsTheWholeImageAndCompletes() throws Exception {
        GaiaUpgradeActivity upgrade = upgradeScreen(bindableService());

        waitFor("the complete view", () -> upgrade.findViewById(R.id.complete_container).getVisibility() == View.VISIBLE);

        // On completion the progress shows 100 and 100%. The device holds the exact bytes of the
        // raw image and reports version 1.47.
        assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.progressBar)).getProgress());
        assertEquals("100%", ((TextView) upgrade.findViewById(R.id.progressTxt)).getText().toString());
        assertArrayEquals(firmwareImage(), headphones.receivedImage());
        assertEquals("1.47", headphones.text(BleDeviceOperation.DEVICE_SW_VERSION_CHAR_UUID));
        byte[] packet = headphones.gaiaPackets().get(0);
        assertEquals(10, packet[1]);
        // Restart returns to the tutorial.
        tap(upgrade, R.id.restart_app_button);
        assertStarted(upgrade, TutorialActivity.class);
    }

    @Test
    public void anErrorStatusFromTheDeviceShowsItsReturnCode() {
        // Set before the upgrade starts. The shown text must equal the library's message for the
        // same return code.
        headphones.setGaiaStatus(5);

        GaiaUpgradeActivity upgrade = upgradeScreen(bindableService());

        waitFor("the error view", () -> upgrade.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);
        assertEquals(ReturnCodes.getReturnCodesMessage(5), errorShown(upgrade));
        tap(upgrade, R.id.restart_button);
        assertStarted(upgrade, TutorialActivity.class);
    }

    @Test
    public void aFailedWriteShowsTransferFailed() {
        GaiaGattBleService service = bindableService();
        GaiaUpgradeActivity upgrade = upgradeScreen(service);
        // Writes start failing once the upgrade screen is up. The error shows the transfer-failed
        // text, and the service must no longer be upgrading.
        headphones.setWritesFail(true);
        waitFor("the error view", () -> upgrade.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);

        assertEquals(app.getString(R.string.dialog_upgrade_transfer_failed), errorShown(upgrade));
        assertFalse(service.isUpgrading());
    }

    @Test
    public void backAsksAndAbortTellsTheDeviceAndReturnsToTheTutorial() {
        // The device stops answering so the upgrade is still running when back is pressed.
        headphones.setAnswering(false);
        GaiaGattBleService service = bindableService();
        GaiaUpgradeActivity upgrade = upgradeScreen(service);
        assertTrue(service.isUpgrading());

        upgrade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        upgrade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back does not finish the screen; it opens a dialog whose abort button ends the upgrade.
        assertFalse(upgrade.isFinishing());
        Dialog ask = shownDialog();
        ask.findViewById(R.id.abortBtn).performClick();
        // Answering is turned back on so the device can receive the abort.
        headphones.setAnswering(true);

        assertStarted(upgrade, TutorialActivity.class);
        destroy(upgrade);
        // The device is expected to learn of the abort only after the upgrade screen is destroyed.
        waitFor("the device to be told", headphones::upgradeAborted);
        assertFalse(service.isUpgrading());
    }

    @Test
    public void aLinkDroppedMidUpgradeShowsTheReconnectionDialogAndTheUpgradeGoesOn() throws Exception {
        // The link drops after 1024 image bytes. A reconnection dialog appears, the transfer
        // resumes, the dialog closes, and the device still ends up with the whole image.
        headphones.dropLinkAtImageBytes(1024);
        GaiaUpgradeActivity upgrade = upgradeScreen(bindableService());

        waitFor("the reconnection dialog", () -> shownDialog() instanceof AlertDialog);
        Dialog reconnection = shownDialog();
        pass(1000);

        waitFor("the complete view", () -> upgrade.findViewById(R.id.complete_container).getVisibility() == View.VISIBLE);
        assertFalse(reconnection.isShowing());
        assertArrayEquals(firmwareImage(), headphones.receivedImage());
    }

    @Test
    public void theDevicesOtherImageAndLowBatteryAskTheUserBeforeAnyImageData() throws Exception {
        // The device holds 1024 bytes of a different 2048-byte image and reports a battery level
        // one below LOW_BATTERY_LEVEL. Two dialogs must appear in turn: the different-image
        // question and then the low-battery question.
        headphones.holdPartOfImage(new byte[2048], 1024).setBatteryLevel(MetersHeadphones.LOW_BATTERY_LEVEL - 1);
        upgradeScreen(bindableService());

        waitFor("the other image dialog", () -> shownDialog() instanceof AlertDialog);
        AlertDialog otherImage = (AlertDialog) shownDialog();
        assertEquals(app.getString(R.string.alert_upgrade_sync_id_different_message),
                ((TextView) otherImage.findViewById(android.R.id.message)).getText().toString());
        otherImage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the low battery dialog", () -> shownDialog() != otherImage && shownDialog() != null);
        AlertDialog lowBattery = (AlertDialog) shownDialog();
        assertEquals(app.getString(R.string.alert_upgrade_low_battery_message),
                ((TextView) lowBattery.findViewById(android.R.id.message)).getText().toString());
        // Declining at low battery aborts the upgrade. Only two GAIA packets have been sent by
        // then, so no image data went out.
        lowBattery.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        waitFor("the abort", headphones::upgradeAborted);
        assertEquals(2, headphones.gaiaPackets().size());
    }

    @Test
    public void errorTypesShowTheirText() throws Exception {
        bindableService();
        // The upgrade screen runs without a connected device; errors are delivered straight to its
        // message handler.
        GaiaUpgradeActivity upgrade = launch(GaiaUpgradeActivity.class);

        // Each error type must show its own string: BOARD_NOT_READY gives board not ready,
        // WRONG_DATA_PARAMETER gives protocol exception, and EXCEPTION gives exception.
        deliver(upgrade, GaiaGattBleService.UPGRADE_MESSAGE, GaiaGattBleService.UPGRADE_ERROR, new UpgradeError(UpgradeError.BOARD_NOT_READY, 0));
        assertEquals(app.getString(R.string.dialog_upgrade_error_board_not_ready), errorShown(upgrade));
        deliver(upgrade, GaiaGattBleService.UPGRADE_MESSAGE, GaiaGattBleService.UPGRADE_ERROR, new UpgradeError(UpgradeError.WRONG_DATA_PARAMETER, 0));
        assertEquals(app.getString(R.string.dialog_upgrade_error_protocol_exception), errorShown(upgrade));
        deliver(upgrade, GaiaGattBleService.UPGRADE_MESSAGE, GaiaGattBleService.UPGRADE_ERROR, new UpgradeError(UpgradeError.EXCEPTION, 0));
        assertEquals(app.getString(R.string.dialog_upgrade_error_exception), errorShown(upgrade));
    }
}
