package com.ixverex.raw3a.ui;

import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;
import com.ixverex.raw3a.R;

/**
 * Bare screen that inflates activity_test and calls MobileAds.initialize once per creation.
 */
public class TestActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

}
