/*
 * Draws planar YUV video frames on a GLSurfaceView through a GLProgram. A producer first calls
 * update(w, h), which fits the drawing quad to the screen's aspect ratio and sizes the three plane
 * buffers. It then passes each frame to update(y, u, v), which copies the planes and asks the
 * surface to render. onDrawFrame uploads the planes as textures and draws them. Copying,
 * reallocating and drawing all lock on this renderer, so a frame is never read while it is being
 * written.
 */
package com.torretor.bmgeneral.camera;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.torretor.common.util.log.LogUtils;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer
{
    private static final String TAG = "GLFrameRenderer";

    private GLProgram prog = new GLProgram(0);
    private GLSurfaceView mTargetSurface;
    private ByteBuffer  yPlane;
    private ByteBuffer  uPlane;
    private ByteBuffer  vPlane;
    /**
     * Screen size given to the constructor, used only to compute the quad's aspect ratio.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Current frame size; the plane buffers are reallocated only when update(w, h) changes it.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    public GLFrameRenderer(GLSurfaceView surface,int w,int h){
        mTargetSurface = surface;
        mScreenWidth = w;
        mScreenHeight = h;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogUtils.d(TAG, "GLFrameRenderer :: onSurfaceCreated");
        // The guard prevents a rebuild if onSurfaceCreated runs again while the program is already
        // built.
        if (!prog.isProgramBuilt()) {
            prog.buildProgram();
            LogUtils.d(TAG, "GLFrameRenderer :: buildProgram done");
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogUtils.d(TAG, "GLFrameRenderer :: onSurfaceChanged");

        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (this)
        {
            // Nothing is drawn until update(w, h) has allocated the planes.
            if (yPlane != null) {
                // reset position, have to be done
                yPlane.position(0);
                uPlane.position(0);
                vPlane.position(0);
                // put in update(y, u, v) leaves each position at the end of the copied data, so
                // without the reset above the textures would be read from that offset instead of
                // the start.
                prog.buildTextures(yPlane, uPlane, vPlane, mVideoWidth, mVideoHeight);

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                prog.drawFrame();
            }
        }
    }

    public void update(int w, int h) {
        LogUtils.d(TAG, "INIT E");
        if (w > 0 && h > 0) {
            if (mScreenWidth > 0 && mScreenHeight > 0) {
                // Both ratios are height over width. For example, a 1080x1920 screen gives 1.778
                // and a 640x480 video gives 0.75. The screen ratio is larger, so the last branch
                // runs with 0.75 / 1.778 ≈ 0.42: the quad spans the full width and covers only
                // 0.42 of the half-height above and below the centre.
                final float stangle = mScreenHeight * 1.0f / mScreenWidth;
                final float vtangle = h * 1.0f / w;
                // This is an exact float comparison; ratios that differ only by rounding fall into
                // a scaled branch, which then yields a factor close to 1.
                if (stangle == vtangle) {
                    prog.createBuffers(GLProgram.squareVertices);
                } else if (stangle < vtangle) {// narrow the quad horizontally to keep the video's aspect ratio
                    float percenth = stangle /vtangle;
                    float[] vertices = {
                            -percenth, -1.0f,
                            percenth, -1.0f,
                            -percenth, 1.0f,
                            percenth, 1.0f,
                    };
                    prog.createBuffers(vertices);
                } else {// narrow the quad vertically to keep the video's aspect ratio
                    float percenth = vtangle /stangle;
                    float[] vertices = {
                            -1.0f, -percenth,
                            1.0f, -percenth,
                            -1.0f, percenth,
                            1.0f, percenth,
                    };
                    prog.createBuffers(vertices);
                }
            }

            if (w != mVideoWidth || h != mVideoHeight) {
                // One luma byte per pixel and a quarter of that for each chroma plane, as in 4:2:0
                // sampling. A 640x480 frame gives 307200 bytes for Y and 76800 each for U and V.
                final int yarraySize = w * h;
                final int uvarraySize = yarraySize/4;
                synchronized (this) {
                    this.mVideoWidth = w;
                    this.mVideoHeight = h;
                    yPlane = ByteBuffer.allocate(yarraySize);
                    uPlane = ByteBuffer.allocate(uvarraySize);
                    vPlane = ByteBuffer.allocate(uvarraySize);
                }
            }
        }
        LogUtils.d(TAG, "INIT X");
    }

    /**
     * Requires update(w, h) to have run with positive sizes, since the planes are null before
     * that. Arrays longer than the planes make put throw BufferOverflowException.
     */
    public void update(byte[] y, byte[] u, byte[] v) {
        synchronized (this)
        {
            yPlane.clear();
            uPlane.clear();
            vPlane.clear();
            yPlane.put(y, 0, y.length);
            uPlane.put(u, 0, u.length);
            vPlane.put(v, 0, v.length);
        }
        // request to render
        mTargetSurface.requestRender();
    }

    /**
     * Only logs the value it receives.
     */
    public void updateState(int val) {
        LogUtils.d(TAG, "updateState E = " + val);
        LogUtils.d(TAG, "updateState X");
    }
}
