/*
 * Extends the event bus result with an extra value of type T. Only the four-argument constructor
 * or setExtraData sets it, so the other constructors leave it null.
 */
package com.norvaria.app.eventbus;

import android.os.Bundle;

public class EventBusData<T> extends EventBusCallBaseCallback {
    private T mExtraData;

    public EventBusData(boolean status, int errorCode) {
        super(status, errorCode);
    }

    public EventBusData(boolean status, int errorCode, byte[] data) {
        super(status, errorCode, data);
    }

    public EventBusData(boolean status, int errorCode, Bundle data) {
        super(status, errorCode, data);
    }

    /**
     * Chains through the byte-array constructor, so no Bundle is set here.
     */
    public EventBusData(boolean status, int errorCode, byte[] data, T extraData) {
        this(status, errorCode, data);
        this.mExtraData = extraData;
    }

    public T getExtraData() {
        return mExtraData;
    }

    public void setExtraData(T extraData) {
        this.mExtraData = extraData;
    }

}
