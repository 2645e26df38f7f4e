package com.android.http;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Stand-in for com.android.http.WebImageView, the ImageView of a Volley-based HTTP helper
 * library that no package registry serves. The banner uses it as a Volley NetworkImageView
 * (setDefaultImageResId, setImageUrl(String, ImageLoader)), so this hands all the work on to
 * {@link NetworkImageView}.
 */
public class WebImageView extends NetworkImageView {

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
