/*
 * Stand-in for the Meters headphones (a device, not rebuilt): it plays them to the app under
 * Robolectric for the start command and the tests, and is never compiled into the app. It
 * advertises Meters service data to the app's active scan, serves the characteristics that
 * BleDeviceOperation names and the GAIA GATT service that the firmware update writes to, keeps
 * what the app writes so a later read returns it, and acknowledges every GAIA packet; its answer to
 * the start of an upgrade tells whether it holds part of another image and whether its battery is
 * low. Every value it returns was set by the run or written by the app.
 */
package com.norvaria.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norvaria.app.ble.BleDeviceOperation;
import com.norvaria.app.services.GaiaGattBleService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MetersHeadphones {

    public static final UUID METERS_SERVICE_UUID =
            UUID.fromString("00001000" + BleDeviceOperation.METERS_UUID_POSTFIX);
    private static final UUID DEVICE_INFORMATION_SERVICE_UUID =
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE_UUID =
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIGURATION_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ATT_PAYLOAD = 20;
    /** Under this battery level, in percent, the headphones tell the app that an update is risky. */
    public static final int LOW_BATTERY_LEVEL = 20;

    private static final Map<String, MetersHeadphones> DEVICES = new HashMap<>();
    private static final long RADIO_LATENCY_MS = 5;
    private static final ExecutorService STACK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BluetoothStack");
        thread.setDaemon(true);
        return thread;
    });

    public final String mac;
    private final String mName;
    private final int mRssi;
    private final Map<UUID, byte[]> mValues = new LinkedHashMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    private final List<byte[]> mGaiaPackets = new ArrayList<>();
    private final List<Map.Entry<UUID, byte[]>> mWrites = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private BluetoothGatt mGatt;
    private boolean mInRange = true;
    private boolean mConnectionPending;
    private boolean mBondable = true;
    private boolean mAcceptsPairing = true;
    private int mDeviceType = 1;
    private boolean mFriendlyNameContinues;
    private int mGaiaStatus;
    private int mImageLength = -1;
    /** What it holds is part of an image other than the one offered, kept until that one's first byte. */
    private boolean mOtherImage;
    private int mDropLinkAtImageBytes = -1;
    private boolean mUpgradeAborted;
    private boolean mAnswering = true;
    private boolean mWritesFail;
    private UUID mFailingRead;

    public MetersHeadphones(String mac, String name, int rssi) {
        this.mac = mac;
        mName = name;
        mRssi = rssi;
        mValues.put(BleDeviceOperation.DEVICE_NAME_CHAR_UUID, name.getBytes(StandardCharsets.UTF_8));
        mValues.put(BleDeviceOperation.DEVICE_FRIENDLY_NAME_CHAR_UUID, name.getBytes(StandardCharsets.UTF_8));
        mValues.put(BleDeviceOperation.DEVICE_BATTERY_LEVEL_CHAR_UUID, new byte[]{100});
        mValues.put(BleDeviceOperation.DEVICE_SW_VERSION_CHAR_UUID, "1.47".getBytes(StandardCharsets.UTF_8));
        mValues.put(BleDeviceOperation.DEVICE_HW_REVISION_CHAR_UUID, "1.1".getBytes(StandardCharsets.UTF_8));
        mValues.put(BleDeviceOperation.DEVICE_EQ_CHAR_UUID, new byte[21]);
        mValues.put(BleDeviceOperation.DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID, new byte[]{0, (byte) 255, 50});
        mValues.put(GaiaGattBleService.GAIA_RESPONSE_UUID, new byte[0]);
        mValues.put(GaiaGattBleService.GAIA_COMMAND_UUID, new byte[0]);
        mValues.put(GaiaGattBleService.GAIA_DATA_UUID, new byte[0]);
    }

    static MetersHeadphones forAddress(String address) {
        return DEVICES.get(address);
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public BluetoothDevice device() {
        return adapter().getRemoteDevice(mac);
    }

    /**
     * Makes the device reachable: app connections to its address reach this stand-in.
     */
    public MetersHeadphones install() {
        DEVICES.put(mac, this);
        shadowOf(device()).setName(mName);
        shadowOf(device()).setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    // ---- values set by the run -------------------------------------------------------------

    public MetersHeadphones setSwVersion(String version) {
        return setValue(BleDeviceOperation.DEVICE_SW_VERSION_CHAR_UUID, version.getBytes(StandardCharsets.UTF_8));
    }

    public MetersHeadphones setHwRevision(String revision) {
        return setValue(BleDeviceOperation.DEVICE_HW_REVISION_CHAR_UUID, revision.getBytes(StandardCharsets.UTF_8));
    }

    public MetersHeadphones setBatteryLevel(int level) {
        return setValue(BleDeviceOperation.DEVICE_BATTERY_LEVEL_CHAR_UUID, new byte[]{(byte) level});
    }

    public MetersHeadphones setEqualizer(byte[] data) {
        return setValue(BleDeviceOperation.DEVICE_EQ_CHAR_UUID, data.clone());
    }

    public MetersHeadphones setBacklightHsv(byte[] hsv) {
        return setValue(BleDeviceOperation.DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID, hsv.clone());
    }

    public MetersHeadphones setBondable(boolean bondable) {
        mBondable = bondable;
        return this;
    }

    public MetersHeadphones setAcceptsPairing(boolean accepts) {
        mAcceptsPairing = accepts;
        return this;
    }

    /** The status every GAIA acknowledgement carries from now on; 0 is success. */
    public MetersHeadphones setGaiaStatus(int status) {
        mGaiaStatus = status;
        return this;
    }

    /** Writes fail at the radio from now on. */
    public MetersHeadphones setWritesFail(boolean fail) {
        mWritesFail = fail;
        return this;
    }

    boolean writesFail() {
        return mWritesFail;
    }

    /** The next read of this characteristic fails at the radio. */
    public MetersHeadphones failNextRead(UUID uuid) {
        mFailingRead = uuid;
        return this;
    }

    synchronized boolean readFails(UUID uuid) {
        boolean fails = uuid.equals(mFailingRead);
        if (fails) {
            mFailingRead = null;
        }
        return fails;
    }

    /** While not answering, the answers to writes wait. */
    public synchronized MetersHeadphones setAnswering(boolean answering) {
        mAnswering = answering;
        notifyAll();
        return this;
    }

    synchronized void awaitAnswer() {
        while (!mAnswering) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Holds the first bytes of an image, as a transfer cut off leaves it. */
    public MetersHeadphones holdPartOfImage(byte[] image, int bytes) {
        mImage.reset();
        mImage.write(image, 0, bytes);
        mImageLength = image.length;
        return this;
    }

    /** Drops the link, once, when the image it received reaches this many bytes. */
    public MetersHeadphones dropLinkAtImageBytes(int bytes) {
        mDropLinkAtImageBytes = bytes;
        return this;
    }

    private MetersHeadphones setValue(UUID uuid, byte[] value) {
        mValues.put(uuid, value);
        BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
        if (characteristic != null) {
            characteristic.setValue(value);
        }
        return this;
    }

    // ---- what the device holds -------------------------------------------------------------

    public byte[] value(UUID uuid) {
        return mValues.get(uuid);
    }

    public String text(UUID uuid) {
        return new String(mValues.get(uuid), StandardCharsets.UTF_8);
    }

    public byte[] receivedImage() {
        return mImage.toByteArray();
    }

    /** Every characteristic write, in the order it arrived. */
    public List<Map.Entry<UUID, byte[]>> writes() {
        return mWrites;
    }

    public List<byte[]> gaiaPackets() {
        return mGaiaPackets;
    }

    public boolean upgradeAborted() {
        return mUpgradeAborted;
    }

    // ---- radio -------------------------------------------------------------------------------

    /**
     * The raw advertisement: flags, complete name, and 128-bit service data with the Meters UUID:
     * 19 bytes with the UUID, byte 16 bondable, bytes 17-18 the device type.
     */
    public byte[] advertisement() {
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        byte[] serviceData = {(byte) (mBondable ? 1 : 0), (byte) mDeviceType, (byte) (mDeviceType >> 8)};
        return advertisement(name, METERS_SERVICE_UUID, serviceData);
    }

    public static byte[] advertisement(byte[] name, UUID serviceUuid, byte[] serviceData) {
        ByteBuffer raw = ByteBuffer.allocate(3 + 2 + name.length + 2 + 16 + serviceData.length);
        raw.put(new byte[]{2, 0x01, 0x06});
        raw.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        raw.put((byte) (1 + 16 + serviceData.length)).put((byte) 0x21);
        ByteBuffer uuid = ByteBuffer.allocate(16).putLong(serviceUuid.getMostSignificantBits())
                .putLong(serviceUuid.getLeastSignificantBits());
        for (int i = 15; i >= 0; i--) {
            raw.put(uuid.get(i));
        }
        raw.put(serviceData);
        return raw.array();
    }

    /**
     * Delivers this advertisement to every scan the app is running.
     */
    public void advertise() {
        advertise(device(), advertisement(), mRssi);
    }

    public static void advertise(BluetoothDevice device, byte[] raw, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(raw), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private synchronized void onNewGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        mCharacteristics.clear();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service(DEVICE_INFORMATION_SERVICE_UUID,
                BleDeviceOperation.DEVICE_NAME_CHAR_UUID, BleDeviceOperation.DEVICE_SW_VERSION_CHAR_UUID,
                BleDeviceOperation.DEVICE_HW_REVISION_CHAR_UUID));
        shadow.addDiscoverableService(service(BATTERY_SERVICE_UUID, BleDeviceOperation.DEVICE_BATTERY_LEVEL_CHAR_UUID));
        shadow.addDiscoverableService(service(METERS_SERVICE_UUID, BleDeviceOperation.DEVICE_EQ_CHAR_UUID,
                BleDeviceOperation.DEVICE_VU_METER_BACKLIGHT_COLOUR_CHAR_UUID,
                BleDeviceOperation.DEVICE_FRIENDLY_NAME_CHAR_UUID));
        shadow.addDiscoverableService(service(GaiaGattBleService.GAIA_SERVICE_UUID,
                GaiaGattBleService.GAIA_COMMAND_UUID, GaiaGattBleService.GAIA_RESPONSE_UUID,
                GaiaGattBleService.GAIA_DATA_UUID));
        shadow.allowCharacteristicNotification(mCharacteristics.get(BleDeviceOperation.DEVICE_BATTERY_LEVEL_CHAR_UUID));
        shadow.allowCharacteristicNotification(mCharacteristics.get(GaiaGattBleService.GAIA_RESPONSE_UUID));
        // Pairing, as the phone does it when the device asks for security on connection.
        if (device().getBondState() != BluetoothDevice.BOND_BONDED) {
            setBondState(mAcceptsPairing ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_BONDING);
        }
        mConnectionPending = !mInRange;
        if (mInRange) {
            completeConnection(gatt);
        }
    }

    /**
     * A link comes up a moment after the request, and its callbacks arrive on the Bluetooth
     * stack's thread, not the main one.
     */
    private void completeConnection(BluetoothGatt gatt) {
        new Handler(Looper.getMainLooper()).post(() -> onStack(() -> shadowOf(gatt).notifyConnection(mac)));
    }

    /**
     * Runs an answer on the Bluetooth stack's thread after the radio's latency, as the phone's
     * stack delivers GATT callbacks.
     */
    static void onStack(Runnable answer) {
        STACK.execute(() -> {
            try {
                Thread.sleep(RADIO_LATENCY_MS);
            } catch (InterruptedException e) {
                return;
            }
            answer.run();
        });
    }

    /**
     * Out of range, connection attempts wait; back in range, a waiting one connects.
     */
    public synchronized void setInRange(boolean inRange) {
        mInRange = inRange;
        if (inRange && mConnectionPending) {
            mConnectionPending = false;
            completeConnection(mGatt);
        }
    }

    private BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            characteristic.setValue(mValues.get(characteristicUuid));
            service.addCharacteristic(characteristic);
            mCharacteristics.put(characteristicUuid, characteristic);
        }
        return service;
    }

    /**
     * Sets the bond state and broadcasts it, as the phone's Bluetooth stack does.
     */
    public void setBondState(int state) {
        shadowOf(device()).setBondState(state);
        HashSet<BluetoothDevice> bonded = new HashSet<>(adapter().getBondedDevices());
        if (state == BluetoothDevice.BOND_BONDED) {
            bonded.add(device());
        } else {
            bonded.remove(device());
        }
        shadowOf(adapter()).setBondedDevices(bonded);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device())
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Sends a battery level notification. */
    public void notifyBatteryLevel(int level) {
        setBatteryLevel(level);
        notify(BleDeviceOperation.DEVICE_BATTERY_LEVEL_CHAR_UUID);
    }

    private void notify(UUID uuid) {
        BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, characteristic, characteristic.getValue());
    }

    /** The device goes out of range. */
    public void dropLink() {
        shadowOf(mGatt).notifyDisconnection(mac);
    }

    // ---- writes from the app (called by HeadphonesGattShadow) -------------------------------

    /**
     * Takes a write before the stack acknowledges it.
     */
    void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        mWrites.add(new AbstractMap.SimpleEntry<>(uuid, value.clone()));
        if (uuid.equals(BleDeviceOperation.DEVICE_FRIENDLY_NAME_CHAR_UUID)) {
            // A long write arrives in full chunks, the last one shorter.
            byte[] joined = mFriendlyNameContinues ? concat(mValues.get(uuid), value) : value.clone();
            mFriendlyNameContinues = value.length == ATT_PAYLOAD;
            mValues.put(uuid, joined);
        } else if (!uuid.equals(GaiaGattBleService.GAIA_COMMAND_UUID)) {
            mValues.put(uuid, value.clone());
        }
    }

    /**
     * Answers a write once the stack has acknowledged it.
     */
    void afterWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(GaiaGattBleService.GAIA_COMMAND_UUID)) {
            onGaiaPacket(value);
        } else {
            characteristic.setValue(mValues.get(uuid));
        }
    }

    private void onGaiaPacket(byte[] packet) {
        mGaiaPackets.add(packet.clone());
        int vendor = ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF);
        int command = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
        byte[] payload = Arrays.copyOfRange(packet, 4, packet.length);
        byte[] extra = new byte[0];
        if (mGaiaStatus == 0) {
            switch (command) {
                case GaiaGattBleService.COMMAND_UPGRADE_CONNECT:
                    int length = ByteBuffer.wrap(payload).getInt();
                    if (length != mImageLength) {
                        mOtherImage = mImageLength != -1 && mImage.size() > 0;
                        if (!mOtherImage) {
                            mImage.reset();
                        }
                        mImageLength = length;
                    }
                    int flags = (mOtherImage ? GaiaGattBleService.UPGRADE_CONNECT_OTHER_IMAGE : 0)
                            | (value(BleDeviceOperation.DEVICE_BATTERY_LEVEL_CHAR_UUID)[0] < LOW_BATTERY_LEVEL
                            ? GaiaGattBleService.UPGRADE_CONNECT_LOW_BATTERY : 0);
                    extra = ByteBuffer.allocate(5).putInt(mImage.size()).put((byte) flags).array();
                    break;
                case GaiaGattBleService.COMMAND_UPGRADE_DATA:
                    if (mOtherImage) {
                        mImage.reset();
                        mOtherImage = false;
                    }
                    mImage.write(payload, 0, payload.length);
                    if (mDropLinkAtImageBytes >= 0 && mImage.size() >= mDropLinkAtImageBytes) {
                        mDropLinkAtImageBytes = -1;
                        dropLink();
                        return;
                    }
                    break;
                case GaiaGattBleService.COMMAND_UPGRADE_COMMIT:
                    // The image starts with the line "FWIMG <version>".
                    String header = new String(mImage.toByteArray(), 0, Math.min(32, mImage.size()),
                            StandardCharsets.ISO_8859_1);
                    setSwVersion(header.substring(6, header.indexOf('\n')));
                    mImageLength = -1;
                    break;
                case GaiaGattBleService.COMMAND_UPGRADE_ABORT:
                    mUpgradeAborted = true;
                    mImage.reset();
                    mImageLength = -1;
                    mOtherImage = false;
                    break;
                default:
                    break;
            }
        }
        ByteBuffer ack = ByteBuffer.allocate(5 + extra.length);
        ack.putShort((short) vendor).putShort((short) (command | 0x8000)).put((byte) mGaiaStatus).put(extra);
        setValue(GaiaGattBleService.GAIA_RESPONSE_UUID, ack.array());
        notify(GaiaGattBleService.GAIA_RESPONSE_UUID);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
