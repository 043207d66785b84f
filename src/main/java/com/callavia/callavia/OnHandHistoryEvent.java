package com.callavia.callavia;

import android.webkit.JavascriptInterface;

/**
 * Object to respond to user clicks in hand history html window
 */
class OnHandHistoryEvent
{
    /**
     * Sent with each prev/next notification so the handler can tell which hand history web view
     * was clicked.
     */
    int webViewId;

    /**
     * Constructor
     * @param id id of the hand history web view
     */
    public OnHandHistoryEvent(int id){
        webViewId=id;
    }

    /**
     * Runs on the WebView's JavaScript thread, so it hands off to the UI thread.
     */
    @JavascriptInterface
    public void prevHandOnJsClicked() {
        OFCLib.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OFCLib.uinotificationint(UINotification.ON_UI_HAND_HISTORY_PREV.ordinal(), webViewId);
            }
        });
    }

    @JavascriptInterface
    public void nextHandOnJsClicked() {
        OFCLib.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OFCLib.uinotificationint(UINotification.ON_UI_HAND_HISTORY_NEXT.ordinal(), webViewId);
            }
        });
    }
}
