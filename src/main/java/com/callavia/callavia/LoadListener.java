/*
 * JavaScript bridge that forwards a callback name and page HTML to native notificationstring,
 * switching to the UI thread first.
 */
package com.callavia.callavia;

import android.webkit.JavascriptInterface;

class LoadListener {

	@JavascriptInterface
	public void processHTML(String callback, String html) {

		OFCLib.activity.runOnUiThread(new Runnable() {
			public void run() {
				OFCLib.notificationstring(callback, html);
			}
		});


	}
}
