package com.callavia.callavia;

import android.content.Context;
import android.view.WindowManager;

/**
 * Keeps the window manager and the application context that OFCActivity hands over at start.
 */
public class PhoneManager {
    public static WindowManager windowManager;
    public static Context context;

    public static void setWindowManager(WindowManager manager) {
        windowManager = manager;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }
};
