/*
 * Stand-in for the VM upgrade library's error (the library is not served by a registry): its type
 * and, for RECEIVED_ERROR_FROM_BOARD, the return code the device sent.
 */
package com.qualcomm.qti.libraries.vmupgrade;

import com.qualcomm.qti.libraries.vmupgrade.codes.ReturnCodes;

public class UpgradeError {

    public static final int BOARD_NOT_READY = 1;
    public static final int WRONG_DATA_PARAMETER = 2;
    public static final int RECEIVED_ERROR_FROM_BOARD = 3;
    public static final int EXCEPTION = 4;

    private final int mError;
    private final int mReturnCode;

    public UpgradeError(int error, int returnCode) {
        mError = error;
        mReturnCode = returnCode;
    }

    public int getError() {
        return mError;
    }

    public int getReturnCode() {
        return mReturnCode;
    }

    public String getString() {
        switch (mError) {
            case BOARD_NOT_READY:
                return "Board not ready";
            case WRONG_DATA_PARAMETER:
                return "Wrong data parameter";
            case RECEIVED_ERROR_FROM_BOARD:
                return "Error from board: " + ReturnCodes.getReturnCodesMessage(mReturnCode);
            case EXCEPTION:
                return "Exception";
            default:
                return "Unknown error " + mError;
        }
    }
}
