package com.kochava.tracker;

import android.content.Context;

/**
 * Stand-in for the Kochava attribution tracker (not served here): keeps the app GUID it was
 * started with and reports nothing.
 */
public class Tracker {
    private static final Tracker instance = new Tracker();
    public String appGuid;

    public static Tracker getInstance() {
        return instance;
    }

    public void startWithAppGuid(Context context, String guid) {
        appGuid = guid;
    }
}
