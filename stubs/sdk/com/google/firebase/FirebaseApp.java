package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app object (Google's SDK is not served here): it keeps the context it
 * was started with and connects to nothing.
 */
public class FirebaseApp {
    public final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp(context);
    }
}
