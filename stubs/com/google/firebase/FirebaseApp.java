package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase's app initialisation (its dependency list does not resolve): the default
 * app, made once per process; each initialisation is logged under the tag "FirebaseApp".
 */
public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            sDefault = new FirebaseApp(context.getApplicationContext());
        }
        Log.i("FirebaseApp", "default app for " + context.getPackageName());
        return sDefault;
    }
}
