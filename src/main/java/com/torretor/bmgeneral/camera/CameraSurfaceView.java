/*
 * Camera preview surface that stays hidden until show is called. show registers this view for
 * surface callbacks, sizes it from the preview dimensions and makes it visible. Once the surface
 * reports a nonzero size, surfaceChanged asks the video manager to start the camera and preview on
 * this view. hide reverses these steps by zeroing the size, hiding the view and unregistering the
 * callback.
 */
package com.torretor.bmgeneral.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.video.IVideoManager;
import com.torretor.bmgeneral.R;
import com.torretor.common.util.log.LogUtils;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "Camera";
    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setVisibility(GONE);
    }

    public void show() {
        getHolder().addCallback(this);

        // The cast requires the parent to be a RelativeLayout; with any other parent it throws
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
        params.width  = (int) getContext().getResources().getDimension(R.dimen.camera_preview_width);
        params.height = (int)getContext().getResources().getDimension(R.dimen.camera_preview_height);
        setLayoutParams(params);

        setVisibility(VISIBLE);
    }

    public void hide() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width  = 0;
        params.height = 0;
        setLayoutParams(params);

        setVisibility(GONE);

        getHolder().removeCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtils.i(TAG, "Surface width =%d, height=%d", width, height);
        // Zero-sized surfaces are skipped, so the camera starts only on a surface with real
        // dimensions.
        if (width == 0 || height == 0) {
            return;
        }

        ManagerProxy.getManager(IVideoManager.class).startCameraAndPreview(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }
}
