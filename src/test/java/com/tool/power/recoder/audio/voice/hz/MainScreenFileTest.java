/*
 * Exercises the main screen after a short recording: inline playback with its seek bar and times,
 * the rename dialog's checks, delete with confirmation, sharing, and what Back does while
 * recording or playing. Every test starts from the rename dialog that opens once a recording
 * stops, and either dismisses it or uses it.
 */
package com.tool.power.recoder.audio.voice.hz;

import static com.tool.power.recoder.audio.voice.hz.RecorderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenFileTest {
    private MainActivity activity;
    private File recording;

    @Before
    public void recordOne() throws Exception {
        setUpDevice(true);
        playTone();
        activity = launch().get();
        recording = record(activity, 500);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's clock forward without real waiting, unlike waitMs, so delayed
     * progress updates fire at once.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void renameTo(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
        // Idles the looper so that work posted by the OK button runs before the test checks the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheRecordingWithSeekBarAndTimes() {
        // Closes the rename dialog left open by the recording.
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, R.id.btn_play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.progressBar_recorder_player);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals("00:05", text(R.id.tv_recorder_end_time_play));
        // Two seconds of looper time advance the shadow player to about 2000 ms, shown as 00:02.
        idleFor(2000);
        assertEquals("00:02", text(R.id.tv_recorder_start_time_play));
        seekBar.setProgress(3000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idleFor(1000);
        assertEquals("00:04", text(R.id.tv_recorder_start_time_play));

        // A second press stops playback: the seek bar hides, recording is allowed again and no
        // progress callback stays queued.
        click(activity, R.id.btn_play);
        assertEquals(View.GONE, seekBar.getVisibility());
        assertTrue(activity.findViewById(R.id.btn_record).isEnabled());
        Handler handler = ReflectionHelpers.getField(activity, "handler");
        assertFalse(handler.hasCallbacks(activity.progressRunnable));

        click(activity, R.id.btn_play);
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        // Idling past the 5000 ms end lets playback complete; the player then reaches the END
        // state and the bar's icons come back.
        idleFor(6000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(View.GONE, seekBar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_bar_rename).getVisibility());
    }

    @Test
    public void renameDialogRules() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String baseName = recording.getName().replace(".mp3", "");
        // The dialog opens filled with the file name, without its .mp3 ending.
        assertEquals(baseName, ((EditText) dialog.findViewById(R.id.edt_file_name)).getText().toString());
        // An empty name is refused and keeps the dialog open; the unchanged name is accepted and
        // simply closes it.
        renameTo(dialog, "");
        assertTrue(dialog.isShowing());
        renameTo(dialog, baseName);
        assertFalse(dialog.isShowing());

        File other = new File(recording.getParent(), "other.mp3");
        assertTrue(other.createNewFile());
        click(activity, R.id.img_bar_rename);
        dialog = ShadowDialog.getLatestDialog();
        // A name already used by another file shows the file-exists warning and leaves the rename
        // dialog open.
        renameTo(dialog, "other");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.title_warning_file_exist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        renameTo(dialog, "meeting");
        assertFalse(dialog.isShowing());
        File renamed = new File(recording.getParent(), "meeting.mp3");
        assertTrue(renamed.exists());
        assertFalse(recording.exists());
        // After a rename, the status line shows the new full path.
        assertEquals(renamed.getAbsolutePath(), text(R.id.recoder_status));
    }

    @Test
    public void deleteAsksFirst() {
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, R.id.img_bar_del);
        // Cancel keeps the file. Only the positive button deletes it and resets the status, the
        // timer, the play button and the delete icon.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recording.exists());

        click(activity, R.id.img_bar_del);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recording.exists());
        assertEquals("", text(R.id.recoder_status));
        assertEquals("00:00", text(R.id.recoder_timer));
        assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.img_bar_del).getVisibility());
    }

    @Test
    public void shareOffersTheRecordingOrWarns() {
        click(activity, R.id.img_bar_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + recording.getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With no current file, sharing starts nothing and shows a warning instead.
        RecorderService.clearFile(activity);
        click(activity, R.id.img_bar_share);
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_warning), shadowOf(warning).getTitle().toString());
    }

    @Test
    public void backStopsPlaybackOrGoesHomeWhileRecording() throws Exception {
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, R.id.btn_record);
        activity.onBackPressed();
        // Back while recording sends the user home instead of finishing the screen, and the
        // recording continues.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        assertTrue(RecorderService.isRecording());
        click(activity, R.id.btn_record);
        ShadowDialog.getLatestDialog().dismiss();

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted under this id is expected to be cancelled when Back stops
        // playback.
        notifications.notify(62343238, new Notification());
        click(activity, R.id.btn_play);
        activity.onBackPressed();
        assertNull(ReflectionHelpers.getField(activity, "mediaPlayer"));
        assertNull(shadowOf(notifications).getNotification(62343238));
        assertTrue(activity.isFinishing());
        // After a second of looper time, no progress callback may remain queued for the finishing
        // screen.
        idleFor(1000);
        assertFalse(((Handler) ReflectionHelpers.getField(activity, "handler")).hasCallbacks(activity.progressRunnable));
    }
}
