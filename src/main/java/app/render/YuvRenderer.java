/*
 * Hands every GLSurfaceView renderer callback to the shared FFMpegPlayer instance. Creation calls
 * initSurface, size changes pass the new width and height to resizeSurface, and each frame calls
 * drawFrame.
 */
package app.render;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.module.videoplayer.ffmpeg.FFMpegPlayer;

import app.media.MediaUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YuvRenderer implements GLSurfaceView.Renderer
{
    private FFMpegPlayer player = null;

    public YuvRenderer(Context context)
    {
        super();
        // Fetched once; all three callbacks run on the GL thread and use this same instance.
        player= FFMpegPlayer.getInstance();
    }

    //当view的宽高发生变化的时候调用
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        MediaUtils.log("[RendererYUVtoJNIGL][onSurfaceChanged] WIDTH = "+width+", HEIGHT = "+height);
        player.resizeSurface(width, height);
    }
    @Override
    public void onDrawFrame(GL10 gl10)
    {
        player.drawFrame();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig)
    {
        player.initSurface();

    }
}
