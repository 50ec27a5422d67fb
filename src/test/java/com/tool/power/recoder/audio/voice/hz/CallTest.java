/*
 * Checks through Robolectric that a phone call pauses an active recording and that the call's end
 * resumes it. The timer freezes while the phone rings and runs again afterwards, and the saved MP3
 * is as long as the recording time minus the call.
 */
package com.tool.power.recoder.audio.voice.hz;

import static com.tool.power.recoder.audio.voice.hz.RecorderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    @Test
    public void callPausesTheRecordingAndItsEndResumesIt() throws Exception {
        setUpDevice(true);
        playTone();
        MainActivity activity = launch().get();
        TextView timer = (TextView) activity.findViewById(R.id.recoder_timer);
        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        // A ring while nothing is recording must not set the paused flag; the call state goes back
        // to idle before recording starts.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitMs(100);
        assertFalse(RecorderService.isPaused);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        click(activity, R.id.btn_record);
        long started = System.currentTimeMillis();
        // Robolectric only records the service start, so the test builds and starts the service by
        // hand with that intent.
        Intent start = shadowOf(app()).getNextStartedService();
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class, start).create().startCommand(0, 1);
        waitMs(1000);
        long ringing = System.currentTimeMillis();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitMs(200);
        assertTrue(RecorderService.isPaused);
        assertNotNull(activity.findViewById(R.id.btn_pause_record).getAnimation());
        String frozen = timer.getText().toString();
        waitMs(1000);
        assertEquals(frozen, timer.getText().toString());

        long callEnded = System.currentTimeMillis();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitMs(1000);
        assertFalse(RecorderService.isPaused);
        assertNotEquals(frozen, timer.getText().toString());
        File file = new File(RecorderService.getFilePath());
        // The expected length is wall time minus the call: for example, 3400 ms in all with a 1200
        // ms call gives 2200 ms, checked to within 300 ms.
        long recorded = System.currentTimeMillis() - started - (callEnded - ringing);
        click(activity, R.id.btn_record);
        service.destroy();
        // Index 3 of mp3Properties is the length in milliseconds, found by walking the frames.
        assertEquals(recorded, mp3Properties(file)[3], 300);
    }
}
