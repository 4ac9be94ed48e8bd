/*
 * Wraps the WRITE_EXTERNAL_STORAGE permission in static calls. One checks the grant, one asks the
 * system for it under a fixed request code, and one reports whether storage is mounted through
 * ShareHelper.
 */
package com.ixverex.raw3a.ui2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Storage permission checks for sharing.
 */
public class PermissionHelper
{
	/**
	 * Passed to requestPermissions; the activity's onRequestPermissionsResult receives the user's
	 * answer under this code.
	 */
	private static final int REQUEST_STORAGE = 88;

	public static boolean hasStoragePermission(Activity activity)
	{
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True while external storage is mounted for writing.
	 */
	public static boolean hasStorageAccess(Activity activity)
	{
		return ShareHelper.isExternalStorageMounted();
	}

	public static void requestStoragePermission(Activity activity)
	{
		// Returns at once; the grant or refusal arrives later through the activity's result
		// callback, not from this call.
		ActivityCompat.requestPermissions(activity,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
	}
}
