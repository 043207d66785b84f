/*
 * JavaScript bridge that turns page callbacks into native UI notifications on the UI thread.
 * onCancel sends ON_UI_CIVIC_CANCEL with an empty string, and onToken parses its argument as JSON
 * and sends the "response" field with ON_UI_CIVIC_CONFIRMATION.
 */
package com.callavia.callavia;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class OnCivicEvent {

    /**
     * Reassigned by every onToken call, so it only ever holds the latest response.
     */
    private JSONObject response_object = null;

    @JavascriptInterface
    public void onCancel(String response) {
        System.out.println("*** onToken:"+response);
        OFCLib.activity.runOnUiThread(new Runnable() {
            public void run() {
                OFCLib.uinotificationstring(UINotification.ON_UI_CIVIC_CANCEL.ordinal(), "");
            }
        });

    }

    @JavascriptInterface
    public void onToken(String response) {
        System.out.println("*** onToken:"+response);

        // A parse failure clears the object from any earlier call, so nothing is sent.
        try {
            JSONTokener tokener = new JSONTokener(response);
            this.response_object = new JSONObject(tokener);
        } catch (JSONException e) {
            this.response_object = null;
            e.printStackTrace();
        }

        if(response_object!= null) try {
            // getString throws when the key is missing, so such a response is only logged and no
            // notification is sent.
            final String token = this.response_object.getString("response");

            OFCLib.activity.runOnUiThread(new Runnable() {
                public void run() {
                    OFCLib.uinotificationstring(UINotification.ON_UI_CIVIC_CONFIRMATION.ordinal(), token);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
