/*
 * Robolectric tests for the headphone scan. They cover which advertisements are kept, how results
 * are sorted, and which fragment ScanActivity shows when devices are found, none are found, or the
 * peer disconnected. They also cover stopping on pause, scanning after close and init, and the
 * events posted when the adapter turns off and on. MetersHeadphones simulates devices, and its
 * static advertise feeds a raw advertisement for a remote device into the scan. The inherited
 * headphones and MAC are the default device. All tests share the RxBleManager singleton and read
 * its results through getScanResults. They call pass(5000) before checking which fragment
 * ScanActivity moved to after scanning.
 */
package com.norvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvaria.app.ble.BleDeviceInfo;
import com.norvaria.app.ble.RxBleManager;
import com.norvaria.app.ble.sorting.HeadphonesSortStrategy;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.ui.activities.ScanActivity;
import com.norvaria.app.ui.fragments.ConnectToDeviceFragment;
import com.norvaria.app.ui.fragments.DeviceDisconnectedFragment;
import com.norvaria.app.ui.fragments.DevicesFoundFragment;
import com.norvaria.app.ui.fragments.DevicesNotFoundFragment;
import com.norvaria.app.ui.fragments.ScanningFragment;
import com.norvaria.host.MetersHeadphones;
import com.polidea.rxandroidble2.RxBleAdapterStateObservable;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScanTest extends AppHarness {

    /**
     * Address of a second headset, used where two kept devices must be told apart.
     */
    private static final String OTHER_MAC = "00:11:22:33:44:66";

    /**
     * Advertises at a strong -30 signal a device with its own name, service UUID and data. The
     * tests expect it never to appear in the results, so it checks the filter and not signal
     * strength.
     */
    private static void foreignAdvertiser() {
        byte[] raw = MetersHeadphones.advertisement("Speaker".getBytes(StandardCharsets.UTF_8),
                UUID.fromString("00001000-1111-2222-3333-444455556666"), new byte[]{1, 1, 0});
        MetersHeadphones.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), raw, -30);
    }

    /**
     * Lists the MAC of each current scan result, in the manager's order, for the filter and sort
     * checks.
     */
    private static List<String> scannedMacs() {
        List<String> macs = new ArrayList<>();
        for (BleDeviceInfo info : RxBleManager.getInstance().getScanResults()) {
            macs.add(info.mScanResult.getBleDevice().getMacAddress());
        }
        return macs;
    }

    @Test
    public void scanListsOnlyMetersHeadphonesSortedAndATapConnects() {
        // install() returns the device itself, so construction and installation chain.
        MetersHeadphones second = new MetersHeadphones(OTHER_MAC, "Meters Two", -70).install();
        ScanActivity scan = launch(ScanActivity.class);
        assertTrue(shownFragment(scan) instanceof ScanningFragment);

        advertise(second, headphones);
        foreignAdvertiser();
        pass(5000);

        DevicesFoundFragment found = (DevicesFoundFragment) shownFragment(scan);
        // With MAC passed in, the first entry returned is the other headset rather than MAC
        // itself.
        assertEquals(OTHER_MAC, RxBleManager.getInstance().getScanResults(MAC).get(0).mScanResult.getBleDevice().getMacAddress());
        // The count text is formatted with 2, so the foreign advertiser is not counted on screen
        // either.
        assertEquals(app.getString(R.string.headphones_number, 2),
                ((TextView) found.getView().findViewById(R.id.number_devices)).getText().toString());
        RecyclerView list = found.getView().findViewById(R.id.devices_list);
        // A RecyclerView creates no view holders until it is measured and laid out. Without these
        // two calls findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.device_name);
        // Row 0 shows the default headphones as name followed by the MAC in brackets. Tapping row
        // 1 therefore picks OTHER_MAC, which the connect fragment's peer_mac_address argument
        // confirms.
        assertEquals("METERS OV-1-B (" + MAC + ")", first.getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.device_container).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ConnectToDeviceFragment connect = (ConnectToDeviceFragment) shownFragment(scan);
        assertEquals(OTHER_MAC, connect.getArguments().getString("peer_mac_address"));
    }

    @Test
    public void noneFoundOffersTroubleshootingAndScanAgainFindsAndConnectsTheOnlyOne() {
        ScanActivity scan = launch(ScanActivity.class);
        foreignAdvertiser();
        pass(5000);
        // With only the foreign device in range, the scan ends on DevicesNotFoundFragment.
        assertTrue(shownFragment(scan) instanceof DevicesNotFoundFragment);

        // The buy button opens the troubleshooting URL with ACTION_VIEW, so the next started
        // intent carries that URI as data.
        tap(scan, R.id.buy_container);
        Intent browser = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(app.getString(R.string.trouble_shooting_url)), browser.getData());

        tap(scan, R.id.ly_scan_button);
        assertTrue(shownFragment(scan) instanceof ScanningFragment);
        advertise(headphones);
        pass(5000);
        // With exactly one headset found, the screen goes straight to ConnectToDeviceFragment and
        // skips the found list.
        assertTrue(shownFragment(scan) instanceof ConnectToDeviceFragment);
    }

    @Test
    public void leavingTheScreenStopsTheScan() {
        // Built through a controller rather than launch, so the test can call pause itself.
        org.robolectric.android.controller.ActivityController<ScanActivity> controller =
                org.robolectric.Robolectric.buildActivity(ScanActivity.class).setup();
        advertise(headphones);
        assertTrue(RxBleManager.getInstance().isScanning());

        controller.pause();

        // Pausing both stops the scan and empties the stored results.
        assertFalse(RxBleManager.getInstance().isScanning());
        assertTrue(RxBleManager.getInstance().getScanResults().isEmpty());
    }

    @Test
    public void aClosedManagerScansAgainOnceInitialised() {
        // Closing and then re-initialising the singleton must leave it able to scan again. The
        // results are awaited rather than asserted at once, since they may arrive after launch
        // returns.
        RxBleManager.getInstance().close();
        RxBleManager.getInstance().init(app);
        launch(ScanActivity.class);

        advertise(headphones);

        waitFor("the headphones", () -> !RxBleManager.getInstance().getScanResults().isEmpty());
    }

    @Test
    public void disconnectedScreenScansAgain() {
        ScanActivity scan = launch(ScanActivity.class,
                new Intent(app, ScanActivity.class).putExtra("peer_disconnected", true));
        assertTrue(shownFragment(scan) instanceof DeviceDisconnectedFragment);

        tap(scan, R.id.ly_scan_button);

        assertTrue(shownFragment(scan) instanceof ScanningFragment);
    }

    @Test
    public void scanKeepsMetersAdvertisementsThatAreBondableOrBonded() {
        launch(ScanActivity.class);
        MetersHeadphones bondedOnly = new MetersHeadphones("00:11:22:33:44:01", "Bonded", -60)
                .setBondable(false).install();
        bondedOnly.setBondState(BluetoothDevice.BOND_BONDED);
        MetersHeadphones neither = new MetersHeadphones("00:11:22:33:44:02", "Neither", -60)
                .setBondable(false).install();
        // A Meters-UUID advertisement with an empty name and only two data bytes, which the test
        // expects to be dropped.
        byte[] shortData = MetersHeadphones.advertisement(new byte[0], MetersHeadphones.METERS_SERVICE_UUID,
                new byte[]{1, 1});

        // Candidates are the default bondable headphones, a non-bondable device that is bonded, a
        // device that is neither, the foreign advertiser and the short advertisement. Only the
        // first two should be kept.
        advertise(headphones, bondedOnly, neither);
        foreignAdvertiser();
        MetersHeadphones.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:03"),
                shortData, -40);
        // Waits for at least two results but then asserts exactly two, so a third entry present at
        // that point fails the test.
        waitFor("results", () -> scannedMacs().size() >= 2);

        // Compared after sorting, since results can arrive in any order.
        assertEquals(List.of("00:11:22:33:44:01", MAC), sorted(scannedMacs()));
        for (BleDeviceInfo info : RxBleManager.getInstance().getScanResults()) {
            assertEquals(1, info.mDeviceType);
        }
    }

    /**
     * Returns a copy in natural string order (a null comparator means natural ordering), leaving
     * the given list as it was.
     */
    private static List<String> sorted(List<String> macs) {
        List<String> copy = new ArrayList<>(macs);
        copy.sort(null);
        return copy;
    }

    @Test
    public void sortPutsBondedFirstThenStrongerSignalThenNameDescending() {
        launch(ScanActivity.class);
        // Expected order: 01 first because it is bonded, despite the weakest signal (-90). Next
        // comes 02, the strongest at -30. Then 04 "Beta" and 03 "alpha", which tie at -60 and go
        // by name descending. Beta ahead of alpha is the reverse of what a case-sensitive
        // descending compare would give.
        MetersHeadphones weakBonded = new MetersHeadphones("00:11:22:33:44:01", "Alpha", -90).install();
        weakBonded.setBondState(BluetoothDevice.BOND_BONDED);
        MetersHeadphones strong = new MetersHeadphones("00:11:22:33:44:02", "Alpha", -30).install();
        MetersHeadphones alpha = new MetersHeadphones("00:11:22:33:44:03", "alpha", -60).install();
        MetersHeadphones beta = new MetersHeadphones("00:11:22:33:44:04", "Beta", -60).install();

        // Advertised in a scrambled order, so the sort decides the result and arrival order does
        // not.
        advertise(alpha, strong, beta, weakBonded);
        waitFor("results", () -> scannedMacs().size() == 4);
        List<BleDeviceInfo> results = RxBleManager.getInstance().getScanResults();
        results.sort(new HeadphonesSortStrategy());

        List<String> order = new ArrayList<>();
        for (BleDeviceInfo info : results) {
            order.add(info.mScanResult.getBleDevice().getMacAddress());
        }
        assertEquals(List.of("00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:04", "00:11:22:33:44:03"), order);
    }

    @Test
    public void adapterAndClientStateChangesPostTheirEventsAndStopTheScan() {
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The client's state stream goes live on RxAndroidBle's timer thread once it sees the scan
        // permission: it posts the state it finds, then registers its receiver. Before the scan
        // starts, that receiver is the only one of its kind, and it answers before the scan's own.
        waitFor("the client state stream", () -> shadowOf(app).getReceiversForIntent(stateChanged).stream()
                .anyMatch(receiver -> receiver.getClass().getName()
                        .startsWith(RxBleAdapterStateObservable.class.getName())));
        launch(ScanActivity.class);
        advertise(headphones);
        // Event codes are recorded from here on, after the scan has started.
        Events events = recordEvents();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Turning off is simulated in two parts: the adapter's enabled flag and an
        // ACTION_STATE_CHANGED broadcast carrying STATE_OFF.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Waits for BT_NOT_AVAILABLE, then requires BT_STATE_OFF as well and a stopped scan.
        waitFor("BT_NOT_AVAILABLE", () -> events.codes.contains(EventBusKeys.BT_NOT_AVAILABLE));
        assertTrue(events.codes.contains(EventBusKeys.BT_STATE_OFF));
        assertFalse(RxBleManager.getInstance().isScanning());
        // BT_SCAN_OFF: the app stopped the scan; the scan's own receiver, later on "off", ends it silently.
        assertTrue(events.codes.contains(EventBusKeys.BT_SCAN_OFF));

        // Cleared so the turning-on checks see only codes posted after this point.
        events.codes.clear();
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Turning on must post both BT_READY_TO_USE and BT_STATE_ON.
        waitFor("BT_READY_TO_USE", () -> events.codes.contains(EventBusKeys.BT_READY_TO_USE));
        assertTrue(events.codes.contains(EventBusKeys.BT_STATE_ON));
    }
}
