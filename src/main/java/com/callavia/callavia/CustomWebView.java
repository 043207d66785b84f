/*
 * WebView whose measured width is fixed by the caller and whose drawing can be clipped to a
 * narrower strip. SetLockedWidth sets the width used on every measure pass, while SetMask and
 * SetDisableMask turn a left-anchored clip of customWidth on and off for both content and child
 * drawing.
 */
package com.callavia.callavia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView  {

    int   customWidth = 0;
    int   lockedWidth = 0;
    boolean bNeedClip = false;
    public CustomWebView(Context context) {
        super(context);
    }

    public void SetMask(int width)
    {
        customWidth = width;
        bNeedClip = true;
    }

    public void SetDisableMask()
    {
        bNeedClip = false;
    }

    public void SetLockedWidth(int width)
    {
        lockedWidth = width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Width comes only from lockedWidth, so SetLockedWidth must run before layout; super runs
        // first and its result is overwritten, keeping just the height from the spec.
        int        newWidthMeasure = lockedWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(newWidthMeasure, height);
    }




    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Reports a scroll change with identical old and new positions on each touch-down, so
            // scroll listeners fire without any movement.
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }


        return super.onTouchEvent(ev);
    }


    /**
     * Clipping here as well as in onDraw keeps child drawing outside the mask hidden too.
     */
    protected void dispatchDraw(Canvas canvas)
    {
        if (bNeedClip)
        {
            canvas.clipRect(0, 0, customWidth, this.getHeight());
        }
        super.dispatchDraw(canvas);
    }

    @Override protected void onDraw(Canvas canvas)
    {
        if (bNeedClip)
        {
            canvas.clipRect(0, 0, customWidth, this.getHeight());
        }
        super.onDraw(canvas);
    }
}
