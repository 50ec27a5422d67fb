/*
 * Opens the player screen from the recordings list as a user would. Checks its name, total time,
 * pause and resume, seeking, moving to the next and previous recordings, and that destroying the
 * screen drops the player.
 */
package com.tool.power.recoder.audio.voice.hz;

import static com.tool.power.recoder.audio.voice.hz.RecorderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tool.power.recoder.audio.voice.hz.adapter.PlayerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FilePlayTest {

    @Test
    public void playsTheChosenRecordingWithPreviousAndNext() throws Exception {
        setUpDevice(true);
        makeRecordings();
        PlayerActivity list = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        PlayerAdapter adapter = (PlayerAdapter) ReflectionHelpers.getField(list, "adapter");
        // The list fills in the background; this polls up to 100 times, 50 ms apart, until all
        // three rows exist.
        for (int i = 0; i < 100 && adapter.getCount() < 3; i++)
            waitMs(50);
        // Rows run newest first (rec2, rec1, rec0), so row 1 is rec1.
        adapter.getView(1, null, null).findViewById(R.id.my_rl2).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();

        ActivityController<FilePlayActivity> controller = Robolectric.buildActivity(FilePlayActivity.class, open).setup();
        FilePlayActivity player = controller.get();
        TextView name = (TextView) player.findViewById(R.id.tv_file_play_name);
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seek_file_play);
        assertEquals("rec1.mp3", name.getText().toString());
        // The support setup makes every media source report 5000 ms, hence 00:05.
        assertEquals("00:05", ((TextView) player.findViewById(R.id.tv_file_play_total)).getText().toString());
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        assertTrue(mediaPlayer.isPlaying());

        click(player, R.id.btn_file_play);
        assertFalse(mediaPlayer.isPlaying());
        click(player, R.id.btn_file_play);
        assertTrue(mediaPlayer.isPlaying());

        seekBar.setProgress(3000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A seek to 3000 ms plus 1000 ms of looper time should land near 4000, within 500.
        assertEquals(4000, seekBar.getProgress(), 500);
        // Building the expected time as "00:0" plus whole seconds only works below 10 s, which a 5
        // s source keeps to.
        assertEquals("00:0" + seekBar.getProgress() / 1000, ((TextView) player.findViewById(R.id.tv_file_play_time)).getText().toString());

        // Next moves to the older rec0 and prev goes back to rec1; each newly chosen file starts
        // playing at once.
        click(player, R.id.btn_file_next);
        assertEquals("rec0.mp3", name.getText().toString());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
        click(player, R.id.btn_file_prev);
        assertEquals("rec1.mp3", name.getText().toString());

        controller.destroy();
        // Destroying the screen must leave the player field null.
        assertNull(ReflectionHelpers.getField(player, "mediaPlayer"));
    }
}
