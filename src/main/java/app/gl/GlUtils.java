package app.gl;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import app.media.MediaUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Static helpers that turn GLSL text into a GLES 2.0 program. Every GL step reports failure by
 * returning 0 rather than throwing, so callers must check for 0.
 */
public class GlUtils {
    /**
     * 从Res目录下获取着色器 并编译为GLES
     * 根据顶点着色程序和片段着色程序构建程序
     */
    public static int createProgramFromResources(Context context, int vertexShaderResId, int fragmentShaderResId) {
        // Both resources are read before any GL call, so a missing resource throws before any
        // shader object is created.
        return createProgram(readRawResource(context, vertexShaderResId), readRawResource(context, fragmentShaderResId));
    }
    /**
     * 根据顶点着色器文本 构建顶点着色程序
     */
    public static int compileVertexShader(String shaderCodeFromSdcardOrAssets) {
        return compileShader(GLES20.GL_VERTEX_SHADER, shaderCodeFromSdcardOrAssets);
    }

    /**
     * 根据顶点着色器文本 构建顶点着色程序
     * 根据片段着色器文本 构建片段着色程序
     * 根据顶点着色程序和片段着色程序构建程序
     */
    public static int createProgram(String vertexShaderCodeFromSdcardOrAssets, String fragmentShaderCodeFromSdcardOrAssets) {
        // Arguments run left to right, so the vertex shader compiles first. A 0 from either
        // compile is passed on to linkProgram unchanged.
        return linkProgram(compileVertexShader(vertexShaderCodeFromSdcardOrAssets), compileFragmentShader(fragmentShaderCodeFromSdcardOrAssets));
    }

    /**
     * 根据片段着色器文本 构建片段着色程序
     */
    public static int compileFragmentShader(String shaderCodeFromSdcardOrAssets) {
        return compileShader(GLES20.GL_FRAGMENT_SHADER, shaderCodeFromSdcardOrAssets);
    }

    // Helper functions
    // 辅助函数

    /**
     * 将着色器源码转换为OpenGL ES 2.0可以接受的数据类型，然后编译着色器源码
     *
     * @param shaderType   着色器类型 必须为GL_VERTEX_SHADER或GL_FRAGMENT_SHADER
     * @param shaderSource 着色器源代码
     */
    private static int compileShader(final int shaderType, final String shaderSource) {
        // 创建新的着色器对象 返回与之关联的非0整数值
        // 当创建失败时 返回0
        int shaderHandle = GLES20.glCreateShader(shaderType);
        // 0 is never a valid shader name, so it doubles as the error value returned to callers.
        if (shaderHandle == 0) {
            MediaUtils.log("[compileShader] Could not create new shader.");
            return 0;
        }

        // 将着色器源码上传到shader中
        GLES20.glShaderSource(shaderHandle, shaderSource);
        // 编译着色器源码
        GLES20.glCompileShader(shaderHandle);

        // 获取编译状况。
        final int[] compileStatus = new int[1];
        // glCompileShader reports nothing itself; the outcome is only known from
        // GL_COMPILE_STATUS.
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // 将结果打印出来
        MediaUtils.log("[compileShader] Results of compiling source:\n" + shaderSource + "\n:" + GLES20.glGetShaderInfoLog(shaderHandle));

        // 如果编译失败 则删除着色器
        if (compileStatus[0] == 0) {
            // The info log was read above, before this delete drops the failed shader object.
            GLES20.glDeleteShader(shaderHandle);
            MediaUtils.log("[compileShader] Compilation of shader failed.");
            return 0;
        }
        // 编译成功后 返回着色器句柄
        return shaderHandle;
    }


    /**
     * 将顶点着色器和片段着色器链接到一个着色器程序中
     * 创建新的程序对象并将其放置到某个句柄中
     * 将顶点着色器附着到程序中
     * 将片段着色器附着到程序中
     * 链接程序对象
     *
     * @param vertexShaderHandle   顶点着色器的句柄
     * @param fragmentShaderHandle 片段着色器的句柄
     * @return 返回程序的句柄
     */
    public static int linkProgram(final int vertexShaderHandle, final int fragmentShaderHandle) {
        // 创建程序对象 返回用于引用它的正数值 即程序的句柄
        // 如果创建失败 则返回0
        int programHandle = GLES20.glCreateProgram();

        if (programHandle == 0) {
            MediaUtils.log("[linkProgram] Could not create new program.");
            return 0;
        }

        // 将顶点着色器附着到程序中
        GLES20.glAttachShader(programHandle, vertexShaderHandle);

        // 将片段着色器附着到程序中
        GLES20.glAttachShader(programHandle, fragmentShaderHandle);

        // 将两个着色器链接到程序
        GLES20.glLinkProgram(programHandle);
        // The program keeps what it linked; the shaders are freed once it is deleted.
        GLES20.glDeleteShader(vertexShaderHandle);
        GLES20.glDeleteShader(fragmentShaderHandle);

        // Get the link status.
        final int[] linkStatus = new int[1];
        // glLinkProgram does not report failure directly, so GL_LINK_STATUS has to be queried.
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

        // Print the program info log to the Android log output.
        // 将结果打印出来
        MediaUtils.log("[linkProgram] Results of linking program:\n" + GLES20.glGetProgramInfoLog(programHandle));

        // Verify the link status.
        if (linkStatus[0] == 0) {
            // 程序链接失败 则删除程序
            GLES20.glDeleteProgram(programHandle);
            // The failed program is deleted above so no GL object is left behind for a 0 return.
            MediaUtils.log("[linkProgram] Linking of program failed.");
            return 0;
        }

        // 程序链接成功后 返回程序的句柄
        return programHandle;
    }

    /**
     * 从Res目录下获取着色器文本
     * @param context 上下文
     * @param resId 着色器在Res中的ID
     * @return 返回着色器的文本内容
     */
    public static String readRawResource(Context context, int resId) {
        // Lines are joined again with '\n', so "\r\n" endings become "\n" and the text always ends
        // in a newline.
        StringBuilder body = new StringBuilder();
        try {
            InputStream inputStream = context.getResources().openRawResource(resId);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String nextLine;
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
            bufferedReader.close();
        } catch (IOException e) {
            // Checked failures become unchecked, so createProgramFromResources needs no throws
            // clause.
            throw new RuntimeException(
                    "[readTextFileFromResource] Could not open resource: " + resId, e);
        } catch (Resources.NotFoundException nfe) {
            throw new RuntimeException("[readTextFileFromResource] Resource not found: " + resId, nfe);
        }

        return body.toString();
    }

}
