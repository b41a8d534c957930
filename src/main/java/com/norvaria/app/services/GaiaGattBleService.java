package com.norvaria.app.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.norvaria.app.R;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Talks GAIA over GATT to the device whose firmware is updated. It connects to an address, enables
 * the GAIA response notifications and sends the firmware image from res/raw in acknowledged GAIA
 * packets. Its state reaches the bound screens as Messages (what, arg1, obj).
 */
public class GaiaGattBleService extends Service {

    public static final UUID GAIA_SERVICE_UUID = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
    public static final UUID GAIA_COMMAND_UUID = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    public static final UUID GAIA_RESPONSE_UUID = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    public static final UUID GAIA_DATA_UUID = UUID.fromString("00001103-d102-11e1-9b23-00025b00a5a5");
    private static final UUID CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The vendor id that BaseGaiaManager also puts in its packets. */
    public static final int VENDOR = 10;
    /**
     * Starts or resumes an upgrade; payload: image length (4 bytes). The ack carries the bytes the
     * device holds (4 bytes), then the UPGRADE_CONNECT_* flags (1 byte).
     */
    public static final int COMMAND_UPGRADE_CONNECT = 0x0640;
    /** Flag of the COMMAND_UPGRADE_CONNECT ack: the bytes the device holds are of another image. */
    public static final int UPGRADE_CONNECT_OTHER_IMAGE = 0x01;
    /** Flag of the COMMAND_UPGRADE_CONNECT ack: the device's battery is too low to update. */
    public static final int UPGRADE_CONNECT_LOW_BATTERY = 0x02;
    /** Stops the upgrade; the device drops what it received. */
    public static final int COMMAND_UPGRADE_ABORT = 0x0641;
    /** Payload: the next part of the image. */
    public static final int COMMAND_UPGRADE_DATA = 0x0642;
    /** The device checks and applies the whole image. */
    public static final int COMMAND_UPGRADE_COMMIT = 0x0643;

    // Message.what
    public static final int CONNECTION_STATE_HAS_CHANGED = 0;
    public static final int DEVICE_BOND_STATE_HAS_CHANGED = 1;
    public static final int GATT_SUPPORT = 2;
    public static final int GAIA_READY = 4;
    public static final int GATT_READY = 5;
    public static final int GATT_MESSAGE = 6;
    public static final int UPGRADE_MESSAGE = 7;
    // arg1 of GATT_MESSAGE
    public static final int GATT_MESSAGE_TRANSFER_FAILED = 8;
    // arg1 of UPGRADE_MESSAGE
    public static final int UPGRADE_FINISHED = 0;
    public static final int UPGRADE_REQUEST_CONFIRMATION = 1;
    public static final int UPGRADE_STEP_HAS_CHANGED = 2;
    public static final int UPGRADE_ERROR = 3;
    public static final int UPGRADE_UPLOAD_PROGRESS = 4;
    /** Confirmation asked once the whole image is on the device: commit it? */
    public static final int CONFIRMATION_TRANSFER_COMPLETE = 1;
    /** Confirmation asked when the device holds part of another image: send this one from its first byte? */
    public static final int CONFIRMATION_OTHER_IMAGE = 4;
    /** Confirmation asked when the device's battery is low: update anyway? */
    public static final int CONFIRMATION_LOW_BATTERY = 5;

    /** 20 bytes fit one write at the default ATT MTU; 4 of them are the GAIA header. */
    static final int DATA_CHUNK_SIZE = 16;
    static final long RECONNECTION_DELAY_MS = 1000;

    private final IBinder mBinder = new LocalBinder();
    private final List<Handler> mHandlers = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BluetoothGatt mGatt;
    private String mAddress;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothGattCharacteristic mCommandCharacteristic;
    private boolean mGaiaReady;
    private boolean mUpgradeEnabled;
    private boolean mDebugLogs;

    private byte[] mImage;
    private int mOffset;
    private int mSentLength;
    /** The UPGRADE_CONNECT_* flags of the device's answer that the user has not confirmed yet. */
    private int mConnectFlags;
    private boolean mUpgrading;

    public class LocalBinder extends Binder {
        public GaiaGattBleService getService() {
            return GaiaGattBleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mMainHandler.removeCallbacksAndMessages(null);
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        super.onDestroy();
    }

    public void addHandler(Handler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    private void sendMessage(int what, int arg1, Object obj) {
        for (Handler handler : mHandlers) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    private void sendUpgradeMessage(int message, Object content) {
        if (mUpgradeEnabled) {
            sendMessage(UPGRADE_MESSAGE, message, content);
        }
    }

    private void log(String message, Object... args) {
        if (mDebugLogs) {
            Timber.d(message, args);
        }
    }

    /**
     * Connects GATT to the device, unless it is already connected or connecting to it.
     */
    public boolean connectToDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (address.equals(mAddress) && mGatt != null) {
            return mConnectionState != BluetoothProfile.STATE_DISCONNECTED || mGatt.connect();
        }
        if (mGatt != null) {
            mGatt.close();
        }
        mAddress = address;
        setConnectionState(BluetoothProfile.STATE_CONNECTING);
        mGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mGatt != null;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * @return 0: this service talks to the device over BLE.
     */
    public int getTransport() {
        return 0;
    }

    /**
     * Upgrade messages reach the screens only while enabled.
     */
    public void enableUpgrade(boolean enabled) {
        mUpgradeEnabled = enabled;
    }

    public void enableDebugLogs(boolean enabled) {
        mDebugLogs = enabled;
    }

    public boolean isUpgrading() {
        return mUpgrading;
    }

    /**
     * @return false: the image travels in acknowledged packets on the command characteristic, so
     * RWCP on the data characteristic is not in use.
     */
    public boolean getRWCPStatus() {
        return false;
    }

    /**
     * Starts sending the firmware image that ships with the app. Once GAIA is ready the device is
     * asked where to start, so an upgrade cut by a lost link goes on where it stopped.
     */
    public void startUpgrade(Context context) {
        if (mUpgrading || !mUpgradeEnabled) {
            return;
        }
        try (InputStream input = context.getResources().openRawResource(R.raw.firmware_image)) {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                image.write(buffer, 0, read);
            }
            mImage = image.toByteArray();
        } catch (IOException e) {
            sendUpgradeMessage(UPGRADE_ERROR, new UpgradeError(UpgradeError.EXCEPTION, 0));
            return;
        }
        mUpgrading = true;
        mOffset = 0;
        sendUpgradeMessage(UPGRADE_STEP_HAS_CHANGED, 0);
        if (mGaiaReady) {
            sendUpgradeConnect();
        }
    }

    /**
     * The user's or the screen's answer to an UPGRADE_REQUEST_CONFIRMATION.
     */
    public void sendConfirmation(int type, boolean confirmed) {
        if (!mUpgrading) {
            return;
        }
        if (!confirmed) {
            abortUpgrade();
        } else if (type == CONFIRMATION_TRANSFER_COMPLETE) {
            sendCommand(COMMAND_UPGRADE_COMMIT, null);
        } else if (type == CONFIRMATION_OTHER_IMAGE) {
            mConnectFlags &= ~UPGRADE_CONNECT_OTHER_IMAGE;
            mOffset = 0;
            onUpgradeConnected();
        } else if (type == CONFIRMATION_LOW_BATTERY) {
            mConnectFlags &= ~UPGRADE_CONNECT_LOW_BATTERY;
            onUpgradeConnected();
        }
    }

    /**
     * Stops the upgrade and tells the device to drop what it received.
     */
    public void abortUpgrade() {
        if (!mUpgrading) {
            return;
        }
        mUpgrading = false;
        mImage = null;
        if (mGaiaReady) {
            sendCommand(COMMAND_UPGRADE_ABORT, null);
        }
    }

    private void sendUpgradeConnect() {
        sendCommand(COMMAND_UPGRADE_CONNECT, ByteBuffer.allocate(4).putInt(mImage.length).array());
    }

    private void sendNextChunk() {
        mSentLength = Math.min(DATA_CHUNK_SIZE, mImage.length - mOffset);
        sendCommand(COMMAND_UPGRADE_DATA, Arrays.copyOfRange(mImage, mOffset, mOffset + mSentLength));
    }

    private void sendCommand(int command, byte[] payload) {
        byte[] bytes = new GaiaPacketBLE(VENDOR, command, payload).getBytes();
        log("GAIA send 0x%04X, %d bytes", command, bytes.length);
        mCommandCharacteristic.setValue(bytes);
        if (!mGatt.writeCharacteristic(mCommandCharacteristic)) {
            onTransferFailed();
        }
    }

    private void onTransferFailed() {
        if (mUpgrading) {
            mUpgrading = false;
            sendMessage(GATT_MESSAGE, GATT_MESSAGE_TRANSFER_FAILED, null);
        }
    }

    private void onAcknowledgement(GaiaPacket packet) {
        if (!mUpgrading) {
            return;
        }
        if (packet.getStatus() != 0) {
            mUpgrading = false;
            sendUpgradeMessage(UPGRADE_ERROR,
                    new UpgradeError(UpgradeError.RECEIVED_ERROR_FROM_BOARD, packet.getStatus()));
            return;
        }
        switch (packet.getCommand()) {
            case COMMAND_UPGRADE_CONNECT:
                byte[] payload = packet.getPayload();
                mOffset = payload.length >= 5 ? ByteBuffer.wrap(payload, 1, 4).getInt() : 0;
                mConnectFlags = payload.length >= 6 ? payload[5] : 0;
                onUpgradeConnected();
                break;
            case COMMAND_UPGRADE_DATA:
                mOffset += mSentLength;
                sendUpgradeMessage(UPGRADE_UPLOAD_PROGRESS, mOffset * 100.0 / mImage.length);
                onImagePartSent();
                break;
            case COMMAND_UPGRADE_COMMIT:
                mUpgrading = false;
                mImage = null;
                sendUpgradeMessage(UPGRADE_FINISHED, null);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the confirmation that each flag of the device's answer calls for, then sends the image.
     */
    private void onUpgradeConnected() {
        if ((mConnectFlags & UPGRADE_CONNECT_OTHER_IMAGE) != 0) {
            sendUpgradeMessage(UPGRADE_REQUEST_CONFIRMATION, CONFIRMATION_OTHER_IMAGE);
        } else if ((mConnectFlags & UPGRADE_CONNECT_LOW_BATTERY) != 0) {
            sendUpgradeMessage(UPGRADE_REQUEST_CONFIRMATION, CONFIRMATION_LOW_BATTERY);
        } else {
            onImagePartSent();
        }
    }

    private void onImagePartSent() {
        if (mOffset < mImage.length) {
            sendNextChunk();
        } else {
            sendUpgradeMessage(UPGRADE_REQUEST_CONFIRMATION, CONFIRMATION_TRANSFER_COMPLETE);
        }
    }

    private void setConnectionState(int state) {
        mConnectionState = state;
        sendMessage(CONNECTION_STATE_HAS_CHANGED, 0, state);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log("GATT connection state %d, status %d", newState, status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectionState(newState);
                sendMessage(DEVICE_BOND_STATE_HAS_CHANGED, 0, gatt.getDevice().getBondState());
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mGaiaReady = false;
                setConnectionState(newState);
                if (mUpgrading) {
                    // The device keeps what it received; the upgrade resumes once GAIA is ready.
                    mMainHandler.postDelayed(() -> {
                        if (mGatt == gatt) {
                            gatt.connect();
                        }
                    }, RECONNECTION_DELAY_MS);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService gaia = gatt.getService(GAIA_SERVICE_UUID);
            BluetoothGattCharacteristic response = gaia == null ? null : gaia.getCharacteristic(GAIA_RESPONSE_UUID);
            mCommandCharacteristic = gaia == null ? null : gaia.getCharacteristic(GAIA_COMMAND_UUID);
            boolean supported = response != null && mCommandCharacteristic != null;
            sendMessage(GATT_SUPPORT, 0, supported);
            if (!supported) {
                return;
            }
            sendMessage(GATT_READY, 0, null);
            BluetoothGattDescriptor configuration = response.getDescriptor(CLIENT_CONFIGURATION_UUID);
            if (gatt.setCharacteristicNotification(response, true) && configuration != null) {
                configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(configuration);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS
                    && GAIA_RESPONSE_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                mGaiaReady = true;
                sendMessage(GAIA_READY, 0, null);
                if (mUpgrading) {
                    sendUpgradeConnect();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onTransferFailed();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (GAIA_RESPONSE_UUID.equals(characteristic.getUuid())) {
                GaiaPacket packet = new GaiaPacketBLE(characteristic.getValue());
                log("GAIA received 0x%04X, status %d", packet.getCommand(), packet.getStatus());
                if (packet.isAcknowledgement()) {
                    onAcknowledgement(packet);
                }
            }
        }
    };
}
