/*
 * Wraps an Android MediaCodec decoder. Subclasses pick the format, configure the codec and render
 * its output, while this class starts the codec, feeds it compressed frames and drains its output
 * on its own thread. startDecoder creates, configures and starts the codec, then launches
 * outputLoop, which calls dequeueOutput until codec becomes null; queueInput runs on the caller's
 * thread. stopDecoder raises stopping so both paths return early, stops and releases the codec,
 * then clears it. When an ErrorCallback is set, failures are uploaded through HandleUploadLog and
 * reported to it, with a separate code for configure, input, output and stop.
 */
package com.nortetec.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.nortetec.play.log.HandleUploadLog;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class BaseDecoder
{
    /**
     * Shared by the caller's thread and the output thread, hence volatile. Null means no decoder
     * is running, and setting it back to null is what ends outputLoop.
     */
    private volatile MediaCodec codec = null;

    /** 发送到缓冲区的数据包描述 */
    private MediaCodec.BufferInfo bufferInfo = null;

    /** 输入缓冲区和输出缓冲区 */
    private ByteBuffer[] inputBuffers = null;
    /**
     * On API 21 and above both arrays stay null, and getInputBuffer/getOutputBuffer ask the codec
     * for each index instead.
     */
    private ByteBuffer[] outputBuffers = null;

    protected DataSource dataSource = null;

    protected int streamId = 0;
    /**
     * When false, dequeueOutput releases decoded buffers without passing them to renderOutput.
     * Input is still accepted. startDecoder and resumeOutput set it to true, and pauseOutput sets
     * it to false.
     */
    protected volatile boolean started = false;

    /**
     * True only while stopDecoder tears the codec down. During that time queueInput and
     * dequeueOutput return false, and startDecoder does nothing.
     */
    private volatile boolean stopping = false;
    /**
     * Static, so one callback serves every decoder instance; MciPlayer.start installs it and
     * MciPlayer.stop clears it.
     */
    private static ErrorCallback sErrorCallback;

    public interface ErrorCallback
    {
        void onError(int code, String msg);
    }

    public static void setErrorCallback(ErrorCallback callback)
    {
        sErrorCallback = callback;
    }

    static class PendingFrame
    {
        long timestampMs;
        int decodeTime;

        public PendingFrame(long timestampMs, int decodeTime)
        {
            this.timestampMs = timestampMs;
            this.decodeTime = decodeTime;
        }
    }

    /**
     * 更新输入缓冲区和输出缓冲区
     * 
     * 版本检测是为了防止在API＞=21时直接调用get{In，Out}putbuffers而被废弃
     */
    private void updateBuffers()
    {
        // Called right after codec.start() in startDecoder, because the buffer arrays are only
        // valid once the codec has started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        }
    }

    private void updateOutputBuffers()
    {
        // Runs on INFO_OUTPUT_BUFFERS_CHANGED; below API 21 that event makes the earlier output
        // array stale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            outputBuffers = codec.getOutputBuffers();
        }
    }

    protected BaseDecoder()
    {
    }

    /**
     * Does nothing here; subclasses that render to a Surface override it.
     */
    protected void setSurface(Surface surface)
    {
    }

    protected void setStreamId(int id)
    {
        this.streamId = id;
    }

    protected abstract String getLogTag();

    /**
     * Returning null rejects the source: startDecoder then returns -1 without creating a codec.
     */
    protected abstract DecoderConfig selectFormat(DataSource dataSource);

    /**
     * Any exception thrown here is caught by startDecoder and reported with code 100041.
     */
    protected abstract void configureCodec(MediaCodec codec, DecoderConfig format);

    protected abstract void onOutputFormatChanged(MediaFormat format);

    /**
     * The buffer at index belongs to the implementation, because dequeueOutput does not release it
     * on this path. The returned value becomes dequeueOutput's result.
     */
    protected abstract boolean renderOutput(MediaCodec codec, MediaCodec.BufferInfo info, int index);

    /**
     * 获取输入缓冲区
     *
     * @param index 缓冲区的索引
     * @return 缓冲区
     */
    protected ByteBuffer getInputBuffer(int index)
    {
        ByteBuffer buffer = null;

        // index must come from dequeueInputBuffer on the current codec; below API 21 it indexes
        // the array cached by updateBuffers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buffer = codec.getInputBuffer(index);
        } else {
            buffer = inputBuffers[index];
        }

        return buffer;
    }

    protected ByteBuffer getOutputBuffer(int index)
    {
        ByteBuffer buffer = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buffer = codec.getOutputBuffer(index);
        } else {
            buffer = outputBuffers[index];
        }

        return buffer;
    }

    /**
     * Returns 0 on success, and also when a codec already exists or a stop is in progress. Returns
     * -1 when selectFormat gives null or when creating or starting the codec throws.
     */
    protected int startDecoder(DataSource dataSource)
    {
        Exception error = null;
        if (this.codec != null || stopping) {
            return 0;
        }

        this.dataSource = dataSource;
        DecoderConfig config = selectFormat(dataSource);
        if (config == null) {
            return -1;
        }

        SWLog.info(getLogTag(), "id:" + streamId + ", start, MimeType:" + config.mime);
        try {
            Trace.beginSection("createDecoderByType:" + config.mime);
            this.codec = MediaCodec.createDecoderByType(config.mime);
            Trace.endSection();

            Trace.beginSection("configureCodec");
            // A configure failure is reported with 100041 but not rethrown. start() is still
            // attempted, and if it throws, the outer catch releases the codec and returns -1.
            try {
                configureCodec(codec, config);
            } catch (Exception e) {
                e.printStackTrace();
                if (null != sErrorCallback) {
                    HandleUploadLog.getInstance().uploadLog(1003, String.valueOf(100041),
                            e.getMessage(), null);
                    sErrorCallback.onError(100041, e.getMessage());
                }
            }
            Trace.endSection();

            Trace.beginSection("startCodec");
            codec.start();
            Trace.endSection();

            // Created once and reused by every dequeueOutputBuffer call on the output thread.
            bufferInfo = new MediaCodec.BufferInfo();
            updateBuffers();
            // Set before the output thread starts, so the first decoded frames are rendered rather
            // than dropped.
            started = true;
            // Started last, so dequeueOutput finds bufferInfo and the buffer arrays set. The output
            // thread keeps looping until codec is set back to null by stopDecoder.
            new Thread(outputLoop).start();
            return 0;
        } catch (Exception e) {
            error = e;
            // No output thread runs yet. The codec is dropped, so a later startDecoder creates a
            // new one.
            if (this.codec != null) {
                this.codec.release();
                this.codec = null;
            }
        }

        if (error != null) {
            error.printStackTrace();
            return -1;
        }
        return -1;
    }

    protected void stopDecoder()
    {
        if (this.codec != null) {
            // Raised first, so input and output calls bail out before the codec is stopped. The
            // 300 ms sleep gives the output thread, which blocks at most 10000 µs (10 ms) per
            // dequeue, time to leave any call in progress.
            stopping = true;
            try {
                Thread.sleep(300);
                this.codec.stop();
                this.codec.release();
            } catch (Exception e) {
                // Failures here are reported with 100044, and codec is still cleared below, so a
                // later startDecoder can create a new one.
                if (null != sErrorCallback) {
                    HandleUploadLog.getInstance().uploadLog(1003, String.valueOf(100044),
                            e.getMessage(), null);
                    sErrorCallback.onError(100044, e.getMessage());
                }
            }

            // Clearing codec ends the outputLoop's while condition. It is cleared before stopping,
            // so the output thread never sees the released codec without the stopping flag.
            this.codec = null;
            stopping = false;
        }

        // Logged even when no codec was running.
        SWLog.info(getLogTag(), "id:" + streamId + ", stop.");
    }

    // 暂停时输出缓冲区直接释放而不渲染，恢复后重新渲染
    protected void pauseOutput()
    {
        // Only affects output: queued input keeps being decoded, but each frame is discarded in
        // dequeueOutput.
        started = false;
    }

    protected void resumeOutput()
    {
        started = true;
    }

    /**
     * 函数作用：取出可用的输入缓冲区，写入数据后入队；
     * 没有可用输入缓冲区时返回false
     */
    protected boolean queueInput(DecoderInputBuffer decoderInputBuffer)
    {
        if ( codec == null || stopping ) {
            return false;
        }

        int inputBufferId;
        try {
            // A timeout of 0 polls without blocking, so the caller's thread never waits on the
            // codec.
            inputBufferId = codec.dequeueInputBuffer(0);
            if (inputBufferId < 0) {
                return false;
            }
            // 函数作用：根据切片的inputbuffer的id获取切片的inputbuffer
            ByteBuffer buffer = getInputBuffer(inputBufferId);
            // 清除buffer上的数据
            buffer.clear();
            // buffer写入数据
            buffer.put(decoderInputBuffer.data);
            // 函数作用：将limit设为position所指的位置，position会被置为0
            buffer.flip();
            // 函数作用：获得以毫秒为单位的当前UTC时间。
            long timestamp = System.currentTimeMillis();
            // 解码缓冲区入队
            codec.queueInputBuffer(inputBufferId, 0, buffer.limit(), timestamp, 0);
        } catch (Exception e) {
            // Any failure, including BufferOverflowException when the frame is larger than the
            // codec buffer, is reported with 100042 and the frame is dropped.
            if (null != sErrorCallback) {
                HandleUploadLog.getInstance().uploadLog(1003, String.valueOf(100042),
                        e.getMessage(), null);
                sErrorCallback.onError(100042, e.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Keys follow list order: with two buffers (for example SPS then PPS) the format gets csd-0
     * and csd-1. An empty list sets nothing.
     */
    protected static void setCodecSpecificData(MediaFormat format, List<byte[]> buffers)
    {
        for (int i = 0; i < buffers.size(); i++) {
            format.setByteBuffer("csd-" + i, ByteBuffer.wrap(buffers.get(i)));
        }
    }

    /**
     * Throws whether or not JVM assertions are enabled.
     */
    protected static void assertTrue(boolean condition)
    {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * Runs on the thread started by startDecoder and stops once stopDecoder sets codec to null.
     */
    Runnable outputLoop = new Runnable()
    {
        @Override
        public void run()
        {
            while ( codec != null ) {
                dequeueOutput(10000);
            }
        }
    };

    /**
     * Returns true when it handled a frame, a format change or a buffer change. Returns false on
     * timeout, while stopping, with no codec, or on error. A negative timeout is treated as 0.
     */
    protected boolean dequeueOutput(long timeoutUs)
    {
        if ( codec == null || stopping ) {
            return false;
        }

        int outputBufferId = -1;
        try {
            outputBufferId = codec.dequeueOutputBuffer(bufferInfo, timeoutUs < 0 ? 0 : timeoutUs);
            if (outputBufferId >= 0) {
                // 暂停输出时直接释放输出缓冲区，不渲染
                if (!started && codec != null) {
                    // codec is checked again because stopDecoder on another thread may have
                    // cleared it since the check at the top.
                    codec.releaseOutputBuffer(outputBufferId, false);
                    return true;
                }
                return renderOutput(codec, bufferInfo, outputBufferId);
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 输出格式改变
                onOutputFormatChanged(codec.getOutputFormat());
                return true;
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // 缓冲区变化，MediaCodec.getOutputBuffers() 会被弃用
                updateOutputBuffers();
                return true;
            }

        } catch (Exception e) {
            // Reported with 100043 and false is returned; outputLoop keeps calling while codec is
            // non-null.
            if (null != sErrorCallback) {
                HandleUploadLog.getInstance().uploadLog(1003, String.valueOf(100043),
                        e.getMessage(), null);
                sErrorCallback.onError(100043, e.getMessage());
            }
            return false;
        }

        return false;
    }

}
