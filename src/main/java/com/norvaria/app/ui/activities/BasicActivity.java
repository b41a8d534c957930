package com.norvaria.app.ui.activities;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BasicActivity extends AppCompatActivity {

    /**
     * Launches an activity and closes this one.
     *
     * @param className the class corresponding to the new activity
     */
    public void launchActivityClosingThisOne(Class<?> className) {
        launchActivity(className, true);
    }

    /**
     * Launches an activity keeping this one alive.
     *
     * @param className the class corresponding to the new activity
     */
    public void launchActivityKeepingThisOne(Class<?> className) {
        launchActivity(className, false);
    }

    /**
     * This activity finishes only after the new one has been started, so Back does not return to
     * this screen when finish is true.
     */
    private void launchActivity(Class<?> className, boolean finish) {
        Intent i = new Intent(this, className);
        startActivity(i);
        if (finish) finish();
    }

    public void loadFragment(Fragment fragment, int containerId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace removes whatever fragment is already in containerId. Because nothing is added to
        // the back stack, Back does not undo the swap.
        fragmentTransaction.replace(containerId, fragment);
        // This commits even after state has been saved, without an IllegalStateException. The swap
        // can then be lost if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
