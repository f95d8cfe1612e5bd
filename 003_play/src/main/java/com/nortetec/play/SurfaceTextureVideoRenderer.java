/*
 * Draws video frames that arrive through a SurfaceTexture bound to an external OES texture, as two
 * triangles over the display viewport. getSurfaceTexture creates the texture and the
 * SurfaceTexture, which needs a current GL context. handleFormat records the decoded size and,
 * below API 30, scales texture coordinates to crop padding. onDraw latches the newest frame and
 * draws once a size is known, building the program lazily and rebuilding it after onSizeChanged or
 * when Util reports a changed video. onRelease queues program deletion and SurfaceTexture release
 * onto the GL thread.
 */
package com.nortetec.play;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.nortetec.play.log.MCILog;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SurfaceTextureVideoRenderer extends DisplayRenderer {
    private int videoHeight;
    private int videoWidth;
    /**
     * x, y corners: top-left, bottom-left, bottom-right, top-right. The indices draw them as
     * triangles 0-1-2 and 0-2-3.
     */
    private final float[] vertices = {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f};
    /**
     * The constructor points this at the texCoords array itself, not a copy, so handleFormat's
     * edits change texCoords too.
     */
    private float[] textureVertices;
    /**
     * Indices 2 and 4 hold the u=1 values and indices 1 and 3 the v=1 values, which are the
     * entries handleFormat shrinks to crop.
     */
    private final float[] texCoords = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
    private final short[] indices = {0, 1, 2, 0, 2, 3};
    private int program = 0;
    private int positionHandle = 0;
    private int texCoordHandle = 0;
    private SurfaceTexture surfaceTexture = null;
    private int textureId = 0;
    /**
     * Counts exceptions in onDraw. Only the first one is logged, and nothing in this class resets
     * the count.
     */
    private int errorCount = 0;
    private FloatBuffer texCoordBuffer = null;
    private FloatBuffer vertexBuffer = null;
    private ShortBuffer indexBuffer = null;
    /**
     * Cleared by onSizeChanged so that the next initProgram rebuilds.
     */
    private boolean programReady = false;

    public SurfaceTextureVideoRenderer(SWDisplay display, int id) {
        this.display = display;
        this.id = id;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.textureVertices = this.texCoords;
    }

    /**
     * Divides the smaller by the larger, so two positive inputs always give a value in (0, 1]. For
     * example, aspectRatio(1080, 1088) is about 0.9926.
     */
    private float aspectRatio(int size1, int size2) {
        float sSize1 = size1;
        float sSize2 = size2;
        if (size1 > size2) {
            return sSize2 / sSize1;
        }
        return sSize1 / sSize2;
    }

    /**
     * GL_TEXTURE_EXTERNAL_OES allows only clamp-to-edge wrapping. Needs a current GL context.
     */
    private int createTexture() {
        int[] texture = new int[1];
        GLES20.glGenTextures(texture.length, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    private void initProgram() {
        // Rebuilds only when the program is not ready or Util reports a changed video; otherwise
        // the program is reused every frame.
        if (!this.programReady || Util.isVideoChanged()) {
            if (this.program != 0) {
                GLES20.glDeleteProgram(this.program);
                this.program = 0;
            }
            this.vertexBuffer = GlUtil.createFloatBuffer(this.vertices);
            // Built from textureVertices, so crop scaling from handleFormat is kept.
            this.texCoordBuffer = GlUtil.createFloatBuffer(this.textureVertices);
            this.indexBuffer = GlUtil.createShortBuffer(this.indices);
            int streamWidth = Util.getVideoWidth();
            int streamHeight = Util.getVideoHeight();
            MCILog.d(19, "initTexture width: " + streamWidth + ", height: " + streamHeight + ", videoWidth : " + this.videoWidth + ", videoHeight: " + this.videoHeight);
            // Maps (x, y) to (-y, x), a 90-degree turn.
            String VERTEX_SHADER_P = "attribute vec4 position;\nattribute vec2 inputTextureCoordinate;\nvarying vec2 vTexCoord;\nvoid main(){\nmat4 RotationMatrix = mat4(0.0,1.0, 0.0,0.0, -1.0,0.0, 0.0,0.0, 0.0,0.0, 1.0,0.0, 0.0,0.0, 0.0,1.0);\ngl_Position = RotationMatrix * position;\nvTexCoord = inputTextureCoordinate;\n}\n";
            // Maps (x, y) to (-x, -y), a 180-degree turn.
            String VERTEX_SHADER_L = "attribute vec4 position;\nattribute vec2 inputTextureCoordinate;\nvarying vec2 vTexCoord;\nvoid main(){\nmat4 RotationMatrix = mat4(-1.0,0.0, 0.0,0.0, 0.0,-1.0, 0.0,0.0, 0.0,0.0, 1.0,0.0, 0.0,0.0, 0.0,1.0);\ngl_Position = RotationMatrix * position;\nvTexCoord = inputTextureCoordinate;\n}\n";
            String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTexCoord;\nuniform samplerExternalOES sampler2d;\nvoid main() {\ngl_FragColor  = texture2D(sampler2d, vTexCoord);\n}\n";
            String vertexShader;
            // A wider-than-tall stream, or a portrait display, takes the 90-degree shader. Only a
            // stream at least as tall as it is wide, shown on a non-portrait display, takes the
            // 180-degree one.
            if (streamWidth > streamHeight) {
                vertexShader = VERTEX_SHADER_P;
                MCILog.d(19, "initTexture video horizontal VERTEX_SHADER_P");
            } else if (this.display.isPortrait()) {
                vertexShader = VERTEX_SHADER_P;
                MCILog.d(19, "initTexture video portrait VERTEX_SHADER_P");
            } else {
                vertexShader = VERTEX_SHADER_L;
                MCILog.d(19, "initTexture video portrait VERTEX_SHADER_L");
            }
            this.program = GlUtil.createProgram(vertexShader, FRAGMENT_SHADER);
            this.positionHandle = GLES20.glGetAttribLocation(this.program, "position");
            this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate");
            // programReady is set only once the stream size is known. With a 0x0 stream the
            // program is rebuilt on every draw until Util reports a size.
            if (streamWidth > 0 && streamHeight > 0) {
                this.programReady = true;
                // Reads the size from Util again, so the changed flag is cleared only if the size
                // did not move while the program was being built.
                if (streamWidth == Util.getVideoWidth() && streamHeight == Util.getVideoHeight()) {
                    Util.setVideoChanged(false);
                }
            }
        }
    }

    private void drawVideo() {
        // videoWidth and videoHeight come from handleFormat, so zero means no format has arrived
        // yet.
        if (this.videoWidth == 0 || this.videoHeight == 0) {
            MCILog.d(19, "draw video width=0 or height=0");
            return;
        }
        initProgram();
        GLES20.glUseProgram(this.program);
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 8, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordHandle);
        GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        // The sampler location is looked up again every frame, so it follows each rebuilt program.
        int textureParamHandle = GLES20.glGetUniformLocation(this.program, "sampler2d");
        GLES20.glUniform1i(textureParamHandle, 0);
        GlUtil.setViewport(0, 0, this.display.getDisplayWidth(), this.display.getDisplayHeight(), false, 0, 0);
        // Six indices draw the two triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indices.length, GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
        GlUtil.checkGlError("glDrawElements");
        GLES20.glDisableVertexAttribArray(this.positionHandle);
        GLES20.glDisableVertexAttribArray(this.texCoordHandle);
    }

    public void handleFormat(MediaFormat format) {
        if (format == null) {
            return;
        }
        int width = format.getInteger("width");
        int height = format.getInteger("height");
        // From API 30 the crop and slice keys are not read, and coordinates stay as they were.
        if (Build.VERSION.SDK_INT < 30) {
            int cropRight = format.getInteger("crop-right");
            int sliceHeight = format.getInteger("slice-height");
            MCILog.d(13, "handlerFormate width: " + width + " , height： " + height + ", cropRight: " + cropRight + ", sliceHeight:  " + sliceHeight);
            MCILog.d(13, "handlerFormate: " + format.toString());
            // Scale the texture coordinates when the decoded buffer is larger than the visible frame
            if (this.videoWidth != width && width > 0 && cropRight > 0) {
                if (width == cropRight || Math.abs(width - cropRight) <= 1) {
                    float[] coords = this.textureVertices;
                    coords[2] = 1.0f;
                    coords[4] = 1.0f;
                } else {
                    float newRatio = aspectRatio(cropRight, width);
                    float[] coords = this.textureVertices;
                    coords[2] = newRatio;
                    coords[4] = newRatio;
                    this.texCoordBuffer = GlUtil.createFloatBuffer(coords);
                }
                // The buffer is rebuilt after either branch, so a reset to 1 also reaches the GPU.
                this.texCoordBuffer = GlUtil.createFloatBuffer(this.textureVertices);
            }
            // Same rule for height. A height of 1080 with slice-height 1088 sets v to about
            // 0.9926, which hides the padding rows.
            if (this.videoHeight != height && height > 0 && sliceHeight > 0) {
                if (height == sliceHeight || Math.abs(height - sliceHeight) <= 1) {
                    float[] coords = this.textureVertices;
                    coords[1] = 1.0f;
                    coords[3] = 1.0f;
                } else {
                    float newRatio = aspectRatio(sliceHeight, height);
                    float[] coords = this.textureVertices;
                    coords[1] = newRatio;
                    coords[3] = newRatio;
                    this.texCoordBuffer = GlUtil.createFloatBuffer(coords);
                }
                this.texCoordBuffer = GlUtil.createFloatBuffer(this.textureVertices);
            }
            // Logs every coordinate, then stores the size and returns.
            int i = 0;
            while (true) {
                float[] coords = this.textureVertices;
                if (i < coords.length) {
                    Log.d("SWRenderer2-j", "handlerFormate mTextureVerticesPreview[" + i + "] = " + this.textureVertices[i]);
                    i++;
                } else {
                    // The size is stored last, so the checks above always compare against the
                    // previous format.
                    this.videoWidth = width;
                    this.videoHeight = height;
                    return;
                }
            }
        } else {
            this.videoWidth = width;
            this.videoHeight = height;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        // Only marks the program stale. drawVideo rebuilds it on the GL thread at the next frame.
        this.programReady = false;
    }

    @Override
    protected void onDraw() {
        try {
            if (this.surfaceTexture != null) {
                // updateTexImage latches the newest decoded frame into textureId before drawing,
                // and it must run on the thread that owns the GL context.
                this.surfaceTexture.updateTexImage();
                drawVideo();
            }
        } catch (Exception e) {
            if (this.errorCount == 0) {
                SWLog.e("SWRenderer2-j", "id:" + this.id + ", onDrawFrame, Exception:" + e.toString());
            }
            this.errorCount++;
        }
    }

    @Override
    protected SurfaceTexture getSurfaceTexture() {
        // Needs a current GL context, since createTexture calls GL. Each call makes a new texture
        // and a new SurfaceTexture.
        this.textureId = createTexture();
        this.surfaceTexture = new SurfaceTexture(this.textureId);
        return this.surfaceTexture;
    }

    @Override
    protected void onRelease() {
        this.display.queueEvent(new Runnable() {
            @Override
            public void run() {
                SWLog.i("SWRenderer2-j", "id:" + SurfaceTextureVideoRenderer.this.id + ", deleting program " + SurfaceTextureVideoRenderer.this.program);
                // The zero and null checks make a repeated release do nothing.
                if (SurfaceTextureVideoRenderer.this.program != 0) {
                    GLES20.glDeleteProgram(SurfaceTextureVideoRenderer.this.program);
                    SurfaceTextureVideoRenderer.this.program = 0;
                }
                SWLog.i("SWRenderer2-j", "id:" + SurfaceTextureVideoRenderer.this.id + ", releasing SurfaceTexture");
                if (SurfaceTextureVideoRenderer.this.surfaceTexture != null) {
                    SurfaceTextureVideoRenderer.this.surfaceTexture.release();
                    SurfaceTextureVideoRenderer.this.surfaceTexture = null;
                }
            }
        });
    }
}
