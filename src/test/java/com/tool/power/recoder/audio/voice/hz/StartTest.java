/*
 * Robolectric tests of what the user meets on launch. One launches the recorder screen with
 * permissions already granted. The other shows the lock overlay, which keeps asking for
 * permissions until they are granted through the app's settings page. The first test also saves a
 * PNG of the whole window so the screen can be looked at outside the test. The flag passed to
 * setUpDevice decides the start: true gives a launch with no overlay, and false gives one with the
 * overlay shown and a permission request already made.
 */
package com.tool.power.recoder.audio.voice.hz;

import static com.tool.power.recoder.audio.voice.hz.RecorderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The README's start command: the recorder screen as launched, drawn to target/screen.png. */
    @Test
    public void launcherOpensRecorderScreen() throws Exception {
        setUpDevice(true);
        MainActivity activity = launch().get();

        // A fresh launch with permissions shows no overlay, and play is disabled because no file
        // exists yet. The remaining time is worked out from the free space: 25000 s reads as
        // 6:56:40, that is 6 h, 56 min and 40 s.
        assertEquals(View.GONE, activity.findViewById(R.id.lock_permiss_layout).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.img_bar_rename).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_recorder_player).getVisibility());
        // 100000 free blocks of 4 KB at 128 kbit/s (16 KB a second): 25000 s.
        assertEquals("Remaining time: 6:56:40", ((TextView) activity.findViewById(R.id.recoder_remain)).getText().toString());

        View screen = activity.getWindow().getDecorView();
        // Drawing the decor view captures the whole window; it needs a laid-out window of non-zero
        // size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The folder is made first so that FileOutputStream can create the file. The path is
        // relative to the working directory.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void lockOverlayAsksForPermissionsUntilGranted() {
        setUpDevice(false);
        MainActivity activity = launch().get();
        ShadowActivity shadow = shadowOf(activity);
        View lock = activity.findViewById(R.id.lock_permiss_layout);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // Launch alone has already made a request, with code 9978.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertEquals(9978, first.requestCode);

        // Each tap on the overlay makes a new request, a different object from the first one.
        lock.performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotSame(first, request);
        assertEquals(9978, request.requestCode);

        // Refused with "don't ask again": the rationale leads to the app's settings page.
        activity.onRequestPermissionsResult(9978, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Idling the main looper runs the work that the result posted, which shows the rationale
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // Any other activities started for result before it are skipped until the app-details
        // settings intent comes up.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.intent.getAction()))
            settings = shadow.getNextStartedActivityForResult();
        // The settings page is started with request code 1990, which receiveResult below hands
        // back.
        assertEquals(1990, settings.requestCode);

        // The permissions are granted before the result arrives, so the app finds them when it
        // handles the result.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // receiveResult matches this intent to the recorded request and calls onActivityResult
        // with code 1990; the overlay must be gone right after.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, lock.getVisibility());
    }
}
