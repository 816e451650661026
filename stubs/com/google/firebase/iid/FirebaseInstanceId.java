// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): one random token for this install of
// the app, kept in its shared preferences; a new token is also handed to the app's messaging service (onNewToken).
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() { return instance; }

    public synchronized String getToken() {
        Context context = FirebaseInitProvider.appContext;
        SharedPreferences preferences = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
            ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
            if (service != null) context.startService(intent.setClassName(context, service.serviceInfo.name).putExtra("token", token));
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = getToken();
        return Tasks.forResult(() -> token);
    }
}
