/*
 * Checks the recordings list opened from the main screen: row order and details, the highlighted
 * row, inline play and pause, opening the player, the long-press options and row buttons,
 * reloading, and that renames and deletes made here reach the main screen. Both screens share
 * RecorderService's static file path.
 */
package com.tool.power.recoder.audio.voice.hz;

import static com.tool.power.recoder.audio.voice.hz.RecorderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.tool.power.recoder.audio.voice.hz.adapter.PlayerAdapter;
import com.tool.power.recoder.audio.voice.hz.common.MediaFileList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerListTest {
    private MainActivity main;
    private PlayerActivity list;
    private ListView listView;
    private File[] files;

    /** Three recordings, oldest first, of 1, 2 and 3 KB; the second is the main screen's. */
    @Before
    public void openList() throws Exception {
        setUpDevice(true);
        files = makeRecordings();
        // The path is set before launch so that the main screen starts with rec1 as its current
        // file.
        RecorderService.setFilePath(files[1].getAbsolutePath());
        main = launch().get();
        // The list's intent is taken from the main screen and its activity is built by hand, since
        // Robolectric does not start activities itself.
        click(main, R.id.btn_play_list);
        Intent open = shadowOf(main).getNextStartedActivity();
        list = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        listView = (ListView) list.findViewById(R.id.list_recordings);
        waitForList(3);
    }

    /** Waits for the list's background loading and lays the rows out. */
    private void waitForList(int count) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, until the row count matches and the first row shows
        // its 00:05 duration.
        for (int i = 0; i < 100 && (listView.getAdapter().getCount() != count || !"00:05".equals(text(0, R.id.tv_total_time))); i++)
            waitMs(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        return listView.getChildAt(position);
    }

    private String text(int position, int id) {
        // A ListView creates its row views only during layout, so laying it out first makes
        // getChildAt return current rows; a row outside that area gives null.
        listView.measure(0, 0);
        listView.layout(0, 0, 480, 800);
        View row = row(position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private void chooseOption(int position, int item) {
        // A long press opens the options list; in these tests item 1 deletes, item 2 renames and
        // item 3 sends.
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsRecordingsNewestFirstWithTheCurrentSelected() {
        for (int i = 0; i < 3; i++) {
            // Rows are newest first, so row i holds files[2 - i].
            File file = files[2 - i];
            assertEquals(file.getName(), text(i, R.id.tv_file_name));
            // The date is the year-month-day text that java.sql.Date gives for the file's modified
            // time.
            assertEquals(new java.sql.Date(file.lastModified()).toString(), text(i, R.id.tv_time));
            // Sizes are whole kilobytes plus one: 3000 bytes gives 3000 / 1024 + 1 = 3, shown as
            // "3KB", and 1000 bytes gives 1KB.
            assertEquals((file.length() / 1024 + 1) + "KB", text(i, R.id.tv_kb));
            assertEquals("00:05", text(i, R.id.tv_total_time));
            // Only row 1, which holds rec1 (the main screen's file), shows the option buttons.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, row(i).findViewById(R.id.layout_row_option).getVisibility());
        }
    }

    @Test
    public void tapHighlightsPlaysInlineAndOpensThePlayer() {
        row(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        text(0, R.id.tv_file_name);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layout_row_option).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.layout_row_option).getVisibility());

        row(0).findViewById(R.id.btn_listview_play).performClick();
        // After 2500 ms of looper time the row's time reads 00:02 and its seek bar shows about
        // 2000 ms, within 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", text(0, R.id.tv_player_start_time_play));
        assertEquals(2000, ((SeekBar) row(0).findViewById(R.id.progressBar_player_player)).getProgress(), 500);
        row(0).findViewById(R.id.btn_listview_play).performClick();
        // The second press pauses: 2000 ms later the time is unchanged and no progressUpdater
        // callback stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("00:02", text(0, R.id.tv_player_start_time_play));
        Handler handler = ReflectionHelpers.getField(listView.getAdapter(), "handler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(listView.getAdapter(), "progressUpdater")));

        row(2).findViewById(R.id.my_rl2).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(FilePlayActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the whole list and the tapped index in a Bundle; index 2 is the oldest
        // recording, files[0].
        MediaFileList chosen = (MediaFileList) play.getBundleExtra("bundle_object").getSerializable("bundle_data");
        assertEquals(2, chosen.getPosition());
        assertEquals(files[0], chosen.getFiles().get(2).getFile());
    }

    /** A short list is scrolled to its last row while a reload scans on its own thread. */
    @Test
    public void reloadChangesTheRowsOnlyWithItsNotice() throws Exception {
        // A list 100 px high shows only some of the rows, so the later scroll has to bind rows
        // anew.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 100);
        assertTrue(files[0].delete());
        ((PlayerAdapter) listView.getAdapter()).loadData();
        // A real sleep, rather than waitMs, leaves the main looper unrun, so the scan can finish
        // while its result still waits on the main thread.
        Thread.sleep(500);
        // Scrolling lays rows out during that window; ListView throws if the adapter's count
        // changed without a change notice.
        listView.scrollListBy(1000);
        waitForList(2);
        assertNull(text(2, R.id.tv_file_name));
    }

    @Test
    public void optionsAndRowButtonsDeleteRenameAndSend() throws Exception {
        // Send on the newest row shares files[2] as a file URI.
        chooseOption(0, 3);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(android.net.Uri.fromFile(files[2]), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Renames row 0 to "renamed"; the .mp3 ending is added to the typed name.
        chooseOption(0, 2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt_file_name)).setText("renamed");
        rename.findViewById(R.id.btn_ok).performClick();
        assertFalse(files[2].exists());
        assertTrue(new File(files[2].getParent(), "renamed.mp3").exists());
        waitMs(500); // the list reloads

        // Deletes the renamed file after confirming, then waits for the two remaining rows.
        chooseOption(0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(files[2].getParent(), "renamed.mp3").exists());
        waitForList(2);

        // The row buttons act on rec1 (files[1]): send shares it, edit opens the rename dialog
        // filled with "rec1", and delete asks before acting.
        row(1).findViewById(R.id.btn_player_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooser = shadowOf(list).getNextStartedActivity();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(android.net.Uri.fromFile(files[1]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        row(1).findViewById(R.id.btn_player_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rec1", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_file_name)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        row(1).findViewById(R.id.btn_player_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void mainScreenFollowsItsFileRenamedOrDeletedInTheList() throws Exception {
        // Renaming rec1, the main screen's file, updates the shared path and the main screen's
        // status line at once.
        chooseOption(1, 2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edt_file_name)).setText("interview");
        rename.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String renamed = new File(files[1].getParent(), "interview.mp3").getAbsolutePath();
        assertEquals(renamed, RecorderService.getFilePath());
        assertEquals(renamed, ((TextView) main.findViewById(R.id.recoder_status)).getText().toString());
        waitForList(3);

        // Deleting the file clears the shared path, disables the main screen's play button and
        // empties its status line.
        chooseOption(1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(RecorderService.getFilePath());
        assertFalse(main.findViewById(R.id.btn_play).isEnabled());
        assertEquals("", ((TextView) main.findViewById(R.id.recoder_status)).getText().toString());
    }
}
