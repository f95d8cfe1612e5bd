/*
 * Decodes video with MediaCodec directly onto the Surface given by setSurface, which must be set
 * before the codec is configured. Each output buffer is released for rendering at once. Its format
 * is passed to a SurfaceTextureVideoRenderer when the player's display uses one, and its decode
 * time goes into DisplayRenderer's running average. The first buffer triggers the player's
 * first-frame notice.
 */
package com.nortetec.play;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.util.LinkedList;

public class MediaCodecVideoRenderer extends MediaCodecRenderer {

    private final static String TAG = "MediaCodecVideoRenderer-j";

    private LinkedList<Long> outputStreamOffsets = new LinkedList<Long>();

    private Surface surface = null;

    private SWPlayerHardImpl player = null;
    /**
     * Makes this renderer report only its first output buffer; the player creates a new renderer
     * after each stop, so each new renderer reports once.
     */
    private boolean pendingFirstFrame = true;

    MediaCodecVideoRenderer(SWPlayerHardImpl player) {
        this.player = player;
    }

    private void releaseBuffer(MediaCodec codec, int index, long renderTimeNs) {
        TraceUtil.beginTrace("releaseOutputBuffer");
        codec.releaseOutputBuffer(index, true);
        TraceUtil.endTrace();
    }

    /**
     * Passing a render time of System.nanoTime() asks the codec to show the frame as soon as
     * possible rather than at a scheduled time.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseBufferAtTime(MediaCodec codec, int index, long timestampUs, long renderTimeNs) {
        TraceUtil.beginTrace("releaseOutputBuffer");
        codec.releaseOutputBuffer(index, renderTimeNs);
        TraceUtil.endTrace();
    }

    /**
     * Returning -1 leaves KEY_MAX_INPUT_SIZE unset. Otherwise the result is the block counts per
     * side times 256 times 3/4; when Util.ceilDivide gives 120 and 68 for 1920 and 1080, the
     * result is 120*68*256*3/4 = 1,566,720.
     */
    private static int getMaxInputSize(int width, int height) {
        if ("BRAVIA 4K 2015".equals(Build.MODEL)) {
            // Keep the codec's default maximum input size on this model.
            return -1;
        }
        // Attempt to infer a reasonable maximum input size from the size of the video.
        return Util.ceilDivide(width, 16) * Util.ceilDivide(height, 16) * 16 * 16 * 3 / 4;
    }

    /**
     * Stored only; it takes effect when configureCodec passes it to codec.configure.
     */
    @Override
    protected void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    protected CodecConfig selectCodec(DataSource source) {
        return source.getVideoFormat();
    }

    @Override
    protected void configureCodec(MediaCodec codec, CodecConfig format) {
        SWLog.i(TAG, "id:" + streamId + ", configureCodec, width:" + format.width + ", height:" + format.height);
        MediaFormat mediaformat = MediaFormat.createVideoFormat(format.mimeType, format.width, format.height);
        setCodecSpecificData(mediaformat, format.csdBuffers);
        int maxInputSize = getMaxInputSize(format.width, format.height);
        if (maxInputSize > 0) {
            mediaformat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            /* sdk 22 mediaFormat not supported priority!!! */
            mediaformat.setInteger(MediaFormat.KEY_PRIORITY, 0 /* realtime priority */);
        }
        // Low-latency decoding is requested only on API 30 and later, where the key exists.
        if (Build.VERSION.SDK_INT >= 30) {
            mediaformat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        codec.configure(mediaformat, surface, null, 0);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onOutputFormatChanged(MediaFormat format) {
    }

    /**
     * On API 21 and later the format is read per output buffer; older levels only offer the
     * codec-wide output format.
     */
    @Override
    protected boolean renderOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo info, int outputIndex) {
        MediaFormat outputFormat;
        if (Build.VERSION.SDK_INT >= 21) {
            outputFormat = codec.getOutputFormat(outputIndex);
        } else {
            outputFormat = codec.getOutputFormat();
        }

        // Only a display that is an SWDisplay with a SurfaceTextureVideoRenderer receives the
        // format; any other display skips this step.
        if (player != null && player.getmSurfaceView() instanceof SWDisplay) {
           DisplayRenderer renderer = ((SWDisplay)player.getmSurfaceView()).getRenderer();
           if (renderer instanceof SurfaceTextureVideoRenderer) {
               ((SurfaceTextureVideoRenderer)renderer).handleFormat(outputFormat);
           }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            releaseBufferAtTime(codec, outputIndex, 0, System.nanoTime());
        } else {
            releaseBuffer(codec, outputIndex, 0);
        }
        long timeMs = System.currentTimeMillis();
        // Wall-clock milliseconds minus the buffer's presentationTimeUs, cast to int and fed into
        // the shared average.
        int decodeTime = (int)(timeMs - info.presentationTimeUs);
        DisplayRenderer.collectDecodeTime(decodeTime);
        // The player's handler also checks its own waitingFirstFrame, so this notice reaches
        // listeners only once per start.
        if (pendingFirstFrame) {
            pendingFirstFrame = false;
            player.notifyFirstFrame();
        }

        return true;
    }
}
