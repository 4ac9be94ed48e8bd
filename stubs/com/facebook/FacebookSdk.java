// Stand-in for the Facebook SDK (the Facebook app and service are not here): sdkInitialize does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {}
    public static synchronized void sdkInitialize(Context context) {}
}
