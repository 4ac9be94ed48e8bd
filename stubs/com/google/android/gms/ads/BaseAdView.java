// Stand-in for the Google Mobile Ads BaseAdView (the real ad service can't be had here): a view that shows a
// grey "Ad" placeholder from loadAd until destroy, and keeps the request and size it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class BaseAdView extends FrameLayout {
    private final TextView placeholder;
    private AdRequest adRequest;
    private AdSize adSize;

    BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setVisibility(View.INVISIBLE);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadAd(AdRequest request) {
        adRequest = request;
        placeholder.setVisibility(View.VISIBLE);
    }

    public void destroy() {
        adRequest = null;
        placeholder.setVisibility(View.INVISIBLE);
    }

    public void setAdSize(AdSize size) { adSize = size; requestLayout(); }
    public void setAdUnitId(String id) {}
    public AdRequest getAdRequest() { return adRequest; }

    /** Banner size 320x50dp unless an AdSize says otherwise (width -1 = full width). */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = adSize == null ? 320 : adSize.getWidth(), h = adSize != null && adSize.getHeight() > 0 ? adSize.getHeight() : 50;
        int wPx = w < 0 ? MeasureSpec.getSize(widthSpec) : resolveSize(dp(w), widthSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(wPx, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dp(h), MeasureSpec.EXACTLY));
    }

    private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
}
