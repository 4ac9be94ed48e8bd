package com.ixverex.raw3a;

/**
 * Image list addresses for ImageListFragment: the item offset, then comma-joined category ids or "".
 */
public class Constants {

    public static final String RECENT = "http://api.example/api.php?op=recent&offset=%d&cid=%s";

    public static final String POPULAR = "http://api.example/api.php?op=popular&offset=%d&cid=%s";

    /** Posted when the category list has been read from the database. */
    public static class AsyncTaskCompletedEvent {
    }
}
