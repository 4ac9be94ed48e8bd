// Stand-in for the Google Mobile Ads AdSize (the real ad service can't be had here): a width and height in dp (-1 = full width).
package com.google.android.gms.ads;

public final class AdSize {
    private final int width, height;
    public AdSize(int width, int height) { this.width = width; this.height = height; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
