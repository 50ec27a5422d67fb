/*
 * Robolectric test that changes each recording setting through SettingActivity and checks that the
 * next recordings follow them: the remaining-time estimate, the save folder, the MP3 sample rate,
 * bitrate and channels, and then an Ogg Opus file in stereo at double loudness. Both activities
 * use the default preferences, and MainActivity only shows the new values after it is paused and
 * resumed.
 */
package com.tool.power.recoder.audio.voice.hz;

import static com.tool.power.recoder.audio.voice.hz.RecorderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void nextRecordingUsesTheSettings() throws Exception {
        setUpDevice(true);
        playTone();
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        click(main, R.id.img_bar_settings);
        // The settings screen is built from the intent that MainActivity started, because
        // Robolectric does not launch it by itself.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Six preferences are expected: the five set below plus ogg_enabled.
        assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());
        ((ListPreference) settings.findPreference("bit_rate")).setValue("64");
        ((ListPreference) settings.findPreference("channels")).setValue("2");
        ((ListPreference) settings.findPreference("sample_rate")).setValue("16000");
        ((ListPreference) settings.findPreference("recording_gain")).setValue("2.0");
        ((EditTextPreference) settings.findPreference("save_folder")).setText("Interviews");
        settings.finish();
        // Pausing and resuming makes MainActivity take up the new values. The label then reads
        // 13:53:20, because 50000 s is 13 h, 53 min and 20 s.
        controller.pause().resume();

        // 100000 free blocks of 4 KB at 64 kbit/s (8 KB a second): 50000 s.
        assertEquals("Remaining time: 13:53:20", ((TextView) main.findViewById(R.id.recoder_remain)).getText().toString());
        // This file is recorded after the settings changed, so all of them apply to it.
        File mp3 = record(main, 1000);
        // A save_folder given without a leading slash is placed under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Interviews"), mp3.getParentFile());
        int[] properties = mp3Properties(mp3);
        assertEquals(16000, properties[0]);
        assertEquals(64, properties[1]);
        assertEquals(2, properties[2]);

        ((CheckBoxPreference) settings.findPreference("ogg_enabled")).setChecked(true);
        File ogg = record(main, 1000);
        assertTrue(ogg.getName().endsWith(".ogg"));
        OpusFile opus = new OpusFile(ogg);
        assertEquals(2, opus.getInfo().getNumChannels());
        // The file is decoded at 48 kHz stereo whatever its own rate. The buffer holds 960
        // interleaved pairs, so n frames fill n * 2 shorts.
        OpusDecoder decoder = new OpusDecoder(48000, 2);
        short[] pcm = new short[960 * 2];
        int peak = 0;
        for (OpusAudioData packet; (packet = opus.getNextAudioPacket()) != null; ) {
            int n = decoder.decode(packet.getData(), 0, packet.getData().length, pcm, 0, 960, false);
            // The peak is the largest absolute sample over both channels, and it must fall between
            // 1.75 and 2.25 times TONE_AMPLITUDE.
            for (int i = 0; i < n * 2; i++)
                peak = Math.max(peak, Math.abs(pcm[i]));
        }
        // Gain 2 doubles the tone.
        assertEquals(2 * TONE_AMPLITUDE, peak, TONE_AMPLITUDE / 4);
    }
}
