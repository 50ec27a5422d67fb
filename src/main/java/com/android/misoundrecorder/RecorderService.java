/*
 * Static fields carry the state between Recorder and the screens without any binding: Recorder
 * writes recording, isPaused and the path, and the screens write and read the rest. The service
 * instance owns only the notification and the telephony listener. It adds both once per start and
 * removes both in onDestroy, so stopping the service is what clears them.
 */
package com.android.misoundrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tool.power.recoder.audio.voice.hz.MainActivity;
import com.tool.power.recoder.audio.voice.hz.R;

/**
 * Holds the recording state that the screens share. Started with action_type 3 while a recording
 * runs, it shows the recording notification and reports each change of the phone's call state on
 * the call.listener broadcast; the Recorder stops it when the recording stops.
 */
public class RecorderService extends Service {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PAUSED = 2;
    /**
     * Used both to post and to cancel the one recording notification.
     */
    public static final int NOTIFICATION_ID = 62343238;

    public static int recordState = STATE_IDLE;
    /**
     * Read by the recording thread on every buffer; Recorder clears it at each start.
     */
    public static boolean isPaused = false;
    public static int recordSeconds = 0;
    /**
     * Package-private: set true by Recorder after a successful start and false after the thread is
     * joined.
     */
    static boolean recording = false;
    /**
     * Kept after the recording stops, so getFilePath gives the last file until clearFile runs.
     */
    private static String filePath;

    private PhoneStateListener callListener;

    public static boolean isRecording() {
        return recording;
    }

    /**
     * The current recording, or the last one.
     */
    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String path) {
        filePath = path;
    }

    public static void clearFile(Context context) {
        filePath = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check on the listener makes repeated start commands do nothing, so no second
        // listener or notification is added. A start while nothing is recording only returns.
        if (intent != null && intent.getIntExtra("action_type", 0) == 3 && isRecording() && callListener == null) {
            showNotification();
            callListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    // Each state is passed on as it comes; the number is not included.
                    Intent callState = new Intent("com.android.misoundrecorder.broadcast.call.listener");
                    callState.putExtra("call_state", state);
                    LocalBroadcastManager.getInstance(RecorderService.this).sendBroadcast(callState);
                }
            };
            telephony().listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // Not sticky: if the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating an existing channel again changes nothing, so this can repeat on every call;
        // low importance keeps the notification silent.
        manager.createNotificationChannel(new NotificationChannel("recording", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens MainActivity; the pending intent is immutable.
        PendingIntent openScreen = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "recording")
                .setSmallIcon(R.drawable.mic_recording)
                .setContentTitle(getString(R.string.notification_recording))
                .setContentText(getFilePath())
                .setContentIntent(openScreen)
                .setOngoing(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onDestroy() {
        // The listener only exists if a start command with action_type 3 arrived during a
        // recording.
        if (callListener != null)
            telephony().listen(callListener, PhoneStateListener.LISTEN_NONE);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
