/*
 * Receives button actions from JavaScript in a web view and turns each into a game notification or
 * a browser launch. Most methods post a UINotification ordinal with an empty string through
 * OFCLib.uinotificationstring. JavaScript interface calls run on a background thread, so every
 * method hops to the UI thread via OFCLib.activity.runOnUiThread, which requires that static
 * activity to be set first.
 */
package com.callavia.callavia;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * Wrapper object class to deal with events from javascript
 */
class OnConfirmationEvent
{
    @JavascriptInterface
    public void openSupport()
    {
        System.out.println("*** openSupport");
        OFCLib.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OFCLib.uinotificationstring(UINotification.ON_UI_CONFIRMATION_OPEN_SUPPORT.ordinal(), "");
            }
        });
    }

    @JavascriptInterface
    public void openCivic(String s) {
        System.out.println("*** openCivic with param");
        OFCLib.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OFCLib.uinotificationstring(UINotification.ON_UI_CONFIRMATION_OPEN_CIVIC.ordinal(), "");
            }
        });
    }

    @JavascriptInterface
    public void openCivic() {
        System.out.println("*** openCivic");
        OFCLib.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OFCLib.uinotificationstring(UINotification.ON_UI_CONFIRMATION_OPEN_CIVIC.ordinal(), "");
            }
        });
    }

    @JavascriptInterface
    public void openExternalLink(final String url) {
        System.out.println("*** openExternalLink: " + url);
        if(url.contains("deposit/metamask")){
            OFCLib.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OFCLib.uinotificationstring(UINotification.ON_UI_METAMASK_DEPOSIT.ordinal(), url);
                }
            });
        } else {
            OFCLib.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing component and selector keeps the intent implicit, so the system
                    // chooses any browsable activity that handles the URI.
                    i.setComponent(null);
                    i.setSelector(null);
                    // Throws ActivityNotFoundException if no installed app can view the URI.
                    OFCLib.activity.startActivity(i);
                }
            });
        }
    }

    @JavascriptInterface
    public void backToLogin() {
        System.out.println("*** backToLogin");
        OFCLib.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OFCLib.uinotificationstring(UINotification.ON_UI_CONFIRMATION_CANCEL.ordinal(), "");
            }
        });
    }

    @JavascriptInterface
    public void login() {
        System.out.println("*** login");
        OFCLib.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OFCLib.uinotificationstring(UINotification.ON_UI_CONFIRMATION_LOGIN.ordinal(), "");
            }
        });
    }
}
