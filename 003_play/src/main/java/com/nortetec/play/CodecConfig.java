/*
 * Describes one media track for a decoder: its MIME type, its codec-specific data buffers, and
 * either the video size or the audio channel count and sample rate. The two factories set the
 * fields of the other track kind to -1, so those fields show which kind of config was built.
 */
package com.nortetec.play;

import java.util.Collections;
import java.util.List;

public class CodecConfig {
    // common tags
    public final String mimeType;
    public final List<byte[]> csdBuffers;

    // video tags
    public final int width;
    public final int height;

    // audio tags
    public final int channelCount;
    public final int sampleRate;

    public CodecConfig(
            String mimeType, int width, int height,
            float frameRate, int channelCount, int sampleRate, int bitRate,
            List<byte[]> csdBuffers) {
        this.mimeType = mimeType;

        // video tags
        this.width = width;
        this.height = height;

        // audio tags
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        // A null list becomes an immutable empty list, so readers never see null. A non-null list
        // is kept by reference.
        this.csdBuffers = csdBuffers == null ? Collections.<byte[]>emptyList() : csdBuffers;
    }

    public static CodecConfig createVideoConfig(
            String mimeType, int width, int height, float frameRate, List<byte[]> csdBuffers) {
        return new CodecConfig(
                mimeType, width, height, frameRate, -1, -1, -1, csdBuffers);
    }

    public static CodecConfig createAudioConfig(
            String mimeType, int channelCount, int sampleRate, int bitRate, List<byte[]> csdBuffers) {
        return new CodecConfig(
                mimeType, -1, -1, -1, channelCount, sampleRate, bitRate, csdBuffers);
    }
}
