// Stand-in for the Google Mobile Ads AdRequest (the real ad service can't be had here): keeps the gender it was built with.
package com.google.android.gms.ads;

public final class AdRequest {
    private final int gender;
    private AdRequest(int gender) { this.gender = gender; }
    public int getGender() { return gender; }

    public static final class Builder {
        private int gender;
        public Builder setGender(int gender) { this.gender = gender; return this; }
        public AdRequest build() { return new AdRequest(gender); }
    }
}
