/*
 * Manages text fields laid over a RelativeLayout for native code, addressed by integer ids.
 * CreateTextInput builds a CustomEditText hidden and off screen and stores it, with its style
 * data, under the next id. AddTextInput and RemoveTextInput attach or detach it,
 * UpdateTextInputPos shows and places it, and UpdateTextInputSize resizes it and rescales font and
 * corner radius from the stored data. Every call but GetText posts to mHandler or the UI thread,
 * so it takes effect later, in posting order.
 */
package com.callavia.callavia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class OFCTextInputs {
	
	private Context mContext;
	private RelativeLayout mOpenGLView;
	/**
	 * Bound to the looper of the thread that constructs this object, so construction must happen
	 * on a looper thread; posts run there in order.
	 */
	private Handler mHandler = new Handler();
	private HashMap<Integer, EditText> mTextInputs = new HashMap<Integer, EditText>();
	/**
	 * Per-input style data keyed id*100+1 for font scale, +2 for corner ratio and +3 for the
	 * background drawable; id 3 uses keys 301, 302 and 303.
	 */
	private HashMap<Integer, Object> mTextInputsData = new HashMap<Integer, Object>();
	/**
	 * Next id to assign; it advances inside the posted runnable, so ids start at 0, follow the
	 * order of CreateTextInput calls and are never reused.
	 */
	private int mTextInputId = 0;
	boolean	bSizeToChange = false;
	TextWatcher  textWatcher = null;



	private Runnable myRunnable;
	
	public OFCTextInputs (Context context, RelativeLayout openGLView) {
		mContext = context;
		mOpenGLView = openGLView;
	}
	
	public void CreateTextInput(final float r, final float g, final float b, final float a,
			                    final float bkr, final float bkg, final float bkb, final float bka,
			                    final float btr, final float btg, final float btb, final float btw, final float fsize, final float rs, final int alignment,
			                    final boolean secure, String fontname, final String text, final String placeholder,final String return_key, final String keyboardtype)
	{
		mHandler.post(new Runnable() {
			public void run() {
				System.out.println("CreateTextInput");
				RelativeLayout.LayoutParams textL = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textL.leftMargin = 0;
				textL.topMargin = 0;

				final EditText editText = new CustomEditText(OFCLib.activity);
				editText.setLayoutParams(textL);
				if (secure)
				{
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				else
				{
					if (keyboardtype.equals("Email"))
					{
						editText.setInputType(InputType.TYPE_CLASS_TEXT |
								InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
								InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					}
					else {
						editText.setInputType(InputType.TYPE_CLASS_TEXT);
					}
				}

				// Channels in 0..1 are scaled to 0..255 and truncated, e.g. r 0.5 gives 127.
				final int color  = Color.rgb((int)(r * 255.0), (int)(g * 255.0), (int)(b * 255.0));
				editText.setTextColor(color);

				switch(alignment) {
				case 0:
					editText.setGravity(Gravity.LEFT);
					break;
				case 1:
					editText.setGravity(Gravity.CENTER);
					break;
				case 2:
					editText.setGravity(Gravity.RIGHT);
					break;
				}


				if (return_key.equals("Next"))
				{
					editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
				else
				if (return_key.equals("Go"))
				{
					editText.setImeOptions(EditorInfo.IME_ACTION_GO);
				}
				else
				if (return_key.equals("Send"))
				{
					editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
				}
				else
				if (return_key.equals("Search"))
				{
					editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				}
				else
				if (return_key.equals("Done"))
				{
					editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
				else
				if (return_key.equals("Join"))
				{
					editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
			   // Copy of the id taken now, since the listeners fire after mTextInputId has moved
			   // on; the same value becomes the tag CustomEditText checks on Back.
			   final int textEditInputId = mTextInputId;
			  editText.setTag(mTextInputId);
				// A Next key keeps the default move to the next field instead of clearing focus
				// and notifying native code.
				if (!return_key.equals("Next")) {
					editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_GO) {

								editText.clearFocus();


								OFCLib.postnotificationwithint("NativeTextInputOnReturnKey", textEditInputId);

							}
							// Returning false lets the default editor action handling run as well.
							return false;
						}
					});
				}
				// Focus changes are what native code sees as keyboard show and hide, each tagged
				// with this input's id.
				editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus)
						{
							OFCLib.postnotificationwithint("NotificationKeyboardWillShow",textEditInputId);
						}
						else
						{
							OFCLib.postnotificationwithint("NotificationKeyboardWillHide",textEditInputId);
						}
					}
				});

				editText.setText(text);
				editText.setHint(placeholder);
				editText.setHintTextColor(color);
				// Initial size in sp from the raw scale; UpdateTextInputSize later replaces it
				// with a height-based size.
				editText.setTextSize(0.3f * fsize);
				mTextInputsData.put(mTextInputId * 100 + 1, fsize);
				mTextInputsData.put(mTextInputId * 100 + 2, rs);

				Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "data/fonts/" + fontname + ".ttf");
				editText.setTypeface(tf);
				int colorBg = Color.rgb((int)(bkr * 255.0), (int)(bkg * 255.0), (int)(bkb * 255.0));
				int colors[] = {colorBg, colorBg};
	            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
	            // Radius here is the raw rs; UpdateTextInputSize later treats rs as a fraction of
	            // height.
	            gd.setCornerRadius(rs);
	            gd.setShape(GradientDrawable.RECTANGLE);
	            gd.setAlpha((int)(bka * 255.0));
	            int colorBorder = Color.rgb((int)(btr * 255.0), (int)(btg * 255.0), (int)(btb * 255.0));
	            gd.setStroke((int)btw,  colorBorder);
	            mTextInputsData.put(mTextInputId * 100 + 3, gd);
				editText.setBackgroundDrawable(gd);
				// Parked far off screen and GONE, so nothing shows until UpdateTextInputPos makes
				// it visible at a real position.
				editText.setX(10000);
				editText.setY(10000);
				editText.setVisibility(View.GONE);
				editText.requestLayout();

				mTextInputs.put(mTextInputId, editText);
				mTextInputId++;
			}
		});
	}
			
	/**
	 * Drops the field and its three style entries; it does not detach a field that is still added,
	 * which RemoveTextInput does.
	 */
	public void DestroyTextInput(final int id)
	{
		mHandler.post(new Runnable() {
			public void run() {	
				EditText edit = mTextInputs.get(id);
				if (edit != null)
				{
					mTextInputs.remove(id);
					mTextInputsData.remove(id * 100 + 1);
					mTextInputsData.remove(id * 100 + 2);
					mTextInputsData.remove(id * 100 + 3);
				}
			}
		});
	}
		
	public void AddTextInput(final int id)
	{
		// Runs at once when already on the UI thread, unlike mHandler posts, so a field whose
		// CreateTextInput is still queued is not yet in the map and the call does nothing.
		OFCLib.activity.runOnUiThread(new Runnable() {
			public void run() {	
				EditText edit = mTextInputs.get(id);

				if (edit != null){
					mOpenGLView.addView(edit);
					edit.requestLayout();
					mOpenGLView.requestLayout();
				}
			}
		});
	}
	
	public void RemoveTextInput(final int id)
	{
		OFCLib.activity.runOnUiThread(new Runnable() {
			public void run() {	
				EditText edit = mTextInputs.get(id);
				if (edit != null){
					mOpenGLView.removeView(edit);
				}
			}
		});
	}
	
	public String GetText(int id)
	{
		// Read directly on the calling thread; an unknown or not-yet-created id yields an empty
		// string.
		EditText edit = mTextInputs.get(id);
		if (edit != null)
		{
			return edit.getText().toString();
		}
		return "";
	}
	
	public void SetText(final int id, final String text)
	{
		mHandler.post(new Runnable() {
			public void run() {	
				EditText edit = mTextInputs.get(id);
				if (edit != null)
				{
					edit.setText(text);
				}				
			}
		});
	}
	
	public void SetPlaceHolder(final int id, final String text)
	{
		mHandler.post(new Runnable() {
			public void run() {	
				EditText edit = mTextInputs.get(id);
				if (edit != null)
				{
					edit.setHint(text);
				}				
			}
		});
	}
	
	public void UpdateTextInputPos(final int id, final int x, final int y)
	{
		// Calls made before app_loaded is true are dropped, not deferred, leaving the field hidden
		// until a later call.
		if (OFCLib.app_loaded)
		OFCLib.activity.runOnUiThread(new Runnable() {
			public void run() {	
				EditText edit = mTextInputs.get(id);
				if (edit != null)
				{
					edit.setVisibility(View.VISIBLE);
					edit.setX(x);
					edit.setY(y);
					edit.requestLayout();				
				}				
			}
		});
	}
	
	public void UpdateTextInputSize(final int id, final int w, final int h)
	{
		mHandler.post(new Runnable() {
			public void run() {	
				EditText edit = mTextInputs.get(id);
				if (edit != null)
				{					         
					// Margins are kept from the old params while the width and height are
					// replaced.
					RelativeLayout.LayoutParams currentLayoutParam = (RelativeLayout.LayoutParams)edit.getLayoutParams();
					RelativeLayout.LayoutParams textL = new RelativeLayout.LayoutParams(w, h);
					textL.leftMargin = currentLayoutParam.leftMargin;
					textL.topMargin = currentLayoutParam.topMargin;
					edit.setLayoutParams(textL);								
																
					final float fsize = (Float)mTextInputsData.get(id * 100 + 1);
					final float rs = (Float)mTextInputsData.get(id * 100 + 2);

					GradientDrawable gd = (GradientDrawable)mTextInputsData.get(id * 100 + 3);
					// Radius scales with height, e.g. rs 0.5 and h 80 give 40.
					gd.setCornerRadius(h * rs);
					edit.setBackgroundDrawable(gd);
					
					DisplayMetrics outMetrics = new DisplayMetrics ();
					OFCLib.activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
					// Font size becomes h*fsize/density in dip; with fsize 0.5, density 2 and h 80
					// that is 20 dip.
					float sp = fsize / outMetrics.density;
					
					edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, h * sp);
					mOpenGLView.requestLayout();	
				}				
			}
		});			
	}
	
	public void  ChangeTextInputAlpha(final int id, float a)
	{
		// Alpha in 0..1 becomes 0..255, e.g. 0.5 gives 127; the flat colour replaces the rounded
		// background until UpdateTextInputSize sets the stored drawable again.
		final int alpha = (int)(a * 255.0);
		mHandler.post(new Runnable() {
			public void run() {	
				EditText edit = mTextInputs.get(id);
				if (edit != null)
				{
					edit.setBackgroundColor(Color.argb(alpha, 1, 1, 1)); 
				}				
			}
		});						
	}
}
