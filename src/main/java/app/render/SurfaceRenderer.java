/*
 * Draws video frames that a producer writes into a SurfaceTexture onto a GLSurfaceView, using one
 * external OES texture and one shader program. onSurfaceCreated builds the program, the texture
 * and the SurfaceTexture, then passes a Surface wrapping it to the listener. onFrameAvailable
 * marks each new frame under the object lock, and onDrawFrame latches that frame with
 * updateTexImage before drawing. The flat modes draw a full-screen quad whose texture coordinates
 * pick the whole frame or one half of it, shaped by rotation, flip, scale and the size matrix from
 * updateScale. VR mode instead draws the frame on the inside of a sphere, steered by the public
 * yaw and pitch fields and the projection from onSurfaceChanged.
 */
package app.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.Surface;

import app.callback.SurfaceListener;
import app.gl.GlUtils;
import app.media.MediaUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kr.co.erin.videoplayer.R;

/**
 * Renderer callbacks run on the GL thread, but onFrameAvailable may arrive on another thread, so
 * the frame flag is only touched under this object's monitor.
 */
public class SurfaceRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Values accepted by setDisplayMode; VR alone switches to the sphere, while the other three
     * only choose which texture coordinate buffer the quad uses.
     */
    private static final int DISPLAY_MODE_NORMAL = 1100;
    private static final int DISPLAY_MODE_VR = 1101;
    private static final int DISPLAY_MODE_3D_SBS_HALF = 1102;
    private static final int DISPLAY_MODE_3D_TAB_HALF = 1103;

    private final Context context;
    /**
     * Corners of the whole clip-space square in the order top-left, bottom-left, bottom-right,
     * top-right, which quadIndices 0 to 3 draw as a triangle fan.
     */
    private float[] quadVertices = new float[]
    {
        -1, 1, 0,
        -1, -1, 0,
        1, -1, 0,
        1, 1, 0
    };
    private short quadIndices[] =new short[]
    {
        0, 1, 2, 3
    };
    /**
     * One s,t pair per quad corner in the same order, so t = 0 lands on the top edge and the whole
     * frame fills the quad.
     */
    private float[] fullTexCoords = new float[]
    {
        0f, 0f,
        0f, 1f,
        1f, 1f,
        1f, 0f
    };

    /**
     * Same corners, but s stops at 0.5, so only the left half of a side-by-side frame is stretched
     * over the full quad.
     */
    private float[] leftTexCoords = new float[]
    {
            0f, 0f,
            0f, 1f,
            0.5f, 1f,
            0.5f, 0f
    };

    /**
     * Same corners, but t stops at 0.5, so only the half of a top-and-bottom frame with t from 0
     * to 0.5 fills the quad.
     */
    private float[] topTexCoords = new float[]
    {
        0f, 0f,
        0f, 0.5f,
        1f, 0.5f,
        1f, 0f
    };
    /**
     * Copy of quadVertices filled in the constructor; the vertex buffer is built from this copy.
     */
    private float quadVertexArray[] =new float[12];

    private FloatBuffer quadVertexBuffer;

    private FloatBuffer fullTexCoordBuffer;
    private FloatBuffer leftTexCoordBuffer;
    private FloatBuffer topTexCoordBuffer;

    private ShortBuffer quadIndexBuffer;

    /**
     * Created in onSurfaceCreated around textureId and replaced whenever the GL context is created
     * again.
     */
    private SurfaceTexture surfaceTexture;
    private SurfaceListener surfaceListener;

    /**
     * Shader locations looked up in onSurfaceCreated; they belong to the current program only.
     */
    private int uMatrixLocation;
    private int uTextureUnitLocation;

    /**
     * Camera at z = -0.5 looking at the origin with +Y up; the VR path rebuilds it every frame to
     * apply the pitch offset.
     */
    private float[] mViewMatrix =new float[16];
    private float[] rotationMatrix =new float[16];

    /**
     * Per-frame scratch matrix holding the scale and mirror factors, reset to identity before each
     * use.
     */
    private float[] mtx=new float[16];
    /**
     * Final matrix uploaded to u_Matrix on each frame.
     */
    private float[] mMatrix=new float[16];

    /**
     * Aspect correction from updateScale; it stays identity until that method is called.
     */
    private float[] sizeMatrix=new float[16];

    private int program;
    private int textureId;

    private int aPositionLocation;
    private int aFrameLocation;
    /**
     * Guarded by this object's monitor: set by onFrameAvailable, and cleared after each
     * updateTexImage attempt and on surface creation.
     */
    private boolean frameAvailable =false;

    private int m_display_mode=DISPLAY_MODE_NORMAL;

    private float m_scale = 1.0f;

    /**
     * Rotation of the flat quad about Z in degrees; the flip and size code treat only exactly -90
     * and 90 as quarter turns.
     */
    private float m_rotate =0.0f;

    private float sphereVertices[];
    private float sphereTexCoords[];
    private short sphereIndices[];
    private int sphereIndexCount;
    private FloatBuffer sphereVertexBuffer;
    private FloatBuffer sphereTexCoordBuffer;
    private ShortBuffer sphereIndexBuffer;
    /**
     * Vertical look-at target for VR, derived on each frame from pitchOffset and offsetBase.
     */
    private float offsetY=0;
    /**
     * Added to the yaw before the sphere rotation, which shifts the longitude that faces the
     * camera.
     */
    public float angleOffset=0;
    /**
     * Added to pitchOffset before it is scaled into offsetY.
     */
    public float offsetBase=0;
    private boolean m_flip = false;

    /**
     * Perspective projection set in onSurfaceChanged and used only by the VR path.
     */
    private float[] projectionMatrix = new float[16];
    /**
     * Volatile, so values written on another thread are seen by the GL thread without locking.
     */
    public volatile float yawAngle = 0.0f;
    public volatile float pitchOffset = 0.0f;

    /**
     * Builds every client-side buffer once, since none of them depend on the GL context. With 39
     * by 39 divisions the sphere has 40 × 40 = 1600 vertices and 39 × 39 × 6 = 9126 indices, and
     * the largest index is 1599.
     */
    public SurfaceRenderer(Context context, SurfaceListener surfaceListener)
    {
        this.context = context;
        for(int i=0; i<quadVertices.length; ++i)
        {
            quadVertexArray[i]=quadVertices[i];
        }
        this.quadVertexBuffer = createFloatBuffer(quadVertexArray);
        this.fullTexCoordBuffer = createFloatBuffer(fullTexCoords);
        this.leftTexCoordBuffer = createFloatBuffer(leftTexCoords);
        this.topTexCoordBuffer = createFloatBuffer(topTexCoords);
        this.quadIndexBuffer = createShortBuffer(quadIndices);

        buildSphere(1.0f, 39, 39);
        sphereVertexBuffer = createFloatBuffer(sphereVertices);
        sphereTexCoordBuffer = createFloatBuffer(sphereTexCoords);
        sphereIndexBuffer = createShortBuffer(sphereIndices);

        Matrix.setIdentityM(mMatrix, 0);

        Matrix.setIdentityM(rotationMatrix,0);
        Matrix.setIdentityM(sizeMatrix,0);

        Matrix.setLookAtM(mViewMatrix, 0,   0.0f, 0f, -0.5f,  0f,  0F,  0F,  0F, 1.0f, 0.0f);

        this.surfaceListener = surfaceListener;
    }
    public void setSurfaceListener(SurfaceListener surfaceListener)
    {
        this.surfaceListener = surfaceListener;
    }
    public void setScale(float scale)
    {
        this.m_scale = scale;
    }
    /**
     * Latches at most one pending frame, then draws either the quad or the sphere with the current
     * settings, and finally unbinds everything. A failed updateTexImage ends the call before any
     * clearing or drawing. The finally block still clears the flag, so the failing frame is not
     * retried.
     */
    @Override
    public void onDrawFrame(GL10 ignored)
    {
        // Uses the same monitor as the synchronized onFrameAvailable, so no new frame can be
        // flagged between the check and the reset.
        synchronized (this)
        {
            if (frameAvailable)
            {
                try
                {
                    // Copies the newest producer frame into textureId. This must run on the GL
                    // thread that owns the texture, which is why it happens here and not in
                    // onFrameAvailable.
                    surfaceTexture.updateTexImage();
                }

                catch (Exception e)
                {
                    return;
                }

                finally
                {
                    frameAvailable =false;
                }
            }
        }

        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        // Depth is cleared as well because the VR path enables depth testing.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(program);
        checkGlError("[onDrawFrame] glUseProgram");
        // Any mode value other than VR, including an unknown one, takes the flat quad path.
        if(m_display_mode!=DISPLAY_MODE_VR)
        {
            // position
            quadVertexBuffer.position(0);
            // A stride of 12 bytes is three floats per vertex.
            GLES20.glVertexAttribPointer(aPositionLocation, 3/* Size */,GLES20.GL_FLOAT, false, 12, quadVertexBuffer);
            checkGlError("[onDrawFrame] [glVertexAttribPointer] A_POSITION");
            GLES20.glEnableVertexAttribArray(aPositionLocation);
            checkGlError("[onDrawFrame] [glEnableVertexAttribArray] A_POSITION");

            // frame
            if (m_display_mode == DISPLAY_MODE_NORMAL)
            {
                fullTexCoordBuffer.position(0);
                // A stride of 8 bytes is two floats per vertex.
                GLES20.glVertexAttribPointer(aFrameLocation, 2/* Size */,GLES20.GL_FLOAT, false, 8,fullTexCoordBuffer);
            }
            else if(m_display_mode == DISPLAY_MODE_3D_SBS_HALF)
            {
                leftTexCoordBuffer.position(0);
                GLES20.glVertexAttribPointer(aFrameLocation, 2/* Size */, GLES20.GL_FLOAT, false, 8, leftTexCoordBuffer);
            }
            else if(m_display_mode ==DISPLAY_MODE_3D_TAB_HALF)
            {
                topTexCoordBuffer.position(0);
                GLES20.glVertexAttribPointer(aFrameLocation, 2/* Size */,GLES20.GL_FLOAT, false, 8, topTexCoordBuffer);
            }

            GLES20.glEnableVertexAttribArray(aFrameLocation);
            // set matrix
            Matrix.setIdentityM(mMatrix, 0);
            // Rotates about Z only, so the quad stays in the screen plane.
            Matrix.setRotateM(mMatrix, 0, m_rotate, 0f, 0f, 1f);
            Matrix.setIdentityM(mtx, 0);
            // Mirroring is applied before the rotation, in video axes. At ±90 the video Y axis
            // lies along screen X, so Y is negated to keep the mirror horizontal on screen. With
            // rotate 90, corner (0, 1) becomes (0, -1) and then (1, 0), where unflipped it ends at
            // (-1, 0).
            if (m_flip) {
                if (m_rotate == -90 || m_rotate == 90)
                {
                    mtx[0] = m_scale;
                    mtx[5] = -1 * m_scale;
                }
                else
                {
                    mtx[0] = -1 * m_scale;
                    mtx[5] = m_scale;
                }
            } else {
                mtx[0] = m_scale;
                mtx[5] = m_scale;
            }
            // The final matrix is rotateZ(m_rotate) × scale/flip × sizeMatrix, so the correction
            // from updateScale is applied first, in unrotated video axes.
            Matrix.multiplyMM(mtx, 0, mtx, 0, sizeMatrix, 0);
            Matrix.multiplyMM(mMatrix, 0, mMatrix, 0, mtx, 0);
            // texturing
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // SurfaceTexture images need the external OES target; unit 0 matches the value given
            // to u_TextureUnit.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            // bind texture uniform
            GLES20.glUniform1i(uTextureUnitLocation, 0);
            // bind matrix
            GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mMatrix, 0);

            // draw
            GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, quadIndices.length, GLES20.GL_UNSIGNED_SHORT, quadIndexBuffer);
        }
        else
        {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST); // 깊이 테스트 활성화
            // GL_LESS keeps the nearer fragment wherever the sphere overlaps itself.
            GLES20.glDepthFunc(GLES20.GL_LESS);
            // Position
            sphereVertexBuffer.position(0);
            // A stride of 3 × 4 bytes is one x, y, z float triple per sphere vertex.
            GLES20.glVertexAttribPointer(aPositionLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, sphereVertexBuffer);
            checkGlError("[onDrawFrame] [glVertexAttribPointer] A_POSITION");
            GLES20.glEnableVertexAttribArray(aPositionLocation);
            checkGlError("[onDrawFrame] [glEnableVertexAttribArray] A_POSITION");

            // frame
            sphereTexCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(aFrameLocation, 2/* Size */, GLES20.GL_FLOAT, false, 8, sphereTexCoordBuffer);
            GLES20.glEnableVertexAttribArray(aFrameLocation);
            // set matrix

            Matrix.setIdentityM(mMatrix, 0);

            // Both matrices are reset on each frame, so yaw and scale are rebuilt from the fields
            // and never accumulate.
            Matrix.setIdentityM(rotationMatrix, 0);
            Matrix.setIdentityM(mtx, 0);

            // Pitch is scaled by 0.01 and clamped to ±0.5. For example, pitchOffset 30 with
            // offsetBase 10 gives 0.4, while a sum of 80 gives 0.8, which is clamped to 0.5.
            offsetY = (pitchOffset+offsetBase) * 0.01f;
            if(offsetY > 0.5)
            {
                offsetY=0.5f;
            }
            if(offsetY < -0.5)
            {
                offsetY=-0.5f;
            }

            // Only the look-at target moves up or down by offsetY; the eye stays at z = -0.5,
            // inside the unit sphere.
            Matrix.setLookAtM(mViewMatrix, 0,   0f, 0f, -0.5f,  0f,  offsetY,  0F,  0F, 1.0f, 0.0f);

            // Java % keeps the sign of the dividend, so the result lies between -360 and 360.
            // yawAngle 0 with no offset gives 90, and yawAngle 200 gives -110.
            float yawRv = (-yawAngle + 90.0f + angleOffset) % 360;

            Matrix.rotateM(rotationMatrix, 0, -yawRv, 0f, 1f, 0f);
            // Unflipped, X is negated; flipped, X stays positive. Y and Z get the plain scale.
            if (m_flip)
            {
                mtx[0] = m_scale;
            }
            else
            {
                mtx[0] = -1 * m_scale;
            }

            mtx[10] = mtx[5] = m_scale;

            // Scale and mirror come first in model space, then the yaw about Y.
            Matrix.multiplyMM(rotationMatrix, 0, rotationMatrix, 0, mtx, 0);
            Matrix.multiplyMM(mMatrix, 0, mViewMatrix, 0, rotationMatrix, 0);

            // Projection is applied last, giving projection × view × model. This relies on
            // onSurfaceChanged having filled projectionMatrix, which GLSurfaceView calls before
            // the first draw.
            Matrix.multiplyMM(mMatrix, 0, projectionMatrix, 0, mMatrix, 0);
            // texturing
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            // bind texture uniform
            GLES20.glUniform1i(uTextureUnitLocation, 0);
            // bind matrix
            GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mMatrix, 0);

            // draw
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, sphereIndexCount, GLES20.GL_UNSIGNED_SHORT, sphereIndexBuffer);
        }
        // Cleanup shared by both paths, so no attribute array, texture or program stays bound
        // after the frame.
        GLES20.glDisableVertexAttribArray(aPositionLocation);
        GLES20.glDisableVertexAttribArray(aFrameLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
        // Blocks until all submitted GL commands have finished before the frame returns.
        GLES20.glFinish();
    }
    /**
     * May run on a thread other than the GL thread, so it only records that a frame is waiting;
     * onDrawFrame consumes the flag.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        frameAvailable =true;
    }

    /**
     * Runs after creation and on each resize. The projection uses a 45 degree vertical field of
     * view and the view's aspect ratio; for example, 1080 × 1920 gives 0.5625. The near and far
     * planes sit at 0.1 and 10, so the unit sphere, seen from 0.5 inside it, stays in range.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        GLES20.glViewport(0, 0, width, height);
        MediaUtils.log("[onSurfaceChanged] WIDTH = "+width+", HEIGHT = "+height);

        Matrix.perspectiveM(projectionMatrix, 0, 45.0f, (float) width / height, 0.1f, 10.0f);
    }

    /**
     * Runs on the GL thread when the context is first made and again after it is lost, so every GL
     * object is created here. A program of 0 logs any pending GL errors and returns without a
     * texture or surface; a missing attribute or uniform throws. The texture must exist before the
     * SurfaceTexture is built around it, and the listener receives a new Surface each time.
     */
    @Override
    public void onSurfaceCreated(GL10 ignored, EGLConfig config)
    {
        program =GlUtils.createProgramFromResources(context, R.raw.quad_vertex_shader,R.raw.quad_fragment_shader);
        if(program == 0)
        {
            checkGlError("[glGetAttribLocation] PROGRAM QUAD");
            return;
        }
        aPositionLocation =GLES20.glGetAttribLocation(program, "a_Position");
        checkGlError("[glGetAttribLocation] A_POSITION");
        if (aPositionLocation== -1)
        {
            throw new RuntimeException("Could not get attribute location for A_POSITION");
        }

        aFrameLocation =GLES20.glGetAttribLocation(program, "a_Frame");
        checkGlError("[glGetAttribLocation] A_FRAME");
        if (aFrameLocation== -1)
        {
            throw new RuntimeException("Could not get attribute location for A_FRAME");
        }

        uMatrixLocation =GLES20.glGetUniformLocation(program, "u_Matrix");
        checkGlError("[glGetUniformLocation] U_MATRIX");
        if (uMatrixLocation== -1)
        {
            throw new RuntimeException("Could not get uniform location for U_MATRIX");
        }

        uTextureUnitLocation =GLES20.glGetUniformLocation(program, "u_TextureUnit");
        checkGlError("[glGetUniformLocation] U_TEXTURE_UNIT");
        if (uTextureUnitLocation== -1)
        {
            throw new RuntimeException("Could not get uniform location for U_TEXTURE_UNIT");
        }

        // This also leaves the new texture bound on unit 0.
        textureId =createTexture(GLES20.GL_TEXTURE0);

        // A surface created again replaces the one made for the lost context, which is released.
        if (surfaceTexture!=null)
        {
            surfaceTexture.release();
        }
        surfaceTexture =new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);

        // Frames that a producer renders into this Surface arrive in textureId and trigger
        // onFrameAvailable.
        Surface surface =new Surface(surfaceTexture);
        // If no listener is set at this point, the surface is never handed out; calling
        // setSurfaceListener afterwards does not pass it on.
        if (surfaceListener!=null)
        {
            surfaceListener.onSurfaceReady(surface);
        }

        // Drops any flag left from the previous surface; the lock is needed because
        // onFrameAvailable may write the flag concurrently.
        synchronized (this)
        {
            frameAvailable =false;
        }
    }

    /**
     * Generates one texture name and configures it as an external OES texture on the given unit.
     * The unit is a GL enum such as GL_TEXTURE0, not an index. Returns 0, the value of GL_FALSE,
     * when no name was produced. External textures have no mipmaps and accept only clamp-to-edge
     * wrapping, hence these parameters.
     */
    private static int createTexture(int textureUnit)
    {
        int[] textures =new int[1];
        GLES20.glGenTextures(1, textures, 0);

        if (textures[0]== GLES20.GL_FALSE)
        {
            MediaUtils.log("[loadTexture] Could not generate a new OpenGL texture object.");
            return GLES20.GL_FALSE;
        }

        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);

        // Set filtering
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        return textures[0];
    }

    /**
     * Fills sizeMatrix with the ratio of video size to display size. For example, 1920×1080 video
     * on a 1080×1920 display gives 1.78 and 0.5625. At ±90 the factors are swapped because the quad
     * is rotated after scaling, so setRotation must be called before this for the swap to apply.
     */
    public void updateScale( int width, int height, int display_width, int display_height)
    {
        MediaUtils.log("[size] width = "+width+", height = "+height+", display_width = "+display_width+", display_height = "+display_height+", m_rotate = "+m_rotate);

        float scale_w = (float)width/(float)display_width;
        float scale_h = (float)height/(float)display_height;

        MediaUtils.log("[size] scale_w = "+scale_w+", scale_h = "+scale_h);
        // Reset first, so repeated calls replace the correction and never compound it.
        Matrix.setIdentityM(sizeMatrix, 0);
        // A zero video width or height leaves sizeMatrix as identity.
        if(scale_w !=0.0f && scale_h != 0.0f)
        {
            // An exact comparison, matching onDrawFrame, so only -90 and 90 swap the factors.
            if(m_rotate==-90.0f || m_rotate==90.0f)
                Matrix.scaleM(sizeMatrix, 0, scale_h, scale_w, 1.0f);
            else
                Matrix.scaleM(sizeMatrix, 0, scale_w, scale_h, 1.0f);
        }
    }
    /**
     * Expects one of the DISPLAY_MODE values; the next onDrawFrame reads it.
     */
    public void setDisplayMode(int display_mode)
    {
        m_display_mode = display_mode;
    }
    /**
     * Degrees about Z for the flat quad path; the VR path ignores it. Call this before updateScale
     * when the size correction depends on it.
     */
    public void setRotation(float rotate)
    {
        this.m_rotate  = rotate;
    }
    /**
     * In flat modes this mirrors the image horizontally on screen; in VR it decides the sign of
     * the model X scale.
     */
    public void setFlipped(boolean flip)
    {
        this.m_flip  = flip;
    }
    /**
     * glGetError reports and clears one error per call, so the loop drains every pending error and
     * logs each one; it never throws.
     */
    private void checkGlError(String op)
    {
        int error =-1;
        while ((error= GLES20.glGetError())!= GLES20.GL_NO_ERROR)
        {

            MediaUtils.logError("[checkGlError] " + op+ ": glError "+ error);
        }
    }

    /**
     * GL reads client-side arrays from native memory, so the buffer must be direct and in native
     * byte order, at 4 bytes per float. Position is reset to 0 so reads start at the first
     * element.
     */
    private FloatBuffer createFloatBuffer(float[] array)
    {
        ByteBuffer bbPos =ByteBuffer.allocateDirect(array.length* 4);
        bbPos.order(ByteOrder.nativeOrder());

        FloatBuffer buffer =bbPos.asFloatBuffer();
        buffer.put(array);
        buffer.position(0);

        return buffer;
    }

    /**
     * Works like createFloatBuffer, at 2 bytes per short.
     */
    private ShortBuffer createShortBuffer(short[] array)
    {
        ByteBuffer bbPos =ByteBuffer.allocateDirect(array.length* 2);
        bbPos.order(ByteOrder.nativeOrder());

        ShortBuffer buffer =bbPos.asShortBuffer();
        buffer.put(array);
        buffer.position(0);

        return buffer;
    }

    /**
     * Builds a sphere grid in which vertex (lat, lon) sits at index lat × (longitudes + 1) + lon.
     * Theta runs from 0 at the +Y pole to π at -Y, and phi goes once round the Y axis. Column lon
     * = longitudes repeats column 0 in position but has s = 0 where column 0 has s = 1, so the
     * texture wraps without a jump. Texture coordinates are linear in lon and lat, an
     * equirectangular layout.
     */
    private void buildSphere(float radius, int latitudes, int longitudes) {
        // 1. 정점 수 계산
        int vertexCount = (longitudes + 1) * (latitudes + 1);
        int vertexIndex = 0;

        // 2. 총 필요한 인덱스 수 계산
        // 각 사각형은 두 개의 삼각형으로 구성되므로 6개의 인덱스 필요
        sphereIndexCount = (latitudes * longitudes * 6);

        // 3. 배열 크기 동적 할당
        sphereVertices = new float[vertexCount * 3];
        sphereTexCoords = new float[vertexCount * 2];
        // Indices are stored as shorts but read as GL_UNSIGNED_SHORT, so vertexCount may not
        // exceed 65536.
        sphereIndices = new short[sphereIndexCount];
        int texCoordIndex = 0;

        // 4. 정점 및 텍스처 좌표 계산
        for (int lat = 0; lat <= latitudes; ++lat) {
            for (int lon = 0; lon <= longitudes; ++lon) {
                double theta = lat * Math.PI / latitudes;
                double phi = lon * 2 * Math.PI / longitudes;

                float sinTheta = (float) Math.sin(theta);
                float cosTheta = (float) Math.cos(theta);
                float sinPhi = (float) Math.sin(phi);
                float cosPhi = (float) Math.cos(phi);

                float x = cosPhi * sinTheta;
                float y = cosTheta;
                float z = sinPhi * sinTheta;

                sphereVertices[vertexIndex++] = x * radius;
                sphereVertices[vertexIndex++] = y * radius;
                sphereVertices[vertexIndex++] = z * radius;

                // 텍스처 좌표 계산 (s 좌표는 뒤집어서 사용)
                sphereTexCoords[texCoordIndex++] = 1.0f - (float) lon / longitudes;
                // t is 0 at the +Y pole and 1 at the -Y pole.
                sphereTexCoords[texCoordIndex++] = (float) lat / latitudes;
            }
        }

        // 5. 인덱스 계산
        int index = 0;
        for (int lat = 0; lat < latitudes; lat++) {
            for (int lon = 0; lon < longitudes; lon++) {
                // 각 사각형의 정점 인덱스 계산
                int p1 = lon * (latitudes + 1) + lat;
                int p2 = p1 + (latitudes + 1);

                // 첫 번째 삼각형: p2, p1, p2 + 1
                // 두 번째 삼각형: p1, p1 + 1, p2 + 1
                sphereIndices[index++] = (short) p2;
                sphereIndices[index++] = (short) p1;
                sphereIndices[index++] = (short) (p2 + 1);

                sphereIndices[index++] = (short) p1;
                sphereIndices[index++] = (short) (p1 + 1);
                sphereIndices[index++] = (short) (p2 + 1);
            }
        }
    }

}
