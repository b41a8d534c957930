package com.norvaria.app.ui.views;

/**
 * Holds the contract between the upgrade screen and what shows the upgrade's state.
 */
public class VmUpgradeDialog {

    public interface UpgradeDialogListener {
        void abortUpgrade();

        /**
         * @return SystemClock.elapsedRealtime() when the upgrade started, 0 when none runs.
         */
        long getStartTime();
    }
}
