/*
 * An abstract wrapper around an Android MediaCodec decoder. startDecoder asks the subclass to
 * select and configure a codec, starts it and launches a thread that keeps calling drainOutput
 * until the codec reference is cleared. queueInputBuffer copies frames into free input buffers
 * without waiting. drainOutput hands decoded buffers to the subclass, or releases them unrendered
 * while output is disabled. stopDecoder raises the stopping flag so both paths back off, then
 * stops, releases and clears the codec. Failures are reported through one static callback with
 * codes 100041 to 100044.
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

    public interface DecodeCallBack {

    void onErrorCallBack(int code, String description);

    }

    /**
     * Shared by every renderer, and replaced by each setDecodeCallBack call. While it is null,
     * errors are neither uploaded nor reported.
     */
    private static DecodeCallBack decodeCallBack;

    //Codec对象; volatile, so the output thread sees stopDecoder's change
    private volatile MediaCodec codec = null;
    //编解码缓冲区信息
    private MediaCodec.BufferInfo bufferInfo = null;
    /**
     * These arrays are filled only below API 21; newer levels fetch buffers by index from the
     * codec.
     */
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    private volatile boolean stopping = false;

    protected DataSource dataSource = null;
    protected int streamId = 0;

    /**
     * When false, decoded buffers are released without being passed to renderOutputBuffer.
     */
    protected boolean ready = false;

    protected MediaCodecRenderer() {
    }

    private void initBuffers() {
        if (Build.VERSION.SDK_INT < 21) {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        }
    }

    /**
     * Called when the codec reports that its output buffers changed, so that old indices don't
     * point into stale arrays.
     */
    private void refreshOutputBuffers() {
        if (Build.VERSION.SDK_INT < 21) {
            outputBuffers = codec.getOutputBuffers();
        }
    }

    /**
     * Entries become csd-0, csd-1 and so on, in list order; an empty list sets none.
     */
    protected static void setCodecSpecificData(MediaFormat format, List<byte[]> csds) {
        for (int i = 0; i < csds.size(); i++) {
            format.setByteBuffer("csd-" + i, ByteBuffer.wrap(csds.get(i)));
        }
    }


    protected static void assertTrue(boolean expected)
    {
        if (!expected) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static void setDecodeCallBack(DecodeCallBack decodeCallBack) {
        MediaCodecRenderer.decodeCallBack = decodeCallBack;
    }

    protected void setSurface(Surface surface) {
        return;
    }

    protected abstract String getLogTag();

    //选择Codec
    protected abstract CodecConfig selectCodec(DataSource ds);

    //配置Codec
    protected abstract void configureCodec(MediaCodec codec, CodecConfig config);

    //输出格式
    protected abstract void onOutputFormatChanged(MediaFormat format);

    //输出缓冲区
    protected abstract boolean renderOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo bufferInfo, int index);

    /**
     * The index must come from the current codec's dequeue call.
     */
    protected ByteBuffer getInputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getInputBuffer(index);
        } else {
            return inputBuffers[index];
        }
    }

    protected ByteBuffer getOutputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getOutputBuffer(index);
        } else {
            return outputBuffers[index];
        }
    }

    protected void setStreamId(int id) {
        streamId = id;
    }

    //开启解码器成功返回0，失败返回-1
    protected int startDecoder(DataSource ds) {
        //解码器已存在或正在停止时直接返回
        if (codec != null || stopping) {
            return 0;
        }

        this.dataSource = ds;

        CodecConfig config = selectCodec(ds);
        if (config == null) {
            return -1;
        }

        SWLog.i(getLogTag(), "id:" + streamId + ", start, MimeType:" + config.mimeType);

        //创建解码器
        try {
            TraceUtil.beginSection("createDecoderByType:" + config.mimeType);
            codec = MediaCodec.createDecoderByType(config.mimeType);
            TraceUtil.endSection();

            TraceUtil.beginSection("configureCodec");
            try {
                configureCodec(codec, config);
            } catch (Exception e) {
                e.printStackTrace();
                if (decodeCallBack != null) {
                    HandleUploadLog.getInstance().sendLogToServer(1003,String.valueOf(100041),e.getMessage(),null);
                    decodeCallBack.onErrorCallBack(100041,e.getMessage());
                }
            }
            TraceUtil.endSection();

            TraceUtil.beginSection("startCodec");
            codec.start();
            TraceUtil.endSection();


            bufferInfo = new MediaCodec.BufferInfo();

            initBuffers();
            // Started only now, so its first dequeue has the buffer info and arrays.
            new Thread(outputRunnable).start();

            // Set only after the output thread is running, so a failed start leaves output
            // disabled.
            ready = true;

        } catch (Exception e) {
            e.printStackTrace();
            // Released and cleared, so a later start builds a new decoder.
            if (codec != null) {
                codec.release();
                codec = null;
            }
            return -1;
        }

        return 0;
    }

    /**
     * Raising stopping first makes the input and drain paths return at once. The 300 ms wait is
     * far longer than the output thread's 10 ms dequeue timeout, so a dequeue in progress has
     * returned before stop. The codec is cleared even if stop or release throws.
     */
    protected void stopDecoder() {
        if (codec != null) {
            stopping = true;
            try {
                Thread.sleep(300);
                codec.stop();
                codec.release();
            } catch (Exception e) {
                if (decodeCallBack != null) {
                    HandleUploadLog.getInstance().sendLogToServer(1003,String.valueOf(100044),e.getMessage(),null);
                    decodeCallBack.onErrorCallBack(100044,e.getMessage());
                }
            }
            // Setting codec to null ends the output thread's loop. It is cleared before stopping,
            // so the output thread never sees the released codec without the stopping flag.
            codec = null;
            stopping = false;
        }
        SWLog.i(getLogTag(), "id:" + streamId + ", stop.");
    }

    protected void disableOutput() {
        ready = false;
    }

    protected void enableOutput() {
        ready = true;
    }

    /**
     * Returns false when no decoder is running, when no input buffer is free right now (timeout
     * 0), or when copying or queueing throws. For example, data larger than the buffer makes put
     * throw, which is reported as 100042. The timestamp comes from the wall clock at queue time,
     * not from the frame.
     */
    protected boolean queueInputBuffer(DecoderInputBuffer inputBuffer) {
        if (codec == null || stopping) {
            return false;
        }

        int index = 0;
        try {
            index = codec.dequeueInputBuffer(0);
            if (index < 0) {
                return false;
            }

            ByteBuffer buffer = getInputBuffer(index);

            buffer.clear();
            buffer.put(inputBuffer.data);
            buffer.flip();

            long timeUs = System.currentTimeMillis();

            codec.queueInputBuffer(index, 0, buffer.limit(), timeUs, 0);
        } catch (Exception e) {
            if (decodeCallBack != null) {
                HandleUploadLog.getInstance().sendLogToServer(1003,String.valueOf(100042),e.getMessage(),null);
                decodeCallBack.onErrorCallBack(100042,e.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * A negative timeout becomes 0. The result is true after a buffer is handled, or after a
     * format or buffer change, and false when nothing arrives in time, on error (100043), or when
     * renderOutputBuffer itself returns false.
     */
    protected boolean drainOutput(long timeUs) {
        if (codec == null || stopping) {
            return false;
        }


        try {
            int index = codec.dequeueOutputBuffer(bufferInfo, (timeUs < 0) ? 0 : timeUs);
            if (index >= 0) {
                if (ready || codec == null){
                    return renderOutputBuffer(codec, bufferInfo, index);
                }else {
                    // Returning the buffer keeps the codec from running out of output buffers
                    // while rendering is off.
                    codec.releaseOutputBuffer(index, false);
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onOutputFormatChanged(codec.getOutputFormat());
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                refreshOutputBuffers();
            } else {
                return false;
            }
        } catch (Exception e) {
            if (decodeCallBack != null) {
                HandleUploadLog.getInstance().sendLogToServer(1003,String.valueOf(100043),e.getMessage(),null);
                decodeCallBack.onErrorCallBack(100043,e.getMessage());
            }
            return false;
        }

        return true;
    }

    /**
     * Ends only when stopDecoder clears the codec. While stopping is set, drainOutput returns at
     * once without touching the codec.
     */
    Runnable outputRunnable = new Runnable() {
        @Override
        public void run() {
            while (codec != null){
                drainOutput(10000);
            }
        }
    };
}
