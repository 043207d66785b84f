/*
 * Checks the Java side of the engine's web views. OFCView's static calls create, place, size,
 * fade, load, pause and remove CustomWebViews in the activity's layout; the WebViewClient turns
 * page navigations into engine notifications or outside activities; the JavaScript bridges forward
 * page calls to the engine on the UI thread; and the chrome client feeds the file chooser's result
 * back to the page. Views are addressed by the index they were created in, and the tests run idle
 * after OFCView calls before looking at the views. Engine calls are read back from the
 * ShadowOFCLib log.
 */
package com.callavia.callavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import io.customer.sdk.CustomerIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.List;

public class WebViewTest extends AppTest {

    /** The engine creates the views in one step, before the UI thread runs, then adds them. */
    List<CustomWebView> addWebViews(int count) {
        // start launches the activity before any web view exists.
        start();
        for (int i = 0; i < count; i++) {
            OFCView.CreateWebView(true);
        }
        idle();
        // Because all views are created before the first idle, AddWebView(i) can look each one up
        // by index, so index i is the i-th view created.
        for (int i = 0; i < count; i++) {
            OFCView.AddWebView(i);
        }
        idle();
        return children(CustomWebView.class);
    }

    CustomWebView addWebView() {
        return addWebViews(1).get(0);
    }

    /**
     * Shorthand for the WebViewClient the app installed on the view.
     */
    static WebViewClient client(CustomWebView view) {
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void engineCreatesPlacesAndLoadsWebViews() throws Exception {
        CustomWebView view = addWebView();
        WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        // The app appends its own marker to the default user agent. Only the suffix is checked, so
        // the prefix may vary.
        assertTrue(settings.getUserAgentString().endsWith(") OFCPmobile android 1 1 CALLAVIA"));
        ShadowWebView shadow = shadowOf(view);
        // Four JavaScript interfaces are registered by name. The hand-history bridge keeps the
        // index of the view it belongs to, 0 here.
        assertTrue(shadow.getJavascriptInterface("HTMLOUT") instanceof LoadListener);
        assertTrue(shadow.getJavascriptInterface("Android") instanceof OnCivicEvent);
        assertTrue(shadow.getJavascriptInterface("PokerClient") instanceof OnConfirmationEvent);
        assertEquals(0, ((OnHandHistoryEvent) shadow.getJavascriptInterface("PokerInterBridge")).webViewId);

        // Position arrives as the left and top margins of the RelativeLayout params: (15, 25)
        // gives leftMargin 15 and topMargin 25.
        OFCView.UpdateWebViewPos(0, 15, 25);
        idle();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(15, params.leftMargin);
        assertEquals(25, params.topMargin);
        // Resizing to 300 × 400 keeps the margins set before. With 1 as the last argument, the
        // view also locks its width at 300 and turns clipping on.
        OFCView.UpdateWebViewSize(0, 300, 400, 1);
        idle();
        params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(400, params.height);
        assertEquals(15, params.leftMargin);
        assertEquals(300, view.lockedWidth);
        assertTrue(view.bNeedClip);
        // Alpha 0.5 becomes the alpha of a black background: 0.5 × 255 = 127.5, cut to 127.
        OFCView.ChangeWebViewAlpha(0, 0.5f);
        idle();
        assertEquals(Color.argb(127, 0, 0, 0), shadow.getBackgroundColor());

        OFCView.LoadWebViewURL(0, "https://app.example/lobby");
        idle();
        assertEquals("https://app.example/lobby", shadow.getLastLoadedUrl());
        // The engine hears of a finished load through postnotificationwithint, with the view's
        // index as the int.
        client(view).onPageFinished(view, "https://app.example/lobby");
        awaitCall("postnotificationwithint(WebViewLoaded, 0)");

        // An empty base URL loads the HTML as data.
        OFCView.LoadWebViewHTML(0, "<b>hand</b>", "");
        idle();
        assertEquals("<b>hand</b>", shadow.getLastLoadDataWithBaseURL().data);
        // A non-empty base URL is loaded as a URL instead of the HTML, after &amp; is turned back
        // into &: a?b=1&amp;c=2 becomes a?b=1&c=2.
        OFCView.LoadWebViewHTML(0, "<b>x</b>", "https://app.example/a?b=1&amp;c=2");
        idle();
        assertEquals("https://app.example/a?b=1&c=2", shadow.getLastLoadedUrl());

        // The cookie string holds comma-separated name=value pairs, and each pair is set for the
        // given URL's host.
        OFCView.SyncWebViewCookies(0, "https://app.example/lobby", "sid=1,lang=en");
        idle();
        String cookies = CookieManager.getInstance().getCookie("app.example");
        assertTrue(cookies, cookies.contains("sid=1") && cookies.contains("lang=en"));

        OFCView.OnPause(0);
        OFCView.OnResume(0);
        idle();
        assertTrue(shadow.wasOnPauseCalled() && shadow.wasOnResumeCalled());

        // RemoveWebView takes the view out of the layout. DestroyWebView then drops index 0, so
        // AddWebView(0) adds nothing.
        OFCView.RemoveWebView(0);
        idle();
        assertTrue(children(CustomWebView.class).isEmpty());
        OFCView.DestroyWebView(0);
        OFCView.AddWebView(0);
        idle();
        assertTrue("destroyed views are forgotten", children(CustomWebView.class).isEmpty());
    }

    @Test
    public void liveCasinoPagesAreRewrittenForThePhone() {
        CustomWebView view = addWebView();
        // The page arrives entity-escaped, with the iframe's query escaped twice (&amp;amp;).
        String html = "&lt;style&gt;iframe{width:1px}&lt;/style&gt;&lt;div id=\"livecasinotimer\"&gt;00:00:00&lt;/div&gt;"
                + "&lt;iframe src=\"https://livecasino.example/?a=1&amp;amp;b=2\"&gt;";
        OFCView.LoadWebViewHTML(0, html, "");
        idle();
        RelativeLayout layout = layout();
        String loaded = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // In the expected rewrite, the style's iframe rule is sized to the layout: width in whole
        // pixels, and height less 8% computed as a double, so a 1000-pixel-high layout gives
        // height:920.0px. The livecasinotimer div is gone, and the doubly escaped &amp;amp; ends
        // as a plain &.
        assertEquals("<style>iframe{max-width:100%;width:" + layout.getWidth() + "px;max-height:100%;height:"
                + (layout.getHeight() - layout.getHeight() * 0.08) + "px;border:0}</style>"
                + "<iframe src=\"https://livecasino.example/?a=1&b=2\">", loaded);
        // Casino pages also get a user agent that names a GT-I9300 device and ends in inWrapper.
        assertTrue(view.getSettings().getUserAgentString().contains("; GT-I9300 Build"));
        assertTrue(view.getSettings().getUserAgentString().endsWith(" inWrapper"));
    }

    @Test
    public void pageLinksGoToTheEngineOrOpenOutside() throws Exception {
        CustomWebView view = addWebView();
        WebViewClient client = client(view);

        // js-frame:<callback>:json:<url-encoded JSON> becomes webviewcallback(callback, decoded
        // JSON), and true tells the WebView not to load the address itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "js-frame:OnLogin:json:%7B%22user%22%3A%22ann%22%7D"));
        assertTrue(called("webviewcallback(OnLogin, {\"user\":\"ann\"})"));
        // OpenURL starts an outside activity for the decoded address.
        assertTrue(client.shouldOverrideUrlLoading(view, "js-frame:OpenURL:json:%22https%3A%2F%2Fhelp.example%2F%22"));
        assertEquals(Uri.parse("https://help.example/"), shadowOf(activity).getNextStartedActivity().getData());
        // An address ending in .apk shows the progress bar; hideProgressBar resets it for the
        // checks below.
        assertTrue(client.shouldOverrideUrlLoading(view, "js-frame:OpenURL:json:%22https%3A%2F%2Fdl.example%2Fnew.apk%22"));
        assertEquals("an .apk is downloaded", View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        activity.hideProgressBar();
        shadowOf(activity).clearNextStartedActivities();
        // intent: and file: addresses start no activity and leave the progress bar hidden.
        client.shouldOverrideUrlLoading(view, "js-frame:OpenURL:json:%22intent%3A%2F%2Fpay%22");
        client.shouldOverrideUrlLoading(view, "js-frame:OpenURL:json:%22file%3A%2F%2F%2Fsdcard%2Fx.apk%22");
        assertNull("only web addresses leave the page", shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // A market: link navigated in the page itself is opened outside.
        client.shouldOverrideUrlLoading(view, "market://details?id=com.civic.wallet");
        assertEquals(Uri.parse("market://details?id=com.civic.wallet"), shadowOf(activity).getNextStartedActivity().getData());

        // A link to the livedealerback path closes the casino game in the engine.
        client.shouldOverrideUrlLoading(view, "https://app.example/livedealerback");
        assertTrue(called("postnotification(OnCasinoGameClose)"));

        // Identifies a user so the logout check below has an identifier to clear.
        CustomerIO.instance().identify("p1", new HashMap<>());
        // The logout page loads normally (false). Until that load finishes, js-frame links are
        // refused (false) instead of reaching the engine, and finishing the logout page clears the
        // Customer.io identifier.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://app.example/logout"));
        assertFalse("no js-frame call while logging out", client.shouldOverrideUrlLoading(view, "js-frame:OnLogin:json:1"));
        client.onPageFinished(view, "https://app.example/logout");
        idle();
        assertNull(CustomerIO.instance().identifier);

        // With a ReferrerId stored, the register page is reloaded with ?trc=R9 appended.
        OFCLib.preferences.edit().putString("ReferrerId", "R9").commit();
        assertFalse(client.shouldOverrideUrlLoading(view, "https://app.example/register"));
        assertEquals("https://app.example/register?trc=R9", shadowOf(view).getLastLoadedUrl());
        // Once the view shows /home, login and register links are taken over (true) and become
        // engine notifications.
        view.loadUrl("https://app.example/home");
        assertTrue(client.shouldOverrideUrlLoading(view, "https://app.example/login"));
        assertTrue(called("postnotification(HomeOnLoginButton)"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://app.example/register"));
        assertTrue(called("postnotification(HomeOnRegisterButton)"));

        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // A console message at LOG level is passed to the engine as LoginForSaving; the
        // ERROR-level one is not.
        chrome.onConsoleMessage(new ConsoleMessage("ann@example.com", "", 1, ConsoleMessage.MessageLevel.LOG));
        chrome.onConsoleMessage(new ConsoleMessage("Uncaught TypeError: x", "", 1, ConsoleMessage.MessageLevel.ERROR));
        assertTrue(called("webviewcallback(LoginForSaving, ann@example.com)"));
        assertFalse(called("webviewcallback(LoginForSaving, Uncaught TypeError: x)"));
    }

    @Test
    public void pageScriptsReachTheEngineOnTheUiThread() throws Exception {
        List<CustomWebView> views = addWebViews(2);
        CustomWebView view = views.get(0);
        // The second view's hand-history bridge carries index 1, which shows up as the int in its
        // engine call.
        OnHandHistoryEvent second = (OnHandHistoryEvent) shadowOf(views.get(1)).getJavascriptInterface("PokerInterBridge");
        ShadowWebView shadow = shadowOf(view);
        OnConfirmationEvent client = (OnConfirmationEvent) shadow.getJavascriptInterface("PokerClient");
        OnCivicEvent civic = (OnCivicEvent) shadow.getJavascriptInterface("Android");
        OnHandHistoryEvent hands = (OnHandHistoryEvent) shadow.getJavascriptInterface("PokerInterBridge");
        ShadowOFCLib.clear();
        // Calls the bridges from a thread other than the UI thread, as page scripts do.
        Thread page = new Thread(() -> {
            ((LoadListener) shadow.getJavascriptInterface("HTMLOUT")).processHTML("OnHtml", "<p>1</p>");
            civic.onToken("{\"response\":\"tok\"}");
            civic.onCancel("");
            client.openSupport();
            client.openCivic();
            client.openExternalLink("https://pay.example/deposit/metamask?x=1");
            client.openExternalLink("https://news.example/");
            client.backToLogin();
            client.login();
            hands.prevHandOnJsClicked();
            hands.nextHandOnJsClicked();
            second.nextHandOnJsClicked();
        });
        page.start();
        page.join();
        // Nothing is recorded until the main looper is idled, which shows that each bridge posts
        // its work to the UI thread rather than calling the engine directly.
        assertTrue("nothing runs off the UI thread", ShadowOFCLib.calls().isEmpty());
        idle();
        String ui = "uinotificationstring(";
        // Calls arrive in the order they were made. onToken passes on the response field of its
        // JSON. openExternalLink sends an address under /deposit/metamask to the engine, but opens
        // news.example in a browser with no engine call. backToLogin maps to
        // ON_UI_CONFIRMATION_CANCEL, and each hand-history call carries its view's index.
        assertEquals(List.of("notificationstring(OnHtml, <p>1</p>)",
                ui + UINotification.ON_UI_CIVIC_CONFIRMATION.ordinal() + ", tok)",
                ui + UINotification.ON_UI_CIVIC_CANCEL.ordinal() + ", )",
                ui + UINotification.ON_UI_CONFIRMATION_OPEN_SUPPORT.ordinal() + ", )",
                ui + UINotification.ON_UI_CONFIRMATION_OPEN_CIVIC.ordinal() + ", )",
                ui + UINotification.ON_UI_METAMASK_DEPOSIT.ordinal() + ", https://pay.example/deposit/metamask?x=1)",
                ui + UINotification.ON_UI_CONFIRMATION_CANCEL.ordinal() + ", )",
                ui + UINotification.ON_UI_CONFIRMATION_LOGIN.ordinal() + ", )",
                "uinotificationint(" + UINotification.ON_UI_HAND_HISTORY_PREV.ordinal() + ", 0)",
                "uinotificationint(" + UINotification.ON_UI_HAND_HISTORY_NEXT.ordinal() + ", 0)",
                "uinotificationint(" + UINotification.ON_UI_HAND_HISTORY_NEXT.ordinal() + ", 1)"), ShadowOFCLib.calls());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://news.example/"), browser.getData());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void fileChooserHandsThePickedFileOrPhotoToThePage() {
        CustomWebView view = addWebView();
        // A camera app is registered so the chooser can offer a capture intent next to the image
        // picker.
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.example";
        cameraApp.activityInfo.name = "Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);

        // One-slot array, so the callback lambda can store the Uris it receives.
        Uri[][] received = new Uri[1][];
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> received[0] = uris, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The capture intent writes to a file whose path, prefixed with file:, is kept in the
        // static mCameraPhotoPath.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("file:" + photo.getPath(), OFCActivity.mCameraPhotoPath);
        // RESULT_OK with no data is taken as a photo having been shot, so the page gets the camera
        // file's Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {Uri.parse(OFCActivity.mCameraPhotoPath)}, received[0]);

        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> received[0] = uris, null);
        Uri picked = Uri.parse("content://media/external/images/1");
        // RESULT_OK with data hands back the picked content Uri.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received[0]);
    }
}
