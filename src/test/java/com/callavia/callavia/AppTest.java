/*
 * Base class for the app's Robolectric tests. Before each test it resets the static flags on
 * OFCActivity, OFCView and OFCLib and clears the engine calls that ShadowOFCLib has recorded.
 * start then drives the activity through create, start, resume and visible. The helpers drain the
 * main looper, poll until an engine call shows up, read and click the latest alert dialog, and
 * find views inside the openglView layout. Tests check engine calls by exact string match against
 * ShadowOFCLib.calls().
 */
package com.callavia.callavia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts OFCActivity under Robolectric with the engine stand-in. Static state lives on from one
 * test to the next in a sandbox, so each test starts from the state set here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<OFCActivity> controller;
    OFCActivity activity;

    @Before
    public void resetState() {
        // True lets start() skip the first-creation work; tests that need the first launch set it
        // to false before calling start().
        OFCActivity.ActivityCreated = true;
        OFCActivity.first_resume = false;
        OFCActivity.m_bWasInBackground = false;
        // LaunchTest sets this to false to see the surface call init instead of reload.
        OFCView.first_initialized = true;
        OFCView.ForceRenderCount = 0;
        OFCLib.app_loaded = false;
        OFCLib.share_intent = false;
        ShadowOFCLib.clear();
    }

    OFCActivity start(Intent intent) {
        // Runs the whole launch lifecycle, so the engine calls made on create and resume, such as
        // resume(), are already recorded when this returns.
        controller = Robolectric.buildActivity(OFCActivity.class, intent).create().start().resume().visible();
        activity = controller.get();
        // Runs the messages that the lifecycle posted to the main thread before the test inspects
        // anything.
        idle();
        return activity;
    }

    OFCActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time because the awaited engine calls can arrive from other
        // threads. Idling the looper alone would not wait for them.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop here. The message lists every recorded call to
                // show what did arrive.
                fail("timed out; engine calls: " + ShadowOFCLib.calls());
            }
            Thread.sleep(10);
        }
    }

    static boolean called(String call) {
        return ShadowOFCLib.calls().contains(call);
    }

    static void awaitCall(String call) throws InterruptedException {
        await(() -> called(call));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into the text null instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Clicks a dialog button and runs its listener. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs anything the button's listener posted to the main thread.
        idle();
    }

    /** The status bar height that OFCView's renderer reads. */
    int statusBar() {
        // Looks up the platform status_bar_height dimension by name. Tests add it to the expected
        // resize and setkeyboardheight values.
        return activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
    }

    RelativeLayout layout() {
        return activity.findViewById(R.id.openglView);
    }

    <T extends View> List<T> children(Class<T> type) {
        // Collects the direct children of openglView that match the type, in layout order. Callers
        // index into the list, such as the game view first or the hidden field before created
        // inputs.
        List<T> found = new ArrayList<>();
        for (int i = 0; i < layout().getChildCount(); i++) {
            if (type.isInstance(layout().getChildAt(i))) {
                found.add(type.cast(layout().getChildAt(i)));
            }
        }
        return found;
    }
}
