/*
 * Captures 16-bit PCM from the microphone and encodes it on a background thread, to MP3 with
 * jump3r or to Ogg Opus with Concentus. startRecording opens the AudioRecord and the chosen
 * Encoder, publishes the path and flags in RecorderService's static fields, and hands both objects
 * to a RecordingThread kept in a static field. From then on the thread owns the microphone and the
 * encoder, and it closes them when it exits. stopRecording clears the thread's running flag and
 * joins it. When the thread ends by itself, it reports through local broadcasts.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.speech.levelmeter.b;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Records the microphone to MP3 (or Ogg Opus) on a thread of its own. The running recording is
 * static, so a Recorder made while it runs (a recreated screen) sees and stops it.
 */
public class Recorder {
    private static final String TAG = "Recorder";
    /**
     * Shared by every Recorder instance; set only after a successful start and cleared first in
     * stopRecording.
     */
    private static RecordingThread thread;
    /**
     * Still points at the last recording after it stops, so getRecordFile keeps returning it.
     */
    private static File recordFile;

    private final Context context;

    public Recorder(Context context) {
        this.context = context;
    }

    /**
     * Starts recording to the save directory's baseName + ext. False when it can't start.
     */
    public boolean startRecording(String baseName, String ext, long sizeLimit, int sampleRateHz, int samplingRate, int bitRate, int channelCount, float gain, boolean ogg) {
        // The name is baseName plus ext as given, so ext must carry its own dot; an existing file
        // of that name is truncated when the stream opens.
        File file = new File(SoundRecorderPreferenceActivity.getSaveDirectory(context), baseName + ext);
        int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        AudioRecord audioRecord = null;
        Encoder encoder = null;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRateHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // The second term is 100 ms of 16-bit audio in bytes: at 48000 Hz mono, 48000 * 1 / 10
            // * 2 = 9600. The larger of that and the device minimum is used, which also covers a
            // negative error code from getMinBufferSize.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, sampleRateHz * channelCount / 10 * 2));
            // A failed AudioRecord construction shows in its state, not as an exception, so it is
            // turned into one here to reach the common cleanup.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IOException("microphone not available");
            OutputStream out = new FileOutputStream(file);
            // Opus encodes at the microphone rate only; MP3 gets both rates, so LAME resamples
            // when samplingRate differs from sampleRateHz.
            encoder = ogg ? new OpusEncoder(out, sampleRateHz, channelCount, bitRate) : new Mp3Encoder(out, sampleRateHz, samplingRate, channelCount, bitRate);
            // Recording starts last, after the encoder exists, so no failure path leaves the
            // microphone running.
            audioRecord.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "can't start recording", e);
            if (audioRecord != null)
                audioRecord.release();
            if (encoder != null)
                encoder.close();
            // The stream may already have created the file; it is removed so a failed start leaves
            // no file behind.
            file.delete();
            return false;
        }
        // Shared state is published only after everything has started, so a failed start leaves
        // the previous path and flags as they were. isPaused is cleared so that a pause left from
        // an earlier recording does not mute this one.
        recordFile = file;
        RecorderService.setFilePath(file.getAbsolutePath());
        RecorderService.isPaused = false;
        RecorderService.recording = true;
        // The thread takes ownership of audioRecord and encoder; nothing else touches them after
        // this.
        thread = new RecordingThread(context, audioRecord, encoder, channelCount, gain, file, sizeLimit);
        thread.start();
        return true;
    }

    /**
     * Ends the recording thread, which flushes the encoder and closes the file, and stops the
     * recording notification.
     */
    public void stopRecording() {
        // The static field is taken and cleared before waiting, so a second call finds null and
        // only repeats the flag and the service stop.
        RecordingThread running = thread;
        thread = null;
        if (running != null) {
            // With running false, the thread exits after its current read and skips its
            // broadcasts.
            running.running = false;
            try {
                // Joining means the encoder has been flushed and the file closed before this
                // returns, so the caller can read the file right away.
                running.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag; the thread may still be finishing at that
                // point.
                Thread.currentThread().interrupt();
            }
        }
        RecorderService.recording = false;
        // Stopping the service removes the notification and the call-state listener in its
        // onDestroy.
        context.stopService(new Intent(context, RecorderService.class));
    }

    public File getRecordFile() {
        return recordFile;
    }

    public void setRecordingState(int state) {
        RecorderService.recordState = state;
    }

    public void setError(int error) {
        Log.e(TAG, "recording error " + error);
    }

    /**
     * Reads, processes and encodes until running is cleared, a read fails, a write throws, or the
     * file reaches sizeLimit.
     */
    private static class RecordingThread extends Thread {
        /**
         * Volatile, so the write from stopRecording on another thread is seen at the loop's next
         * check.
         */
        volatile boolean running = true;
        private final Context context;
        private final AudioRecord audioRecord;
        private final Encoder encoder;
        private final int channelCount;
        private final float gain;
        private final File file;
        private final long sizeLimit;

        RecordingThread(Context context, AudioRecord audioRecord, Encoder encoder, int channelCount, float gain, File file, long sizeLimit) {
            this.context = context;
            this.audioRecord = audioRecord;
            this.encoder = encoder;
            this.channelCount = channelCount;
            this.gain = gain;
            this.file = file;
            this.sizeLimit = sizeLimit;
        }

        @Override
        public void run() {
            // 20 ms a buffer: one Opus frame, and a steady level meter.
            short[] buffer = new short[audioRecord.getSampleRate() / 50 * channelCount];
            // Holds a negative AudioRecord read code, or -1 for a write failure; 0 means there is
            // nothing to report.
            int error = 0;
            try {
                while (running) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        error = read;
                        break;
                    }
                    // Nothing was read: loop again, which rechecks running.
                    if (read == 0)
                        continue;
                    // The copy is trimmed to the read length, so neither the meter nor the encoder
                    // sees stale samples after a short read.
                    short[] samples = Arrays.copyOf(buffer, read);
                    // Math.round of the float product gives an int, which is clamped to the short
                    // range before the cast. For example, sample 20000 at gain 2.0 becomes 40000
                    // and then 32767, instead of wrapping negative.
                    for (int i = 0; i < read; i++)
                        samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * gain)));
                    // When the context is a b, every gained buffer goes to its a, paused or not.
                    if (context instanceof b)
                        ((b) context).a(samples);
                    // While paused, the microphone is still read but nothing is encoded, so paused
                    // time is left out of the file.
                    if (!RecorderService.isPaused)
                        encoder.write(samples, read / channelCount);
                    // Checked after each write against the file's current length; a sizeLimit of 0
                    // or less means no limit.
                    if (sizeLimit > 0 && file.length() >= sizeLimit)
                        break;
                }
            } catch (IOException e) {
                Log.e(TAG, "can't write the recording", e);
                // The write failure is marked as -1, and the loop ends through the exception.
                error = -1;
            } finally {
                // Runs however the loop ended: it releases the microphone and closes the encoder,
                // which writes the last MP3 frames or finishes the Ogg stream.
                audioRecord.stop();
                audioRecord.release();
                encoder.close();
            }
            if (running) {
                // Ended by itself: the screen is told, and it stops the recording.
                LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
                // The error broadcast goes out before the stop broadcast; a size-limit stop sends
                // only the stop.
                if (error != 0)
                    broadcasts.sendBroadcast(new Intent("com.android.misoundrecorder.broadcast").putExtra("error_code", error));
                broadcasts.sendBroadcast(new Intent("com.android.misoundrecorder.broadcast").putExtra("is_recording", false));
            }
        }
    }

    /**
     * Both encoders take interleaved 16-bit samples in chunks of any frame count and own the
     * output stream that close releases.
     */
    private interface Encoder {
        /**
         * Encodes frames interleaved samples (frames * channels shorts).
         */
        void write(short[] samples, int frames) throws IOException;

        /**
         * Flushes what the encoder holds and closes the stream; errors are logged, not thrown, so
         * close can run inside cleanup paths.
         */
        void close();
    }

    private static class Mp3Encoder implements Encoder {
        private final de.sciss.jump3r.mp3.Lame lame = new de.sciss.jump3r.mp3.Lame();
        private final de.sciss.jump3r.mp3.LameGlobalFlags flags;
        private final OutputStream out;
        private final int channelCount;
        /**
         * Grown in write when a chunk might not fit; 16384 bytes covers any chunk of up to 7347
         * frames, and close reuses it for the flush.
         */
        private byte[] mp3 = new byte[16384];

        Mp3Encoder(OutputStream out, int inRate, int outRate, int channelCount, int bitRate) throws IOException {
            this.out = out;
            this.channelCount = channelCount;
            // jump3r's modules are wired by hand, as its lowlevel.LameEncoder does (that class
            // needs javax.sound, which Android lacks).
            de.sciss.jump3r.mp3.GainAnalysis gainAnalysis = new de.sciss.jump3r.mp3.GainAnalysis();
            de.sciss.jump3r.mp3.BitStream bitStream = new de.sciss.jump3r.mp3.BitStream();
            de.sciss.jump3r.mp3.Presets presets = new de.sciss.jump3r.mp3.Presets();
            de.sciss.jump3r.mp3.QuantizePVT quantizePvt = new de.sciss.jump3r.mp3.QuantizePVT();
            de.sciss.jump3r.mp3.Quantize quantize = new de.sciss.jump3r.mp3.Quantize();
            de.sciss.jump3r.mp3.VBRTag vbrTag = new de.sciss.jump3r.mp3.VBRTag();
            de.sciss.jump3r.mp3.Version version = new de.sciss.jump3r.mp3.Version();
            de.sciss.jump3r.mp3.ID3Tag id3Tag = new de.sciss.jump3r.mp3.ID3Tag();
            de.sciss.jump3r.mp3.Reservoir reservoir = new de.sciss.jump3r.mp3.Reservoir();
            de.sciss.jump3r.mp3.Takehiro takehiro = new de.sciss.jump3r.mp3.Takehiro();
            de.sciss.jump3r.mpg.MPGLib mpgLib = new de.sciss.jump3r.mpg.MPGLib();
            de.sciss.jump3r.mpg.Interface mpgInterface = new de.sciss.jump3r.mpg.Interface();
            de.sciss.jump3r.mpg.Common common = new de.sciss.jump3r.mpg.Common();
            // All setModules calls come before lame_init, so every module has its collaborators
            // when encoding is set up.
            lame.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3Tag, mpgLib);
            bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
            id3Tag.setModules(bitStream, version);
            presets.setModules(lame);
            quantize.setModules(bitStream, reservoir, quantizePvt, takehiro);
            quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
            reservoir.setModules(bitStream);
            takehiro.setModules(quantizePvt);
            vbrTag.setModules(lame, bitStream, version);
            mpgLib.setModules(mpgInterface, common);
            mpgInterface.setModules(vbrTag, common);

            // lame_init returns the flags with their defaults; the fields below override them, and
            // lame_init_params checks and applies them.
            flags = lame.lame_init();
            flags.num_channels = channelCount;
            flags.in_samplerate = inRate;
            // inRate is the microphone rate and outRate is the MP3 rate.
            flags.out_samplerate = outRate;
            // Two channels are coded as joint stereo; any other count is coded as mono.
            flags.mode = channelCount == 2 ? de.sciss.jump3r.mp3.MPEGMode.JOINT_STEREO : de.sciss.jump3r.mp3.MPEGMode.MONO;
            // brate is in kbit/s, the same unit as the bit-rate setting.
            flags.brate = bitRate;
            flags.quality = 5;
            id3Tag.id3tag_init(flags);
            // Turned off after id3tag_init, so no ID3 tag is written on its own.
            flags.write_id3tag_automatic = false;
            // A negative result means the settings were refused; the IOException makes
            // startRecording clean up and return false.
            if (lame.lame_init_params(flags) < 0)
                throw new IOException("MP3 settings refused");
        }

        @Override
        public void write(short[] samples, int frames) throws IOException {
            // LAME's int entry point takes 32-bit samples, so each 16-bit sample is shifted left
            // by 16 to reach full scale.
            int[] left = new int[frames];
            int[] right = new int[frames];
            for (int i = 0; i < frames; i++) {
                left[i] = samples[i * channelCount] << 16;
                // In stereo this is the frame's second sample; in mono, channelCount - 1 is 0, so
                // right repeats left.
                right[i] = samples[i * channelCount + channelCount - 1] << 16;
            }
            // Worst-case output size: 960 frames need 960 * 5 / 4 + 7200 = 8400 bytes, which the
            // initial buffer already holds.
            int needed = frames * 5 / 4 + 7200;
            if (mp3.length < needed)
                mp3 = new byte[needed];
            // Returns the bytes placed in mp3, which can be 0 while LAME buffers input, or
            // negative on error.
            int size = lame.lame_encode_buffer_int(flags, left, right, frames, mp3, 0, mp3.length);
            if (size < 0)
                throw new IOException("MP3 encoding failed: " + size);
            out.write(mp3, 0, size);
        }

        @Override
        public void close() {
            try {
                // The flush emits the frames LAME still holds.
                int size = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
                if (size > 0)
                    out.write(mp3, 0, size);
                lame.lame_close(flags);
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "can't close the recording", e);
            }
        }
    }

    /**
     * Gathers samples into 20 ms frames, encodes each frame with Concentus, and writes the packets
     * as Ogg audio data with running granule positions.
     */
    private static class OpusEncoder implements Encoder {
        private final io.github.jaredmdobson.concentus.OpusEncoder opus;
        private final org.gagravarr.opus.OpusFile oggFile;
        private final int channelCount;
        private final int frameSize;
        private final short[] pending;
        /**
         * Frames already waiting in pending; between calls to write this is always less than
         * frameSize.
         */
        private int pendingFrames;
        private long granule;
        /**
         * Scratch space for one encoded packet; encode is given its length as the limit.
         */
        private final byte[] packet = new byte[4000];

        OpusEncoder(OutputStream out, int rate, int channelCount, int bitRate) throws IOException {
            this.channelCount = channelCount;
            try {
                opus = new io.github.jaredmdobson.concentus.OpusEncoder(rate, channelCount, io.github.jaredmdobson.concentus.OpusApplication.OPUS_APPLICATION_AUDIO);
            } catch (io.github.jaredmdobson.concentus.OpusException e) {
                throw new IOException(e);
            }
            // The setting is in kbit/s, while Concentus takes bit/s.
            opus.setBitrate(bitRate * 1000);
            // 20 ms of frames: 960 at 48000 Hz, or 320 at 16000 Hz.
            frameSize = rate / 50;
            pending = new short[frameSize * channelCount];
            org.gagravarr.opus.OpusInfo info = new org.gagravarr.opus.OpusInfo();
            info.setNumChannels(channelCount);
            info.setSampleRate(rate);
            // getLookahead is in samples at the input rate; the pre-skip is in 48 kHz units.
            info.setPreSkip(opus.getLookahead() * 48000 / rate);
            // Positions start at the pre-skip, so the first packet carries pre-skip + 960.
            granule = info.getPreSkip();
            oggFile = new org.gagravarr.opus.OpusFile(out, info, new org.gagravarr.opus.OpusTags());
        }

        @Override
        public void write(short[] samples, int frames) throws IOException {
            int offset = 0;
            // A chunk is split across frame boundaries. With frameSize 960 and 300 frames pending,
            // a 960-frame write takes 660, emits a frame, and then takes the other 300.
            while (offset < frames) {
                int take = Math.min(frames - offset, frameSize - pendingFrames);
                // Offsets count frames, so they are multiplied by channelCount to index the
                // interleaved arrays.
                System.arraycopy(samples, offset * channelCount, pending, pendingFrames * channelCount, take * channelCount);
                pendingFrames += take;
                offset += take;
                if (pendingFrames == frameSize)
                    writeFrame();
            }
        }

        private void writeFrame() throws IOException {
            try {
                int size = opus.encode(pending, 0, frameSize, packet, 0, packet.length);
                // Copied to its exact size, since packet is reused for the next frame.
                org.gagravarr.opus.OpusAudioData data = new org.gagravarr.opus.OpusAudioData(Arrays.copyOf(packet, size));
                // A 20 ms frame is 960 granules: the granule position counts 48 kHz samples.
                granule += 960;
                data.setGranulePosition(granule);
                oggFile.writeAudioData(data);
                pendingFrames = 0;
            } catch (io.github.jaredmdobson.concentus.OpusException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() {
            try {
                // Closing the Ogg file finishes the stream written through out.
                oggFile.close();
            } catch (IOException e) {
                Log.e(TAG, "can't close the recording", e);
            }
        }
    }
}
