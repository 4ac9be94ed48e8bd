package com.ixverex.raw3a;

/**
 * Addresses of the wallpaper API used with String.format, and the events that Activity_Main posts
 * to the image lists.
 */
public class ApiEndpoints {

    /** Query, then the item offset as an int or "0". */
    public static final String SEARCH_URL_FORMAT = "http://api.example/api.php?op=search&query=%s&offset=%s";

    /** Category id, then the item offset as an int or "0". */
    public static final String CATEGORY_IMAGES_URL = "http://api.example/api.php?op=category&cid=%d&offset=%s";

    /** Asks the image lists to show all images again. */
    public static class FirstRunEvent {
    }

    /** Asks the image lists to reload their first page. */
    public static class RefreshViewEvent {
    }
}
