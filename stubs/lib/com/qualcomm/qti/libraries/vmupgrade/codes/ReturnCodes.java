/*
 * Stand-in for the VM upgrade library's return codes (the library is not served by a registry):
 * the text for each status a device puts in a GAIA acknowledgement.
 */
package com.qualcomm.qti.libraries.vmupgrade.codes;

import java.util.Locale;

public final class ReturnCodes {

    private ReturnCodes() {
    }

    public static String getReturnCodesMessage(int returnCode) {
        switch (returnCode) {
            case 0x01:
                return "Command not supported";
            case 0x02:
                return "Not authenticated";
            case 0x03:
                return "Insufficient resources";
            case 0x04:
                return "Authentication in progress";
            case 0x05:
                return "Invalid parameter";
            case 0x06:
                return "Incorrect state";
            case 0x07:
                return "Command in progress";
            default:
                return String.format(Locale.ENGLISH, "Unknown return code 0x%02X", returnCode);
        }
    }
}
