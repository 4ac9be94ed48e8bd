package com.ixverex.raw3a.ui;

import android.os.Bundle;

import com.google.android.gms.ads.h;
import com.ixverex.raw3a.R;

/**
 * Bare screen that inflates activity_test and calls h.a once per creation.
 */
public class TestActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        h.a(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

}
