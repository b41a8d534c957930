package com.norvaria.app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;

import com.norvaria.app.eventbus.EventBusBundleKeys;
import com.norvaria.app.eventbus.EventBusKeys;
import com.norvaria.app.utils.BleUtils;
import com.norvaria.app.utils.EventBusUtils;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattCallbackTimeoutException;
import com.polidea.rxandroidble2.exceptions.BleGattCharacteristicException;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class RxBleManager {

    private static RxBleManager mInstance = null;
    private RxBleClient mRxBleClient = null;
    private WeakReference<Context> mContext;
    private RxBleConnection mRxBleConnection;

    /**
     * Handler() binds to the Looper of the thread that first calls getInstance, and throws if that
     * thread has none. Retry timeouts run on that thread.
     */
    Handler mConnectionRetryHandler = new Handler();
    Runnable mConnectionRetryRunnable = () -> onReconnectionTimeout();
    private long mConnectionRetryMilliseconds;

    private Disposable mConnectionStateSubscription;
    private Disposable mDeviceConnectionSubscription;
    private Disposable mScanSubscription;
    private Disposable mBluetoothStateChangesSubscription;

    private PublishSubject<BleDeviceInfo> mScanResultSubject = PublishSubject.create();

    CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    AtomicBoolean mContinuousOperationRunning = new AtomicBoolean(false);
    Map<Integer, BleOperation> mContinuousOperationsQueue = Collections.synchronizedMap(new LinkedHashMap<>());

    private RxBleDevice mDevice;
    AtomicBoolean mIsConnected = new AtomicBoolean(false);
    AtomicBoolean mIsRetryingConnection = new AtomicBoolean(false);
    AtomicBoolean mServicesDiscovered = new AtomicBoolean(false);

    AtomicInteger mTerminationKey = new AtomicInteger(0);

    HashMap<String, Disposable> mNotifications = new HashMap<>();
    HashMap<String, BleDeviceInfo> mScanDevices = new HashMap<>();
    SparseBooleanArray mErrorsHandled = new SparseBooleanArray();

    public static RxBleManager getInstance() {

        if (mInstance == null) {
            mInstance = new RxBleManager();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = new WeakReference<>(context);
        // init must run before any scan, connect or state query, since they all use this client.
        mRxBleClient = RxBleClient.create(mContext.get());

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.get().registerReceiver(mReceiver, filter);
        startObservingBluetoothStateChanges();
    }

    public void close() {
        stopBLEScan();
        disconnect();
        // clear, not dispose, so that a later init can add its subscriptions again.
        mCompositeDisposable.clear();
        // Unregistering needs the context given to init to still be reachable through the weak
        // reference.
        mContext.get().unregisterReceiver(mReceiver);
    }

    public boolean isScanning() {
        return mScanSubscription != null && !mScanSubscription.isDisposed();
    }

    public boolean isDeviceConnected() {
        // Connected means the connection subscription is live and a connection object has been
        // delivered.
        return mDeviceConnectionSubscription != null && !mDeviceConnectionSubscription.isDisposed() && mRxBleConnection != null;
    }

    public RxBleClient.State getCurrentBluetoothState() {
        return mRxBleClient.getState();
    }

    /**
     * Initialize the BluetoothState listener object and assign it to the
     * mReceiver variable.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        Timber.d("BT STATE_ON");
                        EventBusUtils.postResponse(true, EventBusKeys.BT_STATE_ON);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Timber.d("BT STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Timber.d("BT STATE_OFF");
                        EventBusUtils.postResponse(false, EventBusKeys.BT_STATE_OFF);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Timber.d("BT STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

    /**
     * State change of the bluetooth is handled here
     */
    private void startObservingBluetoothStateChanges() {

        mBluetoothStateChangesSubscription = mRxBleClient.observeStateChanges()
                .switchMap(state -> {
                    Timber.d("BluetoothState change: %s", state.name());
                    switch (state) {
                        case READY:
                            EventBusUtils.postResponse(true, EventBusKeys.BT_READY_TO_USE);
                            return Observable.empty();
                        default:
                            EventBusUtils.postResponse(true, EventBusKeys.BT_NOT_AVAILABLE);
                            // Any state other than READY stops a running scan.
                            stopBLEScan();
                            return Observable.empty();
                    }
                }).subscribe();
        mCompositeDisposable.add(mBluetoothStateChangesSubscription);
    }

    /**
     * Stop observing for the state of bluetooth radio
     */
    private void stopObservingBluetoothStateChanges() {
        mCompositeDisposable.remove(mBluetoothStateChangesSubscription);
    }

    /**
     * Start the BLE scan without checking the location services state, with callbackType
     * CALLBACK_TYPE_ALL_MATCHES and scan mode SCAN_MODE_BALANCED.
     */
    public void startBLEScan() {

        if (isScanning()) {
            return;
        }
        Timber.d("startBLEScan");

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setShouldCheckLocationServicesState(false)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        // A scan that ended by error is disposed but still held; let go of it first.
        if (mScanSubscription != null) {
            mCompositeDisposable.remove(mScanSubscription);
        }
        mScanSubscription = mRxBleClient.scanBleDevices(scanSettings)
                .subscribe(scanResult -> {
                    BleDeviceInfo deviceInfo = BleDeviceOperation.isOurProduct(scanResult);

                    // only devices that are already bonded or can be bonded are kept
                    if (deviceInfo != null && (deviceInfo.mBonded || deviceInfo.mBondable)) {
                        // Entries are keyed by MAC, so repeated advertisements replace the stored
                        // entry, while the subject emits every matching result.
                        mScanDevices.put(scanResult.getBleDevice().getMacAddress(), deviceInfo);
                        mScanResultSubject.onNext(deviceInfo);
                    }
                }, throwable -> Timber.e("error scanning %s", throwable.getMessage()));

        mCompositeDisposable.add(mScanSubscription);
        EventBusUtils.postResponse(true, EventBusKeys.BT_SCAN_ON);
    }

    /**
     * Stops BLE scan for devices and returns true if scan was ongoing.
     */
    public boolean stopBLEScan() {

        // Returns false without posting an event when no scan is running.
        if (!isScanning()) {
            return false;
        }

        Timber.d("stopBLEScan");
        // remove disposes the scan and lets go of it, so stopped scans do not pile up.
        mCompositeDisposable.remove(mScanSubscription);
        EventBusUtils.postResponse(false, EventBusKeys.BT_SCAN_OFF);
        return true;
    }

    public ArrayList<BleDeviceInfo> getScanResults() {
        return new ArrayList<>(mScanDevices.values());
    }

    /**
     * Pass the address you dont want, and the method gives you all the scanned devices apart from that
     *
     * @param macAddressToRemove address of the device to leave out
     * @return the remaining scanned devices
     */
    public ArrayList<BleDeviceInfo> getScanResults(String macAddressToRemove) {

        if (mScanDevices.containsKey(macAddressToRemove)) {
            // The shallow clone lets one address be dropped without touching mScanDevices. An
            // unknown address returns all devices.
            HashMap<String, BleDeviceInfo> scanDevices = (HashMap) mScanDevices.clone();
            scanDevices.remove(macAddressToRemove);
            return new ArrayList<>(scanDevices.values());
        }
        return new ArrayList<>(mScanDevices.values());
    }

    public void clearScanDevicesResult() {
        mScanDevices.clear();
    }

    public boolean connect(String macAddress, long connectionRetryMilliseconds) {

        if (macAddress == null) {
            return false;
        }

        RxBleDevice device = mRxBleClient.getBleDevice(macAddress);
        return connect(device, connectionRetryMilliseconds);
    }

    public boolean connect(RxBleDevice device, long connectionRetryMilliseconds) {

        // if we are already connected and connecting is not retried
        if (isDeviceConnected() && !mIsRetryingConnection.get()) {
            return false;
        }
        mConnectionRetryMilliseconds = connectionRetryMilliseconds;

        // A call made while an earlier one is still connecting replaces its state subscription,
        // which is removed (and so disposed) here. The newest one is removed in onPeerDisconnected.
        if (mConnectionStateSubscription != null) {
            mCompositeDisposable.remove(mConnectionStateSubscription);
        }
        mConnectionStateSubscription = device.observeConnectionStateChanges()
                .subscribe(connectionState -> {
                    Timber.d("connection state: %s", connectionState.toString());
                    if (connectionState.equals(RxBleConnection.RxBleConnectionState.CONNECTED)) {

                        onPeerConnected(device);

                    } else if (connectionState.equals(RxBleConnection.RxBleConnectionState.CONNECTING)) {

                        EventBusUtils.postResponse(false, EventBusKeys.BT_PEER_CONNECTING);

                    } else if (connectionState.equals(RxBleConnection.RxBleConnectionState.DISCONNECTED)) {

                        EventBusUtils.postResponse(false, EventBusKeys.BT_PEER_CONNECTION_DROPPED);
                        // Every disconnection goes through here, including the one caused by
                        // disconnect(). disconnect zeroes the retry period, so that path ends the
                        // session instead of retrying.
                        startReconnection(device);
                    }
                }, throwable -> Timber.e("Connection error %s", throwable.getMessage()));
        mCompositeDisposable.add(mConnectionStateSubscription);

        establishConnection(device);
        return true;
    }

    private void establishConnection(RxBleDevice device) {

        // autoConnect is false, so this is a direct connection attempt.
        mDeviceConnectionSubscription = device.establishConnection(false)
                .flatMap(rxBleConnection -> {
                    mRxBleConnection = rxBleConnection;
                    // we already discover services for this connection but we are returning the call below
                    return mRxBleConnection.discoverServices().toObservable();
                })
                // However the link ends (error, disconnect or retry), its connection object goes.
                .doFinally(() -> mRxBleConnection = null)
                .subscribe(rxBleConnection -> {
                    // this is called when services are discovered
                    EventBusUtils.postResponse(true, EventBusKeys.BT_PEER_READY_TO_GO);
                    // Services are found, so a queued continuous operation can start now.
                    executeNextContinuousOperation();
                }, throwable -> { /* nothing to do here */ },
                        () -> mRxBleConnection = null);
        mCompositeDisposable.add(mDeviceConnectionSubscription);
    }

    private void startReconnection(RxBleDevice device) {

        // if retry equals 0 it means we dont want to retry
        if (mConnectionRetryMilliseconds > 0) {
            // The runnable gives up after the retry period by treating the peer as disconnected.
            // Meanwhile a new connection attempt starts at once.
            mConnectionRetryHandler.postDelayed(mConnectionRetryRunnable, mConnectionRetryMilliseconds);
            // DISCONNECTED can come before the dead link's subscription ends, and until it ends
            // the library refuses a new link to the device (BleAlreadyConnectedException).
            mCompositeDisposable.remove(mDeviceConnectionSubscription);
            establishConnection(device);

        } else {
            // Dont retry anymore
            stopReconnection(false);
        }
    }

    private void stopReconnection(boolean isPeerConnected) {
        // Passing null removes every pending post, including timeouts left from earlier
        // disconnections.
        mConnectionRetryHandler.removeCallbacksAndMessages(null);
        mIsRetryingConnection.set(false);

        if (!isPeerConnected) {
            onPeerDisconnected();
        }
    }

    private void onReconnectionTimeout() {
        stopReconnection(false);
    }

    private void onPeerConnected(RxBleDevice device) {
        mIsConnected.set(true);
        mDevice = device;
        stopReconnection(true);

        Bundle bundle = new Bundle();
        bundle.putString(EventBusBundleKeys.PEER_MAC_ADDRESS, device.getMacAddress());
        EventBusUtils.postResponse(true, EventBusKeys.BT_PEER_CONNECTED, bundle);
    }

    private void onPeerDisconnected() {
        mIsConnected.set(false);
        mDevice = null;
        // Clearing this makes the next batch on a new connection start with service discovery.
        mServicesDiscovered.set(false);

        // Disposing the state observer here means no further reconnection is started for this
        // device. remove disposes both and lets go of them.
        mCompositeDisposable.remove(mConnectionStateSubscription);
        mCompositeDisposable.remove(mDeviceConnectionSubscription);

        EventBusUtils.postResponse(false, EventBusKeys.BT_PEER_DISCONNECTED);
    }

    /**
     * Terminate key is for the caller to know when the operation is finished. When the operation is finished the event
     * BT_OPERATION_ON_TERMINATION will be received with terminate key as bundle value and success boolean
     * indicating if there were any error from BTLE chip
     *
     * @param terminateKey key posted back when the operations have finished
     * @param isContinuousOperation whether the next queued operation is started afterwards
     * @param bleOperation operations to run
     * @return always false
     */
    public boolean submitOperations(int terminateKey, boolean isContinuousOperation, BleOperation... bleOperation) {

        if (!isDeviceConnected() || bleOperation == null || bleOperation.length == 0) {
            return false;
        }

        if (!mServicesDiscovered.get()) {
            // Discovery is put in front of the batch until a discovery operation has succeeded.
            // The discovery done in establishConnection does not set this flag.
            bleOperation = BleOperation.addBleOperationToFirst(bleOperation, BleOperation.createBleDiscoverServicesOperation());
        }

        Observable.fromArray(bleOperation)
                .flatMap(operation -> createSingleOperation(operation).toObservable())
                .doAfterTerminate(() -> {
                    Timber.v("submitOperations terminate %d", terminateKey);

                    Bundle bundle = new Bundle();
                    bundle.putInt(EventBusBundleKeys.TERMINATION_KEY, terminateKey);
                    // Success means no error was recorded under this key. The entry is deleted
                    // right after, so a reused key starts clean.
                    EventBusUtils.postResponse(!mErrorsHandled.get(terminateKey, false), EventBusKeys.BT_OPERATION_ON_TERMINATION, bundle);
                    mErrorsHandled.delete(terminateKey);

                    if (isContinuousOperation) {
                        mContinuousOperationRunning.set(false);
                        executeNextContinuousOperation();
                    }
                })
                .doOnError(throwable -> handleException(throwable, terminateKey))
                .subscribe(result -> { }, throwable -> { /* already handled in doOnError */ });
        // Always false, whether or not the operations were submitted.
        return false;
    }

    private void handleException(Object throwable, int terminateKey) {

        if (throwable instanceof BleGattCharacteristicException) {
            BleGattCharacteristicException exception = (BleGattCharacteristicException) throwable;
            Timber.v("BleGattCharacteristicException exc %s", exception.characteristic.getUuid());
            mErrorsHandled.put(terminateKey, true);

        } else if (throwable instanceof BleGattCallbackTimeoutException) {
            BleGattCallbackTimeoutException exception = (BleGattCallbackTimeoutException) throwable;
            Timber.v("BleGattCallbackTimeoutException exc %s", exception.getCause().getMessage());
            mErrorsHandled.put(terminateKey, true);

        } else if (throwable instanceof CompositeException) {
            CompositeException exc = (CompositeException) throwable;
            List<Throwable> exceptions = exc.getExceptions();
            for (int i = 0; i < exceptions.size(); i++) {
                handleException(exceptions.get(i), terminateKey);
            }

        } else if (throwable instanceof BleDisconnectedException) {
            BleDisconnectedException exc = (BleDisconnectedException) throwable;
            Timber.v("BleDisconnectedException exc %s", exc.getCause().getMessage());
            mErrorsHandled.put(terminateKey, true);

        } else if (throwable instanceof BleCharacteristicNotFoundException) {
            BleCharacteristicNotFoundException exc = (BleCharacteristicNotFoundException) throwable;
            mErrorsHandled.put(terminateKey, true);
            Timber.v("BleDisconnectedException exc %s", exc.getCause().getMessage());

        } else {
            Timber.v("Error happened but handled %s", throwable.toString());
        }
    }

    private Single createSingleOperation(BleOperation bleOperation) {

        if (bleOperation.mBleOperation == BleOperation.BleOperationType.DISCOVER_SERVICES_OPERATION) {

            return mRxBleConnection.discoverServices()
                    .doOnError(throwable -> Timber.e("Error while discovering services: %s", throwable.getMessage()))
                    .doOnSuccess(rxBleDeviceServices -> {
                        Timber.d("services discovered");
                        mServicesDiscovered.set(true);
                        Bundle bundle = new Bundle();
                        EventBusUtils.postResponse(true, EventBusKeys.BT_SERVICES_DISCOVERED, bundle);
                    });

        } else if (bleOperation.mBleOperation == BleOperation.BleOperationType.READ_OPERATION) {

            return mRxBleConnection.readCharacteristic(bleOperation.mCharacteristicUuid)
                    .doOnError(throwable -> Timber.e("Error while reading: %s", throwable.getMessage()))
                    .doOnSuccess(characteristicValue -> {
                        Timber.v("readCharacteristic %s", bleOperation.mCharacteristicUuid.toString());
                        Bundle bundle = new Bundle();
                        bundle.putString(EventBusBundleKeys.CHARACTERISTIC_UUID, bleOperation.mCharacteristicUuid.toString());
                        bundle.putByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE, characteristicValue);
                        EventBusUtils.postResponse(true, bleOperation.mEventBusKey, bundle);
                    });

        } else if (bleOperation.mBleOperation == BleOperation.BleOperationType.WRITE_OPERATION) {

            return mRxBleConnection.writeCharacteristic(bleOperation.mCharacteristicUuid, bleOperation.mData)
                    .doOnError(throwable -> Timber.e("Error while writing: %s", throwable.getMessage()))
                    .doOnSuccess(characteristicValue -> {
                        Timber.v("writeCharacteristic %s", bleOperation.mCharacteristicUuid.toString());
                        Bundle bundle = new Bundle();
                        bundle.putString(EventBusBundleKeys.CHARACTERISTIC_UUID, bleOperation.mCharacteristicUuid.toString());
                        bundle.putByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE, characteristicValue);
                        EventBusUtils.postResponse(true, bleOperation.mEventBusKey, bundle);
                    });

        } else if (bleOperation.mBleOperation == BleOperation.BleOperationType.LONG_WRITE_OPERATION) {

            return mRxBleConnection.createNewLongWriteBuilder()
                    .setCharacteristicUuid(bleOperation.mCharacteristicUuid)
                    .setBytes(bleOperation.mData)
                    .build()
                    .lastOrError()
                    .doOnError(throwable -> Timber.e("Error while writing: %s", throwable.getMessage()))
                    .doOnSuccess(characteristicValue -> {
                        Timber.v("writeCharacteristic %s", bleOperation.mCharacteristicUuid.toString());
                        Bundle bundle = new Bundle();
                        bundle.putString(EventBusBundleKeys.CHARACTERISTIC_UUID, bleOperation.mCharacteristicUuid.toString());
                        bundle.putByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE, characteristicValue);
                        EventBusUtils.postResponse(true, bleOperation.mEventBusKey, bundle);
                    });

        } else if (bleOperation.mBleOperation == BleOperation.BleOperationType.SUBSCRIBE_NOTIFICATION_OPERATION) {

            /*
             * The operation is marked as completed when the notification that this code is using is created
             * It does not mean anything since the actual data of that notification comes asynchronously
             * It is up to the caller to know when the data has been returned on the notification
             */
            return Single.<Boolean>create(emitter -> {

                Disposable obs = mRxBleConnection.setupNotification(bleOperation.mCharacteristicUuid)
                        .doOnNext(notificationObservable -> emitter.onSuccess(true))
                        .flatMap(notificationObservable -> notificationObservable)
                        .subscribe(characteristicValue -> {
                            Bundle bundle = new Bundle();
                            bundle.putString(EventBusBundleKeys.CHARACTERISTIC_UUID, bleOperation.mCharacteristicUuid.toString());
                            bundle.putByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE, characteristicValue);
                            EventBusUtils.postResponse(true, bleOperation.mEventBusKey, bundle);
                        }, throwable -> {
                            if (emitter != null && !emitter.isDisposed()) {
                                emitter.onError(throwable);
                            }
                            mNotifications.remove(bleOperation.mCharacteristicUuid.toString());
                        });

                // The disposable is kept per characteristic UUID string. Setting up the same UUID
                // again disposes and replaces the stored entry, and an error removes it.
                Disposable previous = mNotifications.put(bleOperation.mCharacteristicUuid.toString(), obs);
                if (previous != null) {
                    previous.dispose();
                }
            });

        } else if (bleOperation.mBleOperation == BleOperation.BleOperationType.SUBSCRIBE_INDICATION_OPERATION) {

            return Single.<Boolean>create(emitter -> {

                Disposable obs = mRxBleConnection.setupIndication(bleOperation.mCharacteristicUuid)
                        .doOnNext(notificationObservable -> emitter.onSuccess(true))
                        .flatMap(notificationObservable -> notificationObservable)
                        .subscribe(characteristicValue -> {
                            Bundle bundle = new Bundle();
                            bundle.putString(EventBusBundleKeys.CHARACTERISTIC_UUID, bleOperation.mCharacteristicUuid.toString());
                            bundle.putByteArray(EventBusBundleKeys.CHARACTERISTIC_VALUE, characteristicValue);
                            EventBusUtils.postResponse(true, bleOperation.mEventBusKey, bundle);
                        }, throwable -> {
                            if (emitter != null && !emitter.isDisposed()) {
                                emitter.onError(throwable);
                            }
                            mNotifications.remove(bleOperation.mCharacteristicUuid.toString());
                        });

                Disposable previous = mNotifications.put(bleOperation.mCharacteristicUuid.toString(), obs);
                if (previous != null) {
                    previous.dispose();
                }
            });
        }
        // Any other operation type yields null.
        return null;
    }

    /**
     * @return the returns RxBleDevice of the connected device or null if it's not connected
     */
    public RxBleDevice getConnectedDevice() {
        return (isDeviceConnected()) ? mDevice : null;
    }

    /**
     * Remove the bond from the peripheral
     */
    private void removeBondAndDisconnect() {
        // Only valid while connected, because getConnectedDevice returns null otherwise.
        BleUtils.removeBondDevice(getInstance().getConnectedDevice().getBluetoothDevice());
        disconnect();
    }

    /**
     * disconnect from the device client is connected to
     *
     * @return false if no device was connected
     */
    public boolean disconnect() {
        if (!isDeviceConnected()) {
            return false;
        }
        // Zero here makes the DISCONNECTED state that follows end in onPeerDisconnected rather
        // than in another attempt.
        mConnectionRetryMilliseconds = 0;
        mCompositeDisposable.remove(mDeviceConnectionSubscription);
        return true;
    }

    public PublishSubject<BleDeviceInfo> getScanResultsSubject() {
        return mScanResultSubject;
    }

    public synchronized int generateTerminationKey() {
        // Keys cycle through 9000 to 9998. For example, counter 1000 gives 1000 % 999 = 1, so key
        // 9001, the same key as counter 1. Once the counter wraps past Integer.MAX_VALUE the
        // remainder turns negative and keys drop below 9000.
        return mTerminationKey.getAndAdd(1) % 999 + EventBusKeys.TERMINATION_KEY_FIRST;
    }

    /**
     * Returns the termination key that later comes back in the BT_OPERATION_ON_TERMINATION bundle
     * for this operation.
     */
    public int addOperationToQueue(int key, BleOperation operation) {

        int terminationKey = generateTerminationKey();
        operation.mTerminationKey = terminationKey;
        // Reusing a key that is still queued replaces its operation but keeps its original place
        // in the queue.
        mContinuousOperationsQueue.put(key, operation);
        executeNextContinuousOperation();

        return terminationKey;
    }

    private synchronized void executeNextContinuousOperation() {

        BleOperation nextOperation = null;
        // getAndSet lets only one caller claim the running flag. Any other caller returns, and the
        // queued entry waits until the running batch's doAfterTerminate clears the flag and calls
        // this again. Without a connection the entry stays queued until services are discovered.
        if (isDeviceConnected() && !mContinuousOperationRunning.getAndSet(true)) {
            // Iterating a synchronizedMap view must be guarded by the map's own lock.
            synchronized (mContinuousOperationsQueue) {
                Iterator<Map.Entry<Integer, BleOperation>> i = mContinuousOperationsQueue.entrySet().iterator();
                // The LinkedHashMap hands out the oldest inserted key first. An empty queue
                // releases the flag below.
                if (i.hasNext()) {
                    nextOperation = i.next().getValue();
                    i.remove();
                }
            }

            if (nextOperation != null) {
                submitOperations(nextOperation.mTerminationKey, true, nextOperation);
            } else {
                mContinuousOperationRunning.set(false);
            }
        }
    }

    public RxBleDevice getDeviceByMacAddress(String macAddress) {
        return mRxBleClient.getBleDevice(macAddress);
    }
}
