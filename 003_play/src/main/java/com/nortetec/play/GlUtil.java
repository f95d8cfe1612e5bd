/*
 * Static GLES20 helpers: direct buffers for vertex and index data, shader compiling and program
 * linking with cleanup on every failure path, an aspect-fitting viewport, and error logging.
 * createProgram calls loadShader twice and deletes the vertex shader if the fragment one fails.
 * After linking it deletes both shader handles, whether the link succeeded or not. Failures are
 * logged and returned as 0, never thrown.
 */
package com.nortetec.play;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * GLES20 helpers for the renderers. Every call that touches GL needs a current context, so these
 * run on the GL thread.
 */
public final class GlUtil {
    private static final String TAG = "GlUtil-j";

    private GlUtil() {
    }

    /**
     * Direct buffers in native byte order, as glVertexAttribPointer needs, positioned at 0.
     */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float; for example, 8 coordinates take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        // put advances the position; resetting it to 0 lets GL read from the first element.
        buffer.position(0);
        return buffer;
    }

    public static ShortBuffer createShortBuffer(short[] values) {
        // Two bytes per short, with the same direct native-order layout and rewind as the float
        // buffer.
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * Returns the linked program, or 0 when a shader does not compile or the program does not link.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        // glCreateProgram returns 0 on failure. In that case nothing is linked, and 0 is returned
        // once the shaders are deleted.
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // The info log is read before glDeleteProgram, since it cannot be queried once the
            // program is gone.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // The program keeps the shaders it needs; these handles are no longer used.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile reports status 0. The log is fetched first because deleting the shader
        // discards it.
        if (compiled[0] == 0) {
            Log.e(TAG, "compile shader " + type + " failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Without keepRatio the viewport is the given rectangle. With it, the video size is fitted
     * inside the rectangle and centred, e.g. 1280x720 video in 1080x1920 gives 1080x607 at y 656.
     */
    public static void setViewport(int x, int y, int width, int height, boolean keepRatio, int videoWidth, int videoHeight) {
        // A zero or negative video size skips fitting and uses the full rectangle.
        if (keepRatio && videoWidth > 0 && videoHeight > 0) {
            // The smaller scale makes the whole video fit. In the 1280x720 in 1080x1920 case,
            // 1080/1280 = 0.84375 and 1920/720 is about 2.67, so 0.84375 is used and the height is
            // 607.5.
            float scale = Math.min(width / (float) videoWidth, height / (float) videoHeight);
            // The int cast truncates, so 607.5 becomes 607, and a one-pixel gap can appear at an
            // edge.
            int fitWidth = (int) (videoWidth * scale);
            int fitHeight = (int) (videoHeight * scale);
            // Integer halving centres the picture and rounds the offset down, e.g. (1920 - 607) /
            // 2 = 656.
            x += (width - fitWidth) / 2;
            y += (height - fitHeight) / 2;
            width = fitWidth;
            height = fitHeight;
        }
        GLES20.glViewport(x, y, width, height);
    }

    /**
     * Logs any pending GL error with the operation that came before it.
     */
    public static void checkGlError(String op) {
        // glGetError returns and clears one error flag per call, so other pending errors are left
        // for later checks.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
