// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a message read from a Bundle;
// its notification part is the localization keys (title_loc_key, body_loc_key: String) and their
// arguments (title_loc_args, body_loc_args: String[]).
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    public Notification getNotification() {
        return bundle.containsKey("title_loc_key") || bundle.containsKey("body_loc_key") ? new Notification() : null;
    }

    public class Notification {
        public String getTitleLocalizationKey() { return bundle.getString("title_loc_key"); }

        public String[] getTitleLocalizationArgs() { return bundle.getStringArray("title_loc_args"); }

        public String getBodyLocalizationKey() { return bundle.getString("body_loc_key"); }

        public String[] getBodyLocalizationArgs() { return bundle.getStringArray("body_loc_args"); }
    }
}
