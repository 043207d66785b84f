/*
 * Static bridge between Java and the native library "ofc", loaded once when the class is first
 * used. Java code calls its native methods to drive the native lifecycle, rendering, touch input
 * and string or int notifications. The public static fields hold state the rest of the package
 * shares, such as the current activity used for UI-thread hops, the view that receives text-field
 * input, and the app_loaded flag that gates text-input placement.
 */
package com.callavia.callavia;

import android.app.Activity;
import android.content.SharedPreferences;

public class OFCLib {
    static {
        // If loading fails, the class fails to initialize and none of the native methods can be
        // called.
        System.loadLibrary("ofc");
    }

    /**
     * Must be set before OFCTextInputs, the JavaScript bridges or CustomEditText use it, as they
     * call it without a null check.
     */
    public static Activity activity;
    public static native void init(final String paks,final String language);
    public static native void inituserdefaults();
    public static native void resize(int width, int height, int topInset, boolean wasInBackground);
    public static native void render();
    public static native void pause();
    public static native void resume();
    public static native void free();
    public static native void step();
    public static native void touchdown(int id, int x, int y, float pressure);
    public static native void touchmove(int id, int x, int y, float pressure);
    public static native void touchup(int id, int x, int y, float pressure);
    public static native void postnotification(final String notification);
    public static native void postnotificationwithint(final String notification, int intval);
    public static native void notificationstring(final String notification, final String value);
    public static native void reload();
    public static native void uinotificationstring(int notify, final String value);
    public static native void uinotificationint(int notify, int value);
    public static native void resumeSound();
    public static native void pauseSound();
    public static native void setkeyboardheight(int height);
    public static native void ontextfieldinput(final String text);
    public static native void changelanguage(int langindex);
    public static native void addpushnotification(String link, boolean newLaunch);
    public static native void savepushnotification();
    public static native void backpressed();
    public static native void webviewcallback(final String callback, final String parameters);

    public static SharedPreferences preferences;
    public static SharedPreferences.Editor preferencesEditor;
    static OFCView mView;
    public static boolean app_loaded = false;
    public static boolean share_intent = false;
    public static String deviceName;
    public static int     app_version = 0;
};
