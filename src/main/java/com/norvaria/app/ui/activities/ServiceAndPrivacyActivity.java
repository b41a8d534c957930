/*
 * Shows a title-less screen from which the user can open either the privacy page or the service
 * terms page on top of it. Both handlers take the tapped View, the signature a layout onClick
 * attribute requires.
 */
package com.norvaria.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.norvaria.app.R;

public class ServiceAndPrivacyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_service_and_privacy);
    }


    /**
     * Back from the privacy page returns here, because this activity is not finished.
     */
    public void startPrivacy(View view) {
        Intent privacyIntent = new Intent(this, PrivacyActivity.class);
        startActivity(privacyIntent);
    }

    public void startService(View view) {
        Intent serviceIntent = new Intent(this, ServiceTitleActivity.class);
        startActivity(serviceIntent);
    }
}
