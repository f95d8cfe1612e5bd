/*
 * Draws a YUV frame, held as three byte planes, onto a full-screen quad and converts it to RGB in
 * a fragment shader. onSizeChanged rebuilds the program and the three plane textures through
 * initTexture on the GL thread. onDraw uploads all three planes and draws, but only when the frame
 * size is positive and every plane is set. onRelease queues deletion of the program and textures
 * onto the display's GL thread. The vertex shader turns the quad 90 degrees unless the display
 * reports portrait.
 */
package com.nortetec.play;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class SoftwareVideoRenderer extends DisplayRenderer {
    private int frameHeight;
    private int frameWidth;
    private FloatBuffer texCoordBuffer;
    private int[] textures;
    private FloatBuffer vertexBuffer;
    /**
     * Corners as x, y, z for a triangle strip, in this order: bottom-right, bottom-left,
     * top-right, top-left.
     */
    private final float[] vertices = {1.0f, -1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f};
    /**
     * Pairs with vertices one to one. The shader flips v, so the first uploaded row, which GL
     * stores at t=0, lands on the top edge of the quad.
     */
    private final float[] texCoords = {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
    private int program = 0;
    private int positionHandle = 0;
    private int texCoordHandle = 0;
    private int yTextureHandle = 0;
    private int uTextureHandle = 0;
    private int vTextureHandle = 0;
    /**
     * Sized for frameWidth x frameHeight luma bytes, and for half-width, half-height chroma, which
     * is what draw uploads.
     */
    private ByteBuffer yPlane = null;
    private ByteBuffer uPlane = null;
    private ByteBuffer vPlane = null;

    public SoftwareVideoRenderer(SWDisplay display, int id) {
        this.display = display;
        this.id = id;
    }

    /**
     * Needs a current GL context. Any earlier program is deleted first, so repeated size changes
     * do not pile up programs.
     */
    private void initTexture() {
        if (this.program != 0) {
            GLES20.glDeleteProgram(this.program);
            this.program = 0;
        }
        // GLSL matrices are column-major, so this one maps (x, y) to (-y, x), a 90-degree turn.
        // For example, corner (1, -1) goes to (1, 1).
        String vertexShaderCode = "attribute vec4 aPosition;\nattribute vec2 aTexCoord;\nvarying   vec2 vTexCoord;\nvoid main()\n{\nmat4 RotationMatrix = mat4(0.0,1.0, 0.0,0.0, -1.0,0.0, 0.0,0.0, 0.0,0.0, 1.0,0.0, 0.0,0.0, 0.0,1.0);\nvTexCoord   = vec2(aTexCoord.x,1.0 - aTexCoord.y);\ngl_Position = RotationMatrix * aPosition;\n}\n";
        if (this.display.isPortrait()) {
            // Portrait keeps positions as they are.
            vertexShaderCode = "attribute vec4 aPosition;\nattribute vec2 aTexCoord;\nvarying   vec2 vTexCoord;\nvoid main()\n{\nvTexCoord   = vec2(aTexCoord.x,1.0 - aTexCoord.y);\ngl_Position = aPosition;\n}\n";
        }
        // Converts the three YUV planes to RGB
        String fragmentShaderCode = "precision mediump float;\nvarying  vec2 vTexCoord;\nuniform  sampler2D yTexture;\nuniform  sampler2D uTexture;\nuniform  sampler2D vTexture;\nvoid main(){\n    vec3 yuv;\n    vec3 rgb;\n    yuv.r = texture2D(yTexture,vTexCoord).r;\n    yuv.g = texture2D(uTexture,vTexCoord).r - 0.5;\n    yuv.b = texture2D(vTexture,vTexCoord).r - 0.5;\n    rgb   = mat3(1.0,1.0,1.0, 0.0,-0.39425,2.03211, 1.13983,-0.5806,0.0)*yuv;\n    gl_FragColor = vec4(rgb,1.0);\n}\n";
        this.vertexBuffer = GlUtil.createFloatBuffer(this.vertices);
        this.texCoordBuffer = GlUtil.createFloatBuffer(this.texCoords);
        this.program = GlUtil.createProgram(vertexShaderCode, fragmentShaderCode);
        // If createProgram returns 0 or less, the handles and textures keep their earlier values,
        // and the log below still records the result.
        if (this.program > 0) {
            this.positionHandle = GLES20.glGetAttribLocation(this.program, "aPosition");
            this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "aTexCoord");
            this.yTextureHandle = GLES20.glGetUniformLocation(this.program, "yTexture");
            this.uTextureHandle = GLES20.glGetUniformLocation(this.program, "uTexture");
            this.vTextureHandle = GLES20.glGetUniformLocation(this.program, "vTexture");
            // Old plane textures are deleted before new names are made, so each rebuild holds
            // exactly three.
            if (this.textures != null) {
                GLES20.glDeleteTextures(this.textures.length, this.textures, 0);
            }
            this.textures = new int[3];
            GLES20.glGenTextures(this.textures.length, this.textures, 0);
            // Every plane texture gets linear filtering for both minification and magnification,
            // and clamp to edge, without which ES 2.0 leaves a non-power-of-two plane incomplete.
            for (int texture : this.textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }
        }
        SWLog.i("SWRenderer1-j", "id:" + this.id + ", initTexture: " + this.program);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        // Each size change rebuilds the program and reads display.isPortrait() again, so a switch
        // in orientation takes effect here.
        initTexture();
    }

    @Override
    protected void onDraw() {
        draw();
    }

    public void draw() {
        // Without this guard glTexImage2D would read from missing planes.
        if (this.frameWidth > 0 && this.frameHeight > 0 && this.yPlane != null && this.uPlane != null && this.vPlane != null) {
            GLES20.glUseProgram(this.program);
            GLES20.glEnableVertexAttribArray(this.positionHandle);
            GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
            GLES20.glEnableVertexAttribArray(this.texCoordHandle);
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[0]);
            // Luminance with unsigned bytes: one byte per texel, read as .r in the shader, so
            // yPlane holds frameWidth*frameHeight bytes.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, this.frameWidth, this.frameHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.yPlane);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[1]);
            // Each chroma plane is a quarter of the luma size. A 1280x720 frame uploads 640x360
            // chroma, and integer division rounds an odd size down, so a width of 1279 gives 639.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, this.frameWidth / 2, this.frameHeight / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.uPlane);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[2]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, this.frameWidth / 2, this.frameHeight / 2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.vPlane);
            // Units 0, 1 and 2 must match the textures bound above.
            GLES20.glUniform1i(this.yTextureHandle, 0);
            // Unit 1 is the U plane and unit 2 the V plane, matching the order of the shader's .g
            // and .b inputs.
            GLES20.glUniform1i(this.uTextureHandle, 1);
            GLES20.glUniform1i(this.vTextureHandle, 2);
            // Four vertices cover the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // The arrays are disabled after the draw, so a later draw in the same context does not
            // inherit them.
            GLES20.glDisableVertexAttribArray(this.texCoordHandle);
            GLES20.glDisableVertexAttribArray(this.positionHandle);
        }
    }

    /**
     * Deletion is queued to the GL thread, where the context is current.
     */
    @Override
    protected void onRelease() {
        this.display.queueEvent(new Runnable() {
            @Override
            public void run() {
                SWLog.i("SWRenderer1-j", "id:" + SoftwareVideoRenderer.this.id + ", deleting program " + SoftwareVideoRenderer.this.program);
                // The zero and null checks make a second release, or a release before initTexture
                // ran, do nothing.
                if (SoftwareVideoRenderer.this.program != 0) {
                    GLES20.glDeleteProgram(SoftwareVideoRenderer.this.program);
                    SoftwareVideoRenderer.this.program = 0;
                }
                if (SoftwareVideoRenderer.this.textures != null) {
                    GLES20.glDeleteTextures(SoftwareVideoRenderer.this.textures.length, SoftwareVideoRenderer.this.textures, 0);
                    // Nulling textures stops a later initTexture from deleting these names again.
                    SoftwareVideoRenderer.this.textures = null;
                }
            }
        });
    }
}
