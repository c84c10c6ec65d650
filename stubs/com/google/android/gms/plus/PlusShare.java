// Stand-in for the Google+ share builder (no registry serves it here): builds a plain ACTION_SEND
// Intent with the text and links it is given.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            intent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra("content_url", uri);
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId) {
            intent.putExtra("deep_link_id", deepLinkId);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
