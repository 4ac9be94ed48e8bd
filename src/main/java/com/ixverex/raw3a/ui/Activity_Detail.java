/*
 * A detail screen that shows one wallpaper full size, lets the user swipe between colour effects,
 * and then set it as the wallpaper, save it to the gallery, share it or toggle it as a favourite.
 * onCreate shows the cached thumbnail from ApplicationBase.bitmapCache and runs showTips, which
 * loads the high-res image. Once the image is stored in originalBitmap and currentBitmap,
 * animateFabsIn grows the title and fabs. Each action runs showDownloadProgress, a 450 ms fab
 * spin, the work itself, then animateCompleteFirst and animateComplete. Closing chains the
 * slideBackListener, finishListener and title-collapse animations before finish().
 */
package com.ixverex.raw3a.ui;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Transition;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlog.report.CrashReporter;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.chartboost.sdk.Chartboost;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.AppState;
import com.ixverex.raw3a.BitmapFilters;
import com.ixverex.raw3a.R;
import com.ixverex.raw3a.WallpaperDatabase;
import com.ixverex.raw3a.model.DatedWallpaper;
import com.ixverex.raw3a.model.Wallpaper;
import com.ixverex.raw3a.model.WallpaperGroup;
import com.ixverex.raw3a.ui.listener.AnimationListenerAdapter;
import com.ixverex.raw3a.ui.listener.TransitionListenerAdapter;
import com.ixverex.raw3a.ui2.ShareHelper;
import com.ixverex.raw3a.ui2.SwipeListener;
import com.ixverex.raw3a.ui2.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class Activity_Detail extends AppCompatActivity {

    /**
     * Reloaded in every onCreate; the swipe handlers replace fadeOutAnimation's listener on each
     * swipe, so only the latest swipe direction decides which effect runs when the fade ends.
     */
    private static Animation fadeOutAnimation;
    private static Animation fadeInAnimation;
    /**
     * Used for favourites, wallpaper history rows and category lookups; built in onCreate before
     * the favourite fab's icon is chosen.
     */
    public WallpaperDatabase favouriteStore;
    public InterstitialAd interstitialAd;

    private final BitmapFilters bitmapFilters = new BitmapFilters();
    public String effectName = "original";
    /**
     * Effect cursor in the range 0 to 2, kept there by nextEffect and previousEffect; applyEffect
     * maps it to original, grayscale or sepia.
     */
    private int effectIndex = 0;
    private Animation rotateAnimation;
    /**
     * Set only once the high-res bitmap has arrived; the swipe handlers ignore swipes until then,
     * because effects are built from originalBitmap.
     */
    private boolean highResLoaded;
    private long loadStartTime;
    /**
     * Set by showTips in every branch except "can download today"; showInterstitialIfReady shows
     * the ad only when this is true and the ad has loaded.
     */
    private boolean showInterstitial = false;
    private boolean rewardedVideoReady = false;
    private WallpaperDatabase.DatabaseManager databaseManager;
    /**
     * Becomes true after the first set or save; onPause turns it into the AppState value -1
     * (counted) or 0 (not counted).
     */
    private boolean downloadCounted = false;
    /**
     * Guards the end-of-spin callbacks. ViewPropertyAnimator keeps its listener across later
     * animate() calls on the same view, so the 720° rotation in animateCompleteFirst reaches the
     * same onAnimationEnd; because animateComplete has set this to true by then, the action does
     * not run a second time.
     */
    private boolean animationComplete;
    private DisplayImageOptions imageOptions;
    private AdRequest adRequest;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * The "wallpapers" preferences file, which holds the per-session and lifetime set and download
     * counters.
     */
    SharedPreferences wallpaperPrefs;
    /**
     * The unfiltered high-res bitmap; every effect is rebuilt from it, so filters never stack.
     * currentBitmap is the effect result, and it is what gets shared, saved and set.
     */
    private Bitmap originalBitmap;
    private Bitmap currentBitmap;
    private Wallpaper selectedImage;
    private Bitmap cachedBitmap;
    private ProgressBar spinner;
    private DonutProgress progress;
    private ImageView mainImage;
    private View titlesView;
    private TextView title;
    private TextView subtitle;
    private View titleContainer;
    private ImageView shareFab;
    private ImageView actionFab;
    private ImageView downloadFab;
    private ImageView favouriteFab;
    private Drawable wallpaperIcon;
    private Drawable closeIcon;
    private Drawable doneIcon;
    private Drawable errorIcon;
    /**
     * False after animateFabsIn even though the fabs are already slid out, so the first action-fab
     * tap starts setting the wallpaper. animateComplete sets it to true, and after that the action
     * fab closes the screen instead.
     */
    private boolean fabsSlidOut = false;
    /**
     * Shares currentBitmap, so the shared image carries whichever effect is showing; the fabs only
     * grow in after the high-res bitmap has been stored.
     */
    private View.OnClickListener shareClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            shareBitmap(currentBitmap);
        }
    };

    /**
     * Names the file after the wallpaper's file name inside the app's Pictures folder, so saving
     * the same wallpaper again writes to the same path.
     */
    private File getImageFile(String imageName) {
        return new File(getPicturesDir(), imageName);
    }

    /**
     * titleColor drives the status bar (API 21 and up only) and both text views, while rgb fills
     * the title bar. For example, onCreate's default of -1 is opaque white as an ARGB int, so a
     * missing text colour with a given background gives white text.
     */
    private void applyColours(int titleColor, int rgb) {
        Log.d("MaterialWallpaper", "setColours");
        titleContainer.setBackgroundColor(rgb);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(titleColor);
        }
        title.setTextColor(titleColor);
        subtitle.setTextColor(titleColor);

    }

    private void shareBitmap(Bitmap bitmap) {
        ShareHelper.share(bitmap, this);
    }

    /**
     * Both request codes come from crop-and-set starts; animateCompleteFirst does nothing once
     * animationComplete is true, which animateComplete sets right after the intent is launched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        boolean success = false;
        // Only RESULT_OK counts as success; a cancelled crop screen gives RESULT_CANCELED and is
        // treated as a failure.
        if (resultCode == RESULT_OK) {
            success = true;
        }
        Log.d("MaterialWallpaper", "onActivityResult - success? " + success);
        if (requestCode == 13451) {
            animateCompleteFirst(success);
        } else if (requestCode == 13452) {
            animateCompleteFirst(success);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the action as done: it spins the action fab to 720°, shows the done icon, and moves
     * each fab's TransitionDrawable background forward. A fab's tag tracks that state: null means
     * the background is on its first layer and "" means it has transitioned. showDownloadProgress
     * reverses the tagged ones, so each background moves once per cycle. The casts need the layout
     * to give these fabs TransitionDrawable backgrounds.
     */
    private void animateCompleteFirst(boolean success) {
        if (!animationComplete) {
            Log.d("MaterialWallpaper", "animateCompleteFirst");
            // toggle fab icon
            actionFab
                    .animate()
                    .rotation(720)
                    .setDuration(850)
                    .start();
            // final action
            actionFab.setImageDrawable(doneIcon);
            // check if flipped divs have been flipped
            if (actionFab.getTag() == null) {
                ((TransitionDrawable) actionFab.getBackground())
                        .startTransition(450);
                // An empty string is enough, because only null versus non-null is ever tested.
                actionFab.setTag("");
            }
            if (shareFab.getTag() == null) {
                ((TransitionDrawable) shareFab.getBackground())
                        .startTransition(450);
                shareFab.setTag("");
            }
            if (downloadFab.getTag() == null) {
                ((TransitionDrawable) downloadFab.getBackground())
                        .startTransition(450);
                downloadFab.setTag("");
            }
            if (favouriteFab.getTag() == null) {
                ((TransitionDrawable) favouriteFab.getBackground())
                        .startTransition(450);
                favouriteFab.setTag("");
            }
        }
    }

    /**
     * Slides the secondary fabs out by 58, 108 and 158 dp, so with 48 dp fabs they sit 50 dp
     * apart.
     */
    private void animateComplete(boolean success) {
        // Must run after showDownloadProgress, which creates the rotateAnimation cancelled below;
        // every shown caller starts from a click that calls it first.
        Log.d("MaterialWallpaper", "animateComplete");
        // Shrinks the donut progress ring away and stops its endless spin before the secondary
        // fabs slide back out.
        ViewUtils.shrink(progress)
                .setDuration(300)
                .start();
        rotateAnimation.cancel();
        favouriteFab
                .animate()
                .translationX(
                        ViewUtils.dpToPx(this, 58)
                                * -1).setDuration(300).start();
        shareFab
                .animate()
                .translationX(
                        ViewUtils.dpToPx(this, 108)
                                * -1).setDuration(300).start();
        downloadFab.animate()
                .translationX(
                        ViewUtils.dpToPx(this, 158)
                                * -1).setDuration(300).start();
        // on failure flip back to the wallpaper icon
        if (!success) {
            // On success the done icon set by animateCompleteFirst stays; on failure the fab goes
            // back to the wallpaper icon and turns to 360°.
            actionFab.setImageDrawable(wallpaperIcon);
            actionFab.animate().rotation(360).setDuration(300).start();
        }
        // Setting both flags ends the action: the pending end-of-spin callbacks become no-ops, and
        // the next action-fab tap closes the screen.
        animationComplete = true;
        fabsSlidOut = true;
    }

    /**
     * Builds Pictures/<app name> on shared external storage.
     */
    private File getPicturesDir() {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + getString(R.string.app_name));
        // mkdirs returns false both on failure and when the folder already exists, so isDirectory
        // tells the two apart; either way the path is returned and a failed write shows up later
        // in saveBitmapToFile.
        if (!storageDir.mkdirs() && !storageDir.isDirectory()) {
            Log.e("mkdir", "Directory not created");
        }
        return storageDir;
    }

    /**
     * Runs after the enter transition and again after the swipe tip closes. The tip branch defers
     * the image load: the tip's callbacks re-enter here after marking the tip shown, and the load
     * then happens on that second pass.
     */
    private void showTips() {
        if (ApplicationBase.shouldShowSwipeTip()) {
            Log.d("MaterialWallpaper", "Showing Swipe Tip");
            showSwipeTip();
        } else if (!ApplicationBase.hasDownloadedToday()) { // user has not set a wallpaper
            // today
            // show interstitial
            Log.d("MaterialWallpaper", "User has not set downloaded any images today");
            // Each branch below loads the image; they differ only in whether showInterstitial is
            // set, which decides if an ad may follow the user's next set or save.
            showInterstitial = true;
            loadHighResImage();
        } else if (ApplicationBase.canDownloadToday()) { // user can download for
            // the day
            Log.d("MaterialWallpaper", "User can download for the day so load image and proceed");
            // The only branch that leaves showInterstitial false, so no ad follows the action.
            loadHighResImage();
        } else {
            Log.d("MaterialWallpaper",
                    "Nothing is available to show. Show Interstitial after user completes action");
            showInterstitial = true;
            loadHighResImage();
        }
    }

    /**
     * Loads the full image into mainImage, replacing the thumbnail, and reports timing from
     * onLoadingStarted to success or failure to the analytics tracker.
     */
    private void loadHighResImage() {
        // Re-initialises the shared ImageLoader with the default configuration before each load so
        // it is ready even if nothing else set it up.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        ImageLoader.getInstance().displayImage(selectedImage.getImageUrl(), mainImage,
                imageOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Resets the swipe gate and starts the clock used by both timing hits
                        // below.
                        highResLoaded = false;
                        spinner.setVisibility(View.VISIBLE);
                        loadStartTime = SystemClock.elapsedRealtime();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        try {
                            Answers.getInstance().logCustom(
                                    new CustomEvent("High Res Image Available"));
                        } catch (Exception e) {
                        }

                        // The loader's bitmap becomes the base for all effects, and currentBitmap
                        // starts as the unfiltered image with effectIndex at 0.
                        originalBitmap = bitmap;
                        currentBitmap = originalBitmap;
                        highResLoaded = true;
                        // The fabs appear only from here, so every fab action finds currentBitmap
                        // already set.
                        animateFabsIn();
                        // Also covers the case where the tip became due while the image was
                        // loading.
                        if (ApplicationBase.shouldShowSwipeTip()) {
                            showSwipeTip();
                        }
                        spinner.setVisibility(View.INVISIBLE);
                        ApplicationBase
                                .getTracker()
                                .send(
                                        new HitBuilders.TimingBuilder()
                                                .setCategory("Activity_Detail")
                                                .setValue(SystemClock.elapsedRealtime()
                                                        - loadStartTime)
                                                .setVariable("load")
                                                .setLabel("Time till Image Loading Success")
                                                .build());
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                  FailReason failReason) {
                        try {
                            Answers
                                    .getInstance()
                                    .logCustom(new CustomEvent(
                                            "High Res Image Request Failed"));
                        } catch (Exception e) {
                        }
                        // A failed load leaves highResLoaded false and the fabs hidden, so swipes
                        // and actions stay unavailable; only the spinner is hidden.
                        CrashReporter.logException(new Exception(
                                "LoadHighResImage - onLoadingFailed - "
                                        + failReason.toString()));
                        spinner.setVisibility(View.INVISIBLE);
                        ApplicationBase.getTracker().send(
                                new HitBuilders.TimingBuilder()
                                        .setCategory("Activity_Detail")
                                        .setValue(SystemClock.elapsedRealtime()
                                                - loadStartTime).setVariable("load")
                                        .setLabel("Time till Image Loading Fail").build());
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // A cancelled load only hides the spinner and sends no timing hit.
                        spinner.setVisibility(View.INVISIBLE);
                    }

                });
    }

    /**
     * Shows a tap-target overlay on the swipe icon. Each way of closing it hides the icon and runs
     * showTips again, which then goes on to the image load. Any exception is reported and the tip
     * is skipped.
     */
    private void showSwipeTip() {
        try {
            final ImageView swipeIcon = (ImageView) findViewById(R.id.swipeicon);
            swipeIcon.setVisibility(View.VISIBLE);
            // The tip is cancelable, so a back press or tap outside reaches onTargetCancel or
            // onTargetDismissed instead of leaving the overlay up.
            TapTargetView.showFor(
                    this,
                    TapTarget.forView(
                            swipeIcon,
                            getText(R.string.taptarget_swipeforeffects_title),
                            getText(R.string.taptarget_swipeforeffects_description))
                            .outerCircleColor(R.color.colorPrimary).targetCircleColor(R.color.white).titleTextSize(30)
                            .titleTextColor(R.color.white).descriptionTextSize(20).descriptionTextColor(R.color.white)
                            .textColor(R.color.white).dimColor(R.color.white).drawShadow(false).cancelable(true)
                            .tintTarget(true).transparentTarget(false), new TapTargetView.Listener() {
                        @Override
                        public void onTargetCancel(TapTargetView tapTargetView) {
                            super.onTargetCancel(tapTargetView);
                            ApplicationBase.setSwipeTipShown();
                            swipeIcon.setVisibility(View.GONE);
                            showTips();

                        }

                        @Override
                        public void onTargetDismissed(TapTargetView tapTargetView, boolean outside) {
                            super.onTargetDismissed(tapTargetView, outside);

                            // A dismiss counts as "seen" only for a tap outside the target; other
                            // dismisses leave the flag alone, so shouldShowSwipeTip decides again
                            // in showTips.
                            if (outside) {
                                ApplicationBase.setSwipeTipShown();
                            }
                            swipeIcon.setVisibility(View.GONE);
                            showTips();

                        }

                        @Override
                        public void onTargetClick(TapTargetView tapTargetView) {
                            super.onTargetClick(tapTargetView);
                            ApplicationBase.setSwipeTipShown();
                            swipeIcon.setVisibility(View.GONE);
                            showTips();

                        }

                    });
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

    }

    /**
     * Records a completed set: it bumps the wallpaper's total and posts the count, increments the
     * session and lifetime set counters, stores a history row with action 1, then maybe shows an
     * interstitial.
     */
    private void recordWallpaperSet() {
        incrementDownloadCount();
        // Read-increment-commit on the same key, so a missing key starts from 0 and becomes 1;
        // commit writes synchronously before the next edit reads.
        wallpaperPrefs.edit().putInt("sesswallactioncount",
                wallpaperPrefs.getInt("sesswallactioncount", 0) + 1).commit();
        wallpaperPrefs.edit().putInt("totalwallsetcount",
                wallpaperPrefs.getInt("totalwallsetcount", 0) + 1).commit();
        WallpaperGroup history = new WallpaperGroup();
        try {
            // Any exception from here on, such as an empty tag list at get(0) or a missing
            // category, skips the whole history row without a report, but the interstitial check
            // below still runs.
            history.setAction(1);
            history.setFileName(selectedImage.getFileName());
            history.setId(selectedImage.getId());
            history.addTagId(selectedImage.getTagIds().get(0));
            history.setTotal(selectedImage.getTotal());
            history.setGender(favouriteStore.getCategory(selectedImage
                    .getTagIds().get(0)).getGender());
            favouriteStore.insertHistory(history);
        } catch (Exception e) {
        }
        showInterstitialIfReady();
    }

    /**
     * Same steps as recordWallpaperSet, but for a save to storage: history action 2, and the
     * lifetime counter is "totalwalldownloadcount".
     */
    private void recordWallpaperSaved() {
        try {
            Answers.getInstance().logCustom(
                    new CustomEvent("Wallpaper Saved")
                            .putCustomAttribute("Category",
                                    selectedImage.getFirstTagId()));
        } catch (Exception e) {
        }
        incrementDownloadCount();
        wallpaperPrefs.edit().putInt("sesswallactioncount",
                wallpaperPrefs.getInt("sesswallactioncount", 0) + 1).commit();
        wallpaperPrefs
                .edit()
                .putInt("totalwalldownloadcount",
                        wallpaperPrefs.getInt("totalwalldownloadcount", 0) + 1)
                .commit();
        WallpaperGroup history = new WallpaperGroup();
        try {
            history.setAction(2);
            history.setFileName(selectedImage.getFileName());
            history.setId(selectedImage.getId());
            history.addTagId(selectedImage.getTagIds().get(0));
            history.setTotal(selectedImage.getTotal());
            history.setGender(favouriteStore.getCategory(selectedImage
                    .getTagIds().get(0)).getGender());
            favouriteStore.insertHistory(history);
        } catch (Exception e) {
            // Unlike the set path, a failed history insert here is reported to the crash reporter.
            CrashReporter.logException(e);
        }
        showInterstitialIfReady();
    }

    /**
     * Records the download and action with ApplicationBase before the ad check, so the daily
     * limits advance whether or not an ad is shown.
     */
    private void showInterstitialIfReady() {
        ApplicationBase.recordDownload();
        ApplicationBase.recordAction();
        // The ad is only requested in onCreate when the daily limit is used up, so isLoaded stays
        // false on days the user can still download.
        if (interstitialAd.isLoaded() && showInterstitial) {
            interstitialAd.show();
            try {
                Answers.getInstance().logCustom(
                        new CustomEvent("Interstitial Ad Shown"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Updates the in-memory total right away for the history and favourite rows built afterwards,
     * and leaves the server count to a background task.
     */
    private void incrementDownloadCount() {
        selectedImage.setTotal(selectedImage.getTotal() + 1);
        downloadCounted = true;
        new DownloadCountTask(this).execute();
    }

    /**
     * Returns the saved file, or null when storage permission is missing or the PNG could not be
     * written; a gallery-registration failure still returns the written file.
     */
    private File saveImageToFile() {
        File dest = null;
        boolean success = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up a missing permission starts the system prompt and returns false, so
            // this save yields null and the user has to start the action again.
            success = checkStoragePermission();
        } else {
            success = true;
        }
        if (success) {
            File pictureFile = null;
            try {
                pictureFile = getImageFile(selectedImage.getFileName());
                // currentBitmap is saved, so the file carries the selected effect.
                boolean compressed = saveBitmapToFile(pictureFile,
                        currentBitmap);
                if (!compressed) {
                    return dest;
                }
                // "png" must match the PNG format used by saveBitmapToFile, because it becomes the
                // image/png MIME type.
                insertImage(getContentResolver(), "png", pictureFile);
            } catch (Exception e) {
                Log.d("MaterialWallpaper", "Creating file EXCEPTION: " + e.getMessage());
                CrashReporter.logException(e);
            }
            dest = pictureFile;
        }
        return dest;
    }

    /**
     * Tries the system crop-and-set screen on a content URI of the saved file. Any exception,
     * including one caused by a file that could not be saved, falls back to setting the bitmap
     * directly.
     */
    private void setAsWallpaper() {
        try {
            // Called before launching so the fabs already show done; the later call from
            // onActivityResult then does nothing.
            animateCompleteFirst(true);
            Uri imageUri = FileProvider.getUriForFile(this, "com.ixverex.raw3a", saveImageToFile());

            Intent cropIntent = WallpaperManager.getInstance(Activity_Detail.this)
                    .getCropAndSetWallpaperIntent(imageUri);
            // The request code is checked again in onActivityResult.
            startActivityForResult(cropIntent, 13451);
            // Runs right after the crop screen is launched, not when it returns, so the fabs
            // report success even if the user then cancels the crop.
            animateComplete(true);
        } catch (Exception e) {
            Log.d("MaterialWallpaper", "Error " + e.getMessage());
            CrashReporter.logException(e);
            // The early return skips the "Wallpaper Set" event, so only crop-and-set starts are
            // logged with that method attribute.
            setWallpaperFallback();
            return;
        }
        try {
            Answers
                    .getInstance()
                    .logCustom(new CustomEvent("Wallpaper Set").putCustomAttribute(
                            "Category",
                            selectedImage.getFirstTagId()).putCustomAttribute(
                            "Method",
                            "CropAndSetWallpaperIntent"));
        } catch (Exception e) {
        }

    }

    /**
     * Sets the filtered bitmap with no crop step; a failure here is logged and shown on the fabs.
     */
    private void setWallpaperFallback() {
        // setBitmap applies the whole bitmap without cropping; the fab animation shows whether it
        // worked.
        try {
            WallpaperManager.getInstance(this)
                    .setBitmap(currentBitmap);
            animateComplete(true);
        } catch (Exception e) {
            CrashReporter.logException(e);
            animateComplete(false);
        }
    }

    /**
     * Asks for write access at runtime; 88 is the request code matched in
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkStoragePermission() {
        boolean success = true;
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.v("MaterialWallpaper", "Permission is granted");
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    88);
            // False only means the prompt is showing; the grant arrives later through
            // onRequestPermissionsResult.
            success = false;
        }
        return success;
    }

    /**
     * Grows the title bar over 200 ms. When it ends, it fades in the titles and grows the action
     * fab, then the three secondary fabs, which slide left after a 300 ms delay.
     */
    private void animateFabsIn() {
        ViewPropertyAnimator animation = ViewUtils.expand(titleContainer);
        animation.setListener(new AnimationListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The alpha animation starts before the view is made visible so the titles fade in
                // rather than pop in.
                titlesView.startAnimation(AnimationUtils.loadAnimation(
                        Activity_Detail.this, R.anim.alpha_on));
                titlesView.setVisibility(View.VISIBLE);
                ViewUtils.expand(actionFab)
                        .setDuration(300)
                        .start();
                ViewUtils
                        .expand(favouriteFab)
                        .setDuration(600)
                        .start();
                favouriteFab
                        .animate()
                        .translationX(
                                ViewUtils.dpToPx(Activity_Detail.this, 58)
                                        * -1)
                        .setStartDelay(300)
                        .setDuration(300).start();
                ViewUtils
                        .expand(shareFab)
                        .setDuration(600)
                        .start();
                shareFab
                        .animate()
                        .translationX(
                                ViewUtils.dpToPx(Activity_Detail.this, 108)
                                        * -1)
                        .setStartDelay(300)
                        .setDuration(300).start();
                ViewUtils
                        .expand(downloadFab)
                        .setDuration(600)
                        .start();
                downloadFab
                        .animate()
                        .translationX(
                                ViewUtils.dpToPx(Activity_Detail.this, 158)
                                        * -1)
                        .setStartDelay(300)
                        .setDuration(300).start();

            }
        });
        animation.setDuration(200);
        animation.start();
    }

    /**
     * Puts the screen into its busy state: it slides the fabs back under the action fab in 150 ms,
     * grows the donut ring and spins it forever, shows the close icon, and reverses any fab
     * background that animateCompleteFirst moved forward.
     */
    private void showDownloadProgress() {
        // Reset to 0 and then set to 1, so the ring starts with a sliver showing rather than
        // empty.
        progress.setProgress(0);
        shareFab.animate().translationX(0).setDuration(300 / 2).start();
        downloadFab.animate().translationX(0).setDuration(300 / 2).start();
        favouriteFab.animate().translationX(0).setDuration(300 / 2).start();
        ViewUtils.expand(progress).setDuration(300)
                .start();
        progress.setProgress(1);

        // animations
        rotateAnimation = new RotateAnimation(0f, 360f,
                progress.getWidth() / 2, progress.getHeight() / 2);
        rotateAnimation.setDuration(1700);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.INFINITE);

        progress.startAnimation(rotateAnimation);

        // final action

        actionFab.setImageDrawable(closeIcon);
        // Reverses only tagged fabs and clears the tag, so the next animateCompleteFirst can move
        // every fab forward again.
        if (actionFab.getTag() != null) {
            ((TransitionDrawable) actionFab.getBackground())
                    .reverseTransition(450);
            actionFab.setTag(null);
        }
        if (shareFab.getTag() != null) {
            ((TransitionDrawable) shareFab.getBackground())
                    .reverseTransition(450);
            shareFab.setTag(null);
        }
        if (downloadFab.getTag() != null) {
            ((TransitionDrawable) downloadFab.getBackground())
                    .reverseTransition(450);
            downloadFab.setTag(null);
        }
        if (favouriteFab.getTag() != null) {
            ((TransitionDrawable) favouriteFab.getBackground())
                    .reverseTransition(450);
            favouriteFab.setTag(null);
        }
    }

    /**
     * Back goes to Chartboost first; when it takes nothing, the screen closes while the fabs slide
     * back.
     */
    @Override
    public void onBackPressed() {
        // Chartboost returns true when it handled the press, for example by closing its own ad,
        // and then the screen stays open.
        if (!Chartboost.onBackPressed()) {
            super.onBackPressed();
            // Every slide reports to slideBackListener, whose third callback starts the five
            // shrinks that end in finishListener.
            downloadFab.animate().translationX(0).setDuration(300)
                    .setListener(slideBackListener).start();
            shareFab.animate().translationX(0).setDuration(300)
                    .setListener(slideBackListener).start();
            favouriteFab.animate().translationX(0).setDuration(300)
                    .setListener(slideBackListener).start();
        }
    }

    /**
     * Reads the "position", "selected_image" and swatch colour extras, builds the ad request and
     * interstitial, opens the database, wires every view and listener, then either shows the
     * thumbnail and starts showTips or finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ApplicationBase.getAnalytics().setScreenName(
                "Activity_Detail");
        try {
            Answers.getInstance().logCustom(
                    new CustomEvent("High Res Image Requested"));
        } catch (Exception e) {
        }
        // The position picks the thumbnail from ApplicationBase.bitmapCache. If it is missing or
        // recycled, the screen finishes right away.
        int position = getIntent().getIntExtra("position", 0);
        selectedImage = (Wallpaper) getIntent().getSerializableExtra(
                "selected_image");
        // ApplicationBase.getGender() 0 gives AdRequest gender 2, 1 gives 1, and any other value
        // gives 0.
        switch (ApplicationBase.getGender()) {

            case 0:
                adRequest = new AdRequest.Builder()
                        .setGender(2)
                        .build();
                break;
            case 1:
                adRequest = new AdRequest.Builder().setGender(
                        1).build();
                break;
            default:
                adRequest = new AdRequest.Builder().setGender(
                        0).build();
                break;
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        // The interstitial is only fetched once the daily limit is reached, matching the
        // showInterstitial branches in showTips.
        if (!ApplicationBase.canDownloadToday()) {
            interstitialAd.loadAd(adRequest);
        }

        // The DatabaseManager singleton is opened with the application context here and closed in
        // onPause.
        favouriteStore = new WallpaperDatabase(this);
        databaseManager = WallpaperDatabase.DatabaseManager.INSTANCE;
        databaseManager.open(getApplicationContext());
        wallpaperPrefs = getSharedPreferences("wallpapers", MODE_PRIVATE);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);

        // A tap on the background container takes the same closing path as the back button.
        findViewById(R.id.container).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        ShareHelper.initSdk(this);
        // Shows the launcher icon while loading, skips the disk cache, scales exactly to the view,
        // decodes at full ARGB_8888 depth and honours EXIF orientation.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.ic_launcher).resetViewBeforeLoading(false)
                .cacheOnDisk(false).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).build();
        // getDrawable(int) exists on Context from API 21; older devices use the Resources call
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wallpaperIcon = getDrawable(R.drawable.ic_wallpaper_white_36dp);
            closeIcon = getDrawable(R.drawable.ic_close_white_36dp);
            doneIcon = getDrawable(R.drawable.ic_done_white_36dp);
            errorIcon = getDrawable(R.drawable.ic_error_outline_white_36dp);
        } else {
            wallpaperIcon = getResources().getDrawable(R.drawable.ic_wallpaper_white_36dp);
            closeIcon = getResources().getDrawable(R.drawable.ic_close_white_36dp);
            doneIcon = getResources().getDrawable(R.drawable.ic_done_white_36dp);
            errorIcon = getResources().getDrawable(R.drawable.ic_error_outline_white_36dp);
        }
        mainImage = (ImageView) findViewById(R.id.activity_detail_image);
        // Swipe left runs nextEffect and swipe right runs previousEffect, each between a fade-out
        // and a fade-in, so the bitmap swap happens while the image is invisible.
        mainImage.setOnTouchListener(new SwipeListener(this) {

            @Override
            public void onSwipeLeft() {
                if (highResLoaded) {
                    Log.d("MaterialWallpaper", "Detected Swipe Left");
                    // Replacing the shared listener means a fast second swipe changes which effect
                    // runs when the current fade ends.
                    fadeOutAnimation
                            .setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(
                                        Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(
                                        Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    nextEffect();
                                    mainImage.startAnimation(fadeInAnimation);
                                }
                            });
                    mainImage.startAnimation(fadeOutAnimation);
                }
            }

            @Override
            public void onSwipeRight() {
                if (highResLoaded) {
                    Log.d("MaterialWallpaper", "Detected Swipe Right");
                    fadeOutAnimation
                            .setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(
                                        Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(
                                        Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    previousEffect();
                                    mainImage.startAnimation(fadeInAnimation);
                                }
                            });
                    mainImage.startAnimation(fadeOutAnimation);
                }

            }

        });
        titlesView = findViewById(R.id.activity_detail_titles);

        spinner = (ProgressBar) findViewById(R.id.spinner);

        progress = (DonutProgress) findViewById(R.id.activity_detail_progress);
        // The ring uses a 0-100 scale and, like every fab, starts at scale 0; animateFabsIn and
        // showDownloadProgress grow them later.
        progress.setMax(100);
        progress.setScaleX(0);
        progress.setScaleY(0);

        actionFab = (ImageView) findViewById(R.id.activity_detail_fab);

        actionFab.setScaleX(0);
        actionFab.setScaleY(0);
        actionFab.setImageResource(R.drawable.ic_photo_white_24dp);
        actionFab.setOnClickListener(actionClick);

        shareFab = (ImageView) findViewById(R.id.activity_detail_fab_share);

        shareFab.setScaleX(0);
        shareFab.setScaleY(0);
        shareFab.setImageResource(R.drawable.ic_share_white_24dp);
        shareFab.setOnClickListener(shareClick);

        favouriteFab = (ImageView) findViewById(R.id.activity_detail_fab_favourite);

        favouriteFab.setScaleX(0);
        favouriteFab.setScaleY(0);
        // The favourite icon reflects whether a row for this wallpaper id already exists;
        // favouriteClick flips it in step with the store.
        if (favouriteStore.getFavourite(selectedImage.getId()) == null) {
            favouriteFab.setImageResource(R.drawable.ic_favorite_border_white_24dp);
        } else {
            favouriteFab.setImageResource(R.drawable.ic_favorite_white_24dp);
        }
        favouriteFab.setOnClickListener(favouriteClick);

        downloadFab = (ImageView) findViewById(R.id.activity_detail_fab_download);

        downloadFab.setScaleX(0);
        downloadFab.setScaleY(0);
        downloadFab.setImageResource(R.drawable.ic_file_download_white_24dp);
        downloadFab.setOnClickListener(downloadClick);

        titleContainer = findViewById(R.id.activity_detail_title_container);
        // The title bar starts collapsed and is grown by animateFabsIn once the image has loaded.
        ViewUtils.resetScaleY(titleContainer);
        title = (TextView) titleContainer.findViewById(R.id.activity_detail_title);
        subtitle = (TextView) titleContainer.findViewById(R.id.activity_detail_subtitle);
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_detail_toolbar);
        setSupportActionBar(toolbar);
        // Without a usable cached thumbnail the screen finishes at once, so the rest of the screen
        // never runs against an empty image.
        cachedBitmap = ApplicationBase.bitmapCache.get(position);
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            mainImage.setImageBitmap(cachedBitmap);
            setTitle("");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The transition name has to match the one the previous screen used; showTips
                // waits for the shared-element enter transition to end so the load does not
                // compete with it.
                mainImage.setTransitionName("cover");
                getWindow().getSharedElementEnterTransition()
                        .addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionEnd(Transition transition) {
                                super.onTransitionEnd(transition);
                                showTips();

                            }

                        });
            } else {
                ViewUtils.expand(mainImage)
                        .setDuration(450).start();
                showTips();
            }
            // Both extras default to -1, and colours are applied only when a background was
            // passed.
            int titleTextColor = getIntent().getIntExtra("swatch_title_text_color", -1);
            int bgColour = getIntent().getIntExtra("swatch_rgb", -1);
            if (bgColour != -1) {
                applyColours(titleTextColor, bgColour);
            }
        } else {
            finish();
        }
    }

    /**
     * Wraps finish() so an exception during teardown is reported instead of crashing the close
     * sequence.
     */
    private void closeActivity() {
        try {
            finish();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    // closes the activity once all five shrink animations have ended
    private AnimationListenerAdapter finishListener = new AnimationListenerAdapter() {
        // Counts both ends and cancels, because a cancelled shrink must still move the close
        // sequence forward; the close starts once, on the fifth.
        private int count = 0;

        private void onStepDone() {
            count++;
            if (count == 5) {
                // The collapse animator is never started here; ViewPropertyAnimator starts on its
                // own on the next frame, and its end callback closes the activity.
                ViewUtils.collapseY(titleContainer)
                        .setListener(new AnimationListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                closeActivity();
                            }
                        });
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            onStepDone();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            onStepDone();
        }
    };
    private AnimationListenerAdapter exitListener = new AnimationListenerAdapter() {
        private int count = 0;

        private void onStepDone() {
            count++;
            if (count >= 1) {
                ViewUtils.collapseY(titleContainer)
                        .setListener(new AnimationListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                closeActivity();
                            }
                        });
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            onStepDone();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            onStepDone();
        }
    };
    // shrinks all fabs once the three fabs have slid back
    private AnimationListenerAdapter slideBackListener = new AnimationListenerAdapter() {
        private int count = 0;

        private void onStepDone() {
            count++;
            // Waits for all three slides, favourite, download and share, whether ended or
            // cancelled, before shrinking the five views.
            if (count == 3) {
                ViewUtils.shrink(favouriteFab)
                        .setDuration(300)
                        .setListener(finishListener).start();
                ViewUtils.shrink(downloadFab)
                        .setDuration(300)
                        .setListener(finishListener).start();
                ViewUtils.shrink(shareFab)
                        .setDuration(300)
                        .setListener(finishListener).start();
                // The progress ring is shrunk along with the fabs so that finishListener gets its
                // fifth callback even when the ring is already at scale 0.
                ViewUtils.shrink(progress).setDuration(300)
                        .setListener(finishListener).start();
                ViewUtils.shrink(actionFab)
                        .setDuration(300)
                        .setListener(finishListener).start();

            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            onStepDone();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            onStepDone();
        }
    };
    /**
     * Handles the action fab in two states. Before an action it runs the set-wallpaper flow after
     * a 450 ms spin; once fabsSlidOut is true it slides the fabs back, which closes the screen.
     */
    private View.OnClickListener actionClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (rewardedVideoReady) {
                Log.d("MaterialWallpaper", "Showing Rewarded Video Ad");
                firebaseAnalytics.logEvent("earn_virtual_currency", null);
                try {
                    Answers.getInstance().logCustom(
                            new CustomEvent("Rewarded Ad Shown"));
                } catch (Exception e) {
                }
            } else if (fabsSlidOut) {
                favouriteFab.animate().translationX(0).setDuration(300)
                        .setListener(slideBackListener).start();
                downloadFab.animate().translationX(0).setDuration(300)
                        .setListener(slideBackListener).start();
                shareFab.animate().translationX(0).setDuration(300)
                        .setListener(slideBackListener).start();
            } else {
                // Cleared before the spin so that its end callback runs the action exactly once;
                // animateComplete sets it again.
                animationComplete = false;
                showDownloadProgress();
                actionFab
                        .animate()
                        .rotation(360)
                        .setDuration(450)
                        .setListener(new AnimationListenerAdapter() {
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (!animationComplete) {
                                    // Set first, then record, so an interstitial from
                                    // recordWallpaperSet appears after the crop screen has been
                                    // launched.
                                    setAsWallpaper();
                                    recordWallpaperSet();
                                }
                                super.onAnimationEnd(animation);
                            }
                        })
                        .start();
            }
        }
    };
    /**
     * Saves currentBitmap to the Pictures folder after the same spin the action fab uses, and
     * reports success or failure through the fab animations.
     */
    private View.OnClickListener downloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The storage check comes first, so without mounted storage no busy animation starts
            // and only a toast appears.
            if (!ViewUtils.isExternalStorageMounted()) {
                Toast.makeText(Activity_Detail.this,
                        R.string.error_no_storage, Toast.LENGTH_SHORT)
                        .show();
            } else {
                showDownloadProgress();
                animationComplete = false;
                actionFab
                        .animate()
                        .rotation(360)
                        .setDuration(450)
                        .setListener(new AnimationListenerAdapter() {
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (!animationComplete) {

                                    // A null file means missing permission or a failed write; only
                                    // a real file counts as a download and gets the done state.
                                    if (saveImageToFile() != null) {
                                        recordWallpaperSaved();
                                        animateCompleteFirst(true);
                                        animateComplete(true);
                                    } else {
                                        // On failure the fabs slide out again with the wallpaper
                                        // icon restored, and nothing is counted.
                                        animateComplete(false);
                                    }
                                }
                                super.onAnimationEnd(animation);
                            }
                        }).start();
            }
        }
    };
    /**
     * Toggles the favourite by checking the store at tap time rather than keeping a flag, then
     * shows a snackbar in the app colours.
     */
    private View.OnClickListener favouriteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Snackbar message;
            if (favouriteStore.getFavourite(selectedImage.getId()) == null) {
                try {
                    Answers.getInstance()
                            .logCustom(new CustomEvent("Add To Favourites").putCustomAttribute(
                                    "Category",
                                    selectedImage.getFirstTagId()));
                } catch (Exception e) {
                }
                // add
                DatedWallpaper favourite = new DatedWallpaper();
                favourite.setDownloads(selectedImage.getDownloads());
                favourite.setTimestamp(Calendar.getInstance()
                        .getTimeInMillis());
                favourite.setTotal(selectedImage.getTotal());
                favourite.setFileName(selectedImage.getFileName());
                favourite.setId(selectedImage.getId());
                favourite.setPremium(selectedImage.isPremium());
                favourite.setTagIds(selectedImage.getTagIds());

                // The icon changes only after the insert, so the fab matches the stored state the
                // next time this screen opens.
                favouriteStore.insertFavourite(favourite);
                favouriteFab
                        .setImageResource(R.drawable.ic_favorite_white_24dp);

                message = Snackbar.make(view,
                        R.string.addedfavourite, Snackbar.LENGTH_SHORT);
            } else {
                try {
                    Answers.getInstance()
                            .logCustom(new CustomEvent("Remove From Favourites").putCustomAttribute(
                                    "Category",
                                    selectedImage.getFirstTagId()));
                } catch (Exception e) {
                }
                // remove
                favouriteStore.deleteFavourite(selectedImage.getId());
                favouriteFab
                        .setImageResource(R.drawable.ic_favorite_border_white_24dp);

                message = Snackbar
                        .make(view, R.string.removefavourite,
                                Snackbar.LENGTH_SHORT);
            }
            message.setActionTextColor(getResources().getColor(R.color.accent));
            message.getView().setBackgroundColor(
                    getResources().getColor(R.color.colorPrimary));
            message.show();
        }
    };

    /**
     * Steps forward through 0, 1, 2 and wraps: 2 becomes 3, which resets to 0, the original.
     */
    private void nextEffect() {
        effectIndex++;
        if (effectIndex > 2) {
            effectIndex = 0;
        }

        applyEffect();
    }

    /**
     * Steps backward and wraps: 0 becomes -1, which resets to 2, sepia.
     */
    private void previousEffect() {
        effectIndex--;
        if (effectIndex < 0) {
            effectIndex = 2;
        }

        applyEffect();
    }

    /**
     * Each case starts again from originalBitmap, so grayscale then sepia gives plain sepia rather
     * than sepia over grayscale; mainImage and currentBitmap are kept the same.
     */
    private void applyEffect() {


        switch (effectIndex) {
            case 0:
                currentBitmap = originalBitmap;
                mainImage.setImageBitmap(currentBitmap);
                effectName = "original";
                break;
            case 1:
                currentBitmap = originalBitmap;
                currentBitmap = bitmapFilters.toGrayscale(currentBitmap);
                mainImage.setImageBitmap(currentBitmap);
                effectName = "grayscale";
                break;
            case 2:
                currentBitmap = originalBitmap;
                currentBitmap = bitmapFilters.toSepia(currentBitmap);
                mainImage.setImageBitmap(currentBitmap);
                effectName = "sepia";
                break;
        }
    }

    /**
     * Adds the saved file to the MediaStore image table by its path so gallery apps list it; the
     * returned content URI may be null if the insert fails.
     */
    public Uri insertImage(ContentResolver cr, String format, File imagefile) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "player");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "player");
        values.put(MediaStore.Images.Media.DESCRIPTION, "");
        // The MIME type is built from the format argument, so "png" becomes image/png.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + format);
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // DATA is the absolute file path, which links the row to the file written by
        // saveBitmapToFile.
        values.put(MediaStore.Images.Media.DATA, imagefile.toString());
        Uri url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);
        return url;
    }

    /**
     * Writes the bitmap as PNG and returns whether compression succeeded; an open or write
     * exception is reported and gives false.
     */
    public boolean saveBitmapToFile(File filename, Bitmap bitmap) {
        boolean success = false;
        try {
            FileOutputStream out = new FileOutputStream(filename);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (success) {
                Log.d("MaterialWallpaper", "Compression success");
            }
            out.close();
        } catch (Exception e) {
            Log.d("MaterialWallpaper", "Compress and save image: " + e.getMessage());
            CrashReporter.logException(e);
        }
        return success;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Chartboost needs each lifecycle call forwarded; onStart, onResume, onPause, onStop and
        // onDestroy all do this.
        Chartboost.onDestroy(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Chartboost.onPause(this);
        // Closes the shared database whenever the screen leaves the foreground; the check avoids
        // closing an already-closed manager.
        if (!databaseManager.isClosed()) {
            databaseManager.close();
        }
        // Passes to the rest of the app, through AppState, whether this visit counted a set or
        // save.
        if (downloadCounted) {
            AppState.getInstance().value = -1;
        } else {
            AppState.getInstance().value = 0;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 88 is the request code sent by checkStoragePermission.
            case 88: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Chartboost.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Chartboost.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    /**
     * Tells the server that the wallpaper was downloaded once more by sending a request with the
     * selected image id on a background thread. It reads selectedImage from the enclosing activity
     * when it runs.
     */
    public class DownloadCountTask extends AsyncTask<String, Void, String> {

        URL url;
        Bitmap thumbnail = null;
        private Context context;

        public DownloadCountTask(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Called on the AsyncTask worker thread, so the network request stays off the UI
            // thread.
            return updateDownloadCount(params);
        }

        protected String updateDownloadCount(String... params) {

            Log.d("MaterialWallpaper", "Updating Download Count " + selectedImage.getId());

            try {
                url = new URL("http://api.example/api.php?op=download_update&imgid="
                        + selectedImage.getId());

                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();

                // The response body is not read; opening and closing the input stream is enough to
                // complete the request.
                connection.getInputStream().close();
                connection.disconnect();
                // Only a request that completes without an exception marks the activity's result
                // as RESULT_OK for the screen that opened it.
                Activity_Detail.this.setResult(RESULT_OK);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
            return null;
        }

        protected void handleResult(String result) {
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }
    }
}
