/*
 * Drives touch, keyboard and text-field input through OFCActivity's game view and checks what
 * reaches the engine. Touches go in through the view's onTouchEvent and are queued to the GL
 * thread, so the tests wait for recorded calls with awaitCall instead of asserting at once.
 * Hidden-field tests go through CustomEditText's input connection and pre-IME key handling. Native
 * text inputs are created, moved, styled, read and removed through OFCView's static methods, each
 * followed by idle so the posted UI work runs.
 */
package com.callavia.callavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class InputTest extends AppTest {

    /**
     * Builds a multi-pointer event from x,y pairs. Pointer i gets id i*5 so that ids differ from
     * indices: two pairs give ids 0 and 5 at indices 0 and 1.
     */
    static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i * 5;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            // Pressure 1 shows up as 1.0 in the recorded engine calls.
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEnginePerPointer() throws Exception {
        start();
        int[] location = new int[2];
        activity.mView.getLocationOnScreen(location);
        CountDownLatch glBusy = new CountDownLatch(1);
        // Blocks the GL thread until the event has been reused. This checks that the view copies
        // the coordinates when onTouchEvent runs, not when the queued engine call runs.
        activity.mView.queueEvent(() -> { try { glBusy.await(); } catch (InterruptedException e) { } });
        MotionEvent down = event(MotionEvent.ACTION_DOWN, 10, 120);
        activity.mView.onTouchEvent(down);
        down.setLocation(99, 99); // the framework reuses the event once onTouchEvent has returned
        glBusy.countDown();
        // Y is reported relative to the view's top on screen, so 120 becomes 120 minus
        // location[1]; X passes through unchanged.
        awaitCall("touchdown(0, 10, " + (120 - location[1]) + ", 1.0)");
        activity.mView.onTouchEvent(event(MotionEvent.ACTION_MOVE, 12, 125));
        awaitCall("touchmove(0, 12, " + (125 - location[1]) + ", 1.0)");

        ShadowOFCLib.clear();
        // Pointer index 1, shifted into the action's index bits, marks the second pointer as the
        // one going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Only the changed pointer is reported here, by its id 5 rather than its index 1.
        activity.mView.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 12, 125, 30, 140));
        // MOVE reports every pointer, each with its own coordinates.
        activity.mView.onTouchEvent(event(MotionEvent.ACTION_MOVE, 14, 128, 32, 150));
        activity.mView.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 14, 128, 32, 150));
        activity.mView.onTouchEvent(event(MotionEvent.ACTION_UP, 14, 128));
        int top = location[1];
        awaitCall("touchup(0, 14, " + (128 - top) + ", 1.0)");
        assertEquals("each pointer its own X and Y, only the changed one on POINTER_DOWN / UP",
                List.of("touchdown(5, 30, " + (140 - top) + ", 1.0)", "touchmove(0, 14, " + (128 - top) + ", 1.0)",
                        "touchmove(5, 32, " + (150 - top) + ", 1.0)", "touchup(5, 32, " + (150 - top) + ", 1.0)",
                        "touchup(0, 14, " + (128 - top) + ", 1.0)"), ShadowOFCLib.calls());
    }

    @Test
    public void hiddenFieldSendsTypedTextAndKeys() throws Exception {
        start();
        // Gives the view a 1080x1920 surface so the hidden field's input reaches the engine and
        // the keyboard height can be computed.
        Launch.surface(activity.mView, 1080, 1920, 0);
        CustomEditText field = activity.findViewById(R.id.editText1);
        field.setText("a");
        // Each typed character is sent to the engine and the field is emptied, so the field never
        // keeps text.
        awaitCall("ontextfieldinput(a)");
        assertEquals("", field.getText().toString());
        assertFalse("other keys go on to the input method",
                field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        // The Done action reaches the engine as the word return.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitCall("ontextfieldinput(return)");

        ShadowOFCLib.clear();
        // A new input connection is used each time. Together, the DOWN and UP of delete must give
        // exactly one backspace.
        field.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        field.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        awaitCall("ontextfieldinput(backspace)");
        // Waits a little longer than awaitCall needs, to catch a second backspace that arrives
        // late.
        Thread.sleep(50);
        assertEquals("one press, one backspace", 1, ShadowOFCLib.calls().size());

        ShadowOFCLib.clear();
        // Back on the hidden field is consumed, and the keyboard-hide notice comes before
        // BackButtonOnEditText.
        assertTrue(field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of("postnotification(NotificationKeyboardWillHide)", "postnotification(BackButtonOnEditText)"),
                ShadowOFCLib.calls());

        // Keyboard type 2 gives an email-address field. idleFor moves the looper clock 200 ms
        // ahead so delayed posts run.
        OFCView.ShowKeyboard(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(field.hasFocus());
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType() & InputType.TYPE_MASK_VARIATION);

        ShadowOFCLib.clear();
        OFCView.HideKeyboard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Rect visible = new Rect();
        layout().getWindowVisibleDisplayFrame(visible);
        // The height sent is 1920 minus the visible frame's bottom, plus the status bar height.
        // For example, a bottom of 1920 and a status bar of 24 give setkeyboardheight(24).
        assertEquals(List.of("setkeyboardheight(" + (1920 - visible.bottom + statusBar()) + ")"), ShadowOFCLib.calls());
        // Lets the load started by Launch.surface finish before the test ends.
        await(() -> OFCLib.app_loaded);
    }

    @Test
    public void textInputsAreCreatedPlacedAndReportFocus() throws Exception {
        start();
        // Inputs get ids in creation order, 0 then 1. The first is an email field with hint Name
        // and a Done key; the second is a password field with Next.
        OFCView.CreateTextInput(1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 2, 40, 0.5f, 1, false,
                "DejaVuSans", "hello", "Name", "Done", "Email");
        OFCView.CreateTextInput(0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 40, 0.5f, 0, true,
                "DejaVuSans", "", "Password", "Next", "");
        idle();
        // Creating an input only builds it; AddTextInput puts it into openglView after the hidden
        // field, which makes three children.
        OFCView.AddTextInput(0);
        OFCView.AddTextInput(1);
        List<CustomEditText> fields = children(CustomEditText.class);
        assertEquals(3, fields.size());
        EditText email = fields.get(1), password = fields.get(2);
        assertEquals(0, email.getTag());
        assertEquals("hello", OFCView.GetTextInputText(0));
        assertEquals("Name", email.getHint().toString());
        assertEquals(0xFFFF0000, email.getCurrentTextColor());
        assertEquals(EditorInfo.IME_ACTION_DONE, email.getImeOptions());
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        // A new input stays hidden until it is placed.
        assertEquals(View.GONE, email.getVisibility());

        OFCView.UpdateTextInputPos(0, 15, 25);
        idle();
        assertEquals("not placed before app_loaded", View.GONE, email.getVisibility());
        OFCLib.app_loaded = true;
        // Once app_loaded is true, placing the input shows it at x 15, y 25.
        OFCView.UpdateTextInputPos(0, 15, 25);
        idle();
        assertEquals(View.VISIBLE, email.getVisibility());
        assertEquals(15f, email.getX(), 0);
        assertEquals(25f, email.getY(), 0);

        OFCView.UpdateTextInputSize(0, 200, 80);
        idle();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) email.getLayoutParams();
        assertEquals(200, params.width);
        assertEquals(80, params.height);
        assertEquals(40f, ((GradientDrawable) email.getBackground()).getCornerRadius(), 0);

        OFCView.ChangeTextInputAlpha(0, 0.5f);
        idle();
        // Alpha 0.5 replaces the background with a flat ColorDrawable. Its alpha is 0.5 times 255,
        // truncated from 127.5 to 127, on the color 1,1,1.
        assertEquals(Color.argb(127, 1, 1, 1), ((ColorDrawable) email.getBackground()).getColor());

        OFCView.SetTextInputText(0, "x@y.z");
        OFCView.SetTextInputPlaceHolder(0, "Mail");
        idle();
        assertEquals("x@y.z", OFCView.GetTextInputText(0));
        assertEquals("Mail", email.getHint().toString());

        // Focus and the Done action are reported with the input's id as the int.
        email.requestFocus();
        assertTrue(called("postnotificationwithint(NotificationKeyboardWillShow, 0)"));
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(called("postnotificationwithint(NativeTextInputOnReturnKey, 0)"));
        assertTrue(called("postnotificationwithint(NotificationKeyboardWillHide, 0)"));
        ShadowOFCLib.clear();
        // Next on the password field does not count as a return key.
        password.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertFalse(called("postnotificationwithint(NativeTextInputOnReturnKey, 1)"));

        // After RemoveTextInput the view is out of the layout; after DestroyTextInput, reading id
        // 1 gives an empty string.
        OFCView.RemoveTextInput(0);
        idle();
        assertFalse(children(EditText.class).contains(email));
        OFCView.DestroyTextInput(1);
        idle();
        assertEquals("", OFCView.GetTextInputText(1));
    }
}
