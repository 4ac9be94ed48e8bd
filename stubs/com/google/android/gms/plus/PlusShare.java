// Stand-in for the Google+ PlusShare (the Google+ app and service are not here): Builder makes an ACTION_SEND intent
// for the Google+ app.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    private PlusShare() {}

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");
        public Builder(Activity activity) {}
        public Builder setText(CharSequence text) { intent.putExtra(Intent.EXTRA_TEXT, text); return this; }
        public Builder addStream(Uri stream) { intent.putExtra(Intent.EXTRA_STREAM, stream); return this; }
        public Builder setType(String type) { intent.setType(type); return this; }

        /** The same intent each time, so flags added to it stay on it. */
        public Intent getIntent() { return intent; }
    }
}
