/*
 * Decodes video with MediaCodec straight onto a Surface that must be given through setSurface
 * before start. Each decoded frame is released for display at the current time. When the player's
 * view is an SWDisplay whose renderer is an SWRenderer2, that renderer receives the frame's output
 * format. The renderer also measures each frame's latency from queueing to output, averages it
 * over a one-second window for dataSource.collectDecodeTime, and tells the player once when its
 * first frame has been rendered.
 */
package com.nortetec.play;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.util.LinkedList;

public class MediaCodecVideoRenderer extends MediaCodecRenderer {
    private static final String TAG = "MediaCodecVideoRenderer-j";
    /**
     * Holds the frames rendered within the last second, oldest first; totalDecodeTime is kept
     * equal to the sum of their decodeTime values.
     */
    private LinkedList<DecodeTimestamp> decodeTimeList = new LinkedList<>();
    private int totalDecodeTime = 0;
    private Surface surface = null;
    private SWPlayerHardImpl player = null;
    /**
     * Nothing in this class sets it back to true, so player.renderedFirstFrame() runs once per
     * renderer instance.
     */
    private boolean pendingFirstFrame = true ;
    MediaCodecVideoRenderer(SWPlayerHardImpl player){
        this.player = player;
    }

    private void renderOutputBuffer(MediaCodec mediaCodec, int index, long presentationTimeUs) {
        TraceUtil.beginSection("releaseOutputBuffer");
        mediaCodec.releaseOutputBuffer(index, true);
        TraceUtil.endSection();
    }

    @TargetApi(21)
    private void renderOutputBufferV21(MediaCodec mediaCodec, int index, long presentationTimeUs, long releaseTimeNs) {
        TraceUtil.beginSection("releaseOutputBuffer");
        mediaCodec.releaseOutputBuffer(index, releaseTimeNs);
        TraceUtil.endSection();
    }

    private static int getMaxInputSize(int width, int height) {
        if ("BRAVIA 4K 2015".equals(Build.MODEL)) {
            // -1 makes configureCodec skip KEY_MAX_INPUT_SIZE on that device model.
            return -1;
        }

        // Rounds each side up to 16-pixel blocks and allows 3/4 byte per pixel. For 1920x1080: 120
        // × 68 blocks × 256 = 2,088,960 pixels, × 3 / 4 = 1,566,720 bytes.
        return Util.ceilDivide(width, 16) * Util.ceilDivide(height, 16) * 16 * 16 * 3 / 4;
    }

    @Override
    protected void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    protected Format getFormat(DataSource dataSource) {
        return dataSource.getVideoFormat();
    }

    @Override
    protected void configureCodec(MediaCodec mediaCodec, Format format) {
        SWLog.i(TAG, "id:" + mId + ", configureCodec, width:" + format.width + ", height:" + format.height);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(format.sampleMimeType, format.width, format.height);
        setCsdBuffers(mediaFormat, format.initializationData);
        int maxInputSize = getMaxInputSize(format.width, format.height);
        if (0 < maxInputSize)
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        if (Build.VERSION.SDK_INT >= 23) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            mediaFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1 );
        }
        // Passing the surface makes the codec render its output directly; the surface is null
        // unless setSurface ran before start.
        mediaCodec.configure(mediaFormat, surface, null, 0);

    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    protected void processOutputFormat(MediaFormat outputFormat) {

    }

    @Override
    protected boolean processOutputBuffer(MediaCodec mediaCodec, MediaCodec.BufferInfo info, int index) {

        MediaFormat outputFormat = null;
        // From API 21 the format is read for this buffer index; below that, the codec's current
        // output format is used.
        if (Build.VERSION.SDK_INT >= 21) {
            outputFormat = mediaCodec.getOutputFormat(index);
        } else {
            outputFormat = mediaCodec.getOutputFormat();
        }
        RendererBase rendererBase ;
        // The format is handed on only when the player's view is an SWDisplay whose renderer is an
        // SWRenderer2.
        if (null!=player&&player.getmSurfaceView() instanceof SWDisplay) {
            rendererBase = ((SWDisplay) player.getmSurfaceView()).getRenderer();
            if (rendererBase instanceof SWRenderer2) {
                ((SWRenderer2) rendererBase).handlerFormate(outputFormat);
            }
        }

        if (Build.VERSION.SDK_INT >= 21) {
            // Passing System.nanoTime() asks the codec to show the frame immediately, not at a
            // scheduled time.
            renderOutputBufferV21(mediaCodec, index, 0, System.nanoTime());
        } else {
            renderOutputBuffer(mediaCodec, index, 0);
        }
        // presentationTimeUs holds the wall-clock millis at which the frame was queued
        long now = System.currentTimeMillis();
        // For a frame queued at 1,000,000 ms and output at 1,000,035 ms, the latency is 35 ms.
        int decodeTime = (int)(now -  info.presentationTimeUs);

        DecodeTimestamp decodeTimestamp = new DecodeTimestamp(now, decodeTime);
        decodeTimeList.add(decodeTimestamp);
        totalDecodeTime += decodeTime;

        // Every entry older than one second is dropped; the newest is never, as its age is 0. For
        // example, window latencies of 10, 20 and 30 report 20, and a single entry reports its own
        // value.
        if (decodeTimeList.size() > 1) {
            DecodeTimestamp firstDecodeTimestamp = decodeTimeList.getFirst();
            while (now - firstDecodeTimestamp.timestamp >= 1000) {
                totalDecodeTime -= firstDecodeTimestamp.decodeTime;
                decodeTimeList.removeFirst();
                firstDecodeTimestamp = decodeTimeList.getFirst();
            }

            decodeTime = totalDecodeTime / decodeTimeList.size();
        }

        // Only one entry in the window means the frame's own latency is reported, unaveraged.
        dataSource.collectDecodeTime(decodeTime);
        if (pendingFirstFrame) {
            pendingFirstFrame = false;
            player.renderedFirstFrame();
        }

        return true;
    }
}
