/*
 * Draws an animated GifDrawable inline in text and keeps it animating. The span registers itself
 * as the drawable's callback, so each new frame invalidates the host view and the drawable's frame
 * tasks are posted on a main-thread handler.
 */
package com.torretor.common.widget.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.DynamicDrawableSpan;
import android.view.View;

import pl.droidsonroids.gif.GifDrawable;

public class GifDrawableSpan extends DynamicDrawableSpan implements Drawable.Callback {

    private GifDrawable gifDrawable;
    private View view;
    private Handler handler;

    public GifDrawableSpan(GifDrawable gif, View view) {
        super();
        gifDrawable = gif;
        // These intrinsic-size bounds serve as the drawn area, as the span size that
        // DynamicDrawableSpan reads through getDrawable, and as the rectangle invalidated on each
        // frame.
        gifDrawable.setBounds(0, 0, gifDrawable.getIntrinsicWidth(), gifDrawable.getIntrinsicHeight());
        this.view = view;
        handler = new Handler(Looper.getMainLooper());
        gifDrawable.setCallback(this);
    }

    @Override
    public GifDrawable getDrawable() {
        return gifDrawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        GifDrawable drawable = getDrawable();
        canvas.save();

        // Aligns the image bottom with the line bottom: bottom 100 and image height 40 give transY
        // 60; with baseline alignment and descent 8 it becomes 52.
        int transY = bottom - drawable.getBounds().bottom;

        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        }

        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (who != null) {
            Rect dirty = who.getBounds();
            final int scrollX = view.getScrollX();
            final int scrollY = view.getScrollY();

            // View.invalidate subtracts the scroll offset itself, so adding it here cancels that
            // out.
            view.invalidate(dirty.left + scrollX, dirty.top + scrollY, dirty.right + scrollX, dirty.bottom + scrollY);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (what != null) {
            // "when" is an absolute uptime; convert it to a delay
            long delay = when - SystemClock.uptimeMillis();
            // A time already passed gives a negative delay, which the handler treats as zero and
            // runs as soon as possible.
            handler.postDelayed(what, delay);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (what != null) {
            // Removes every pending posting of that runnable from this handler.
            handler.removeCallbacks(what);
        }
    }
}
