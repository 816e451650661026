// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging): a Service that hands
// each Intent it is started with to onNewToken (extra "token", sent by the Instance ID stand-in for a new token) or,
// as a message (its extras), to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra("token");
            if (token != null) onNewToken(token);
            else onMessageReceived(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage remoteMessage) {}
}
