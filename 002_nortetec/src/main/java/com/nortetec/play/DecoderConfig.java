/*
 * Immutable decoder settings that a BaseDecoder subclass returns from selectFormat; startDecoder
 * reads mime and hands the whole config to configureCodec. Each factory fills one pair of
 * dimensions and leaves the other pair as -1.
 */
package com.nortetec.play;

import java.util.Collections;
import java.util.List;

public class DecoderConfig {

    public final String mime;
    public final int width;
    public final int height;
    public final int maxWidth;
    public final int maxHeight;
    public final List<byte[]> csdBuffers;

    public DecoderConfig(String mime,
                         int width,
                         int height,
                         float framerate,
                         int maxWidth,
                         int maxHeight,
                         int bitrate,
                         List<byte[]> csdBuffers){

        this.mime = mime;
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        // A null list becomes an empty one, so setCodecSpecificData can iterate without a null
        // check.
        this.csdBuffers = csdBuffers != null ? csdBuffers : Collections.<byte[]>emptyList();
    }

    public static DecoderConfig fromFrameRate(String mime, int width, int height, float framerate, List<byte[]> csd) {
        // maxWidth and maxHeight are -1, marking them as unset.
        return new DecoderConfig(mime, width, height, framerate, -1, -1, -1, csd);
    }

    public static DecoderConfig fromMaxSize(String mime, int maxWidth, int maxHeight, int bitrate, List<byte[]> csd) {
        // width and height are -1, marking them as unset.
        return new DecoderConfig(mime, -1, -1, -1, maxWidth, maxHeight, bitrate, csd);
    }
}
