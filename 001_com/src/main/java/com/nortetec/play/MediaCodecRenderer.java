/*
 * Runs the lifecycle of a MediaCodec decoder shared by the audio and video renderers. start() asks
 * the subclass for a Format, creates a decoder for its MIME type, has the subclass configure it,
 * starts it and launches a drain thread. That thread calls drainOutputBuffer in a loop and passes
 * each output buffer to the subclass, while subclasses push input through feedInputBuffer from
 * their own threads. stop() sets the stoping flag, waits, then stops and releases the codec and
 * nulls it, which ends the drain loop. Failures are reported with codes 100041 to 100044 through a
 * static callback and a log upload.
 */
package com.nortetec.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.nortetec.play.log.HandleUploadLog;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class MediaCodecRenderer {
    /**
     * One rendered frame for the video renderer's latency window: timestamp is the wall-clock
     * millisecond it was output, and decodeTime is its queue-to-output time in milliseconds.
     */
    static class DecodeTimestamp {
        long timestamp;
        int decodeTime;
        public DecodeTimestamp(long timestamp, int decodeTime) {
            this.timestamp = timestamp;
            this.decodeTime = decodeTime;
        }
    }
    /**
     * Volatile because the drain thread, the subclass's feeding thread and the caller of
     * start/stop all read it; null means no codec is running.
     */
    private volatile MediaCodec mediaCodec = null;
    private MediaCodec.BufferInfo outputBufferInfo = null;
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    /**
     * While true, feedInputBuffer and drainOutputBuffer return false at once and start() does
     * nothing, so neither thread touches a codec that is being stopped.
     */
    private volatile boolean stoping = false;
    protected DataSource dataSource = null;
    protected int mId = 0;
    /**
     * Cleared by pause() and set by resume() and start(). When false, drainOutputBuffer releases
     * decoded frames without passing them to the subclass.
     */
    protected volatile boolean rendering = false;
    /**
     * Static, so one callback is shared by every renderer instance. When it is null, errors from
     * configure, feed, drain and stop are neither reported nor uploaded.
     */
    private static DecodeCallBack mDecodeCallBack;
    protected MediaCodecRenderer() {
    }

    Runnable mAVRenderRunnable = new Runnable() {
        @Override
        public void run() {
            // Each pass waits up to 10000 µs (10 ms) for an output buffer. The loop ends only once
            // stop() sets mediaCodec to null.
            while (mediaCodec != null){
                drainOutputBuffer(10000);
            }
        }
    };

    private void getCodecBuffers() {
        // Only below API 21 are the buffer arrays cached. From API 21 buffers are fetched per
        // index in getInputBuffer and getOutputBuffer.
        if (Build.VERSION.SDK_INT < 21) {
            inputBuffers = mediaCodec.getInputBuffers();
            outputBuffers = mediaCodec.getOutputBuffers();
        }
    }

    private void processOutputBuffersChanged() {
        if (Build.VERSION.SDK_INT < 21) {
            // Responds to INFO_OUTPUT_BUFFERS_CHANGED by refreshing the cached output array, so
            // that later indexes match the codec's new buffers.
            outputBuffers = mediaCodec.getOutputBuffers();
        }
    }

    protected static void setCsdBuffers(MediaFormat mediaFormat, List<byte[]> csdBuffers) {
        // Entries are stored as csd-0, csd-1 and so on, in list order; an empty list adds no keys.
        for (int i = 0; i < csdBuffers.size(); i++) {
            mediaFormat.setByteBuffer("csd-" + i, ByteBuffer.wrap(csdBuffers.get(i)));
        }
    }

    protected static void assertTrue(boolean condition) {
        // Throws AssertionError whether or not JVM assertions are enabled.
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }
    public static  void setDecodeCallBack(DecodeCallBack decodeCallBack){
        mDecodeCallBack = decodeCallBack;
    }

    public interface DecodeCallBack{
        void onErrorCallBack(int code,String msg);
    }



    protected void setSurface(Surface surface) {
    }

    protected void setId(int id) {
        mId = id;
    }

    protected int start(DataSource dataSource) {
        // Returns 0 without doing anything when a codec is already running or a stop is in
        // progress, so a repeated start is not an error.
        if (null != mediaCodec || stoping) {
            return 0;
        }
        this.dataSource = dataSource;

        Format format = getFormat(dataSource);
        // -1 when the subclass has no format; in that case no codec is created.
        if (null == format) {
            return -1;
        }

        SWLog.i(getTAG(), "id:" + mId + ", start, MimeType:" + format.sampleMimeType );

        try {
            TraceUtil.beginSection("createDecoderByType:" + format.sampleMimeType);
            mediaCodec = MediaCodec.createDecoderByType(format.sampleMimeType);
            TraceUtil.endSection();
            TraceUtil.beginSection("configureCodec");
            try {
               // A configure failure is reported as 100041 but does not end start here. Execution
               // goes on to mediaCodec.start(), and if that throws, the outer catch releases the
               // codec and returns -1.
               configureCodec(mediaCodec, format);
           } catch (Exception e){
                e.printStackTrace();
               if (null!=mDecodeCallBack) {
                   HandleUploadLog.getInstance().sendLogToServer(1003,String.valueOf(100041),e.getMessage(),null);
                   mDecodeCallBack.onErrorCallBack(100041,e.getMessage());
               }
           }

            TraceUtil.endSection();
            TraceUtil.beginSection("startCodec");
            mediaCodec.start();
            TraceUtil.endSection();
            outputBufferInfo = new MediaCodec.BufferInfo();
            getCodecBuffers();
            // Started only once the buffer info and buffers are set, since the drain uses them.
            new Thread(mAVRenderRunnable).start();
            rendering = true;
        } catch (Exception e) {
            e.printStackTrace();
            // A codec that failed to configure or start is released, so a later start() makes a
            // new one.
            if (null != mediaCodec) {
                mediaCodec.release();
                mediaCodec = null;
            }
            return -1;
        }

        return 0;
    }

    protected void stop() {
        if (null != mediaCodec) {
            // The flag is set before the 300 ms sleep so that feed and drain calls already in
            // progress can finish before the codec is stopped and released.
            stoping = true;
            try {
                Thread.sleep(300);
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception e) {
                if (null!=mDecodeCallBack){
                    HandleUploadLog.getInstance().sendLogToServer(1003,String.valueOf(100044),e.getMessage(),null);
                    mDecodeCallBack.onErrorCallBack(100044,e.getMessage());
                }
            }
            // Nulling the codec ends the drain thread's loop. It is nulled before stoping, so the
            // drain thread never sees the released codec without the stoping flag.
            mediaCodec = null;
            stoping = false;
        }
        SWLog.i(getTAG(), "id:" + mId + ", stop." );
    }

    protected void pause() {
        rendering = false;
    }
    protected void resume() {
        rendering = true;
    }

    protected boolean feedInputBuffer(final DecoderInputBuffer inputBuffer) {
        if (null == mediaCodec || stoping)
            return false;

        try {
            // A timeout of 0 makes this return false at once when the codec has no free input
            // buffer, so the caller can hold the frame and try again later.
            int index = mediaCodec.dequeueInputBuffer(0);
            if (0 > index) {
                return false;
            }
            ByteBuffer buffer = getInputBuffer(index);
            buffer.clear();
            // The whole frame array is copied into the input buffer; flip() then sets the limit to
            // the number of bytes copied, and that count is queued as the sample size.
            buffer.put(inputBuffer.data);
            buffer.flip();
            // Wall-clock milliseconds serve as the presentation time so decode latency can be measured on output
            long timestamp = System.currentTimeMillis();
            mediaCodec.queueInputBuffer(index, 0, buffer.limit(), timestamp, 0);
        } catch (Exception e) {
            if (null!=mDecodeCallBack){
                HandleUploadLog.getInstance().sendLogToServer(1003,String.valueOf(100042),e.getMessage(),null);
                mDecodeCallBack.onErrorCallBack(100042,e.getMessage());
            }
            return false;
        }

        return true;
    }

    protected boolean drainOutputBuffer(long timeoutUs) {
        if (null == mediaCodec || stoping)
            return false;
        try {
            // A negative timeout is treated as 0, so -5 polls without waiting.
            int index = mediaCodec.dequeueOutputBuffer(outputBufferInfo, 0 > timeoutUs ? 0 : timeoutUs);
            if (0 <= index) {
                if (!rendering && mediaCodec!=null) {// paused: drop the frame without rendering it
                    mediaCodec.releaseOutputBuffer(index, false);
                    return true;
                }
                return processOutputBuffer(mediaCodec, outputBufferInfo, index);
            } else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == index) {
                MediaFormat outputFormat = mediaCodec.getOutputFormat();
                processOutputFormat(outputFormat);
                return true;
            } else if (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == index) {
                processOutputBuffersChanged();
                return true;
            }
        } catch (Exception e) {
            if (null!=mDecodeCallBack){
                HandleUploadLog.getInstance().sendLogToServer(1003,String.valueOf(100043),e.getMessage(),null);
                mDecodeCallBack.onErrorCallBack(100043,e.getMessage());
            }
            return false;
        }
        // Reached for INFO_TRY_AGAIN_LATER and any other negative code, meaning nothing was
        // handled on this call.
        return false;
    }

    protected abstract String getTAG();
    protected abstract Format getFormat(DataSource datasource);
    protected abstract void configureCodec(MediaCodec mediaCodec, Format format);
    protected abstract void processOutputFormat(MediaFormat outputFormat);
    protected abstract boolean processOutputBuffer(MediaCodec mediaCodec, MediaCodec.BufferInfo info, int index);

    protected ByteBuffer getInputBuffer(int index) {
        // Below API 21, the index selects from the array cached by getCodecBuffers or
        // processOutputBuffersChanged.
        if (Build.VERSION.SDK_INT >= 21) {
            return mediaCodec.getInputBuffer(index);
        } else {
            return inputBuffers[index];
        }
    }

    protected ByteBuffer getOutputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            return mediaCodec.getOutputBuffer(index);
        } else {
            return outputBuffers[index];
        }
    }
}
