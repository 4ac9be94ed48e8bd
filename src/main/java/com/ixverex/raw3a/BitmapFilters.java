/*
 * Makes recoloured copies of a bitmap in grayscale or sepia; the input bitmap is never changed.
 * Each method copies the input into a mutable ARGB_8888 bitmap, draws that copy onto itself
 * through a ColorMatrix filter, and returns the copy.
 */
package com.ixverex.raw3a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

public class BitmapFilters {

    public BitmapFilters() {
    }

    public Bitmap toGrayscale(Bitmap wallpaper) {

        ColorMatrix grayscaleMatrix = new ColorMatrix();
        // A saturation of 0 drops all colour, so each pixel's R, G and B all become the same
        // weighted mix of the old channels.
        grayscaleMatrix.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(grayscaleMatrix);

        // Drawing needs a mutable bitmap and the input may be immutable, so the work is done on
        // this copy.
        Bitmap bmp2 = wallpaper.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(f);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Canvas myCanvas;
        myCanvas = new Canvas(bmp2);
        // Draws the copy onto itself through the filter; SRC replaces its pixels in place, alpha too.
        myCanvas.drawBitmap(bmp2, 0, 0, paint);

        Log.i("LibWallBitLog", "WallpaperBitmaps Library: Changed Bitmap to grayscale in ConvertToGrayScale");

        return bmp2;
    }

    public Bitmap toSepia(Bitmap wallpaper) {
        ColorMatrix colorMatrixSepia = new ColorMatrix();

        // Each of the first three rows builds new R, G or B from old R, G, B; the fourth keeps
        // alpha, and the offsets are 0. White (255,255,255) gives R = 255*1.351 and G = 255*1.203,
        // both clamped to 255, and B = 255*0.937 ≈ 239.
        colorMatrixSepia.set(new float[]{
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1});

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(colorMatrixSepia);

        Bitmap bmp2 = wallpaper.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(f);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Canvas myCanvas;
        myCanvas = new Canvas(bmp2);
        myCanvas.drawBitmap(bmp2, 0, 0, paint);

        Log.i("LibWallBitLog", "WallpaperBitmaps Library: Changed Bitmap to sepia in ConvertToSepia");

        return bmp2;
    }

}
