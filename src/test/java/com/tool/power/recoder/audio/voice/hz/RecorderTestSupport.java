/*
 * Shared setup and helpers for the Robolectric tests. setUpDevice clears the static state the app
 * keeps between tests and sets permissions, storage and media durations; playTone feeds the
 * microphone; the other helpers launch, click, wait in real time, record, and measure a saved MP3
 * by walking its frame headers. Tests call setUpDevice first.
 */
package com.tool.power.recoder.audio.voice.hz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.tool.power.recoder.audio.voice.hz.adapter.PlayerAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part of the tests: a device with its permissions granted, storage mounted, a
 * microphone that plays a tone, and media stand-ins that know each file's duration.
 */
class RecorderTestSupport {
    static final int TONE_AMPLITUDE = 8000;
    /**
     * Every media source and every made recording reports this length, whatever its real content.
     */
    static final int DURATION_MS = 5000;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resets what outlives a test (static state) and sets up the device. */
    static void setUpDevice(boolean grantPermissions) {
        // Robolectric runs all tests in one JVM, so static fields keep their values; the broadcast
        // manager's singleton and the recorder and adapter flags are reset so that no test sees
        // the previous test's state.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(RecorderService.class, "recording", false);
        ReflectionHelpers.setStaticField(RecorderService.class, "filePath", null);
        RecorderService.isPaused = false;
        RecorderService.recordSeconds = 0;
        RecorderService.recordState = RecorderService.STATE_IDLE;
        ReflectionHelpers.setStaticField(PlayerAdapter.class, "playing", false);
        ReflectionHelpers.setStaticField(PlayerAdapter.class, "selectedRow", null);
        ReflectionHelpers.setStaticField(PlayerAdapter.class, "firstRow", null);
        if (grantPermissions)
            shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 free blocks out of 200000 for the storage folder through Robolectric's
        // StatFs shadow.
        setFreeBlocks(100000);
        // Every MediaPlayer source is reported as 5000 ms long, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
    }

    static void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, blocks, blocks);
    }

    /** Three recordings rec0 to rec2 in the save folder, oldest first, of 1, 2 and 3 KB. */
    static File[] makeRecordings() throws IOException {
        File directory = new File(SoundRecorderPreferenceActivity.getSaveDirectory(app()));
        directory.mkdirs();
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(directory, "rec" + i + ".mp3");
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                // Writes 1000, 2000 and 3000 bytes of zeros, which are not real MP3 data; the
                // duration comes only from the metadata registered below.
                out.write(new byte[1000 * (i + 1)]);
            }
            // Modified times are one day apart, so a higher index means a newer file.
            files[i].setLastModified(1700000000000L + i * 86400000L);
            // Keyed by the file's URI, so a retriever given that URI reports 5000 ms.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), Uri.fromFile(files[i])), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(DURATION_MS));
        }
        return files;
    }

    /**
     * A microphone that plays a 440 Hz tone on each channel, paced like a real one. The host asks
     * for a source at each read, so the tone's clocks live outside it.
     */
    static void playTone() {
        // Kept outside the source because the host asks for a new source at each read; tone[0]
        // counts frames so the wave continues across reads.
        long[] tone = {0};
        Object[] clock = {null, 0L, 0L}; // the AudioRecord, its start time, the frames it read
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                int rate = audioRecord.getSampleRate();
                int channels = audioRecord.getChannelCount();
                // A new AudioRecord restarts the pacing clock, while the wave's phase carries on.
                if (clock[0] != audioRecord) {
                    clock[0] = audioRecord;
                    clock[1] = System.currentTimeMillis();
                    clock[2] = 0L;
                }
                for (int i = 0; i < sizeInShorts; i++)
                    audioData[offsetInShorts + i] = (short) (TONE_AMPLITUDE * Math.sin(2 * Math.PI * 440 * (tone[0] + i / channels) / rate));
                tone[0] += sizeInShorts / channels;
                clock[2] = (Long) clock[2] + sizeInShorts / channels;
                // Blocks until the samples have been heard, on the microphone's own clock.
                try {
                    // Sleeps until the start time plus the frames read so far at the sample rate:
                    // 4410 frames at 44100 Hz end 100 ms after the start. A read that comes late
                    // does not sleep at all.
                    Thread.sleep(Math.max(0, (Long) clock[1] + (Long) clock[2] * 1000L / rate - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }

    /** Launches the app as the launcher does. */
    static ActivityController<MainActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() runs create, start and resume, and the launcher intent carries the main action
        // and the launcher category.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Lets real time pass while the main thread keeps handling its messages. */
    static void waitMs(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Real sleeps let background threads run, while each idle runs what those threads
            // posted to the main thread; idleFor would only move the looper's clock.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records for ms with the record button and returns the file. */
    static File record(Activity activity, long ms) throws InterruptedException {
        click(activity, R.id.btn_record);
        waitMs(ms);
        click(activity, R.id.btn_record);
        return new File(RecorderService.getFilePath());
    }

    static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Walks the MPEG audio frames of an MP3 file: {sample rate, kbit/s of the first frame,
     * channels, milliseconds}.
     */
    static int[] mp3Properties(File file) throws IOException {
        byte[] data = read(file);
        int[][] bitRates = {{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
        int[][] rates = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};
        int offset = 0, frames = 0, rate = 0, kbps = 0, channels = 0;
        // Each frame must start with the 11 set sync bits; the walk stops at the first offset that
        // lacks them, so any leading non-frame data yields zero frames.
        while (offset + 4 <= data.length && (data[offset] & 0xFF) == 0xFF && (data[offset + 1] & 0xE0) == 0xE0) {
            int version = (data[offset + 1] >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
            int family = version == 3 ? 0 : version == 2 ? 1 : 2;
            int frameRate = rates[family][(data[offset + 2] >> 2) & 3];
            // MPEG-1 uses the first bit-rate row, while MPEG-2 and MPEG-2.5 use the second.
            int frameKbps = bitRates[family == 0 ? 0 : 1][(data[offset + 2] >> 4) & 15];
            int padding = (data[offset + 2] >> 1) & 1;
            if (frames == 0) {
                rate = frameRate;
                kbps = frameKbps;
                // Channel mode 3 is a single channel; every other mode counts as two.
                channels = ((data[offset + 3] >> 6) & 3) == 3 ? 1 : 2;
            }
            // Frame length in bytes: for MPEG-1 at 128 kbit/s and 44100 Hz, 144 * 128000 / 44100 =
            // 417, plus the padding byte.
            offset += (family == 0 ? 144 : 72) * frameKbps * 1000 / frameRate + padding;
            frames++;
        }
        // Rates of 32000 Hz and up belong to MPEG-1, which carries 1152 samples per frame; lower
        // rates carry 576.
        int samplesPerFrame = rate >= 32000 ? 1152 : 576;
        // Milliseconds are frames times samples per frame over the rate; for example, 100 frames
        // at 44100 Hz give 115200000 / 44100 = 2612. max(rate, 1) avoids dividing by zero when no
        // frame was found.
        return new int[]{rate, kbps, channels, (int) (frames * (long) samplesPerFrame * 1000 / Math.max(rate, 1))};
    }
}
