// Stand-in for the Google Mobile Ads banner AdView (the real ad service can't be had here): a 320x50dp "Ad" placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class AdView extends BaseAdView {
    public AdView(Context context) { super(context, null); }
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }
}
