package com.nortetec.play;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

/**
 * Draws an RGB_565 bitmap, filled by whoever calls prepareBitmap, as one texture on a full-screen
 * quad. bitmapLock guards bitmap between the GL thread and the thread that allocates or releases
 * it.
 */
public class SoftRenderer {
    private int height;
    private FloatBuffer texCoordBuffer;
    private int[] textureIds;
    private FloatBuffer vertexBuffer;
    private int width;
    private final float[] vertices = {1.0f, -1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f};
    private final float[] texCoords = {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
    private int program = 0;
    private int positionHandle = 0;
    private int texCoordHandle = 0;
    private int textureHandle = 0;
    private SWViewDisplay display = null;
    private Bitmap bitmap = null;
    private byte[] bitmapLock = new byte[0];
    /**
     * Set when a wider-than-tall bitmap is allocated. It is volatile because it is written off the
     * GL thread and read in render, which rebuilds the program there.
     */
    private volatile boolean dirty = false;

    public SoftRenderer(SWViewDisplay display) {
        this.display = display;
    }

    /**
     * By default the shader turns the quad 90 degrees, (x, y) to (-y, x). The portrait flag or a
     * bitmap wider than tall selects the identity matrix.
     */
    public void setPortrait(boolean portrait) {
        if (this.program != 0) {
            GLES20.glDeleteProgram(this.program);
            this.program = 0;
        }
        String vertexShaderCode = "attribute vec4 aPosition;\nattribute vec2 aTexCoord;\nvarying   vec2 vTexCoord;\nvoid main()\n{\nmat4 RotationMatrix = mat4( 0.0, 1.0, 0.0, 0.0,\n                                 -1.0, 0.0, 0.0, 0.0,\n                                 0.0,  0.0, 1.0, 0.0,\n                                 0.0,  0.0, 0.0, 1.0 );\nvTexCoord   = vec2(aTexCoord.x,1.0 - aTexCoord.y);\ngl_Position = RotationMatrix * aPosition;\n}\n";
        if (portrait) {
            vertexShaderCode = "attribute vec4 aPosition;\nattribute vec2 aTexCoord;\nvarying   vec2 vTexCoord;\nvoid main()\n{\nmat4 RotationMatrix = mat4( 1.0,  0.0, 0.0, 0.0,\n                                 0.0, 1.0, 0.0, 0.0,\n                                 0.0,  0.0, 1.0, 0.0,\n                                 0.0,  0.0, 0.0, 1.0 );\nvTexCoord   = vec2(aTexCoord.x,1.0 - aTexCoord.y);\ngl_Position = RotationMatrix * aPosition;\n}\n";
        }
        if (this.width > this.height) {
            vertexShaderCode = "attribute vec4 aPosition;\nattribute vec2 aTexCoord;\nvarying   vec2 vTexCoord;\nvoid main()\n{\nmat4 RotationMatrix = mat4( 1.0,  0.0, 0.0, 0.0,\n                                 0.0, 1.0, 0.0, 0.0,\n                                 0.0,  0.0, 1.0, 0.0,\n                                 0.0,  0.0, 0.0, 1.0 );\nvTexCoord   = vec2(aTexCoord.x,1.0 - aTexCoord.y);\ngl_Position = RotationMatrix * aPosition;\n}\n";
        }
        String fragmentShaderCode = "precision mediump float;\nvarying  vec2 vTexCoord;\nuniform  sampler2D rgbaTexture;\nvoid main(){\ngl_FragColor = texture2D(rgbaTexture,vTexCoord);\n}\n";
        this.vertexBuffer = GlUtil.createFloatBuffer(this.vertices);
        this.texCoordBuffer = GlUtil.createFloatBuffer(this.texCoords);
        this.program = GlUtil.createProgram(vertexShaderCode, fragmentShaderCode);
        if (this.program > 0) {
            this.positionHandle = GLES20.glGetAttribLocation(this.program, "aPosition");
            this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "aTexCoord");
            this.textureHandle = GLES20.glGetUniformLocation(this.program, "rgbaTexture");
            this.textureIds = new int[1];
            GLES20.glGenTextures(this.textureIds.length, this.textureIds, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
            // Clamp to edge: ES 2.0 leaves a repeating non-power-of-two texture incomplete.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
    }

    public void render() {
        if (this.dirty) {
            // Rebuilt with the flag false; a wider-than-tall bitmap still gets the identity shader
            // through the size check.
            setPortrait(false);
            this.dirty = false;
        }
        if (this.bitmap != null && this.display != null) {
            GLES20.glUseProgram(this.program);
            GLES20.glEnableVertexAttribArray(this.positionHandle);
            GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
            GLES20.glEnableVertexAttribArray(this.texCoordHandle);
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
            synchronized (this.bitmapLock) {
                // Pixels are uploaded only when the display lock returns a non-negative value;
                // otherwise this frame draws nothing. release() may have run since the check above.
                if (this.display != null && this.bitmap != null && this.display.lockRenderer() >= 0) {
                    // GLUtils takes format and type from the bitmap, here RGB_565.
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.bitmap, 0);
                    this.display.unlockRenderer();
                    GLES20.glUniform1i(this.textureHandle, 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                }
            }
            GLES20.glDisableVertexAttribArray(this.texCoordHandle);
            GLES20.glDisableVertexAttribArray(this.positionHandle);
        }
    }

    /**
     * The old bitmap is recycled and replaced under the lock, so render never uploads a recycled
     * bitmap. At 2 bytes per pixel, 1280x720 takes 1,843,200 bytes.
     */
    Bitmap prepareBitmap(int width, int height) {
        this.width = width;
        this.height = height;
        if (width > height) {
            this.dirty = true;
        }
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        synchronized (this.bitmapLock) {
            releaseBitmap(this.bitmap);
            this.bitmap = b;
        }
        return b;
    }

    void releaseBitmap(Bitmap bmp) {
        if (bmp != null) {
            bmp.recycle();
        }
    }

    /**
     * Clearing display under the lock makes later draws skip. The GL program is not deleted here.
     */
    public void release() {
        synchronized (this.bitmapLock) {
            this.display = null;
            releaseBitmap(this.bitmap);
            this.bitmap = null;
        }
    }
}
