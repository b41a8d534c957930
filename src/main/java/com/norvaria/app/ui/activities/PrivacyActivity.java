/*
 * Shows the privacy text layout in a window without a title bar, and back navigation keeps the
 * default behaviour.
 */
package com.norvaria.app.ui.activities;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.norvaria.app.R;

public class PrivacyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or AppCompat throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_privacy);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
