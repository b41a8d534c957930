/*
 * Carries the outcome of an operation posted on the event bus: every constructor sets a success
 * flag and response code, and the two longer ones chain to the base constructor to add either a
 * byte payload or a Bundle, never both. Any field can still be changed through its setter
 * afterwards.
 */
package com.norvaria.app.eventbus;

import android.os.Bundle;

public class EventBusCallBaseCallback {

    //DataObject for event bus post and object return

    private boolean mSuccess; // True if the operation is successful otherwise, false
    private int mResponseCode; // Contains the response code if there is an error

    /**
     * Stays null unless the byte-array constructor or setData supplies it, and likewise the Bundle
     * below.
     */
    private byte[] mData;
    private Bundle mBundle;

    public EventBusCallBaseCallback(boolean status, int responseCode) {
        this.mSuccess = status;
        this.mResponseCode = responseCode;
    }

    public EventBusCallBaseCallback(boolean status, int responseCode, byte[] data) {
        this(status, responseCode);
        this.mData = data;
    }

    public EventBusCallBaseCallback(boolean status, int responseCode, Bundle bundle) {
        this(status, responseCode);
        this.mBundle = bundle;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        this.mData = data;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public void setBundle(Bundle bundle) {
        this.mBundle = bundle;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int errorCode) {
        this.mResponseCode = errorCode;
    }

    public boolean hasSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean status) {
        this.mSuccess = status;
    }
}
