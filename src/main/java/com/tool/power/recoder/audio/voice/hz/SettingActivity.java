package com.tool.power.recoder.audio.voice.hz;

import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

/**
 * The settings button's screen: the recording settings.
 */
public class SettingActivity extends SoundRecorderPreferenceActivity {
}
