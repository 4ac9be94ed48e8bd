/*
 * Saves a bitmap as a JPEG on external storage and shows a dialog with email, Facebook, Instagram
 * and Google+ buttons. Each button cancels the dialog, hands the saved file to the target app,
 * falls back to that app's Play Store page when it can't, and logs a share event to Answers. State
 * lives in static fields: share sets the activity, image path and dialog, and every later helper
 * reads them, so share must run first. initSdk sets up the Facebook SDK that the Facebook button
 * relies on.
 */
package com.ixverex.raw3a.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.ixverex.raw3a.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareHelper
{
	/**
	 * Path of the last saved JPEG; null until saveBitmap succeeds and again when a save fails.
	 * Read by deleteSavedImage, getShareUri and shareToFacebook.
	 */
	private static String sharedImagePath = null;
	/**
	 * Set by share and used for every dialog, intent, package lookup and FileProvider call
	 * afterwards.
	 */
	private static Activity activity = null;
	/**
	 * The dialog most recently created by share; each share action cancels it before launching.
	 */
	private static Dialog shareDialog = null;

	/**
	 * Always writes to the same file name, overwriting the last share. Returns null when storage
	 * is not mounted or the file can't be created.
	 */
	private static String saveBitmap(Bitmap image)
	{
		String imagePath = null;

		if (isExternalStorageMounted())
		{
			FileOutputStream out = null;
			File file = new File(Environment.getExternalStorageDirectory(), "share007.jpg");
			try
			{
				out = new FileOutputStream(file);
				// Quality 100 is the highest JPEG setting; the path is assigned only once the
				// stream has opened, so a FileNotFoundException leaves the result null.
				image.compress(Bitmap.CompressFormat.JPEG, 100, out);
				imagePath = file.getAbsolutePath();
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} finally
			{
				// Closing runs in finally so the stream is released even when opening or
				// compressing fails.
				try
				{
					if (out != null)
					{
						out.close();
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return imagePath;
	}

	public static void initSdk(final Activity activity)
	{
		// Uses the application context so the SDK holds no reference to this activity.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
	}

	/**
	 * Stores caller first because every later step, including the permission request, reads the
	 * static field.
	 */
	public static void share(Bitmap bitmap, Activity caller)
	{
		activity = caller;
		// Both permission checks must pass; otherwise only a permission request is made and
		// nothing is saved or shown, and nothing in this class retries after the grant.
		if (PermissionHelper.hasStoragePermission(activity) && PermissionHelper.hasStorageAccess(activity))
		{
			// The old file is deleted before saving because saveBitmap always reuses the same file
			// name.
			deleteSavedImage();
			sharedImagePath = saveBitmap(bitmap);
			shareDialog = createShareDialog();
			shareDialog.show();
		}
		else
		{
			PermissionHelper.requestStoragePermission(activity);
		}
	}

	public static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private static boolean isAppInstalled(String packageName)
	{
		// An app counts as installed only if it has a launch intent, so a package without a
		// launcher activity counts as missing.
		return activity.getPackageManager().getLaunchIntentForPackage(packageName) != null;
	}

	private static void openPlayStore(String packageName)
	{
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the store open as its own task.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			goToMarket.setData(Uri.parse("market://details?id=" + packageName));
			activity.startActivity(goToMarket);
		} catch (Exception e)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("Play store App is not installed.");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			builder.create().show();
		}
	}

	public static boolean isExternalStorageReadable()
	{
		String state = Environment.getExternalStorageState();
		// Unlike isExternalStorageMounted, a read-only mount also counts here.
		return Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	private static Dialog createShareDialog()
	{
		final Dialog dialog = new Dialog(activity);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// attachToRoot is false, so the looked-up parent only supplies layout parameters and the
		// view is attached by setContentView instead.
		View view = activity.getLayoutInflater().inflate(R.layout.share_dialog, (ViewGroup) activity.findViewById(R.id.custom_dialog), false);
		dialog.setContentView(view);
		// init
		ImageView email = (ImageView) view.findViewById(R.id.email);
		ImageView fb = (ImageView) view.findViewById(R.id.fb);
		ImageView insta = (ImageView) view.findViewById(R.id.insta);
		ImageView googlePlus = (ImageView) view.findViewById(R.id.googleplus);
		// each button shares and logs an analytics event
		email.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareByEmail();
				Answers.getInstance().logShare(new ShareEvent().putMethod("Email").putContentName("Answers named #2 in Mobile Analytics").putContentType("email"));
			}
		});
		fb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToFacebook();
				Answers.getInstance().logShare(new ShareEvent().putMethod("Facebook").putContentName("Answers named #2 in Mobile Analytics").putContentType("facebook"));
			}
		});
		insta.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToInstagram();
				Answers.getInstance().logShare(new ShareEvent().putMethod("Instagram").putContentName("Answers named #2 in Mobile Analytics").putContentType("instagram"));
			}
		});
		googlePlus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareToGooglePlus();
				Answers.getInstance().logShare(new ShareEvent().putMethod("Google+").putContentName("Answers named #2 in Mobile Analytics").putContentType("google+"));
			}
		});

		return dialog;
	}

	private static Uri getShareUri()
	{
		// The authority string must match a FileProvider configured for this path, or
		// getUriForFile throws IllegalArgumentException.
		return FileProvider.getUriForFile(activity, "com.ixverex.raw3a", new File(sharedImagePath));
	}

	private static void deleteSavedImage()
	{
		// Deletes only when storage is available and a previous save left a path; a missing file
		// is skipped.
		if (isExternalStorageReadable() && isExternalStorageMounted() && sharedImagePath != null)
		{
			File file = new File(sharedImagePath);
			if (file.exists())
			{
				file.delete();
			}
		}
	}

	private static void shareByEmail()
	{
		// Cancels first so the dialog is gone before the target app opens.
		if (shareDialog != null)
		{
			shareDialog.cancel();
		}
		try
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// The rfc822 type limits the targets to apps that handle email; if starting fails for
			// any reason, the Gmail store page opens instead.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
			// setFlags replaces any earlier flags; the write grant is then added on top of the
			// read grant.
			emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivity(emailIntent);
		} catch (Exception e)
		{
			openPlayStore("com.google.android.gm");
		}
	}

	private static void shareToFacebook()
	{
		if (shareDialog != null)
		{
			shareDialog.cancel();
		}

		if (isAppInstalled("com.facebook.katana"))
		{

			// Facebook gets a bitmap decoded again from the saved file rather than a content URI.
			Bitmap image = BitmapFactory.decodeFile(sharedImagePath);
			SharePhoto sharePhoto = new SharePhoto.Builder()
					.setBitmap(image)
					.build();
			SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
					.addPhoto(sharePhoto)
					.build();
			new ShareDialog(activity).show(sharePhotoContent);

		}
		else
		{
			openPlayStore("com.facebook.katana");
		}
	}

	private static void shareToInstagram()
	{
		if (shareDialog != null)
		{
			shareDialog.cancel();
		}

		if (isAppInstalled("com.instagram.android"))
		{
			Intent insta = new Intent(Intent.ACTION_SEND);
			insta.setType("image/*");
			// Setting the package sends the intent straight to Instagram without a chooser.
			insta.setPackage("com.instagram.android");
			insta.putExtra(Intent.EXTRA_STREAM, getShareUri());
			insta.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			insta.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivity(insta);
		}
		else
		{
			openPlayStore("com.instagram.android");
		}
	}

	private static void shareToGooglePlus()
	{
		if (shareDialog != null)
		{
			shareDialog.cancel();
		}
		if (isAppInstalled("com.google.android.apps.plus"))
		{
			PlusShare.Builder builder = new PlusShare.Builder(activity);
			builder.setText("");
			builder.addStream(getShareUri());
			builder.setType("image/*");
			// These flags are set on builder.getIntent(), then builder.getIntent() is passed to startActivity.
			builder.getIntent().setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			builder.getIntent().addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivity(builder.getIntent());
		}
		else
		{
			openPlayStore("com.google.android.apps.plus");
		}
	}
}
