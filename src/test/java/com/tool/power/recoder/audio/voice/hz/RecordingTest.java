/*
 * Robolectric tests that drive the recorder screen through its record and pause buttons and then
 * check what each recording left behind: the on-screen state, the saved file's format and length,
 * the alerts for bad storage, and the service's notification. Every test starts from setUp, which
 * prepares the device, calls playTone and launches MainActivity, so all recordings hear the same
 * input. Lengths are measured with the wall clock around the clicks, and the file must land within
 * 300 ms of them. The file path is read from RecorderService after recording, so it names the last
 * file made.
 */
package com.tool.power.recoder.audio.voice.hz;

import static com.tool.power.recoder.audio.voice.hz.RecorderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Launched afresh before each test; every helper below reads its views from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The device is prepared and the tone started before launch, so the activity starts
        // against both.
        setUpDevice(true);
        playTone();
        activity = launch().get();
    }

    private String text(int id) {
        // The cast fails if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** True when the level bar shows a level above empty. */
    private boolean levelShown() {
        View bar = activity.findViewById(R.id.bar_level_drawable_view);
        // The bar must already be laid out, because Bitmap.createBitmap throws for a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // The new bitmap starts fully transparent, so this pixel is green only where onDraw
        // painted it; a zero level draws an empty rectangle and gives false.
        return bitmap.getPixel(1, bar.getHeight() / 2) == Color.GREEN;
    }

    @Test
    public void recordsToNewMp3AndStops() throws Exception {
        // The first click on btn_record starts a recording, and the second click further down
        // stops it.
        click(activity, R.id.btn_record);
        // The start time is taken after the click returns, so any delay inside the click is left
        // out of the measured length.
        long started = System.currentTimeMillis();
        waitMs(1500);
        assertEquals(activity.getString(R.string.Recording), text(R.id.tv_player_title));
        // A timer still at 00:00 after 1.5 s would mean the clock never ran.
        assertNotEquals("00:00", text(R.id.recoder_timer));
        assertTrue(levelShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_pause_record).getVisibility());
        waitMs(1500);
        // This is taken before the stop click, in the same way as started, so the two times
        // bracket about 3000 ms of recording.
        long recorded = System.currentTimeMillis() - started;
        click(activity, R.id.btn_record);

        // This is read after stopping, so the path names the file that was just closed.
        File file = new File(RecorderService.getFilePath());
        assertEquals(SoundRecorderPreferenceActivity.getSaveDirectory(activity), file.getParent());
        // The name is four digits followed by five two-digit groups, all joined by underscores,
        // with the .mp3 extension.
        assertTrue(file.getName().matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.mp3"));
        // As the assertions read it, index 0 is the sample rate in Hz, 1 the bitrate in kbit/s, 2
        // the channel count and 3 the length in milliseconds.
        int[] mp3 = mp3Properties(file);
        assertEquals(48000, mp3[0]);
        assertEquals(128, mp3[1]);
        assertEquals(1, mp3[2]);
        // With about 3000 ms measured, any file from 2700 to 3300 ms passes.
        assertEquals(recorded, mp3[3], 300);
        assertEquals(file.getAbsolutePath(), text(R.id.recoder_status));
        // Once the recording stops, the latest dialog is the one that holds the edt_file_name
        // field for the new file.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.edt_file_name));
        // The file actions appear and play becomes enabled only once a finished file exists.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_bar_rename).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_bar_del).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_bar_share).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_play).isEnabled());
        assertFalse(RecorderService.isRecording());
    }

    @Test
    public void pauseLeavesThePausedAudioOut() throws Exception {
        click(activity, R.id.btn_record);
        long started = System.currentTimeMillis();
        waitMs(1000);
        // paused and resumed bracket the pause, so their difference is the gap the file must leave
        // out.
        long paused = System.currentTimeMillis();
        click(activity, R.id.btn_pause_record);
        // The short wait lets the timer settle before its frozen value is read.
        waitMs(200);
        String frozen = text(R.id.recoder_timer);
        // The pause button animates while recording is paused, and the animation is cleared on
        // resume.
        assertNotNull(activity.findViewById(R.id.btn_pause_record).getAnimation());
        waitMs(1000);
        // A running timer would have moved during this further second.
        assertEquals(frozen, text(R.id.recoder_timer));
        assertFalse(levelShown());
        long resumed = System.currentTimeMillis();
        click(activity, R.id.btn_pause_record);
        assertNull(activity.findViewById(R.id.btn_pause_record).getAnimation());
        waitMs(1000);
        assertNotEquals(frozen, text(R.id.recoder_timer));
        File file = new File(RecorderService.getFilePath());
        // For example, 1000 ms before the pause, about 1200 ms paused (the 200 ms wait falls
        // inside the pause) and 1000 ms after gives about 2000 ms of expected audio.
        long recorded = System.currentTimeMillis() - started - (resumed - paused);
        click(activity, R.id.btn_record);
        assertEquals(recorded, mp3Properties(file)[3], 300);
    }

    @Test
    public void recordsOggOpusWhenSet() throws Exception {
        // commit writes synchronously, so the setting is stored before record starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ogg_enabled", true).commit();
        File file = record(activity, 2000);
        assertTrue(file.getName().endsWith(".ogg"));
        OpusFile ogg = new OpusFile(file);
        assertEquals(1, ogg.getInfo().getNumChannels());
        assertEquals(48000, ogg.getInfo().getSampleRate());
        // The decoder runs at 48 kHz mono. 960 samples are one 20 ms frame at that rate, and they
        // are the most each decode call may return into pcm.
        OpusDecoder decoder = new OpusDecoder(48000, 1);
        short[] pcm = new short[960];
        int samples = 0, crossings = 0;
        short last = 0;
        for (OpusAudioData packet; (packet = ogg.getNextAudioPacket()) != null; ) {
            int n = decoder.decode(packet.getData(), 0, packet.getData().length, pcm, 0, 960, false);
            for (int i = 0; i < n; i++, samples++) {
                // A crossing is a change from negative to zero or above. last carries over between
                // packets, so a crossing at a packet boundary still counts.
                if (samples > 4800 && last < 0 && pcm[i] >= 0)
                    crossings++;
                last = pcm[i];
            }
        }
        // Two seconds at 48 kHz is 96000 samples, and anything from 1.6 to 2.4 s passes. Of those
        // samples, 91200 (1.9 s) remain after the skip, and about 836 crossings in them give 440 a
        // second; the rate must fall between 430 and 450.
        assertEquals(2.0, samples / 48000.0, 0.4);
        // 440 upward zero crossings a second, after the first 0.1 s.
        assertEquals(440, crossings / ((samples - 4800) / 48000.0), 10);
    }

    @Test
    public void fullStorageStopsTheRecording() throws Exception {
        click(activity, R.id.btn_record);
        waitMs(500);
        // Free space drops to zero during the recording, and the recorder must notice it by itself
        // within the next 1.5 s.
        setFreeBlocks(0);
        waitMs(1500);
        assertFalse(RecorderService.isRecording());
        assertEquals(activity.getString(R.string.storage_is_full), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The remaining label then shows a size of 0B rather than a time.
        assertEquals(activity.getString(R.string.Recording_remain) + " 0B", text(R.id.recoder_remain));
    }

    @Test
    public void unmountedStorageStartsNothing() throws Exception {
        // The state is set before the click, so the check happens when recording is requested.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(activity, R.id.btn_record);
        waitMs(1200);
        assertFalse(RecorderService.isRecording());
        assertEquals("00:00", text(R.id.recoder_timer));
        assertEquals(activity.getString(R.string.insert_sd_card), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // File.list gives null when the path is not an existing directory, so the save folder was
        // never created.
        assertNull(new File(SoundRecorderPreferenceActivity.getSaveDirectory(activity)).list());

        // A save folder whose parent is missing can't be made: the recorder can't start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit stores the value synchronously, and the onResume call then has the activity take
        // it up, as returning to the screen would.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("save_folder", "missing/VoiceRecorder").commit();
        activity.onResume();
        click(activity, R.id.btn_record);
        // This is checked straight after the click with no wait, because the refusal happens
        // during the click.
        assertFalse(RecorderService.isRecording());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_pause_record).getVisibility());
        // The title falls back to the idle recorder_tab text instead of Recording.
        assertEquals(activity.getString(R.string.recorder_tab), text(R.id.tv_player_title));
    }

    @Test
    public void serviceShowsNotificationWhileRecording() throws Exception {
        click(activity, R.id.btn_record);
        // Robolectric only records a started service, so the test takes the intent and builds
        // RecorderService from it by hand.
        Intent start = shadowOf(app()).getNextStartedService();
        // An action_type of 3 is what the record click sends; 0 would mean that the extra is
        // missing.
        assertEquals(3, start.getIntExtra("action_type", 0));
        // create followed by startCommand (flags 0, start id 1) runs the service as the system
        // would for this intent.
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service must have posted a notification under id 62343238.
        assertNotNull(shadowOf(notifications).getNotification(62343238));
        waitMs(300);
        click(activity, R.id.btn_record);
        // Stopping also only records the stop request; destroy runs the service's teardown, which
        // must cancel the notification.
        assertEquals(RecorderService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(shadowOf(notifications).getNotification(62343238));
    }
}
