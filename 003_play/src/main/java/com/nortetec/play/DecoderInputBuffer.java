/*
 * Holds one encoded frame's bytes, filled by the native side. copyFrom deep-copies the data so the
 * frame survives later reuse of the source buffer.
 */
package com.nortetec.play;

import java.util.Arrays;

/**
 * One encoded frame. The native pop sets data; null or empty data means no frame is held.
 */
public class DecoderInputBuffer {

    public byte[] data = null;

    /**
     * The argument is not used.
     */
    public DecoderInputBuffer(Object owner) {
    }

    public boolean haveData() {
        return data != null && data.length > 0;
    }

    /**
     * Takes a copy, so a later pop into other does not change this frame.
     */
    public void copyFrom(DecoderInputBuffer other) {
        // A source with null data leaves this buffer empty as well.
        data = other.data == null ? null : Arrays.copyOf(other.data, other.data.length);
    }

    public void reset() {
        data = null;
    }
}
