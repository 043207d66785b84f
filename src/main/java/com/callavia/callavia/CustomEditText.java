/*
 * Text field that reports keyboard activity to native code through OFCLib. Its input connection is
 * wrapped so each backspace key-down from the keyboard is forwarded as "backspace" to OFCLib.mView
 * before normal handling. The Back key is caught before the keyboard sees it; the handler hides
 * the keyboard and posts keyboard-hide and back notifications. OFCTextInputs creates these fields
 * and tags each with its integer id, which the Back handling reads.
 */
package com.callavia.callavia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomEditText extends EditText {

    private class CustomInputConnection extends InputConnectionWrapper {

        public CustomInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key-down is matched, so one press and release yields one "backspace" message;
            // the event still goes on to the wrapped connection so the text is edited as usual.
            if(event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_DEL)
            {
                OFCLib.mView.onTextFieldInput("backspace");
            }
            return super.sendKeyEvent(event);
        }
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            System.out.println (" ------------ onKeyPreIme:" + keyCode );
            InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);

            OFCLib.postnotification("NotificationKeyboardWillHide");
            OFCLib.postnotification("BackButtonOnEditText");

            // Tags are OFCTextInputs ids, which start at 0, so only inputs after the first lose
            // focus here; the first keeps focus after the keyboard hides.
            if (this.getTag() != null &&
                    this.getTag() instanceof Integer &&
                    (Integer)this.getTag() != 0) {
                this.clearFocus();
                System.out.println (" ------------ onKeyPreIme with tag:" + getTag());
                InputMethodManager imm = (InputMethodManager) OFCLib.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }

            // Returning true consumes Back, so neither the keyboard nor the activity receives it.
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        return new CustomInputConnection(conn, true);
    }
}
