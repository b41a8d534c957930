package com.norvaria.app.ble;

import com.norvaria.app.eventbus.EventBusKeys;

import java.util.UUID;

/**
 * Class used for BLE operations to communicate with RxBleManager.
 */
public class BleOperation {
    /**
     * The operation to execute
     */
    public BleOperationType mBleOperation;

    /**
     * Characteristic UUID for Read/Write operations.
     */
    public UUID mCharacteristicUuid;

    /**
     * Data for write operations.
     */
    public byte[] mData;

    /**
     * Key posted on the event bus for this operation.
     */
    public int mEventBusKey;

    /**
     * Operations have an associated termination key, so that the caller can be
     * notified if they completed successfully.
     */
    public int mTerminationKey;


    /**
     * None of these factories set mTerminationKey, so it stays 0 until the caller assigns one.
     */
    public static BleOperation createBleDiscoverServicesOperation() {
        final BleOperation bleOperation = new BleOperation();
        bleOperation.mBleOperation = BleOperationType.DISCOVER_SERVICES_OPERATION;
        // Service discovery targets no characteristic, so the UUID stays null and the key is fixed.
        bleOperation.mEventBusKey = EventBusKeys.BT_SERVICES_DISCOVERED;
        return bleOperation;
    }

    public static BleOperation createBleSubscribeNotificationOperation(
            final UUID characteristicUUID, final int eventBusKey) {
        final BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUUID;
        bleOperation.mBleOperation = BleOperationType.SUBSCRIBE_NOTIFICATION_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;
        return bleOperation;
    }

    public static BleOperation createBleSubscribeIndicationOperation(
            final UUID characteristicUUID, final int eventBusKey) {
        final BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUUID;
        bleOperation.mBleOperation = BleOperationType.SUBSCRIBE_INDICATION_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;
        return bleOperation;
    }

    /**
     * Creates a Read operation.
     *
     * @param characteristicUUID The characteristic to read.
     * @param eventBusKey        The key to send at the eventBus so the caller can be informed of
     *                           the read data.
     * @return the BLE operation.
     */
    public static BleOperation createBleReadOperation(final UUID characteristicUUID,
                                                      final int eventBusKey) {
        // mData stays null for reads.
        final BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUUID;
        bleOperation.mBleOperation = BleOperationType.READ_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;
        return bleOperation;
    }

    /**
     * Creates a Write operation.
     *
     * @param characteristicUUID  The characteristic to write.
     * @param data                The data to write.
     * @param eventBusKey         The key to send at the eventBus so the caller can
     *                            receive information about the operation result.
     * @return the BLE operation.
     */
    public static BleOperation createBleWriteOperation(final UUID characteristicUUID,
                                                       final byte[] data,
                                                       final int eventBusKey) {
        final BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUUID;
        // The data array is stored by reference, not copied.
        bleOperation.mData = data;
        bleOperation.mBleOperation = BleOperationType.WRITE_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;
        return bleOperation;
    }

    /**
     * Creates a Long Write operation.
     *
     * @param characteristicUUID  The characteristic to write.
     * @param data                The data to write.
     * @param eventBusKey         The key to send at the eventBus so the caller can
     *                            receive information about the operation result.
     * @return the BLE operation.
     */
    public static BleOperation createBleLongWriteOperation(final UUID characteristicUUID,
                                                           final byte[] data,
                                                           final int eventBusKey) {
        final BleOperation bleOperation = new BleOperation();
        bleOperation.mCharacteristicUuid = characteristicUUID;
        bleOperation.mData = data;
        // This differs from createBleWriteOperation only in the operation type.
        bleOperation.mBleOperation = BleOperationType.LONG_WRITE_OPERATION;
        bleOperation.mEventBusKey = eventBusKey;
        return bleOperation;
    }

    /**
     * @param currentOperations The current operations
     * @param newOperation The new operation to add at the beginning of currentOperations array.
     * @return A new array with all operations including the new provided one.
     */
    public static BleOperation[] addBleOperationToFirst(final BleOperation[] currentOperations,
                                                  final BleOperation newOperation) {
        // The input array is left unchanged and the elements are shared, not copied. For example,
        // [A, B] plus N gives [N, A, B], and an empty input gives [N].
        final BleOperation[] tempArray =
                new BleOperation[currentOperations.length + 1];
        tempArray[0] = newOperation;
        for (int i = 0; i < currentOperations.length; i++) {
            tempArray[i + 1] = currentOperations[i];
        }
        return tempArray;
    }


    /**
     * Enumeration of BLE operations.
     */
    public enum BleOperationType {
        DISCOVER_SERVICES_OPERATION,
        READ_OPERATION,
        WRITE_OPERATION,
        SUBSCRIBE_NOTIFICATION_OPERATION,
        SUBSCRIBE_INDICATION_OPERATION,
        LONG_WRITE_OPERATION
    }

}
