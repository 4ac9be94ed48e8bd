/*
 * Provides network and screen helpers. fetchUrl makes a request with HttpURLConnection and returns
 * the body as a String only for HTTP 200. Any other status, or any exception, gives null, and
 * exceptions are also passed to CrashReporter. isNetworkAvailable reports whether any known
 * network is CONNECTED. An instance holds a Context and uses it only to read the default display's
 * width.
 */
package com.ixverex.raw3a;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.crashlog.report.CrashReporter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    private Context context;

    public NetworkUtils(Context context) {
        this.context = context;
    }

    public static String fetchUrl(String url) {
        HttpURLConnection urlConnection = null;
        String response = null;
        Log.d("MaterialWallpaper", url);
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Any other status, even another 2xx such as 204, leaves the response null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                // create a bytearray output stream to pipe the response to:
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int byteReturn;
                // Reads one byte at a time until read returns -1 at end of stream; the bytes are
                // then decoded with the platform default charset.
                while ((byteReturn = inputStream.read()) != -1) {
                    byteArrayOutputStream.write(byteReturn);
                }
                // Get the byte array of the incoming response
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // convert the byte array response to a string:
                response = new String(byteArray);
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            // report the failure
            CrashReporter.logException(e);
        } finally {
            // Runs on success and on failure. urlConnection stays null if building the URL or
            // opening the connection threw, for example with a malformed address.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    // Only CONNECTED counts; a network that is still CONNECTING, or a missing
                    // ConnectivityManager, leaves the result false.
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        isAvailable = true;
                        break;
                    }
                }
            }
        }
        return isAvailable;
    }

    public int getScreenWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        size.x = display.getWidth();
        size.y = display.getHeight();
        return size.x;
    }

}
