// Stand-in for com.google.firebase.provider.FirebaseInitProvider (firebase-common): started by the system before the
// Application, it keeps the app's Context for the Storage and Instance ID stand-ins, as the real one hands it to
// FirebaseApp. Declared in AndroidManifest.xml (no manifest merger runs); it serves no data.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {
    public static Context appContext;

    @Override
    public boolean onCreate() {
        appContext = getContext().getApplicationContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
