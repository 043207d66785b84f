/*
 * Drives OFCActivity and MyFirebaseMessagingService under Robolectric and checks what reaches the
 * engine, the notification manager, the preferences and the registration web view when a deep
 * link, a tapped push, a push message, a new token or a permission prompt arrives. Engine traffic
 * is read from the ShadowOFCLib call log, and ShadowOFCLib.clear empties it between phases, so
 * later assertions see only calls made after the last clear. Tests that check launch-time
 * behaviour set the static OFCActivity.ActivityCreated to false before start, because a static
 * field keeps its value across tests run in the same JVM.
 */
package com.callavia.callavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import io.customer.messagingpush.CustomerIOFirebaseMessagingService;
import io.customer.sdk.CustomerIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.List;

public class PushTest extends AppTest {
    /**
     * Expected prefix of the engine call for a link confirmation. The notification travels as the
     * enum's ordinal, so with an ordinal of, say, 5, a link to host abc123 is recorded as
     * uinotificationstring(5, abc123).
     */
    static final String CONFIRM = "uinotificationstring(" + UINotification.ON_UI_CIVIC_OPEN_WEBIVEW_CONFIRMATION.ordinal() + ", ";

    /**
     * Explicit intent for OFCActivity. Passed to controller.newIntent, it stands for the running
     * app being reopened rather than freshly created.
     */
    Intent toActivity() {
        return new Intent(activity, OFCActivity.class);
    }

    @Test
    public void linkOpensTheConfirmationWithItsHost() {
        OFCActivity.ActivityCreated = false;
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("callavia://abc123/path")));
        assertTrue(called(CONFIRM + "abc123)"));

        // A second link delivered to the already running activity is forwarded too, here one with
        // no path at all.
        controller.newIntent(toActivity().setData(Uri.parse("callavia://def456")));
        assertTrue(called(CONFIRM + "def456)"));
    }

    @Test
    public void tappedPushGoesToTheEngineAtLaunchOrOnResume() {
        OFCActivity.ActivityCreated = false;
        // Launch carrying a tapped push's JSON in EXTRA_LINK_PROPERTY. Exactly one
        // addpushnotification is expected, with true as the second argument for a fresh launch.
        start(new Intent(Intent.ACTION_MAIN).putExtra(Constants.EXTRA_LINK_PROPERTY, "{\"a\":1}"));
        assertEquals(1, ShadowOFCLib.calls().stream().filter(c -> c.startsWith("addpushnotification")).count());
        assertTrue(called("addpushnotification({\"a\":1}, true)"));

        ShadowOFCLib.clear();
        // While paused, a push arriving through newIntent is held back. It reaches the engine only
        // on resume, and with false because the activity already existed.
        controller.pause();
        controller.newIntent(toActivity().putExtra(Constants.EXTRA_LINK_PROPERTY, "{\"b\":2}"));
        assertFalse(called("addpushnotification({\"b\":2}, false)"));
        controller.resume();
        assertTrue(called("addpushnotification({\"b\":2}, false)"));
        ShadowOFCLib.clear();
        // A further pause and resume sends nothing, so a held push is delivered once and then
        // dropped.
        controller.pause().resume();
        assertFalse("sent once", ShadowOFCLib.calls().stream().anyMatch(c -> c.startsWith("addpushnotification")));
    }

    /**
     * Builds a RemoteMessage from alternating key and value arguments plus a fixed from entry;
     * message("title", "Table") gives a bundle {from=sender, title=Table}. An odd count of
     * arguments throws at pairs[i + 1].
     */
    static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheGame() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(message("title", "Table", "text", "Your turn", "msg_id", "42"));
        // The notification id is the msg_id's String.hashCode, so a second message with the same
        // msg_id would take the place of the first in the notification manager.
        Notification notification = shadowOf(manager).getNotification("42".hashCode());
        assertEquals("Table", shadowOf(notification).getContentTitle());
        assertEquals("Your turn", shadowOf(notification).getContentText());
        // The tap's PendingIntent targets OFCActivity and carries the message data as JSON in
        // EXTRA_LINK_PROPERTY, the same extra the tapped-push test feeds to the activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OFCActivity.class.getName(), tap.getComponent().getClassName());
        JSONObject link = new JSONObject(tap.getStringExtra(Constants.EXTRA_LINK_PROPERTY));
        assertEquals("42", link.getString("msg_id"));
        assertEquals("Your turn", link.getString("text"));

        service.onMessageReceived(message("text", "No title", "msg_id", "7"));
        // With no title, the app name CallaVia is shown.
        assertEquals("CallaVia", shadowOf(shadowOf(manager).getNotification("7".hashCode())).getContentTitle());

        // Empty title and text post nothing, so the manager ends with the two notifications for
        // ids 42 and 7.
        service.onMessageReceived(message("title", "", "text", "", "msg_id", "8"));
        assertNull(shadowOf(manager).getNotification("8".hashCode()));
        assertEquals(2, shadowOf(manager).size());

        // A new token is handed on to the Customer.io messaging service.
        service.onNewToken("token-1");
        assertEquals("token-1", CustomerIOFirebaseMessagingService.Companion.token);
    }

    @Test
    public void firstLaunchRegistersTheTokenWithTheBackend() {
        OFCActivity.ActivityCreated = false;
        start();
        // The stub Task is already finished, so getResult can be read at once without a listener.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        SharedPreferences prefs = activity.getSharedPreferences(Constants.PREFERENCES, 0);
        // After launch, the token is saved along with app version 1; that version is what
        // storedTokenIsKeptOnlyForTheSameAppVersion compares against.
        assertEquals(token, prefs.getString(Constants.PUSH_REG_ID_PROPERTY, null));
        assertEquals(1, prefs.getInt(Constants.PUSH_APP_VERSION_PROPERTY, 0));

        List<CustomWebView> views = children(CustomWebView.class);
        CustomWebView registration = views.get(0);
        // Registration is a GET loaded in a CustomWebView placed in the layout, carrying platform,
        // token and language as query parameters.
        assertEquals("https://push.app.example/api/pn/device/add?platform=android&token=" + token + "&lang=en",
                shadowOf(registration).getLastLoadedUrl());
        // A finished load records the token and language as sent and removes the registration
        // view.
        shadowOf(registration).getWebViewClient().onPageFinished(registration, "done");
        assertEquals(token, prefs.getString(Constants.PUSH_REG_ID_SENT_PROPERTY, null));
        assertEquals("en", prefs.getString(Constants.PUSH_REG_LANG_SENT_PROPERTY, null));
        assertFalse(children(CustomWebView.class).contains(registration));

        // Clearing the sent marker lets RegisterDeviceWithPlayerId start a new registration, which
        // adds player_id to the same URL. idle is needed before the new view shows up among the
        // children.
        prefs.edit().remove(Constants.PUSH_REG_ID_SENT_PROPERTY).commit();
        OFCView.RegisterDeviceWithPlayerId("p77");
        idle();
        WebView withPlayer = children(CustomWebView.class).get(0);
        assertEquals("https://push.app.example/api/pn/device/add?platform=android&token=" + token + "&lang=en&player_id=p77",
                shadowOf(withPlayer).getLastLoadedUrl());
        // After a network error (-2 is WebViewClient.ERROR_HOST_LOOKUP), onPageFinished still
        // removes the view but leaves the token unmarked as sent.
        shadowOf(withPlayer).getWebViewClient().onReceivedError(withPlayer, -2, "offline", "x");
        shadowOf(withPlayer).getWebViewClient().onPageFinished(withPlayer, "x");
        assertTrue(children(CustomWebView.class).isEmpty());
        assertNull("a failed load is not stored as sent", prefs.getString(Constants.PUSH_REG_ID_SENT_PROPERTY, null));

        OFCView.RegisterDeviceWithPlayerId("p77");
        idle();
        WebView errorPage = children(CustomWebView.class).get(0);
        // A WebResourceRequest whose isForMainFrame answers true, so the HTTP 500 below counts as
        // an error of the page itself and not of a subresource.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame"));
        shadowOf(errorPage).getWebViewClient().onReceivedHttpError(errorPage, mainFrame, new WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null));
        shadowOf(errorPage).getWebViewClient().onPageFinished(errorPage, "x");
        assertNull("an error page is not stored as sent", prefs.getString(Constants.PUSH_REG_ID_SENT_PROPERTY, null));
        // Registering with a player id also sets that id as the user id in analytics, Customer.io
        // and Crashlytics.
        assertEquals("p77", FirebaseAnalytics.getInstance(activity).userId);
        assertEquals("p77", CustomerIO.instance().identifier);
        assertEquals("p77", FirebaseCrashlytics.getInstance().userId);
    }

    @Test
    public void storedTokenIsKeptOnlyForTheSameAppVersion() {
        OFCActivity.ActivityCreated = false;
        // Preferences are written through the application before start, because the activity does
        // not exist yet.
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.PREFERENCES, 0);
        // A stored token with a matching app version (1) is reused as OFCActivity.regid.
        prefs.edit().putString(Constants.PUSH_REG_ID_PROPERTY, "old").putInt(Constants.PUSH_APP_VERSION_PROPERTY, 1).commit();
        start();
        assertEquals("old", OFCActivity.regid);

        OFCActivity.ActivityCreated = false;
        // With a stored version of 0, the old token is not reused: a new one is fetched and saved
        // in its place.
        prefs.edit().putInt(Constants.PUSH_APP_VERSION_PROPERTY, 0).commit();
        start();
        assertNotEquals("old", OFCActivity.regid);
        assertEquals(OFCActivity.regid, prefs.getString(Constants.PUSH_REG_ID_PROPERTY, null));
    }

    @Test
    public void notificationPermissionIsAskedAtMostOnceAWeek() {
        // The first launch asks for POST_NOTIFICATIONS.
        start();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertNotNull(first);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, first.requestedPermissions[0]);

        // Asking again right away is swallowed by the cooldown, so the last request is still the
        // same object.
        activity.requestNotificationPermission();
        assertSame("cooldown", first, shadow.getLastRequestedPermission());

        SharedPreferences prefs = activity.getSharedPreferences("ofc_prefs", 0);
        // Eight days back is 8 × 86,400,000 = 691,200,000 ms before now. This puts the stored
        // request time past the cooldown, so a new prompt is made.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        prefs.edit().putLong("last_notification_permission_request", eightDaysAgo).commit();
        activity.requestNotificationPermission();
        assertNotSame(first, shadow.getLastRequestedPermission());

        ShadowActivity.PermissionsRequest second = shadow.getLastRequestedPermission();
        prefs.edit().putLong("last_notification_permission_request", eightDaysAgo).commit();
        // Once the permission is granted, no prompt is made even though the cooldown has run out.
        shadow.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.requestNotificationPermission();
        assertSame("granted", second, shadow.getLastRequestedPermission());
    }
}
