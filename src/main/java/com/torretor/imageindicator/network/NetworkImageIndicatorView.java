/*
 * Fills the inherited indicator view with one image item per URL, each loading its picture through
 * the image loader from NetworkApp and replacing any items the view held before.
 */
package com.torretor.imageindicator.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.http.WebImageView;
import com.torretor.imageindicator.ImageIndicatorView;
import com.torretor.imageindicator.R;

import java.util.List;

public class NetworkImageIndicatorView extends ImageIndicatorView {

	public NetworkImageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageIndicatorView(Context context) {
		super(context);
	}

	/**
	 * A null list throws before anything changes. An empty list leaves the view cleared with no
	 * items. Items are added in list order.
	 */
	public void setupLayoutByImageUrl(List<String> urls) {
		if (urls == null) {
			throw new NullPointerException();
		}

		// Clearing first makes repeated calls rebuild the items instead of appending to them.
		clearViewItems();

		int len = urls.size();

		if (len > 0) {
			for (int k = 0; k < len; k++) {
				WebImageView mImageView = new WebImageView(getContext());
				mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				mImageView.setDefaultImageResId(R.drawable.banner1);
				mImageView.setImageUrl(urls.get(k),
						NetworkApp.getImageLoader());

				addViewItem(mImageView);
			}
		}
	}
}
