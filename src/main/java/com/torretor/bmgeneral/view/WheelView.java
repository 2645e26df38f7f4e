package com.torretor.bmgeneral.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: a ScrollView of text rows showing 2 * offset + 1 rows, the middle one
 * being the selection. The list is padded with offset empty rows at both ends, so the index
 * reported to {@link OnWheelViewListener#onSelected(int, String)} is the padded index (raw index +
 * offset), while {@link #setSelectedIndex(int)} takes the raw list index.
 */
public class WheelView extends ScrollView {

    private static final int ITEM_HEIGHT_DP = 40;
    private static final int COLOR_SELECTED = Color.rgb(0x21, 0x21, 0x21);
    private static final int COLOR_NORMAL = Color.rgb(0xBD, 0xBD, 0xBD);

    /**
     * Selection callback; a class with an empty method so callers override only what they need.
     */
    public static class OnWheelViewListener {
        public void onSelected(int selectedIndex, String item) {
        }
    }

    private LinearLayout container;
    private List<String> items = new ArrayList<String>();
    private int offset = 1;
    private int itemHeight;
    /** Padded index of the middle row. */
    private int selectedIndex;
    private OnWheelViewListener onWheelViewListener;
    private int lastScrollY;

    /** Polls until the fling has stopped, then snaps to the nearest row and reports it. */
    private final Runnable scrollStopChecker = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() != lastScrollY) {
                lastScrollY = getScrollY();
                postDelayed(this, 50);
                return;
            }
            int index = Math.round(getScrollY() / (float) itemHeight);
            smoothScrollTo(0, index * itemHeight);
            select(index + offset);
            if (onWheelViewListener != null) {
                onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        itemHeight = (int) (ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
    }

    /**
     * Number of rows shown above and below the selection. Call before {@link #setItems(List)}.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setItems(List<String> list) {
        items.clear();
        for (int i = 0; i < offset; i++) {
            items.add("");
        }
        items.addAll(list);
        for (int i = 0; i < offset; i++) {
            items.add("");
        }
        container.removeAllViews();
        for (String item : items) {
            TextView tv = new TextView(getContext());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setText(item);
            container.addView(tv);
        }
        select(offset);
        requestLayout();
    }

    /**
     * @param index raw index into the list given to {@link #setItems(List)}
     */
    public void setSelectedIndex(final int index) {
        select(index + offset);
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, index * itemHeight);
            }
        });
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        onWheelViewListener = listener;
    }

    private void select(int paddedIndex) {
        selectedIndex = paddedIndex;
        for (int i = 0; i < container.getChildCount(); i++) {
            ((TextView) container.getChildAt(i)).setTextColor(i == paddedIndex ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always exactly 2 * offset + 1 rows high.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            lastScrollY = getScrollY();
            removeCallbacks(scrollStopChecker);
            postDelayed(scrollStopChecker, 50);
        }
        return super.onTouchEvent(ev);
    }
}
