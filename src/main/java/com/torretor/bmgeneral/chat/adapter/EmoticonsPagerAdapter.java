/*
 * Pages a list of emoticons, 12 per page, in a ViewPager, with each page a GridView backed by an
 * EmoticonsGridAdapter. Page adapters are cached in gridAdapters by position and reused when a
 * page view is recreated. The constructor registers a download listener with EventCenter, and each
 * finished emoticon file notifies every cached grid adapter so its cells retry loading. initData
 * replaces the emoticon list without notifying the pager.
 */
package com.torretor.bmgeneral.chat.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.torretor.bmcore.model.GifBean;
import com.torretor.bmcore.model.download.IDownloadEvent;
import com.torretor.bmgeneral.R;
import com.torretor.common.event.EventCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmoticonsPagerAdapter extends PagerAdapter {
    private static final int NO_OF_EMOTICONS_PER_PAGE = 12;
    FragmentActivity mActivity;
    /**
     * Starts empty, so getCount reports 0 pages until initData supplies the list.
     */
    private List<GifBean> emoticons = new ArrayList<GifBean>();
    EmoticonsGridAdapter.KeyClickListener mListener;
    /**
     * Keyed by page position; entries are added in instantiateItem and kept after destroyItem.
     */
    public Map<Integer, EmoticonsGridAdapter> gridAdapters;

    private IDownloadEvent downloadEvent = new IDownloadEvent() {

        @Override
        public void onDownloadEmotionMap(int mapId) {
        }

        @Override
        public void onDownloadEmotionFile(GifBean gb) {

            //refresh Adapter
            Collection<EmoticonsGridAdapter> adapters = gridAdapters.values();
            for (EmoticonsGridAdapter adapter : adapters){
                adapter.notifyDataSetChanged();
            }
        }
    };

    public EmoticonsPagerAdapter(FragmentActivity activity,

                                 EmoticonsGridAdapter.KeyClickListener listener) {
        mActivity = activity;
        mListener = listener;
        gridAdapters = new HashMap<Integer,EmoticonsGridAdapter>();
        // Registers downloadEvent with EventCenter, with this adapter given as the source.
        EventCenter.addListenerWithSource(this,downloadEvent);
    }

    public void initData(List<GifBean> emoticons){
        this.emoticons = emoticons;
    }

    @Override
    public int getCount() {
        // For example, 25 emoticons give ceil(25 / 12.0) = 3 pages.
        return (int) Math.ceil(emoticons.size()
                / (double) NO_OF_EMOTICONS_PER_PAGE);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        final View emoticonsGridView = mActivity.getLayoutInflater().inflate(
                R.layout.emoticons_grid, null);
        // With 25 emoticons, page 2 starts at index 24 and holds just 1 entry.
        int startItem = position * NO_OF_EMOTICONS_PER_PAGE;
        ArrayList<GifBean> offlineEmoticons = new ArrayList<>();
        for (int i = startItem; i < startItem + NO_OF_EMOTICONS_PER_PAGE
                && i < emoticons.size(); i++) {
            offlineEmoticons.add(emoticons.get(i));
        }
        GridView emoticonsGrid = (GridView) emoticonsGridView
                .findViewById(R.id.emoticons_grid);
        // A cached adapter is reused and the slice just built is dropped, so a page keeps the list
        // it was first created with even if initData later supplies a different one.
        EmoticonsGridAdapter emoticonsAdapter = gridAdapters.get(new Integer(position));

        if (emoticonsAdapter == null){
            emoticonsAdapter = new EmoticonsGridAdapter(
                    mActivity.getApplicationContext(), offlineEmoticons,
                    position, mListener);
        }

        emoticonsGrid.setAdapter(emoticonsAdapter);
        // Stores a newly built adapter, or stores the cached one again, under the page's position.
        gridAdapters.put(new Integer(position),emoticonsAdapter);
        ((ViewPager) container).addView(emoticonsGridView);
        // The inflated page view is also its key, which isViewFromObject compares by identity.
        return emoticonsGridView;
    }

    /**
     * Only the view is removed; the page's grid adapter stays in gridAdapters for reuse and
     * download refreshes.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

}
