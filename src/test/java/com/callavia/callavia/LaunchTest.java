/*
 * Covers OFCActivity's launch and the engine's surface and lifecycle handling. The first-launch
 * test clears ActivityCreated so the one-time creation work runs. It then checks the stored
 * preferences, the added game view, the chosen language and the libraries started. Surface tests
 * call Launch.surface directly and compare the ordered engine calls and render counts recorded by
 * ShadowOFCLib. Pause and resume tests set MuteSound and share_intent to pick which sound call
 * follows.
 */
package com.callavia.callavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kochava.tracker.Tracker;

import io.customer.messagingpush.ModuleMessagingPushFCM;
import io.customer.sdk.CustomerIO;
import io.sentry.Sentry;

import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

public class LaunchTest extends AppTest {

    @Test
    public void launchStoresDeviceFactsAndAddsTheGameView() {
        // False makes start() run the first-creation work; afterwards the flag is true again.
        OFCActivity.ActivityCreated = false;
        start();

        SharedPreferences prefs = OFCLib.preferences;
        assertEquals(activity.getFilesDir().getAbsolutePath(), prefs.getString("DocumentsDirectory", null));
        assertEquals(Build.VERSION.SDK_INT, prefs.getInt("DeviceSDKVersion", 0));
        assertEquals("1.0", prefs.getString("AppVersion", null));
        assertEquals("1", prefs.getString("AppBuild", null));
        assertEquals(1, OFCLib.app_version);
        assertEquals(activity.mView, children(OFCView.class).get(0));
        assertEquals(activity.mView, OFCLib.mView);
        assertEquals("en", OFCActivity.m_strLanguage);
        assertTrue(OFCActivity.ActivityCreated);
        assertTrue(Sentry.isEnabled());
        assertTrue(CustomerIO.instance().modules.get(0) instanceof ModuleMessagingPushFCM);
        assertTrue(FirebaseCrashlytics.getInstance().collectionEnabled);
        assertEquals(activity.getApplicationContext(), PhoneManager.context);
        assertEquals("YOUR_KOCHAVA_APP_GUID", Tracker.getInstance().appGuid);
        assertTrue(called("resume()"));
    }

    @Test
    public void languageFallsBackToEnglish() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("pt", "BR"));
            // Brazilian Portuguese reduces to its language code pt, which is supported. French is
            // not supported and falls back to en.
            assertEquals("pt", OFCActivity.supportedLanguage());
            Locale.setDefault(Locale.FRENCH);
            assertEquals("en", OFCActivity.supportedLanguage());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void surfaceInitialisesTheEngineThenReloadsIt() throws Exception {
        // With first_initialized false, the first surface calls init instead of reload.
        OFCView.first_initialized = false;
        start();
        Thread.sleep(100);
        // Zeroes the step counter after launch has settled. Any step in the next 100 ms would mean
        // the engine stepped before init.
        ShadowOFCLib.steps.set(0);
        Thread.sleep(100);
        assertEquals("no step before init", 0, ShadowOFCLib.steps.get());

        Launch.surface(activity.mView, 1080, 1920, 2);
        int statusBar = statusBar();
        // init receives the APK path and the language; resize receives the surface size and the
        // status bar height.
        assertTrue(called("init(" + activity.getApplicationInfo().sourceDir + ", en)"));
        assertTrue(called("resize(1080, 1920, " + statusBar + ", false)"));
        assertEquals("renders from the second frame", 1, ShadowOFCLib.renders.get());
        // app_loaded is still false right after init. Loading finishes later, after which
        // NativeTextInputResetLastPos is posted.
        assertFalse(OFCLib.app_loaded);
        awaitCall("postnotification(NativeTextInputResetLastPos)");
        assertTrue(OFCLib.app_loaded);
        await(() -> ShadowOFCLib.steps.get() > 0);

        ShadowOFCLib.clear();
        OFCLib.app_loaded = false;
        // With app_loaded cleared, a second surface gives reload() and a resize whose last flag is
        // true.
        Launch.surface(activity.mView, 1080, 1920, 1);
        assertEquals(Arrays.asList("reload()", "resize(1080, 1920, " + statusBar + ", true)"), ShadowOFCLib.calls());
        assertFalse(OFCActivity.m_bWasInBackground);
        assertEquals("every later frame renders", 1, ShadowOFCLib.renders.get());
        await(() -> OFCLib.app_loaded);
    }

    @Test
    public void backKeyReachesTheEngine() throws Exception {
        start();
        activity.onBackPressed();
        awaitCall("backpressed()");
    }

    @Test
    public void pauseHidesTheGameAndResumeFollowsMuteSound() {
        start();
        ShadowOFCLib.clear();
        controller.pause();
        // Pause stops the sound before pausing the engine and hides the game view; regaining
        // window focus shows it again.
        assertEquals(Arrays.asList("pauseSound()", "pause()"), ShadowOFCLib.calls());
        assertEquals(View.GONE, activity.mView.getVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, activity.mView.getVisibility());

        OFCLib.preferencesEditor.putBoolean("MuteSound", true).commit();
        ShadowOFCLib.clear();
        controller.resume();
        // With MuteSound set, resume pauses the sound again right after resuming the engine.
        assertEquals(Arrays.asList("resume()", "pauseSound()"), ShadowOFCLib.calls());

        OFCLib.preferencesEditor.putBoolean("MuteSound", false).commit();
        OFCLib.share_intent = true;
        ShadowOFCLib.clear();
        controller.pause();
        assertEquals("a share sheet keeps the game running", 0, ShadowOFCLib.calls().size());
        controller.resume();
        assertFalse(OFCLib.share_intent);
        // Resume clears share_intent and, with sound unmuted, resumes the sound after the engine.
        assertEquals(Arrays.asList("resume()", "resumeSound()"), ShadowOFCLib.calls());
    }
}
