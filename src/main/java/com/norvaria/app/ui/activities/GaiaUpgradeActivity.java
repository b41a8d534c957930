/*
 * Runs the firmware upgrade screen on top of a bound service. When the service connects, the
 * activity turns on upgrade mode, brings back the reconnection dialog for an upgrade already
 * running, and asks the service to start the upgrade. Service messages go through
 * handleMessageFromService to handlers that update the progress bar, ask the user to confirm, or
 * replace the main layout with the error or completion layout. mStartTime is set on the first
 * step, cleared on error or finish, kept across recreation through the instance bundle, and read
 * by the upgrade dialog through getStartTime. The abort button and Back both open a confirmation
 * dialog that aborts and then moves to the tutorial screen.
 */
package com.norvaria.app.ui.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvaria.app.R;
import com.norvaria.app.services.GaiaGattBleService;
import com.norvaria.app.ui.views.VmUpgradeDialog;
import com.microsoft.appcenter.analytics.Analytics;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;
import com.qualcomm.qti.libraries.vmupgrade.codes.ReturnCodes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class GaiaUpgradeActivity extends ServiceActivity implements VmUpgradeDialog.UpgradeDialogListener {

    /**
     * Bundle key under which mStartTime is saved while the activity is recreated.
     */
    private static final String START_TIME_KEY = "START_TIME";

    ProgressBar mProgressBar;
    TextView mProgressTxt;
    LinearLayout mMainLayout;
    RelativeLayout mErrorLayout;
    RelativeLayout mCompleteLayout;
    TextView mErrorMessage;
    private AlertDialog mDialogReconnection;
    /**
     * SystemClock.elapsedRealtime() value taken when step 0 is first reported. 0 means no upgrade
     * is being timed, which is why save and restore treat 0 as "nothing to keep".
     */
    private long mStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaia_update);
        // Keeps the screen on for as long as this window is shown, which covers the whole
        // transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a running timer is written, so a zero start time leaves no key and restore then
        // skips it.
        if (mStartTime != 0) {
            savedInstanceState.putLong(START_TIME_KEY, mStartTime);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores only if this instance has not yet recorded a start time, so a value already set
        // here is not replaced by the saved one.
        if (mStartTime == 0 && savedInstanceState.containsKey(START_TIME_KEY)) {
            mStartTime = savedInstanceState.getLong(START_TIME_KEY);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // mService is null until binding completes. In that case onServiceConnected does the same
        // enabling and dialog restore later.
        if (mService != null) {
            mService.enableUpgrade(true);
            restoreUpgradeDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Upgrade mode is turned off on pause only when no upgrade is in progress. A running
        // upgrade keeps it on while the screen is in the background.
        if (mService != null && !mService.isUpgrading()) {
            mService.enableUpgrade(false);
        }
    }

    @Override
    protected void handleMessageFromService(Message msg) {
        String handleMessage = "Handle a message from BLE service: ";

        switch (msg.what) {

            case GaiaGattBleService.CONNECTION_STATE_HAS_CHANGED:
                // For this message, obj carries the BluetoothProfile connection state as a boxed
                // int.
                int cState = (int) msg.obj;
                // Updates the reconnection dialog first; the rest of this case only builds a label
                // for the log.
                onConnectionStateChanged(cState);

                String connectionStateLabel;
                if (cState == BluetoothProfile.STATE_CONNECTED) {
                    connectionStateLabel = "CONNECTED";
                } else if (cState == BluetoothProfile.STATE_CONNECTING) {
                    connectionStateLabel = "CONNECTING";
                } else if (cState == BluetoothProfile.STATE_DISCONNECTING) {
                    connectionStateLabel = "DISCONNECTING";
                } else if (cState == BluetoothProfile.STATE_DISCONNECTED) {
                    connectionStateLabel = "DISCONNECTED";
                } else {
                    connectionStateLabel = "UNKNOWN";
                }
                Timber.v(handleMessage + "CONNECTION_STATE_HAS_CHANGED: " + connectionStateLabel);
                break;

            case GaiaGattBleService.DEVICE_BOND_STATE_HAS_CHANGED:
                int bondState = (int) msg.obj;

                // Any value other than BONDED or BONDING is logged as BOND NONE.
                String msgBondState = "BOND NONE";
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    msgBondState = "BONDED";
                } else if (bondState == BluetoothDevice.BOND_BONDING) {
                    msgBondState = "BONDING";
                }

                Timber.v(handleMessage + "DEVICE_BOND_STATE_HAS_CHANGED: " + msgBondState);
                break;

            case GaiaGattBleService.GATT_SUPPORT:
                Timber.v(handleMessage + "GATT_SUPPORT");
                break;

            case 3:
                break;

            case GaiaGattBleService.GAIA_READY:
                Timber.v(handleMessage + "GAIA_READY");
                break;

            case GaiaGattBleService.GATT_READY:
                Timber.v(handleMessage + "GATT_READY");
                break;

            case GaiaGattBleService.GATT_MESSAGE:
                // GATT messages carry their type in arg1 and their payload in obj. Of these, only
                // a transfer failure changes the screen.
                int message = msg.arg1;
                Object data = msg.obj;
                onReceiveGattMessage(message, data);
                Timber.v(handleMessage + "GATT_MESSAGE");
                break;

            case GaiaGattBleService.UPGRADE_MESSAGE:
                // Upgrade messages use the same layout: the type in arg1 and the payload in obj.
                int upMessage = msg.arg1;
                Object content = msg.obj;
                onReceiveUpgradeMessage(upMessage, content);
                break;

            default:
                Timber.v(handleMessage + "UNKNOWN MESSAGE: " + msg.what);
                break;
        }
    }

    @Override
    protected void onServiceConnected() {
        // Order matters here. Modes are enabled first, then the dialog is synced for an upgrade
        // already running, and only then is the upgrade started with this activity as the context.
        mService.enableUpgrade(true);
        mService.enableDebugLogs(true);
        // transport 0 is BLE
        if (mService.getTransport() == 0) {
            ((GaiaGattBleService) mService).getRWCPStatus();
        }
        restoreUpgradeDialog();
        startUpgrade(this);
    }

    @Override
    protected void onServiceDisconnected() {
        mService.enableUpgrade(false);
        mService.enableDebugLogs(true);
    }

    @Override
    public void abortUpgrade() {
        // Delegates to the service. It is called from the abort confirmation, just before leaving
        // the screen.
        mService.abortUpgrade();
    }

    @Override
    public long getStartTime() {
        // Exposed to the upgrade dialog. It returns 0 when no upgrade timing is active.
        return mStartTime;
    }

    private void init() {
        mProgressBar = findViewById(R.id.progressBar);
        mProgressTxt = findViewById(R.id.progressTxt);
        mMainLayout = findViewById(R.id.main_container);
        mErrorLayout = findViewById(R.id.error_container);
        mCompleteLayout = findViewById(R.id.complete_container);
        mErrorMessage = findViewById(R.id.error_message);
        // Both restart buttons lead to the same place: the tutorial screen, with this activity
        // finished.
        findViewById(R.id.abort_button).setOnClickListener(view -> openAbortConfirmationDialog());
        findViewById(R.id.restart_app_button).setOnClickListener(view -> restartApp());
        findViewById(R.id.restart_button).setOnClickListener(view -> restartApp());
        initDialog();
    }

    /**
     * Builds a custom dialog from a layout. Abort dismisses it, records an analytics event, tells
     * the service to abort and leaves the screen. Cancel only dismisses it.
     */
    protected void openAbortConfirmationDialog() {
        Dialog d = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_abort_update, findViewById(R.id.root));
        layout.findViewById(R.id.abortBtn).setOnClickListener(view -> {
            d.dismiss();
            Analytics.trackEvent("OTAU abort");
            abortUpgrade();
            restartApp();
        });
        layout.findViewById(R.id.cancelBtn).setOnClickListener(view -> d.dismiss());
        d.setContentView(layout);
        d.show();
        // The size is set after show(), so the dialog spans the full width and wraps its height.
        Window window = d.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    private void startUpgrade(Context c) {
        mService.startUpgrade(c);
    }

    private void onConnectionStateChanged(int cState) {
        showUpgradingDialogs(cState);
    }

    private void onReceiveUpgradeMessage(int message, Object content) {
        String log = "Handle a message from BLE service: UPGRADE_MESSAGE, ";
        switch (message) {
            case GaiaGattBleService.UPGRADE_STEP_HAS_CHANGED:
                int step = (int) content;
                // The timer starts only on step 0 and only if it is not already running. For
                // example, a second step-0 message after a reconnection keeps the first timestamp.
                if (step == 0 && mStartTime == 0) {
                    mStartTime = SystemClock.elapsedRealtime();
                }
                log += "UPGRADE_STEP_HAS_CHANGED";
                break;

            case GaiaGattBleService.UPGRADE_ERROR:
                UpgradeError error = (UpgradeError) content;
                // Errors and completion both reset the timer, so the next upgrade measures from
                // its own step 0.
                mStartTime = 0;
                manageError(error);
                log += "UPGRADE_ERROR";
                break;

            case GaiaGattBleService.UPGRADE_REQUEST_CONFIRMATION:
                int requestId = (int) content;
                askForConfirmation(requestId);
                log += "UPGRADE_REQUEST_CONFIRMATION";
                break;

            case GaiaGattBleService.UPGRADE_FINISHED:
                displayUpgradeComplete();
                mStartTime = 0;
                log += "UPGRADE_FINISHED";
                break;

            case GaiaGattBleService.UPGRADE_UPLOAD_PROGRESS:
                // Progress arrives as a double and is truncated for display; for example, 42.9
                // shows as 42.
                double progress = (double) content;
                updateProgress((int) progress);
                log += "UPGRADE_UPLOAD_PROGRESS";
                break;

            default:
                break;
        }

        // progress updates are too frequent to log
        if (message != GaiaGattBleService.UPGRADE_UPLOAD_PROGRESS) {
            Timber.v(log);
        }
    }

    private void onReceiveGattMessage(int message, Object content) {
        // Only a transfer failure is handled; it replaces the main layout with the error layout.
        // Other GATT message types are ignored here.
        if (message == GaiaGattBleService.GATT_MESSAGE_TRANSFER_FAILED) {
            showError(getString(R.string.dialog_upgrade_transfer_failed));
        }
    }

    private void askForConfirmation(final int requestId) {
        // Three request types are confirmed automatically with true. A different image or low
        // battery asks the user. Any other request id gets no reply from this method.
        switch (requestId) {
            case GaiaGattBleService.CONFIRMATION_TRANSFER_COMPLETE:
                mService.sendConfirmation(requestId, true);
                break;

            case 2:
                mService.sendConfirmation(requestId, true);
                break;

            case 3:
                mService.sendConfirmation(requestId, true);
                break;

            case GaiaGattBleService.CONFIRMATION_OTHER_IMAGE:
                displayConfirmationDialog(requestId,
                        R.string.alert_upgrade_sync_id_different_title,
                        R.string.alert_upgrade_sync_id_different_message);
                break;

            case GaiaGattBleService.CONFIRMATION_LOW_BATTERY:
                displayConfirmationDialog(requestId,
                        R.string.alert_upgrade_low_battery_title,
                        R.string.alert_upgrade_low_battery_message);
                break;
        }
    }

    private void manageError(final UpgradeError error) {

        // Every error is sent to analytics with its text before the screen is updated.
        Map<String, String> evtProperties = new HashMap<>();
        evtProperties.put("Error", error.getString());
        Analytics.trackEvent("OTAU error", evtProperties);

        // RECEIVED_ERROR_FROM_BOARD carries a device return code, which ReturnCodes turns into
        // text. Unknown types are only sent to analytics and leave the UI unchanged.
        switch (error.getError()) {
            case UpgradeError.BOARD_NOT_READY:
                showError(getString(R.string.dialog_upgrade_error_board_not_ready));
                break;

            case UpgradeError.WRONG_DATA_PARAMETER:
                showError(getString(R.string.dialog_upgrade_error_protocol_exception));
                break;

            case UpgradeError.RECEIVED_ERROR_FROM_BOARD:
                showError(ReturnCodes.getReturnCodesMessage(error.getReturnCode()));
                break;

            case UpgradeError.EXCEPTION:
                showError(getString(R.string.dialog_upgrade_error_exception));
                break;

            default:
        }
    }

    private void initDialog() {
        // The dialog is built once in init and reused by showReconnectionDialog. Because it cannot
        // be cancelled, the user cannot dismiss it while the link is down.
        AlertDialog.Builder dialogBuilderConnectivity = new AlertDialog.Builder(this);
        dialogBuilderConnectivity.setTitle(getString(R.string.alert_reconnection_title));
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_gaia_update_in_progress, null, false);
        dialogBuilderConnectivity.setView(dialogView);
        dialogBuilderConnectivity.setCancelable(false);
        mDialogReconnection = dialogBuilderConnectivity.create();
    }

    private void showUpgradingDialogs(int cState) {

        // This acts only while the service reports an upgrade in progress. STATE_CONNECTED hides
        // the dialog; connecting, disconnecting, disconnected or any other value shows it.
        if (mService != null && mService.isUpgrading()) {

            // Update the reconnection dialog
            if (cState == BluetoothProfile.STATE_CONNECTED) {
                showReconnectionDialog(false);
            } else {
                showReconnectionDialog(true);
            }
        }
    }

    private void showReconnectionDialog(boolean isNeeded) {
        // The isShowing checks make repeated calls harmless. For example, two disconnect events in
        // a row still show a single dialog.
        if (isNeeded) {     // Needed?
            if (!mDialogReconnection.isShowing()) {
                mDialogReconnection.show();
            }
        } else {    // NOT needed
            if (mDialogReconnection.isShowing()) {
                mDialogReconnection.dismiss();
            }
        }
    }

    private void restoreUpgradeDialog() {
        // Syncs the dialog with the service's current connection state, for when the activity is
        // created or resumed mid-upgrade.
        if (mService != null && mService.isUpgrading()) {
            showUpgradingDialogs(mService.getConnectionState());
        }
    }

    private void displayUpgradeComplete() {
        // Both the completion and error layouts replace the main layout, so progress is no longer
        // visible after either one.
        Analytics.trackEvent("OTAU complete");
        mMainLayout.setVisibility(View.GONE);
        mCompleteLayout.setVisibility(View.VISIBLE);
    }

    private void displayConfirmationDialog(final int requestId, int title, int message) {
        // The dialog cannot be cancelled, so the user must choose. Continue sends true and Abort
        // sends false for the same requestId.
        AlertDialog.Builder builder = new AlertDialog.Builder(GaiaUpgradeActivity.this);
        builder.setMessage(message).setTitle(title)
                .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mService.sendConfirmation(requestId, true);
                    }
                })
                .setNegativeButton(R.string.button_abort, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mService.sendConfirmation(requestId, false);
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    private void updateProgress(int progress) {
        mProgressBar.setProgress(progress);
        // The progress_value format string receives the truncated integer percentage.
        mProgressTxt.setText(String.format(Locale.ENGLISH, getString(R.string.progress_value), progress));
    }

    private void showError(String msg) {
        mMainLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mErrorMessage.setText(msg);
    }

    private void restartApp() {
        // The upgrade screen is finished after starting the tutorial, so Back does not return to
        // it.
        Intent i = new Intent(GaiaUpgradeActivity.this, TutorialActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the abort confirmation and is consumed, so the screen stays open. Other keys
        // are passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openAbortConfirmationDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
