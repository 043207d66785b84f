package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app object (Google's SDK is not served here): it keeps the context it
 * was started with and connects to nothing.
 */
public class FirebaseApp {
    private static FirebaseApp instance;
    public final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context);
        return instance;
    }
}
