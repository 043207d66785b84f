/*
 * Compile-time settings shared across the package: a logging switch and log tag, the preferences
 * file name, build flags, and the key strings under which push registration state and the
 * notification payload extra are stored.
 */
package com.callavia.callavia;

public class Constants {

    static final boolean LOGGING = true; //extra logging
    static final String LOG_TAG =  "CallaVia";

    static final String PREFERENCES = "PREFERENCES";
    public static final boolean CALLAVIA = true;
    public static final boolean TONYBET_POKER_LT = false;    //BUILD FOR TONYBET POKER
    static final boolean   TESTING = false;

    //fire base

    static final String PUSH_PROJECT_ID = "CallaVia";
    static final String PUSH_PROJECT_NUMBER = "YOUR_PUSH_PROJECT_NUMBER";

    static final String  PUSH_REG_ID_PROPERTY = "FIRE_BASE_PUSH_REG_ID_PROPERTY";
    static final String  PUSH_APP_VERSION_PROPERTY = "FIRE_BASE_PUSH_APP_VERSION_PROPERTY";
    static final String  PUSH_REG_ID_SENT_PROPERTY = "FIRE_BASE_PUSH_REG_ID_SENT_PROPERTY";
    static final String  PUSH_REG_LANG_SENT_PROPERTY = "FIRE_BASE_PUSH_REG_LANG_SENT_PROPERTY";
    /**
     * Intent extra key; MyFirebaseMessagingService attaches the push data payload, as a JSON
     * string, under it.
     */
    static final String  EXTRA_LINK_PROPERTY = "EXTRA_LINK_PROPERTY";

}
