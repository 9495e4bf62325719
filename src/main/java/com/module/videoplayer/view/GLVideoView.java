package com.module.videoplayer.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.module.videoplayer.ffmpeg.FFMpegPlayer;

import app.callback.SurfaceListener;
import app.render.SurfaceRenderer;
import app.render.YuvRenderer;
import app.worker.RendererThread;

/**
 * The video surface. Render type 1001 draws MediaPlayer's frames through SurfaceRenderer, which
 * hands its Surface to the SurfaceListener; 1002 draws FFMpegPlayer's frames through YuvRenderer,
 * with a RendererThread asking for a render while the view is attached.
 */
public class GLVideoView extends GLSurfaceView {
    public static final int RENDER_TYPE_SURFACE = 1001;
    public static final int RENDER_TYPE_YUV = 1002;

    /** How often the software decoder's frames are drawn. */
    private static final int YUV_RENDER_INTERVAL_MS = 33;
    /** Degrees the 360 view turns for a drag of one dp. */
    private static final float DEGREES_PER_DP = 0.25f;

    private final int renderType;
    private SurfaceRenderer surfaceRenderer;
    private RendererThread rendererThread;
    private float density = 1f;
    private int displayWidth;
    private int displayHeight;
    private float lastTouchX;
    private float lastTouchY;

    public GLVideoView(Context context, SurfaceListener listener, int renderType) {
        super(context);
        this.renderType = renderType;
        setEGLContextClientVersion(2);
        if (renderType == RENDER_TYPE_YUV) {
            setRenderer(new YuvRenderer(context));
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        } else {
            surfaceRenderer = new SurfaceRenderer(context, listener);
            setRenderer(surfaceRenderer);
            setRenderMode(RENDERMODE_CONTINUOUSLY);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (renderType == RENDER_TYPE_YUV && rendererThread == null) {
            rendererThread = new RendererThread(FFMpegPlayer.getInstance(), this, YUV_RENDER_INTERVAL_MS);
            rendererThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rendererThread != null) {
            rendererThread.requestStop();
            rendererThread = null;
        }
        super.onDetachedFromWindow();
    }

    public void setMirror(boolean mirror) {
        if (surfaceRenderer != null) surfaceRenderer.setFlipped(mirror);
    }

    public void setRotate(float rotate) {
        if (surfaceRenderer != null) surfaceRenderer.setRotation(rotate);
    }

    public void setScaleFactor(float scale) {
        if (surfaceRenderer != null) surfaceRenderer.setScale(scale);
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /** Takes the size the video is drawn at; call after setRotate and setDisplaySize. */
    public void setVideoSize(int width, int height) {
        if (surfaceRenderer != null) surfaceRenderer.updateScale(width, height, displayWidth, displayHeight);
    }

    public void setDensity(float density) {
        this.density = density;
    }

    /** The player's plane, 360 and 3D modes are the renderer's display modes. */
    public void setGLPlayMode(int playMode) {
        if (surfaceRenderer != null) surfaceRenderer.setDisplayMode(playMode);
    }

    /** A drag turns the 360 view: sideways for the yaw, up and down for the pitch. */
    public void handleTouchEvent(MotionEvent event) {
        if (surfaceRenderer == null) return;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            surfaceRenderer.yawAngle += (event.getX() - lastTouchX) / density * DEGREES_PER_DP;
            surfaceRenderer.pitchOffset += (event.getY() - lastTouchY) / density * DEGREES_PER_DP;
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
    }
}
