// Stand-in for the Facebook ShareDialog (the Facebook app and service are not here): hands the first photo to the
// Facebook app with an ACTION_SEND intent; if that app is missing, nothing happens.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.FileUriExposedException;
import android.util.Log;
import com.facebook.share.model.SharePhotoContent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ShareDialog {
    private final Activity activity;
    public ShareDialog(Activity activity) { this.activity = activity; }

    public void show(SharePhotoContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.facebook.katana");
        Bitmap bitmap = content == null || content.getPhotos().isEmpty() ? null : content.getPhotos().get(0).getBitmap();
        if (bitmap != null) {
            File file = new File(activity.getCacheDir(), "facebook_share.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } catch (IOException e) {
                Log.w("ShareDialog", "could not write the photo", e);
            }
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | FileUriExposedException e) {
            Log.w("ShareDialog", "no Facebook app to share to", e);
        }
    }
}
