/*
 * Decodes ADTS AAC audio with MediaCodec and plays the resulting PCM through a streaming
 * AudioTrack. configureCodec builds both the codec format and the track. After a successful
 * startDecoder, AudioTrackThread starts playback, pops frames from the DataSource and queues them
 * to the codec, retrying a refused frame before popping a new one. Decoded output returns through
 * renderOutputBuffer, which writes it to the track and hands the buffer back to the codec.
 * stopDecoder stops the thread first, then the base decoder, then releases the track.
 */
package com.nortetec.play;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

public class MediaCodecAudioRenderer extends MediaCodecRenderer {
    
    private final static String TAG = "MediaCodecAudioRenderer-j";
    
    /**
     * Created in configureCodec and used by both the feeder thread (play, stop, flush) and
     * renderOutputBuffer (write); released only in stopDecoder.
     */
    private AudioTrack audioTrack = null;
    
    private AudioTrackThread audioThread = null;
    /**
     * Staging array for the pre-API-21 write path, which cannot write a ByteBuffer directly.
     */
    private byte[] pcmBuffer = new byte[8192];

    /**
     * The ByteBuffer overload with WRITE_BLOCKING exists from API 21; renderOutputBuffer calls it
     * only behind that version check, and it blocks until the track accepts the data.
     */
    @TargetApi(21)
    private int writeBuffer(AudioTrack audioTrack, ByteBuffer buffer, int length) {
        return audioTrack.write(buffer, length, AudioTrack.WRITE_BLOCKING);
    }

    private int writeBytes(AudioTrack audioTrack, byte[] buffer, int length) {
        return audioTrack.write(buffer, 0, length);
    }

    @Override
    protected int startDecoder(DataSource source) {
        int ret = super.startDecoder(source);
        // The feeder thread starts only if the base decoder started, so it never queues into a
        // codec that failed to start, and only once while started.
        if (ret == 0 && audioThread == null) {
            audioThread = new AudioTrackThread("AudioTrackThread-j");
            audioThread.start();
        }

        // The output gate comes from Util.isAudioResume(); while it is false, the feeder thread
        // pops and discards frames.
        ready = Util.isAudioResume();

        return ret;
    }

    /**
     * requestStop waits up to 2 s for the feeder loop to exit before the codec and track are torn
     * down, and the thread itself stops and flushes the track on its way out.
     */
    @Override
    protected void stopDecoder() {
        if (audioThread != null) {
            audioThread.requestStop();
            audioThread = null;
        }
        super.stopDecoder();
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    protected CodecConfig selectCodec(DataSource source) {
        return source.getAudioFormat();
    }

    /**
     * The track must not exist yet; if it does, the method logs and returns before configuring the
     * codec.
     */
    @Override
    protected void configureCodec(MediaCodec codec, CodecConfig format) {
        int channels = format.channelCount;
        int sampleRate = format.sampleRate;

        if (audioTrack != null) {
            SWLog.e(TAG, "id:" + streamId + ", Conflict with existing AudioTrack.");
            return;
        }

        SWLog.i(TAG, "id:" + streamId
            + ", configureCodec, sampleRate:" + format.sampleRate
            + ", channelCount:" + format.channelCount);
        MediaFormat mediaformat = MediaFormat.createAudioFormat(format.mimeType, format.sampleRate, format.channelCount);
        // Marks input frames as carrying ADTS headers and fixes the AAC profile to LC.
        mediaformat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        mediaformat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        setCodecSpecificData(mediaformat, format.csdBuffers);
        if (Build.VERSION.SDK_INT >= 23) {
            /* sdk 22 mediaFormat not supported priority!!! */
            mediaformat.setInteger(MediaFormat.KEY_PRIORITY, 0 /* realtime priority */);
        }
        codec.configure(mediaformat, null, null, 0);

        // Only a count of 2 selects stereo; every other count, including 1 or 6, selects mono.
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // The minimum buffer size for 16-bit PCM becomes the track's buffer size, which keeps
        // output latency low.
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        SWLog.i(TAG, "id:" + streamId + ", AudioTrack.getMinBufferSize: " + minSize);

        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException exp) {
            SWLog.i(TAG, exp.getMessage());
            return;
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onOutputFormatChanged(MediaFormat format) {
    }

    /**
     * Clamps the buffer to the valid range [offset, offset + size) so only decoded PCM is written,
     * then releases it with render=false, since the audio goes to the track rather than a surface.
     */
    @Override
    protected boolean renderOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo info, int outputIndex) {
        ByteBuffer outputBuffer = getOutputBuffer(outputIndex);
        if (outputBuffer != null) {
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            writeBuffer(audioTrack, outputBuffer, outputBuffer.remaining());
        } else {
            int sampleSize = outputBuffer.remaining();
            // Copy into a byte array without moving the buffer position
            int oldPosition = outputBuffer.position();
            outputBuffer.get(pcmBuffer, 0, sampleSize);
            outputBuffer.position(oldPosition);
            writeBytes(audioTrack, pcmBuffer, sampleSize);
        }

        TraceUtil.beginTrace("releaseOutputBuffer");
        codec.releaseOutputBuffer(outputIndex, false);
        TraceUtil.endTrace();

        return true;
    }

    /**
     * Feeder loop. It runs between startDecoder and requestStop, checks the track before starting
     * playback, and on exit stops and flushes the track.
     */
    private class AudioTrackThread extends Thread {

        /**
         * Volatile so that the flag cleared by requestStop on another thread is seen by the loop.
         */
        private volatile boolean running = true;

        public AudioTrackThread(String name) {
            super(name);
        }

        @Override
        public void run() {

            SWLog.i(TAG, "id:" + streamId + ", AudioTrackThread");

            if (audioTrack == null) {
                SWLog.e(TAG, "id:" + streamId + ", Conflict without AudioTrack.");
                return;
            }

            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                SWLog.e(TAG, "id:" + streamId + ", Initialization of audio track failed.");
                return;
            }

            SWLog.i(TAG, "id:" + streamId + ", AudioTrack.play.");
            // Any exception from play or the play-state check ends the thread before any frame is
            // fed.
            try {
                audioTrack.play();
                assertTrue(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
            } catch (Exception exp) {
                SWLog.e(TAG, "id:" + streamId + ", AudioTrack.play failed: " + exp.toString());
                return;
            }

            DataSource source = dataSource;
            // Holds a frame the codec refused, so the next iteration sends it again before popping
            // new data, which keeps frame order.
            DecoderInputBuffer retryBuffer = new DecoderInputBuffer(null);
            DecoderInputBuffer audioBuffer = new DecoderInputBuffer(null);
            try {
                int sleepTime = 0;
                // Each pass sleeps 5 ms unless a frame was queued, so a busy stream is fed without
                // pauses; a frame refused by the codec moves to retryBuffer, and the loop sleeps
                // before retrying it.
                while (running) {
                    sleepTime = 5;
                    boolean avaliable = false;
                    if (retryBuffer.haveData()) {
                        avaliable = true;
                        audioBuffer.copyFrom(retryBuffer);
                        retryBuffer.reset();
                    } else {
                        // Only a positive return counts as a frame; zero or negative leaves
                        // avaliable false.
                        avaliable = source.popAudioFrame(audioBuffer, 20) > 0;
                    }

                    /* frames taken while output is not ready are dropped */
                    if (!ready) {
                        // This also skips the sleep, so when output is off the loop is paced only
                        // by popAudioFrame.
                        continue;
                    }

                    if (avaliable) {
                        if (queueInputBuffer(audioBuffer)) {
                            /* void sleeping as much as possible */
                            sleepTime = 0;
                        } else {
                            retryBuffer.copyFrom(audioBuffer);
                        }
                    }

                    if (sleepTime != 0) {
                        try {
                            sleep(sleepTime);
                        } catch (InterruptedException exp) {
                            exp.printStackTrace();
                        }
                    }
                }
            } catch (Exception exp) {
                // An unexpected exception ends the loop but still falls through to stopping the
                // track.
                SWLog.e(TAG, "id:" + streamId + ", AudioTrack running failed: " + exp.toString());
            }
            SWLog.i(TAG, "id:" + streamId + ", AudioTrack.stop.");
            try {
                audioTrack.stop();
                audioTrack.flush();
            } catch (Exception exp) {
                SWLog.e(TAG, "id:" + streamId + ", AudioTrack.stop failed: " + exp.toString());
            }
        }

        /**
         * Clears the flag and joins for at most 2000 ms; an interrupt while waiting is ignored.
         */
        public void requestStop() {
            running = false;
            try {
                join(2000);
            } catch (InterruptedException e) {
            }
        }
    }
}
