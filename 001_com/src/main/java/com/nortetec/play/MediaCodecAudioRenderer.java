/*
 * Decodes compressed audio with MediaCodec and plays the decoded 16-bit PCM through a streaming
 * AudioTrack. On start, the base class creates the codec and calls configureCodec, which also
 * builds the AudioTrack; this class then starts an AudioTrackThread that pops frames from the
 * DataSource and feeds them to the codec. The base class's drain thread hands each decoded buffer
 * to processOutputBuffer, which writes it into the track. stop() joins the feeding thread, then
 * lets the base release the codec, and only then releases the track, so the track is never
 * released while the feeding thread still uses it.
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
    private static final String TAG = "MediaCodecAudioRenderer-j";
    /**
     * Built in configureCodec and played and stopped by the feeding thread. Released in stop()
     * only after that thread has been joined. It stays null when the AudioTrack constructor
     * throws.
     */
    private AudioTrack audioTrack = null;
    private AudioTrackThread audioThread = null;

    /**
     * Used below API 21, where AudioTrack.write takes a byte array, to copy each decoded chunk out
     * of the codec's ByteBuffer; the array is reused for every chunk.
     */
    private byte[] preV21OutputBuffer = new byte[8 * 1024];

    @TargetApi(21)
    private int writeOnLollipop(AudioTrack audioTrack, ByteBuffer buffer, int size) {
        // WRITE_BLOCKING makes the calling drain thread wait until the whole chunk has been queued
        // in the track, so decoding is paced by playback.
        return audioTrack.write(buffer, size, AudioTrack.WRITE_BLOCKING);
    }

    private int writePreLollipop(AudioTrack audioTrack, byte[] bytes, int size) {
        return audioTrack.write(bytes, 0, size);
    }

    @Override
    protected int start(DataSource dataSource) {
        int ret = super.start(dataSource);
        // The feeding thread is started only when the base class returns 0 and none is running,
        // since the base also returns 0 when already started.
        if (0 == ret && audioThread == null) {
            audioThread = new AudioTrackThread("AudioTrackThread-j");
            audioThread.start();
        }
        // Overwrites the true that a successful base start sets, so audio starts paused when
        // Util.isAudioResume() returns false; this runs whatever start returned.
        this.rendering = Util.isAudioResume();
        return ret;
    }

    @Override
    protected void stop() {
        // The feeding thread must end first: it stops calling feedInputBuffer and stops the track
        // before super.stop() releases the codec and the track is released below.
        if (audioThread != null) {
            audioThread.joinThread();
            audioThread = null;
        }
        super.stop();
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    protected Format getFormat(DataSource dataSource) {
        return dataSource.getAudioFormat();
    }

    @Override
    protected void configureCodec(MediaCodec mediaCodec, Format format) {
        int channelCount = format.channelCount ;
        int sampleRate = format.sampleRate ;

        // Only one AudioTrack is kept per renderer. If one exists, this logs and returns without
        // configuring the codec or building a second track.
        if (null != audioTrack) {
            SWLog.e(TAG, "id:" + mId + ", Conflict with existing AudioTrack." );
            return;
        }

        SWLog.i(TAG, "id:" + mId + ", configureCodec, sampleRate:" + format.sampleRate + ", channelCount:" + format.channelCount);

        MediaFormat mediaFormat = MediaFormat.createAudioFormat(format.sampleMimeType, format.sampleRate, format.channelCount);
        // These keys tell the decoder to expect ADTS-framed AAC LC input, whatever the format's
        // MIME type is.
        mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        setCsdBuffers(mediaFormat, format.initializationData);
        if (Build.VERSION.SDK_INT >= 23) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0 );
        }
        mediaCodec.configure(mediaFormat, null, null, 0);

        // Only a count of exactly 2 gives stereo; 1, 6 or any other count is played as mono.
        int channelConfig  = channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // The platform minimum is used directly as the track's buffer size, with no extra
        // headroom.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,  AudioFormat.ENCODING_PCM_16BIT);
        SWLog.i(TAG, "id:" + mId + ", AudioTrack.getMinBufferSize: " + bufferSize);
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            SWLog.i(TAG,e.getMessage());
        }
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
        ByteBuffer outputBuffer = getOutputBuffer(index);
        // Narrowing position and limit to info.offset..offset+size makes remaining() equal to the
        // decoded byte count. For example, offset 0 and size 4096 give 4096 bytes to write.
        if (outputBuffer != null) {
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            writeOnLollipop(audioTrack, outputBuffer, outputBuffer.remaining());
        } else {
            // Below API 21 the bytes are copied into the reusable array, because that write
            // overload takes a byte array.
            int bufferSize = outputBuffer.remaining();
            int bufferIndex = outputBuffer.position();
            outputBuffer.get(preV21OutputBuffer, 0, bufferSize);
            // get() advanced the position by bufferSize, so it is set back to where the decoded
            // data starts.
            outputBuffer.position(bufferIndex);
            writePreLollipop(audioTrack, preV21OutputBuffer, bufferSize);
        }

        TraceUtil.beginSection("releaseOutputBuffer");
        // The PCM is already in the AudioTrack, so the buffer goes back to the codec without
        // rendering. The method returns true for each buffer it handles.
        mediaCodec.releaseOutputBuffer(index, false);
        TraceUtil.endSection();

        return true;
    }

    private class AudioTrackThread extends Thread {
        /**
         * Volatile because joinThread() clears it from the stopping thread while run() reads it on
         * each pass of the loop.
         */
        private volatile boolean keepAlive = true;

        public AudioTrackThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            SWLog.i(TAG, "id:" + mId + ", AudioTrackThread");

            // The track may be null or uninitialized when construction failed in configureCodec;
            // in both cases the thread exits without playing or feeding.
            if (audioTrack == null) {
                SWLog.e(TAG, "id:" + mId + ", Conflict without AudioTrack." );
                return;
            }

            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                SWLog.e(TAG, "id:" + mId + ", Initialization of audio track failed." );
                return;
            }

            SWLog.i(TAG, "id:" + mId + ", AudioTrack.play." );
            try {
                audioTrack.play();
                assertTrue(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
            } catch (Exception e) {
                SWLog.e(TAG, "id:" + mId + ", AudioTrack.play failed: " + e.toString() );
                return;
            }

            // decoderInputBuffer is what this pass feeds. decoderCurrentInputBuffer holds a frame
            // the codec had no room for, and that frame is used before any new frame is popped.
            DataSource dataSource = MediaCodecAudioRenderer.this.dataSource;
            DecoderInputBuffer decoderCurrentInputBuffer = new DecoderInputBuffer(null);
            DecoderInputBuffer decoderInputBuffer = new DecoderInputBuffer(null);

            try {
                while (keepAlive) {
                    int ret = 0;
                    if (decoderCurrentInputBuffer.haveData()) {
                        decoderInputBuffer.copyFrom(decoderCurrentInputBuffer);
                        decoderCurrentInputBuffer.reset();

                        ret = 1;
                    } else {
                        // A positive return means a frame was placed in decoderInputBuffer; zero
                        // or negative means none.
                        ret = dataSource.popAudioFrame(decoderInputBuffer, 20);
                    }

                    // While paused, the frame just taken, including a held one, is dropped, and
                    // the loop goes round again without the 5 ms sleep.
                    if (!rendering) {
                        continue;
                    }

                    boolean needSleep = true;
                    if (ret > 0) {
                        if (feedInputBuffer(decoderInputBuffer)) {
                            needSleep = false;
                        } else {
                            // Keep the frame to retry once the codec has a free input buffer
                            decoderCurrentInputBuffer.copyFrom(decoderInputBuffer);
                        }
                    }
                    // The thread sleeps 5 ms when no frame came or the codec had no free input
                    // buffer. An interrupt only cuts that sleep short.
                    if (needSleep) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                SWLog.e(TAG, "id:" + mId + ", AudioTrack running failed: " + e.toString() );
            }

            SWLog.i(TAG, "id:" + mId + ", AudioTrack.stop." );
            try {
                // Runs after the loop ends or after an exception leaves it, so the track is
                // stopped and its queued data flushed before stop() releases it.
                audioTrack.stop();
                audioTrack.flush();
            } catch (Exception e) {
                SWLog.e(TAG, "id:" + mId + ", AudioTrack.stop failed: " + e.toString() );
            }

        }

        public void joinThread() {
            // Clearing the flag ends the loop after the current pass; the join then waits at most
            // 2 seconds, and an interrupt during the wait is ignored.
            this.keepAlive = false;
            try {
                join(2000);
            } catch (InterruptedException e) {
                ;
            }
        }
    }
}
