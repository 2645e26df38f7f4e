/*
 * Shows one page of GIF emoticons in a grid, with each cell a GifImageView loaded from the bean's
 * file path. When the file cannot be opened, the bean is stamped with this page number and passed
 * to the gif manager for download. EmoticonsPagerAdapter listens for finished downloads and calls
 * notifyDataSetChanged on its page adapters, so getView runs again and retries the load. Tapping a
 * cell reports the bean's origin string to a KeyClickListener.
 */
package com.torretor.bmgeneral.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.gif.IGifManager;
import com.torretor.bmcore.model.GifBean;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.chat.ChattingActivity;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class EmoticonsGridAdapter extends BaseAdapter {
    private ArrayList<GifBean> gifBeans;
    Context mContext;
    private int pageNumber;

    /**
     * Receives the origin string of the tapped emoticon.
     */
    public interface KeyClickListener {
        void keyClickedIndex(final String key);
    }

    KeyClickListener mListener;

    public EmoticonsGridAdapter(Context context, ArrayList<GifBean> gifBeans,
                                int pageNumber, KeyClickListener listener) {
        mContext = context;
        this.gifBeans = gifBeans;
        this.pageNumber = pageNumber;
        mListener = listener;
    }

    /**
     * display each item in GridView
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.emoticons_item, null);
        }

        // The cell height is 8/75 of ChattingActivity.screenHeight. Multiplying before dividing
        // keeps precision in integer math: 1920 * 8 / 75 = 204, while 1920 / 75 * 8 would give
        // 200. If screenHeight is still 0, the cells get zero height.
        int height = ChattingActivity.screenHeight * 8 / 75;
        LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,height);

        GifImageView imageView = (GifImageView) convertView.findViewById(R.id.item);
        imageView.setLayoutParams(parmas);
        GifBean item = gifBeans.get(position);
        // If the file cannot be opened, the drawable is cleared (a recycled cell may hold another
        // emoticon). The page number is stamped on the bean and a download is requested, and the
        // download event later refreshes the grids.
        try {
            // A new GifDrawable is decoded from the file each time the cell is bound, including
            // after each download refresh.
            GifDrawable gifdrawable = new GifDrawable(item.getFilePath());
            imageView.setImageDrawable(gifdrawable);
        } catch (IOException e) {
            imageView.setImageDrawable(null);


            //set page number
            item.setPageNumber(pageNumber);
            //download function
            ManagerProxy.getManager(IGifManager.class).downloadEmotionFile(item);

        }

        // The key is captured in a final local, and the click listener is replaced on every bind,
        // so a recycled cell always reports the emoticon it currently shows.
        final String key = item.getOrigin();
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.keyClickedIndex(key);

            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        return gifBeans.size();
    }

    @Override
    public GifBean getItem(int position) {
        return gifBeans.get(position);
    }

    /**
     * The page this grid was created for; it is the same value stamped onto beans that need
     * downloading.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
