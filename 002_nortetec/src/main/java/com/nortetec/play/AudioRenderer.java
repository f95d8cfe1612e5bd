/*
 * Decodes AAC audio from a data source with MediaCodec and plays the 16-bit PCM output through an
 * AudioTrack. configureCodec creates the track. startDecoder then launches a play thread that
 * starts the track and feeds popped audio frames to the codec through queueInput, while
 * renderOutput writes each decoded buffer into the track. stopDecoder ends the thread before
 * releasing the track, because the thread's last steps stop and flush that same track. The started
 * flag, set from PlayerUtils.isAudioResume(), decides whether popped frames are fed or dropped.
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

public class AudioRenderer extends BaseDecoder {
    private AudioTrack audioTrack = null;
    private byte[] scratchBuffer = new byte[8192];
    /**
     * Set by startDecoder only while it is null, and cleared by stopDecoder after the thread has
     * been asked to end.
     */
    private AudioPlayThread playThread = null;
    
    public AudioRenderer() {

    }
    
    private class AudioPlayThread extends Thread {
        private volatile boolean running = true;
        
        public AudioPlayThread(String name) {
            super(name);
        }

        public void run() {
            SWLog.info(getLogTag(), "id:" + streamId + ", AudioTrackThread");

            // Before playing, run returns if configureCodec made no track or the track failed to
            // initialize; in that case this renderer never feeds a frame to the codec.
            if (audioTrack != null) {
                if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    SWLog.debug(getLogTag(), "id:" + streamId + ", Initialization of audio track failed.");
                    return;
                }
            } else {
                SWLog.debug(getLogTag(), "id:" + streamId + ", Conflict without AudioTrack.");
                return;
            }

            SWLog.info(getLogTag(), "id:" + streamId + ", AudioTrack.play.");
            // A track that throws from play, or does not reach the playing state, also ends the
            // thread.
            try {
                audioTrack.play();
                assertTrue(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
            } catch (Exception e) {
                SWLog.debug(getLogTag(), "id:" + streamId + ", AudioTrack.play failed: " + e.toString());
                return;
            }

            DataSource ds = dataSource;
            // pendingInput keeps a frame the codec refused so that it is queued again before any
            // new one is popped; currentInput is the frame handled in the current pass.
            DecoderInputBuffer pendingInput = new DecoderInputBuffer(null);
            DecoderInputBuffer currentInput = new DecoderInputBuffer(null);
            int ret;
            boolean doRetry = true;

            try {
                // Each pass handles one frame. A kept frame is taken first and counts as ret = 1;
                // otherwise popAudioFrame is called with a timeout of 20, and a positive result
                // means currentInput was filled.
                while (running) {
                    // try to get the audio pack
                    if (pendingInput.haveData()) {
                        currentInput.copyFrom(pendingInput);
                        pendingInput.reset();
                        ret = 1;
                    } else {
                        ret = ds.popAudioFrame(currentInput, 20);
                    }

                    // While started is false the frame is dropped, even one taken back from
                    // pendingInput, since pendingInput has already been reset.
                    if (!started) {
                        continue;
                    }

                    // The 5 ms sleep follows both a refused frame and a pass with no frame, so the
                    // loop does not spin; after a queued frame the loop continues at once.
                    doRetry = true;
                    if (ret > 0) {
                        if (queueInput(currentInput)) {
                            doRetry = false;
                        } else {
                            /* put the frame back */
                            pendingInput.copyFrom(currentInput);
                        }
                    }

                    if (doRetry) {
                        // retry later
                        try {
                            sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                SWLog.debug(getLogTag(), "id:" + streamId + ", AudioTrack running failed: " + e.toString());
            }

            SWLog.info(getLogTag(), "id:" + streamId + ", AudioTrack.stop.");
            try {
                audioTrack.stop();
                audioTrack.flush();
            } catch (Exception e) {
                SWLog.debug(getLogTag(), "id:" + streamId + ", AudioTrack.stop failed: " + e.toString());
            }
        }

        public void stopThread() {
            // The join waits at most 2000 ms and ignores an interrupt, so the caller can continue
            // while run is still finishing.
            running = false;
            try {
                join(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * WRITE_BLOCKING makes the call wait until all sizeInBytes bytes are queued in the track, so a
     * full track holds up the thread calling renderOutput.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int writeBuffer(AudioTrack audioTrack, ByteBuffer audioData, int sizeInBytes) {
        return audioTrack.write(audioData, sizeInBytes, AudioTrack.WRITE_BLOCKING);
    }

    private int writeBytes(AudioTrack audioTrack, byte[] audioData, int sizeInBytes) {
        return audioTrack.write(audioData, 0, sizeInBytes);
    }

    @Override
    protected int startDecoder(DataSource dataSource) {
        int ret = super.startDecoder(dataSource);

        // A repeated start, which the base answers with 0, keeps the thread already running.
        if (ret == 0 && playThread == null) {
            playThread = new AudioPlayThread("AudioTrackThread-j");
            playThread.start();
        }

        // started takes the value of PlayerUtils.isAudioResume(). While it is false, the play thread
        // discards audio frames.
        started = PlayerUtils.isAudioResume();
        return ret;
    }

    @Override
    protected void stopDecoder() {
        // The play thread is ended first because its final stop and flush use audioTrack. The base
        // decoder stops next, and only then is the track released and cleared, so a later
        // configureCodec can create a new one.
        if (playThread != null) {
            playThread.stopThread();
            playThread = null;
        }

        super.stopDecoder();
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    protected DecoderConfig selectFormat(DataSource ds) {
        return ds.getAudioFormat();
    }

    /**
     * Configures the codec and creates the AudioTrack that plays its output.
     */
    @Override
    protected void configureCodec(MediaCodec codec, DecoderConfig config) {
        // The audio config reuses the size fields: maxWidth carries the channel count and
        // maxHeight the sample rate.
        int channels = config.maxWidth;
        int sampleRate = config.maxHeight;

        // With a track already present, the method returns before codec.configure and keeps the
        // existing track.
        if (audioTrack != null) {
            SWLog.debug(getLogTag(), "id:" + streamId + ", Conflict with existing AudioTrack.");
            return;
        }

        SWLog.info(getLogTag(), "id:" + streamId + ", configureCodec, sampleRate:" + config.maxHeight + ", channelCount:" + config.maxWidth);
        MediaFormat format = MediaFormat.createAudioFormat(config.mime,
                config.maxHeight, config.maxWidth);
        format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        setCodecSpecificData(format, config.csdBuffers);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_PRIORITY, 0 /* realtime priority */);
        }
        codec.configure(format, null, null, 0);

        // Only a channel count of exactly 2 selects stereo; any other value, such as 1 or 6,
        // selects mono.
        int channel = (channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO);
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        SWLog.info(getLogTag(), "id:" + streamId + ", AudioTrack.getMinBufferSize: " + minBufferSize);

        // The minimum buffer size becomes the whole track buffer. An IllegalArgumentException is
        // only logged and leaves audioTrack null, so the play thread later exits without playing.
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            SWLog.info(getLogTag(), e.getMessage());
        }
    }

    @Override
    protected String getLogTag() {
        return "MediaCodecAudioRenderer-j";
    }

    @Override
    protected void onOutputFormatChanged(MediaFormat format) {
    }

    @Override
    protected boolean renderOutput(MediaCodec codec, MediaCodec.BufferInfo info, int index) {
        // Limiting the window to offset through offset+size makes remaining() equal info.size for
        // both write paths.
        ByteBuffer outputBuffer = getOutputBuffer(index);
        if (outputBuffer != null) {
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            writeBuffer(audioTrack, outputBuffer, outputBuffer.remaining());
        } else {
            /* write audio data to AudioTrack for playing */
            int bytesLeft = outputBuffer.remaining();
            int startPosition;
            startPosition = outputBuffer.position();
            outputBuffer.get(scratchBuffer, 0, bytesLeft);
            outputBuffer.position(startPosition);

            writeBytes(audioTrack, scratchBuffer, bytesLeft);
        }

        Trace.beginSection("releaseOutputBuffer");
        // The buffer goes back with render false, since the PCM was already consumed by the
        // AudioTrack write and nothing is drawn to a surface.
        codec.releaseOutputBuffer(index, false);
        Trace.endSection();

        return true;

    }
}
