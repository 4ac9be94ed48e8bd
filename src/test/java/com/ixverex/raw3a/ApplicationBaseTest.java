/*
 * Robolectric tests that drive ApplicationBase's static state methods against the real
 * "wallpapers" preferences and a real WallpaperDatabase. They cover a refresh date from an earlier
 * day, the three-a-day download allowance and its reset when the stored day changes, and the
 * gender result as history rows are added one by one.
 */
package com.ixverex.raw3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ixverex.raw3a.model.WallpaperGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app state rules kept in the "wallpapers" preferences and read from the database. No network
 * and no image loader here, so not an AppTestBase (its reset fails on a never-initialised loader).
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationBaseTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wallpapers", 0);
    private final WallpaperDatabase db = new WallpaperDatabase(ApplicationBase.getInstance());

    @Test
    public void refreshIsDueAgainWhenDoneOnAnEarlierDay() {
        // Any stored day other than today's yyyyMMdd string makes the refresh due, because
        // shouldRefreshCategories only tests for equality.
        prefs.edit().putString("categories_refreshed", "20000101").commit();
        assertTrue(ApplicationBase.shouldRefreshCategories());
    }

    @Test
    public void dailyAllowanceIsThreeAndEarlierDaysDoNotCount() {
        assertFalse(ApplicationBase.hasDownloadedToday());
        assertTrue(ApplicationBase.canDownloadToday());
        ApplicationBase.recordDownload();
        ApplicationBase.recordDownload();
        assertTrue(ApplicationBase.hasDownloadedToday());
        assertTrue(ApplicationBase.canDownloadToday());
        ApplicationBase.recordDownload();
        assertFalse(ApplicationBase.canDownloadToday());

        // Moving the stored day back makes downloadsToday read 0, so the next recordDownload
        // writes 1 rather than 4, and two downloads leave 2, still under 3.
        prefs.edit().putString("download_day", "20000101").commit();
        assertFalse(ApplicationBase.hasDownloadedToday());
        assertTrue(ApplicationBase.canDownloadToday());
        ApplicationBase.recordDownload();
        ApplicationBase.recordDownload();
        assertTrue(ApplicationBase.hasDownloadedToday());
        assertTrue(ApplicationBase.canDownloadToday());
    }

    /**
     * Inserts one history row with the given gender letter, one tag and one action; the id also
     * names the file.
     */
    private void history(int id, String gender) {
        WallpaperGroup group = new WallpaperGroup();
        group.setId(id);
        group.setFileName("w" + id + ".png");
        group.setGender(gender);
        group.addTagId(1);
        group.setAction(1);
        db.insertHistory(group);
    }

    @Test
    public void genderFollowsTheHistory() {
        // The expected values follow getGender's branches: no history gives -1, a leading share
        // not above 50 gives -1, a male lead gives 1 and a female lead gives 0.
        assertEquals(-1, ApplicationBase.getGender());
        history(1, "N");
        assertEquals(-1, ApplicationBase.getGender());
        history(2, "M");
        assertEquals(1, ApplicationBase.getGender());
        history(3, "F");
        assertEquals(-1, ApplicationBase.getGender());
        history(4, "F");
        assertEquals(0, ApplicationBase.getGender());
    }
}
