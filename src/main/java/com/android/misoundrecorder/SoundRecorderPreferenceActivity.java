/*
 * Stores the recording settings in the default shared preferences, edits them through the
 * preferences XML screen, and reads them back through static getters. Numeric settings are kept as
 * strings and parsed on each call, so a stored value that is not a number throws
 * NumberFormatException.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.tool.power.recoder.audio.voice.hz.R;

/**
 * The recording settings screen, and the getters that read each setting with its default.
 */
public class SoundRecorderPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    private static String get(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * The save folder, one level below external storage.
     */
    public static String getSaveDirectory(Context context) {
        // Only the folder name is a setting; with the default, the path is the external storage
        // root plus /VoiceRecorder.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + get(context, "save_folder", "VoiceRecorder");
    }

    /**
     * The sample rate in Hz, for the microphone and the encoder.
     */
    public static int getSampleRateHz(Context context) {
        return Integer.parseInt(get(context, "sample_rate", "48000"));
    }

    /**
     * Returns the same value, so the MP3 encoder's input and output rates are equal and no
     * resampling happens.
     */
    public static int getSamplingRate(Context context) {
        return getSampleRateHz(context);
    }

    /**
     * The bit rate in kbit/s.
     */
    public static int getBitRate(Context context) {
        // Multiplied by 1000 for Opus and turned into bytes per second by StorageMonitor: 128
        // gives 16000 bytes/s.
        return Integer.parseInt(get(context, "bit_rate", "128"));
    }

    public static int getChannelCount(Context context) {
        // Recorder treats 2 as stereo and any other value as mono.
        return Integer.parseInt(get(context, "channels", "1"));
    }

    public static float getRecordingGain(Context context) {
        // A multiplier on each sample; the recording thread clamps the result to the 16-bit range.
        return Float.parseFloat(get(context, "recording_gain", "1.0"));
    }

    public static boolean isOggEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ogg_enabled", false);
    }
}
