/*
 * Splits a palette of color strings into ViewPager pages of up to 18 swatches. Each page is a
 * GridView backed by a new ColorsGridAdapter over that page's slice of the palette.
 * instantiateItem inflates the page, adds it to the container and returns the view itself as the
 * page key. isViewFromObject matches keys by identity, and destroyItem removes the same view.
 */
package com.torretor.bmgeneral.chat.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torretor.bmgeneral.R;

import java.util.ArrayList;

public class ColorsPagerAdapter extends PagerAdapter {
    private static final int NO_OF_COLORS_PER_PAGE = 18;
    FragmentActivity mActivity;
    ArrayList<String> colorsList;
    ColorsGridAdapter.SettingColorsListener mListener;

    public ColorsPagerAdapter(FragmentActivity activity,
                              ArrayList<String> colorsList,
                              ColorsGridAdapter.SettingColorsListener listener) {
        mActivity = activity;
        this.colorsList = colorsList;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        // The cast to double prevents integer division before rounding up. For example, 40 colors
        // give ceil(2.22) = 3 pages, and an empty list gives 0.
        return (int) Math.ceil(colorsList.size()
                / (double) NO_OF_COLORS_PER_PAGE);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View colorsGridView = mActivity.getLayoutInflater().inflate(
                R.layout.color_grid, null);
        // With 40 colors, page 2 starts at index 36, and the size check ends the loop after 4
        // entries.
        int startItem = position * NO_OF_COLORS_PER_PAGE;
        ArrayList<String> offlineColors = new ArrayList<>();
        for (int i = startItem; i < startItem + NO_OF_COLORS_PER_PAGE
                && i < colorsList.size(); i++) {
            offlineColors.add(colorsList.get(i));
        }
        GridView colorsGrid = (GridView) colorsGridView
                .findViewById(R.id.colors_grid);
        // The application context is passed, so the grid adapter holds no reference to the
        // activity.
        ColorsGridAdapter colorsAdapter = new ColorsGridAdapter(
                mActivity.getApplicationContext(), offlineColors, position,
                mListener);
        colorsGrid.setAdapter(colorsAdapter);
        container.addView(colorsGridView);
        return colorsGridView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
