/*
 * Shows an about screen that looks up the version text view after inflating the layout and fills
 * it with the app's version name. It also offers four click handlers that open the feature, help
 * and privacy screens or a browser page. Each handler takes a View, the signature a layout click
 * attribute needs.
 */
package com.norvaria.app.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvaria.app.R;
import com.norvaria.app.utils.GetAppMessageUtils;

public class AboutMetersActivity extends AppCompatActivity {

    private TextView mTextEdition;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this call has to stay
        // ahead of setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about_meters);

        // initView has to run first, because initData writes into the text view it looks up.
        initView();
        initData();
    }

    private void initData() {
        mTextEdition.setText(GetAppMessageUtils.getVersionName(this));
    }

    private void initView() {
        mTextEdition = findViewById(R.id.about_edition);
    }

    public void startIntroduce(View view) {
        Intent functionIntent = new Intent(this, FunctionActivity.class);
        startActivity(functionIntent);
    }

    public void startWebView(View view) {
        // The page address is read from a string resource, and ACTION_VIEW lets the system pick
        // the app that opens it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.trouble_shooting_url)));
        startActivity(browserIntent);
    }

    public void startPrivacyAndService(View view) {
        Intent privacyAndServiceIntent = new Intent(this, ServiceAndPrivacyActivity.class);
        startActivity(privacyAndServiceIntent);
    }

    public void startHelp(View view) {
        Intent helpIntent = new Intent(this, HelpMessActivity.class);
        startActivity(helpIntent);
    }
}
