/*
 * Splits a palette into ViewPager pages of up to 18 color swatches, in the same way as
 * ColorsPagerAdapter. It needs only a plain Context, using LayoutInflater.from for inflation. Each
 * page is a GridView over its own slice and its own ColorsGridAdapter. The inflated page view is
 * both added to the container and returned as the key, which isViewFromObject compares by identity
 * and destroyItem removes.
 */
package com.torretor.bmgeneral.chat.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torretor.bmgeneral.R;

import java.util.ArrayList;

public class ColorsPagerWindowAdapter extends PagerAdapter {
    private static final int NO_OF_COLORS_PER_PAGE = 18;
    Context context;
    ArrayList<String> colorsList;
    ColorsGridAdapter.SettingColorsListener mListener;

    public ColorsPagerWindowAdapter(Context context,
                                    ArrayList<String> colorsList,
                                    ColorsGridAdapter.SettingColorsListener listener) {
        this.context = context;
        this.colorsList = colorsList;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        // Rounds up using floating-point division. Exactly 18 colors give 1 page, 19 give 2, and
        // an empty palette gives 0.
        return (int) Math.ceil(colorsList.size()
                / (double) NO_OF_COLORS_PER_PAGE);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View colorsGridView = LayoutInflater.from(context).inflate(
                R.layout.color_grid, null);
        // Page 1 covers indices 18 to 35; the size check below stops early on a short last page.
        int startItem = position * NO_OF_COLORS_PER_PAGE;
        ArrayList<String> offlineColors = new ArrayList<String>();
        for (int i = startItem; i < startItem + NO_OF_COLORS_PER_PAGE
                && i < colorsList.size(); i++) {
            offlineColors.add(colorsList.get(i));
        }
        GridView colorsGrid = (GridView) colorsGridView
                .findViewById(R.id.colors_grid);
        // Each page gets a fresh grid adapter built on the application context; the page position
        // is passed through but nothing here reads it back.
        ColorsGridAdapter colorsAdapter = new ColorsGridAdapter(
                context.getApplicationContext(), offlineColors, position,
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
