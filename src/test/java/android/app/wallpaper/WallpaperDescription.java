package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its fields and methods;
 * android-all 35 lacks it, so WallpaperManager could not be loaded at all without this empty
 * stand-in on the test class path.
 */
public final class WallpaperDescription {
}
