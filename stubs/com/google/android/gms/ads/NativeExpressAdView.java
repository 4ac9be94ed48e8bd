// Stand-in for the Google Mobile Ads NativeExpressAdView (the real ad service can't be had here): an "Ad" placeholder
// as tall as its AdSize.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) { super(context, null); }
    public NativeExpressAdView(Context context, AttributeSet attrs) { super(context, attrs); }
}
