/*
 * A banner layout: a ViewPager filling the view, with a horizontal row of dot views pinned to its
 * bottom edge. Item views are collected in viewList by addViewItem; the inner adapter pages them
 * straight out of that list, and show() refreshes the adapter, rebuilds one oval dot per item and
 * jumps to page 0. Each page change from the pager recolours the dots through updateIndicator, so
 * only the dot at the current position is opaque white. Items must be added before show() is
 * called; clearViewItems empties both the list and the dot row.
 */
package com.torretor.imageindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner: a ViewPager of item views with a row of dot indicators at the bottom, the dot of the
 * current page highlighted. Add the items with {@link #addViewItem(View)}, then call
 * {@link #show()}.
 */
public class ImageIndicatorView extends RelativeLayout {

    private static final int DOT_SIZE_DP = 8;
    private static final int COLOR_DOT_SELECTED = Color.WHITE;
    /**
     * Half-transparent white (alpha 0x80 of 0xFF), used for the dots of pages not on screen.
     */
    private static final int COLOR_DOT_NORMAL = Color.argb(0x80, 0xFF, 0xFF, 0xFF);

    private final List<View> viewList = new ArrayList<View>();
    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void OnItemClick(View view, int position);
    }

    public ImageIndicatorView(Context context) {
        this(context, null);
    }

    public ImageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        indicatorLayout.setGravity(Gravity.CENTER);
        // The row is padded by one dot size on every side; at density 2.0 that is 16 px.
        int padding = dp(DOT_SIZE_DP);
        indicatorLayout.setPadding(padding, padding, padding, padding);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(indicatorLayout, indicatorParams);

        viewPager.setAdapter(new ItemPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }
        });
    }

    public void addViewItem(View view) {
        // The position is captured when the view is added, as the list size before adding: the
        // first item reports 0, the second 1, and after clearViewItems numbering starts again at
        // 0.
        final int position = viewList.size();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.OnItemClick(v, position);
                }
            }
        });
        viewList.add(view);
    }

    public void clearViewItems() {
        viewList.clear();
        viewPager.getAdapter().notifyDataSetChanged();
        indicatorLayout.removeAllViews();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Shows the items added so far from the first one, with one dot per item.
     */
    public void show() {
        // Notifying first makes the pager re-read getCount and getItemPosition before the dots are
        // rebuilt to match.
        viewPager.getAdapter().notifyDataSetChanged();
        indicatorLayout.removeAllViews();
        int size = dp(DOT_SIZE_DP);
        for (int i = 0; i < viewList.size(); i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            // Each dot gets its own drawable, so setColor in updateIndicator changes only that
            // dot; it has no colour until updateIndicator runs.
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Half a dot of margin on each side leaves one full dot width between neighbours.
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            indicatorLayout.addView(dot, params);
        }
        viewPager.setCurrentItem(0, false);
        // The new dots are coloured here directly rather than left to the page-change listener.
        updateIndicator(0);
    }

    private void updateIndicator(int position) {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            // The cast holds because show() gives every child a GradientDrawable background.
            GradientDrawable shape = (GradientDrawable) indicatorLayout.getChildAt(i).getBackground();
            shape.setColor(i == position ? COLOR_DOT_SELECTED : COLOR_DOT_NORMAL);
        }
    }

    private int dp(int value) {
        // The result is truncated: 8 dp at density 1.5 gives 12 px, at 0.75 gives 6 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class ItemPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, which instantiateItem returns as the key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view instance is attached each time, so an item view must not already have
            // another parent.
            View view = viewList.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Lets notifyDataSetChanged drop pages of cleared items.
            int index = viewList.indexOf(object);
            // POSITION_NONE makes the pager destroy a page whose view left viewList; a view still
            // present reports its current index.
            return index >= 0 ? index : POSITION_NONE;
        }
    }
}
