/*
 * Shows one page of color strings as a grid of swatches. Each string is turned into a color
 * through ColorsUtils, and a tapped swatch reports its string to a SettingColorsListener. The two
 * color pager adapters create one instance per page and pass in only that page's slice of the full
 * palette.
 */
package com.torretor.bmgeneral.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torretor.bmgeneral.R;
import com.torretor.common.util.ColorsUtils;

import java.util.ArrayList;

public class ColorsGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> colors;
    private int pageNumber;

    /**
     * Receives the color string of the tapped swatch exactly as it is stored in the list.
     */
    public interface SettingColorsListener {
        void settingColorsIndex(String key);
    }

    /**
     * Must not be null, because the click handler calls it without a check.
     */
    SettingColorsListener mListener;

    public ColorsGridAdapter(Context context, ArrayList<String> colors,
                             int pageNumber, SettingColorsListener listener) {
        this.context = context;
        this.colors = colors;
        this.pageNumber = pageNumber;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public String getItem(int position) {
        return colors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.color_item, null);
        }
        int color = ColorsUtils.getColor(getItem(position));
        ImageView imageView = (ImageView) convertView
                .findViewById(R.id.img_color_item);
        imageView.setBackgroundColor(color);
        // A new listener is attached on every bind, replacing the old one, so a recycled view
        // reports its current position and not the one it was first built for.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position indexes this page's slice, not the full palette passed to the
                // pager.
                mListener.settingColorsIndex(colors.get(position));
            }
        });
        return convertView;
    }

}
