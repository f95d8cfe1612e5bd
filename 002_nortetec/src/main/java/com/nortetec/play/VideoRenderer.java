/*
 * Feeds video frames to a MediaCodec that renders straight onto the Surface given by setSurface,
 * which must be set before configureCodec passes it to configure. Each output buffer is released
 * to that surface at once. Its format is handed to the display's renderer when that renderer is an
 * OutputFormatRenderer, and a one-second average of per-frame times goes to the data source. The
 * owning HardwarePlayer is notified once, on this renderer's first rendered frame.
 */
package com.nortetec.play;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.util.LinkedList;

public class VideoRenderer extends BaseDecoder {
    private Surface surface = null;
    private HardwarePlayer player = null;
    private boolean firstFrame = true;
    /**
     * recentFrames holds the entries of the averaging window, oldest first; decodeTimeSum is kept
     * equal to the sum of their decodeTime values.
     */
    private LinkedList <PendingFrame> recentFrames = new LinkedList<PendingFrame>();
    private int decodeTimeSum = 0;

    VideoRenderer(HardwarePlayer player) {
        this.player = player;
    }

    /**
     * Before Lollipop, passing true renders the frame; neither release method uses timeUs.
     */
    private void releaseFrame(MediaCodec codec, int index, long timeUs) {
        Trace.beginSection("releaseOutputBuffer");
        codec.releaseOutputBuffer(index, true);
        Trace.endSection();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseFrameAt(MediaCodec codec, int index, long timeUs, long systemTimeNs) {
        Trace.beginSection("releaseOutputBuffer");
        // A render time equal to the current System.nanoTime asks the codec to show the frame as
        // soon as possible.
        codec.releaseOutputBuffer(index, systemTimeNs);
        Trace.endSection();
    }

    /**
     * The estimate counts 16-pixel blocks in each dimension with ceilDiv, takes 256 pixels per
     * block and keeps 3/4 of that as bytes; for block counts of 68 and 120 it gives 68*120*256*3/4
     * = 1,566,720.
     */
    private static int maxInputSize(int width, int height) {
        // Attempt to infer a sensible input size given the frame size.
        String model = Build.MODEL;
        // One device model gets -1, and configureCodec sets KEY_MAX_INPUT_SIZE only for positive
        // results.
        if ("BRAVIA 4K 2015".equals(model)) {
            return -1;
        }
        int segmentHeight = PlayerUtils.ceilDiv(height, 16);
        int segmentWidth = PlayerUtils.ceilDiv(width, 16);
        int pixel = 16 * 16;
        return segmentHeight * segmentWidth * pixel * 3 / 4;
    }

    @Override
    protected void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    protected DecoderConfig selectFormat(DataSource ds) {
        return ds.getVideoFormat();
    }

    @Override
    protected void configureCodec(MediaCodec codec, DecoderConfig config) {
        SWLog.info(getLogTag(), "id:" + streamId + ", configureCodec, width:" + config.width + ", height:" + config.height);
        MediaFormat format = MediaFormat.createVideoFormat(config.mime, config.width, config.height);
        setCodecSpecificData(format, config.csdBuffers);
        int maxInputSize = maxInputSize(config.width, config.height);
        if (maxInputSize > 0) {
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_PRIORITY, 0 /* realtime priority */);
        }
        // KEY_LOW_LATENCY is requested only from Android 11 (R), where the key exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        codec.configure(format, surface, null, 0);
    }

    @Override
    protected String getLogTag() {
        return "MediaCodecVideoRenderer-j";
    }

    @Override
    protected void onOutputFormatChanged(MediaFormat format) {
    }

    @Override
    protected boolean renderOutput(MediaCodec codec, MediaCodec.BufferInfo info, int index) {
        MediaFormat mediaFormat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the format belongs to this buffer index; earlier versions use the
            // codec's current output format.
            mediaFormat = codec.getOutputFormat(index);
        } else {
            mediaFormat = codec.getOutputFormat();
        }

        if (player != null && player.getmSurfaceView() instanceof SWDisplay) {
            DisplayRenderer renderer = ((SWDisplay)player.getmSurfaceView()).getRenderer();
            if (renderer instanceof OutputFormatRenderer) {
                ((OutputFormatRenderer)renderer).updateOutputFormat(mediaFormat);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            releaseFrameAt(codec, index, 0, System.nanoTime());
        } else {
            releaseFrame(codec, index, 0);
        }

        // Each entry keeps this currentTimeMillis value as timestampMs along with the frame's decodeTime.
        // Entries older than 1000 ms leave the window.
        long currentTimestamp = System.currentTimeMillis();
        int decodeTime = (int) (currentTimestamp - info.presentationTimeUs);
        recentFrames.add(new PendingFrame(currentTimestamp, decodeTime));
        decodeTimeSum += decodeTime;

        // Every entry older than 1000 ms is removed; the current one never is. The reported value
        // is the mean over the entries left.
        if (recentFrames.size() > 1) {
            PendingFrame first = recentFrames.getFirst();
            while (currentTimestamp - first.timestampMs >= 1000) {
                decodeTimeSum -= first.decodeTime;
                recentFrames.removeFirst();
                first = recentFrames.getFirst();
            }
            // For entries at 0 ms (30), 500 ms (40) and a new one at 1000 ms (50), the first is
            // removed and the result is 90 / 2 = 45. Integer division drops fractions, and a lone
            // entry reports its own value unchanged.
            decodeTime = decodeTimeSum / recentFrames.size();
        }

        dataSource.collectDecodeTime(decodeTime);

        // firstFrame belongs to each renderer instance, so a renderer created for a new video
        // stream notifies again; HardwarePlayer reports the size only once per start.
        if (firstFrame) {
            firstFrame = false;
            player.notifyFirstFrame();
        }

        return true;
    }
}
