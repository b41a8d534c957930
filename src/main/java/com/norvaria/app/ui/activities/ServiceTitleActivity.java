/*
 * Displays the service terms layout in a window whose title bar is removed before the content view
 * is set.
 */
package com.norvaria.app.ui.activities;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.norvaria.app.R;

public class ServiceTitleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_service_title);
    }
}
