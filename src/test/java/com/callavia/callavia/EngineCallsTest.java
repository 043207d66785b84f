/*
 * Checks the static OFCView methods that the engine calls into, after a normal launch. Each test
 * calls an OFCView method and drains the main looper so the posted UI work runs. It then inspects
 * the resulting dialog, popup menu, window flags, started intents or notifications, and the engine
 * calls recorded by ShadowOFCLib. Dialog checks always read the most recent alert dialog, so each
 * step opens a new one before reading it.
 */
package com.callavia.callavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.Locale;

public class EngineCallsTest extends AppTest {

    @Test
    public void inputDialogInsertsTheEscapedValueIntoTheJson() {
        start();
        // The JSON carries the dialog id and the label for a third button. The last argument picks
        // the input kind, here number.
        OFCView.ShowNativeMessageViewWithInput("{\"id\":5,\"button_3_name\":\"Max\"}", "Buy in?", "number");
        idle();
        AlertDialog dialog = dialog();
        assertEquals("Buy in?", message(dialog));
        assertEquals("Max", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        ((EditText) shadowOf(dialog).getView()).setText("12\"5");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A number goes under the key amount, ahead of the original fields, with its quote
        // escaped. Typed 12"5 arrives as "amount":"12\"5", followed by ", " and the rest of the
        // original object.
        assertTrue(called("notificationstring(OnNativeMessageBtn1, {\"amount\":\"12\\\"5\", \"id\":5,\"button_3_name\":\"Max\"})"));

        OFCView.ShowNativeMessageViewWithInput("{\"t\":1}", "Password", "password");
        idle();
        ((EditText) shadowOf(dialog()).getView()).setText("pw");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A password input uses the key password and reports OnBuyInWithPassword instead of
        // OnNativeMessageBtn1.
        assertTrue(called("notificationstring(OnBuyInWithPassword, {\"password\":\"pw\", \"t\":1})"));

        OFCView.ShowNativeMessageViewWithInput("{\"t\":2}", "Name", "string");
        idle();
        ((EditText) shadowOf(dialog()).getView()).setText("ann");
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button still sends the typed text, under the key string, as
        // OnNativeMessageCancel.
        assertTrue(called("notificationstring(OnNativeMessageCancel, {\"string\":\"ann\", \"t\":2})"));
        assertEquals("no third button for a string", View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void messageDialogsShowTheirButtonsAndReportThem() {
        start();
        // A plain message dialog takes only the text, with no JSON.
        OFCView.ShowNativeMessageView("Saved");
        idle();
        assertEquals("Saved", message(dialog()));

        String data = "{\"message\":\"Leave table?\",\"button_1_name\":\"Yes\",\"button_2_name\":\"No\",\"cancel_name\":\"Later\"}";
        // The message and button labels come from the JSON; button_2_name labels the negative
        // button.
        OFCView.ShowNativeMessageViewWithData(data);
        idle();
        AlertDialog dialog = dialog();
        assertEquals("Leave table?", message(dialog));
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button reports OnNativeMessageBtn1 with the data string passed on
        // unchanged.
        assertTrue(called("notificationstring(OnNativeMessageBtn1, " + data + ")"));

        OFCView.ShowNativeMessageViewWithData("{\"message\":\"Lost connection\",\"cancel_name\":\"OK\"}");
        idle();
        dialog = dialog();
        // Without button_1_name, the positive button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // The back key cancels the dialog, which reports OnNativeMessageCancel with the same data.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(called("notificationstring(OnNativeMessageCancel, {\"message\":\"Lost connection\",\"cancel_name\":\"OK\"})"));
    }

    @Test
    public void quitDialogSpeaksRussianOrEnglish() {
        start();
        // The default locale is shared by the whole JVM, so it is restored in finally for later
        // tests.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ru"));
            OFCView.ShowQuitAlertView();
            idle();
            assertEquals("Вы уверены, что хотите выйти из CallaVia?", message(dialog()));
            // Any locale other than Russian, here German, gets the English text.
            Locale.setDefault(Locale.GERMAN);
            OFCView.ShowQuitAlertView();
            idle();
            assertEquals("Are you sure you want to close CallaVia?", message(dialog()));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void languageMenuPickChangesTheLanguage() {
        start();
        OFCView.ShowLanguageMenu();
        idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(7, menu.getMenu().size());
        MenuItem estonian = menu.getMenu().getItem(3);
        assertEquals("Eesti", estonian.getTitle().toString());
        // The menu item's index is the language number. Picking item 3 stores 3 under
        // SideMenuLanguageFiltersNum and sends changelanguage(3).
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(estonian);
        assertEquals(3, OFCLib.preferences.getInt("SideMenuLanguageFiltersNum", -1));
        List<String> calls = ShadowOFCLib.calls();
        // Only the last three calls are compared, in order: the language change, then the
        // OnServerChange and LanguageChanged notifications.
        assertEquals(List.of("changelanguage(3)", "postnotification(OnServerChange)", "postnotification(LanguageChanged)"),
                calls.subList(calls.size() - 3, calls.size()));
    }

    @Test
    public void windowAndDeviceFollowTheEngine() {
        start();
        // Argument 1 gives sensor landscape and 0 gives sensor portrait.
        OFCView.ChangeOrientation(1);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        OFCView.ChangeOrientation(0);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        OFCView.GoFullscreen();
        idle();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Going fullscreen also clears FLAG_FORCE_NOT_FULLSCREEN, which would otherwise override
        // FLAG_FULLSCREEN.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        OFCView.ExitFullscreen();
        idle();
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Robolectric's default active network counts as connected.
        assertTrue(OFCView.IsNetworkConnected());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(OFCView.IsNetworkConnected());
        idle();
        assertEquals("Please check your internet connection.", message(dialog()));
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the check returns false.
        assertFalse(OFCView.IsNetworkConnected());

        // A notch size of 0 is expected on the default Robolectric display.
        assertEquals(0, OFCView.getNotchSize(activity));
        assertEquals(599.0f, OFCView.GetScreenDensity(), 0);
        // 36 is the length of a standard hyphenated UUID string, and two calls must give different
        // values.
        assertEquals(36, OFCView.GenerateUUID(8).length());
        assertNotEquals(OFCView.GenerateUUID(8), OFCView.GenerateUUID(8));
    }

    @Test
    public void linksOutOpenBrowserTabsAndShareSheet() {
        start();
        // Drops the intents started during launch, so getNextStartedActivity sees only the ones
        // started below.
        shadowOf(activity).clearNextStartedActivities();
        OFCView.OpenUrlInBrowser("app.example/help");
        assertEquals(Uri.parse("https://www.app.example/help"), shadowOf(activity).getNextStartedActivity().getData());
        // A URL that already has a scheme is opened as given.
        OFCView.OpenUrlInBrowser("http://app.example");
        assertEquals(Uri.parse("http://app.example"), shadowOf(activity).getNextStartedActivity().getData());
        OFCView.OpenInternalURL("https://app.example/terms");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://app.example/terms"), tab.getData());
        // The session extra shows that an internal URL opens in a Custom Tab rather than a plain
        // browser view.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        OFCView.InviteFriends();
        // Without a stored ReferralCode, InviteFriends starts nothing.
        assertNull("no referral code yet", shadowOf(activity).getNextStartedActivity());
        OFCLib.preferences.edit().putString("ReferralCode", "RC1").commit();
        OFCView.InviteFriends();
        // The share intent is wrapped in a chooser, whose EXTRA_INTENT carries text ending in !
        // and the referral code.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("!RC1"));
        OFCView.InviteFriends();
        // A second invite made before the activity resumes starts no second share sheet.
        assertNull("one share sheet at a time", shadowOf(activity).getNextStartedActivity());

        OFCView.ShowLocalNativeNotification("Tournament starts");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification("", 1);
        assertEquals("Tournament starts", shadowOf(notification).getContentText());
        // The tap intent must be immutable and must reopen OFCActivity.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        assertEquals(OFCActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        OFCView.FireBaseEvent("click", "play", "lobby");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        // The last logged event is click, with play stored under the action key.
        assertEquals("click", analytics.events.get(analytics.events.size() - 1));
        assertEquals("play", analytics.eventParams.get(analytics.eventParams.size() - 1).getString("action"));
    }
}
