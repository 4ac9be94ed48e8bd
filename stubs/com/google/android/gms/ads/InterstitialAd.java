// Stand-in for the Google Mobile Ads InterstitialAd (the real ad service can't be had here): loads at once when
// loadAd is called, and show() only marks it shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener listener;
    private AdRequest adRequest;
    private boolean loaded, shown;
    public InterstitialAd(Context context) {}
    public void setAdUnitId(String id) {}
    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        adRequest = request;
        loaded = true;
        if (listener != null) listener.onAdLoaded();
    }

    public boolean isLoaded() { return loaded; }

    /** Does nothing unless loaded; an ad is shown at most once per load. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        shown = true;
        if (listener != null) listener.onAdOpened();
    }

    public boolean isShown() { return shown; }
    public AdRequest getAdRequest() { return adRequest; }
}
