/*
 * Runs the recorder's main screen: the record button starts and stops a recording through a
 * Recorder and the static state of RecorderService, the play button replays the current file with
 * a MediaPlayer, and a menu renames, deletes or shares that file. applyState is where buttons and
 * labels switch between the idle, recording, playing and stopped layouts, so each action ends by
 * calling it with an AppConstants code. While recording, a one-second Timer counts seconds,
 * corrects the count from the file every minute and checks free space, stopping the recording when
 * space runs out. Local broadcasts report recorder state, call state and file changes, a bar meter
 * is driven from raw sample buffers, and onCreate also sets up ads, a paid-edition prompt and
 * permission requests.
 */
package com.tool.power.recoder.audio.voice.hz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.banana.lib.AppSelfLib;
import com.banana.lib.CoreService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.speech.levelmeter.BarLevelDrawable;
import com.google.speech.levelmeter.b;
import com.tool.power.recoder.audio.voice.hz.common.AppConstants;
import com.tool.power.recoder.audio.voice.hz.common.FileUtils;
import com.tool.power.recoder.audio.voice.hz.common.PermissionHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements b through a(short[]), which turns each sample buffer into a level for the bar meter
 * on screen.
 */
public class MainActivity extends Activity implements b {
    private ImageButton recordButton;
    private ImageButton playListButton;
    private ImageButton playButton;
    private SeekBar playerSeekBar;
    private TextView timerView;
    private TextView statusView;
    private ImageView saveStatusView;
    private TextView remainView;
    private ImageButton settingsButton;
    private Context appContext;
    /**
     * Absolute path of the file being recorded, set only after a successful start; the timer
     * reopens this path every 60 counted seconds to read the file's real length.
     */
    private String recordingPath;
    private MediaPlayer mediaPlayer;
    /**
     * Last player position in milliseconds, read by updatePlaybackProgress on each tick.
     */
    private int playbackPosition = 0;
    /**
     * Length in milliseconds of the file being played, passed to showTotalTime for the end-time
     * label.
     */
    private int playerDuration = 0;
    /**
     * Replaced by a new instance on every startRecordingTo; the instance built in onCreate is the
     * one receivers and a restored session use until then.
     */
    private com.android.misoundrecorder.Recorder recorder;
    /**
     * Folder for new recordings, reloaded from preferences in onCreate and onResume; rename and
     * delete strip it from full paths to show the name below it.
     */
    private String saveDirectory = "";
    private String remainLabel = "";
    /**
     * Resource format taking hours, minutes and seconds, used only for times above 3600 seconds.
     */
    private String timerFormat = "";
    /**
     * Kept in a field so the Yes and No handlers can dismiss the dialog that the builder created.
     */
    private AlertDialog deleteDialog;
    private String fileBaseName;
    /**
     * Bit rate from preferences, stored here because updateRemainingTime divides free space by it
     * while a recording runs.
     */
    private int bitRate;
    private ImageButton pauseButton;
    private TextView recordTabLabel;
    private ImageButton recordTab;
    private TextView startTimeView;
    private TextView endTimeView;
    //////////////////////////////////////////// banner Ads:
    private AdView bannerAd;

    private TextView titleView;

    ////////////////////////////////////  interstitial Ads.
    private InterstitialAd interstitialAd;

    ////Bt Menu Bar:
    private ImageView adButton;
    private ImageView renameButton;
    private ImageView deleteButton;
    private ImageView shareButton;
    /**
     * Mic icon switched between the recording and stopped images by the record button and the
     * recordingReceiver.
     */
    private ImageView recordStateView;

    ///   Status bar:
    private LinearLayout statusLayout;
    /**
     * Overlay shown while any permission is missing; tapping it requests the permissions again.
     */
    LinearLayout permissionLayout;
    /**
     * Set true at the start of onCreate, before the record tab check reads it.
     */
    static boolean activityCreated = false;
    /**
     * Static, so it is shared across activity instances; startTimer cancels any earlier timer and
     * task before making new ones, while stopRecording and showPausedState cancel it directly.
     */
    private static Timer recordTimer;
    private static TimerTask recordTimerTask;

    ////// decibel:
    private BarLevelDrawable levelDrawable;
    /**
     * Set when a level update is posted and cleared on the UI thread once it is applied; buffers
     * that arrive in between are dropped rather than queued.
     */
    private volatile boolean levelBusy;
    /**
     * Running average of the buffer RMS; with smoothing 0.9 each buffer moves it 10% of the way
     * toward the new value.
     */
    private double smoothedPower;
    private double smoothing = 0.9;
    /**
     * Added to the dB value before dividing by 60 to give the meter level.
     */
    private double levelOffset = 10;
    /**
     * Scale applied to the smoothed RMS before taking 20·log10; 2500 / 10^4.5 is about 0.0791.
     */
    private double levelScale = 2500.0 / Math.pow(10, 4.5);

    /**
     * Chooses what opens when the interstitial closes: 0 opens nothing, adActionStore (1) the
     * store page, adActionSettings (2) the settings screen; onAdClosed resets it to 0.
     */
    private int adAction = 0;
    private int adActionStore = 1;
    private int adActionSettings = 2;

    /**
     * Shows the alert at once and also returns it; the OK button only dismisses it.
     */
    private AlertDialog showMessageDialog(String title, String msg) {
        AlertDialog messageDialog;
        messageDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create();
        messageDialog.show();
        return messageDialog;

    }

    /**
     * Asks before deleting filePath and returns the shown dialog, or null without showing anything
     * when the path or save directory is null; on Yes the delete layout is applied only if
     * File.delete reports success.
     */
    private AlertDialog showDeleteDialog(String title, String msg, final String filePath) {

        if (filePath == null || saveDirectory == null)
            return null;

        final String fileMessage;
        // Removes the first match of the save directory from the path, so for <dir>/rec.mp3 the
        // message shows /rec.mp3; replaceFirst reads the directory as a regular expression.
        fileMessage = filePath.replaceFirst(saveDirectory, "");
        this.deleteDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg + " " + fileMessage).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(this.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog closes whether or not the delete worked; a failed delete leaves the
                // screen as it was.
                if ((new File(filePath)).delete()) {
                    applyState(AppConstants.CODE_MENU_DELETE_FILE);
                }
                deleteDialog.dismiss();
            }
        }).setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteDialog.dismiss();
            }
        }).create();
        deleteDialog.show();
        return deleteDialog;
    }

    /**
     * Seeks only while the player is playing, so a stopped or released player ignores the seek
     * bar; an IllegalStateException from the player is logged and swallowed.
     */
    private void seekTo(int requestedPosition) {
        try {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.seekTo(requestedPosition);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates milliseconds to whole seconds and shows 0 as 1, so a clip shorter than a second
     * reads 00:01; e.g. 83500 ms gives 83 s and 01:23.
     */
    private void showTotalTime(long totalTimeMili) {
        long mediaTime = totalTimeMili / 1000;
        if (mediaTime == 0) {
            mediaTime = 1;
        }

        String mediaTimeString;
        // Above 3600 seconds the hours format is used, e.g. 3725 s gives 1, 2 and 5 for hours,
        // minutes and seconds; at or below it only minutes mod 60 and seconds appear.
        if (mediaTime > 3600) {
            mediaTimeString = String.format(Locale.US, timerFormat, mediaTime / 3600, (mediaTime / 60) % 60, mediaTime % 60);
        } else {
            mediaTimeString = String.format(Locale.US, "%02d:%02d", (mediaTime / 60) % 60, mediaTime % 60);
        }

        this.endTimeView.setText(mediaTimeString);
    }

    //add rename Dialog:
    private void showRenameDialog(String fileName, boolean isSaveActionAsNeew) {
        // Opens a custom rename dialog for a full path and returns at once when the path or the
        // save directory is null.
        if (fileName == null || saveDirectory == null)
            return;
        final String fileMessage;
        fileMessage = fileName.replaceFirst(saveDirectory, "");

        final String fileExt;
        // The extension is everything from the first dot of the bare name, e.g. .mp3 from /rec.mp3
        // and .b.mp3 from /a.b.mp3; a name without a dot makes indexOf return -1 and substring
        // throw.
        fileExt = fileMessage.substring(fileMessage.indexOf("."));
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_rename_file);
        // set static width for dialog:
        try {
            // The dialog width is 80% of the screen width in pixels, e.g. 864 px on a 1080 px
            // display; a failure is logged and the default size kept.
            double width = getResources().getDisplayMetrics().widthPixels * 0.8;
            dialog.getWindow().setLayout((int) width, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Not cancelable, so only OK or Cancel closes it; the back key does not.
        dialog.setCancelable(false);

        TextView okLabel = dialog.findViewById(R.id.btn_ok);
        TextView cancelLabel = dialog.findViewById(R.id.btn_cancel);

        String okStr = this.getResources().getString(android.R.string.ok);
        String cancelStr = this.getResources().getString(android.R.string.cancel);
        okLabel.setText(okStr);
        cancelLabel.setText(cancelStr);

        final EditText fileNameEditable = dialog.findViewById(R.id.edt_file_name);
        try {
            // Keeps the keyboard from taking over the screen with an extract view, shows a
            // search-style action key and turns off suggestions for the file name.
            fileNameEditable.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            fileNameEditable.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set file name:
        fileNameEditable.setText(fileMessage.substring(1, fileMessage.indexOf(".")));
        // set focus to end of string:
        fileNameEditable.setSelection(fileNameEditable.getText().length());

        // Builds the new relative name as a slash, the typed text and the old extension, so the
        // user can change only the part before the first dot.
        okLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String currentDirectory = saveDirectory;
                String oldFileName = fileMessage;
                // Built before the empty check below, but only used once the typed text is known
                // to be non-empty.
                String newFileName = "/" + fileNameEditable.getText().toString() + fileExt;

                // Empty input leaves the dialog open and changes nothing.
                if (fileNameEditable.getText().toString().equalsIgnoreCase("")) {
                    return;
                }
                // unchanged name: nothing to rename
                String newName = fileNameEditable.getText().toString();
                // The old name without its slash and extension; when the typed name equals it, the
                // dialog simply closes and the file is not touched.
                String oldName = fileMessage.substring(1, fileMessage.indexOf("."));
                if (newName.equals(oldName)) {
                    dialog.dismiss();
                    return;
                }
                // A clash with an existing file shows a warning and keeps the dialog open so
                // another name can be typed.
                if ((new File(saveDirectory + newFileName)).exists()) {
                    String msgTitle = getString(R.string.title_warning);
                    String msgBody = getString(R.string.title_warning_file_exist);
                    showMessageDialog(msgTitle, msgBody);
                } else {
                    // On success the service's current path points to the renamed file and the
                    // status label is refreshed; on failure an error is shown. In both cases the
                    // dialog then closes.
                    if (!FileUtils.renameFile(currentDirectory, oldFileName, newFileName)) {
                        String msg = "Error, File was not be renamed!";
                        String title = appContext.getString(R.string.title_warning);
                        showMessageDialog(title, msg);
                    } else {
                        // Must come before applyState, because the rename branch reads
                        // RecorderService.getFilePath to fill the status label.
                        RecorderService.setFilePath(saveDirectory + newFileName);
                        applyState(AppConstants.CODE_MENU_RENAME_FILE);

                    }
                    dialog.dismiss();
                }

            }
        });
        // bt cancel:
        cancelLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return;

    }

    /**
     * Stores whether the paid-edition prompt keeps appearing and writes the launch count back
     * unchanged, using 1 when none is stored yet.
     */
    private void setProPromptEnabled(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
        int countValue = prefs.getInt("PREF_PRO_COUNT_VALUE", 1);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", enabled);
        prefsEditor.putInt("PREF_PRO_COUNT_VALUE", countValue);

        prefsEditor.apply();

    }

    /**
     * Maps an AppConstants code to a screen layout. Branches that reach the end also hide and
     * disable the pause button; the recording-start and rename branches return early, and an
     * unknown code returns without changing anything.
     */
    private void applyState(int currentActionCode) {
        if (currentActionCode == AppConstants.CODE_RECORD_INIT) {
            Log.d("status", "ActCode.CODE_RECORD_INIT");
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            remainView.setVisibility(View.VISIBLE);

            this.endTimeView.setVisibility(View.GONE);
            this.startTimeView.setVisibility(View.GONE);
            this.playerSeekBar.setVisibility(View.GONE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

        } else if (currentActionCode == AppConstants.CODE_RECORDING_START) {

            titleView.setText(this.getString(R.string.Recording));
            recordButton.setImageResource(R.drawable.player_stop_002);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            playButton.setEnabled(false);
            remainView.setVisibility(View.VISIBLE);

            this.endTimeView.setVisibility(View.GONE);
            this.startTimeView.setVisibility(View.GONE);
            this.playerSeekBar.setVisibility(View.GONE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            // stutus bar:
            statusView.setVisibility(View.VISIBLE);
            saveStatusView.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.VISIBLE);

            playButton.setVisibility(View.GONE);
            pauseButton.setEnabled(true);
            pauseButton.setVisibility(View.VISIBLE);
            // Returning here skips the pause-button reset at the bottom, so pause stays visible
            // and enabled while recording.
            return;
        } else if (currentActionCode == AppConstants.CODE_RECORDING_STOP) {
            titleView.setText(this.getString(R.string.recorder_tab));
            Log.d("status", "ActCode.CODE_RECORDING_STOP");

            recordButton.setImageResource(R.drawable.recordhot_48);
            playButton.setEnabled(true);
            playButton.setImageResource(R.drawable.player_play);

            renameButton.setEnabled(true);
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        } else if (currentActionCode == AppConstants.CODE_MEDIA_PLAYING) {
            Log.d("status", "ActCode.CODE_MEDIA_PLAYING");

            this.endTimeView.setVisibility(View.VISIBLE);
            this.startTimeView.setVisibility(View.VISIBLE);
            this.playerSeekBar.setVisibility(View.VISIBLE);

            playButton.setImageResource(R.drawable.player_stop_002);
            recordButton.setEnabled(false);
            recordButton.setImageResource(R.drawable.record_disabled_icon);
            remainView.setVisibility(View.INVISIBLE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            // stutus bar:
            statusView.setVisibility(View.GONE);
            saveStatusView.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
        } else if (currentActionCode == AppConstants.CODE_MEDIA_STOPED) {
            Log.d("status", "ActCode.CODE_MEDIA_STOPED");
            playButton.setImageResource(R.drawable.player_play);
            recordButton.setEnabled(true);
            recordButton.setImageResource(R.drawable.recordhot_48);
            recordButton.setVisibility(View.VISIBLE);

            this.endTimeView.setVisibility(View.GONE);
            this.startTimeView.setVisibility(View.GONE);
            this.playerSeekBar.setVisibility(View.GONE);
            remainView.setVisibility(View.VISIBLE);

            startTimeView.setText("");
            endTimeView.setText("");

            renameButton.setEnabled(true);
            renameButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            // stutus bar:
            statusView.setVisibility(View.VISIBLE);
            saveStatusView.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.VISIBLE);
        } else if (currentActionCode == AppConstants.CODE_MENU_RENAME_FILE) {
            String fileName = RecorderService.getFilePath();
            statusView.setText(fileName);
            return;
        } else if (currentActionCode == AppConstants.CODE_MENU_DELETE_FILE) {
            Log.d("status", "ActCode.CODE_MENU_DELETE_FILE");
            // stopPlayback applies the stopped-media layout, which shows the file buttons; the
            // lines below run after it and hide them again, so this call must stay first.
            stopPlayback();
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.play_disabled_icon);
            remainView.setVisibility(View.VISIBLE);

            this.timerView.setText("00:00");
            statusView.setText("");

            this.endTimeView.setVisibility(View.GONE);
            this.startTimeView.setVisibility(View.GONE);
            this.playerSeekBar.setVisibility(View.GONE);

            renameButton.setEnabled(false);
            renameButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            // stutus bar:
            statusView.setVisibility(View.GONE);
            saveStatusView.setVisibility(View.INVISIBLE);
        } else {
            return;
        }
        // Reached by the init, recording-stop, media-playing, media-stopped and delete branches.
        pauseButton.setEnabled(false);
        pauseButton.setVisibility(View.GONE);
    }

    /**
     * Created in onCreate; reset and told the encoding for each recording, and asked for free
     * space by updateRemainingTime and startRecording.
     */
    private com.android.misoundrecorder.StorageMonitor storageState;

    /**
     * -1 means no size limit; any other value is handed to the storage monitor together with the
     * new file.
     */
    private long sizeLimit = -1;

    /**
     * Reads each encoding preference, creates a new Recorder and starts it, returning the
     * recorder's own success flag. The extension is .ogg when OGG is enabled, otherwise .mp3, and
     * the storage monitor is reset and given the bit rate and sampling rate before recording
     * begins.
     */
    private boolean startRecordingTo(String directory, String baseFilename) {
        boolean success = false;
        int sampleRateHz = SoundRecorderPreferenceActivity.getSampleRateHz(this);
        int samplingRate = SoundRecorderPreferenceActivity.getSamplingRate(this);
        int channelCount = SoundRecorderPreferenceActivity.getChannelCount(this);
        // Written to the field rather than a local so updateRemainingTime converts free space at
        // the bit rate actually in use.
        bitRate = SoundRecorderPreferenceActivity.getBitRate(this);
        float recordingGain = SoundRecorderPreferenceActivity.getRecordingGain(this);
        boolean oggEnabled = SoundRecorderPreferenceActivity.isOggEnabled(this);
        String fileExt = ".mp3";
        if (oggEnabled)
            fileExt = ".ogg";
        // A new Recorder per recording, so state from an earlier session is not carried over.
        recorder = new com.android.misoundrecorder.Recorder(this);

        storageState.reset();
        storageState.setEncoding(this.bitRate, samplingRate);

        success = recorder.startRecording(baseFilename, fileExt, sizeLimit, sampleRateHz, samplingRate, bitRate, channelCount, recordingGain, oggEnabled);
        try {
            if (recorder.getRecordFile() != null) {
                if (recorder.getRecordFile().getAbsolutePath() != null) {
                    String recoderFileName = recorder.getRecordFile().getAbsolutePath();
                    statusView.setText(recoderFileName);
                    saveStatusView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registers the limit with the monitor only after startRecording, when the recorder's file
        // exists.
        if (sizeLimit != -1) {
            storageState.setFileSizeLimit(recorder.getRecordFile(), sizeLimit);
        }

        return success;
    }

    /**
     * Passes an action code to RecorderService as the action_type extra, but only while
     * RecorderService.isRecording returns true; otherwise nothing is sent. This class sends codes
     * 3 and 5.
     */
    private void sendServiceAction(int currentPurpose) {
        if (RecorderService.isRecording()) {
            Intent service_i = new Intent(this, RecorderService.class);
            service_i.putExtra("action_type", currentPurpose);
            this.startService(service_i);
        }
    }

    /**
     * Hides the banner until an ad has loaded, then requests one; also creates the interstitial,
     * preloads it, and loads a new one after each close. When the layout has no banner view the
     * method returns before the interstitial is created.
     */
    private void initAds() {
        this.bannerAd = findViewById(R.id.adView);
        if (this.bannerAd == null)
            return;
        // Hidden until onAdLoaded below makes it visible, so an empty banner takes no space.
        this.bannerAd.setVisibility(View.GONE);

        this.bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                MainActivity.this.bannerAd.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

        });

        AdRequest adRequest = new AdRequest.Builder().build();
        this.bannerAd.loadAd(adRequest);

        // add Interstitial Ads:
        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId(getString(R.string.str_ads_full_settings_voice_recorder));
        interstitialAd.setAdListener(new AdListener() {
            // After the interstitial closes, adAction decides whether the store page or the
            // settings screen opens next.
            @Override
            public void onAdClosed() {
                if (adAction == adActionStore) {
                    try {
                        AppSelfLib.openGooglePlayNewApp(appContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (adAction == adActionSettings) {
                    Intent settingsActivity = new Intent(appContext, SoundRecorderPreferenceActivity.class);
                    startActivity(settingsActivity);
                }

                // Reset before the next load so a later close opens nothing unless a new click
                // sets it again.
                adAction = 0;
                // Prepare for next Ad to be shown.
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);

                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int error) {

            }

            @Override
            public void onAdLoaded() {
            }

        });
        AdRequest interAdRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interAdRequest);

    }

    /**
     * Counts launches in PREF_PRO_COUNT_VALUE and shows the paid-edition dialog on launches
     * counted 4, 9, 14 and so on, unless the prompt was turned off. It runs only under this free
     * package name, and any error is logged.
     */
    private void checkProPrompt() {
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentPackageName = pinfo.packageName;

            // only the free version prompts:
            if (!currentPackageName.equals("com.tool.power.recoder.audio.voice.hz"))
                return;

            SharedPreferences prefs = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
            boolean showPromptAble = true;
            try {
                // A value of another type stored under this key makes getBoolean throw; the catch
                // keeps the default of true.
                showPromptAble = prefs.getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true);
            } catch (Exception ee) {
                ;
            }

            if (!showPromptAble)
                return;

            int countValueCurrent = 1;
            try {
                countValueCurrent = prefs.getInt("PREF_PRO_COUNT_VALUE", 1);
            } catch (Exception ee) {
                ;
            }

            // Shows on count 4, then whenever count minus 4 is a multiple of 5: count 9 gives 5 %
            // 5 = 0 and shows, count 10 gives 6 % 5 = 1 and does not.
            if (countValueCurrent == 4 || (countValueCurrent > 4 && (countValueCurrent - 4) % 5 == 0)) {
                showBuyProDialog();

            }

            // Incremented whether or not the dialog showed; apply writes the new count
            // asynchronously.
            countValueCurrent++;

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("PREF_PRO_COUNT_VALUE", countValueCurrent);
            prefsEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Later keeps the prompt on; No turns it off; Yes turns it off and opens the store page of the
     * paid edition.
     */
    private void showBuyProDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_buy_pro);
            builder.setNeutralButton(R.string.btn_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setProPromptEnabled(true);
                }
            });
            builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setProPromptEnabled(false);
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setProPromptEnabled(false);
                    openProStore();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tries the market: scheme first and, when no app can handle it, opens the store web page for
     * the same package instead.
     */
    private void openProStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tool.power.recoder.audio.voice.hzpro")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tool.power.recoder.audio.voice.hzpro")));
        }
    }

    /**
     * Wires every button, the seek bar and the file menu; it dereferences the view fields
     * directly, so it must run after onCreate has found them.
     */
    private void setupClickListeners() {
        this.adButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a loaded interstitial the ad is shown and the store opens later from
                // onAdClosed; otherwise the store opens at once.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    adAction = adActionStore;
                } else {
                    try {
                        AppSelfLib.openGooglePlayNewApp(appContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Set up click listeners for all the buttons
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SettingActivity, while the interstitial path opens
                // SoundRecorderPreferenceActivity.
                Intent settingsActivity = new Intent(appContext, SettingActivity.class);
                startActivity(settingsActivity);

            }
        });

        // RecorderService.isRecording decides whether this press stops or starts. A failed start
        // returns before applyState, so the layout stays idle; any exception is logged.
        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int currentActionCode = AppConstants.CODE_RECORDING_STOP;
                    if (RecorderService.isRecording()) {
                        // Set before stopping so that recordingReceiver, on a later
                        // is_recording=false broadcast, does not run stopRecording a second time.
                        stopRequested = true;

                        stopRecording();
                        currentActionCode = AppConstants.CODE_RECORDING_STOP;
                        recordStateView.setImageResource(R.drawable.mic_recording_stop);
                    } else {
                        stopRequested = false;
                        // startRecording shows its own warning on failure, so nothing more is done
                        // here.
                        if (startRecording()) {
                            recordStateView.setImageResource(R.drawable.mic_recording);
                            currentActionCode = AppConstants.CODE_RECORDING_START;
                        } else {
                            return;
                        }
                    }
                    applyState(currentActionCode);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            }

        });

        // Toggles playback by the isPlaying flag and hides the remaining-time label either way.
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    remainView.setVisibility(View.GONE);
                    // isPlaying is set by startPlayback and cleared by stopPlayback, the
                    // completion listener and the end check in updatePlaybackProgress.
                    if (!isPlaying) {
                        startPlayback();
                    } else {
                        stopPlayback();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        this.playListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    openPlayerList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Seek bar progress is in milliseconds, because startPlayback sets its max to the player
        // duration; it seeks both when a drag starts and when it ends.
        this.playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }

        });

        ///bt Menu:
        // rename click listener:
        this.renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renames whatever file RecorderService reports as current, not the one held by
                // recorder.
                String fileMessage = RecorderService.getFilePath();
                showRenameDialog(fileMessage, true);
            }
        });//add delete click listener:
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = MainActivity.this.getResources().getString(R.string.delete_file_title);
                String msg = MainActivity.this.getResources().getString(R.string.delete_file_message);

                // With no current file the button does nothing.
                String fileToDeleteWithPath = RecorderService.getFilePath();
                if (fileToDeleteWithPath == null)
                    return;
                showDeleteDialog(title, msg, fileToDeleteWithPath);
            }
        });

        /// share
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareRecording();
            }
        });
    }

    /**
     * Pauses on any call_state other than idle while recording and resumes when the state returns
     * to idle; a missing extra reads as -1, which counts as not idle. Pause and resume change
     * RecorderService's static flags and the screen, cancelling the timer on pause and restarting
     * it on resume.
     */
    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            try {
                int currentCallState = intent.getIntExtra("call_state", -1);
                if (currentCallState != TelephonyManager.CALL_STATE_IDLE) {
                    // new call started:
                    if (RecorderService.isRecording()) {
                        RecorderService.isPaused = true;
                        RecorderService.recordState = RecorderService.STATE_PAUSED;
                        showPausedState();
                    }
                } else {
                    // Resumes any pause still flagged, whether it came from a call or from the
                    // pause button.
                    if (RecorderService.isPaused) {

                        RecorderService.isPaused = false;
                        RecorderService.recordState = RecorderService.STATE_RECORDING;
                        showRecordingNotification();
                        pauseButton.clearAnimation();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //====================================================================================
    private BroadcastReceiver recordingReceiver = new BroadcastReceiver() {
        // Handles recorder broadcasts: an is_recording extra sets the recorder state, and a false
        // value stops the recording here unless a stop is already under way; an error_code extra,
        // read as 0 when missing, is passed to the recorder.
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                if (intent.hasExtra("is_recording")) {
                    boolean isRecording = intent.getBooleanExtra("is_recording", false);

                    // Uses the recorder field, which is replaced on every start, so the state goes
                    // to the most recent Recorder.
                    recorder.setRecordingState(isRecording ? RecorderService.STATE_RECORDING : RecorderService.STATE_IDLE);

                    if (!isRecording) {
                        // True when the user already pressed stop; without this check
                        // stopRecording would run twice and open a second rename dialog.
                        if (stopRequested == true) {
                            return;
                        }

                        // Set before stopRecording so a repeated broadcast is ignored.
                        stopRequested = true;

                        stopRecording();

                        recordStateView.setImageResource(R.drawable.mic_recording_stop);
                        applyState(AppConstants.CODE_RECORDING_STOP);
                        return;
                    }
                } else if (intent.hasExtra("error_code")) {
                    int errorCode = intent.getIntExtra("error_code", 0);
                    recorder.setError(errorCode);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    };

    //====================================================
    private BroadcastReceiver fileActionReceiver = new BroadcastReceiver() {
        // Reacts to file changes made elsewhere: a non-empty new-name extra becomes the current
        // path and refreshes the label, anything else is handled as a delete. An intent with no
        // extras throws inside the try and is logged.
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                // A missing or empty value under modifyFileNewNameAction selects the delete branch
                // below.
                String newFileName = intent.getExtras().getString(AppConstants.modifyFileNewNameAction);
                if (newFileName != null && newFileName.length() > 0) {
                    RecorderService.setFilePath(newFileName);
                    applyState(AppConstants.CODE_MENU_RENAME_FILE);

                } else {
                    // applyState runs before clearFile; the delete branch clears the label itself
                    // and does not read the path.
                    applyState(AppConstants.CODE_MENU_DELETE_FILE);
                    RecorderService.clearFile(context);
                }

            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    };

    /**
     * Static flag: true once a stop is under way or done, false when a start is requested; the
     * level meter also shows 0 while it is true.
     */
    static boolean stopRequested;

    /**
     * True from a successful startPlayback until playback stops or the file ends.
     */
    boolean isPlaying = false;
    /**
     * Created with the activity on the main thread, so progressRunnable runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Each run calls updatePlaybackProgress, which posts this runnable again after 1000 ms while
     * the player plays.
     */
    Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            updatePlaybackProgress();
        }
    };

    boolean resumeAllowed = true;

    /**
     * Does nothing when there is no player. Otherwise stops it if playing, ends the progress loop,
     * shows the stopped layout, releases the player and clears the field so a later call returns
     * early.
     */
    private void stopPlayback() {
        try {
            if (this.mediaPlayer == null)
                return;
            try {
                if (this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.isPlaying = false;
            // Removed before release so a pending tick cannot touch the released player.
            handler.removeCallbacks(progressRunnable);
            applyState(AppConstants.CODE_MEDIA_STOPED);
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when free space has reached zero: the recording is stopped, action 5 is
     * sent and a full-storage warning appears unless the activity is finishing. Unknown storage
     * and positive space return false and change nothing else.
     */
    private boolean checkStorageRemaining() {
        long storageSpace = updateRemainingTime();

        // Storage is unknown
        if (storageSpace == -100000L) {
            // -100000 is the unknown-size value that updateRemainingTime passes through.
            return false;
        }

        // Going to disk full, trying to stop recorder

        if (storageSpace <= 0) {
            try {
                remainView.setText(remainLabel + " 0B");
                stopRecording();

                applyState(AppConstants.CODE_RECORDING_STOP);
                // Sent only if RecorderService.isRecording still returns true after stopRecording.
                sendServiceAction(5);
                // appContext is this activity, set in onCreate, so the cast holds.
                if (!((Activity) appContext).isFinishing()) {
                    showMessageDialog(getResources().getString(R.string.title_warning), getResources().getString(R.string.storage_is_full));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    /**
     * Turns free bytes into recording time at the current bit rate, writes it to the remaining
     * label and returns the seconds, or -100000 when the storage size is unknown.
     */
    private long updateRemainingTime() {

        // Calculate remaining recording time based on available disk space.

        long remainingTimeSec = this.storageState.getFreeSpace();

        // -100000 marks an unknown storage size
        if (remainingTimeSec == -100000L) {
            String noSpaceMessage = remainLabel + " Unknown";
            this.remainView.setText(noSpaceMessage);
            return -100000L;
        }

        // Integer division, so any remainder below 1024 bytes is dropped.
        long freeSize = remainingTimeSec / 1024L; // gives the freesize in KB

        // The divisor is KB written per second, bit rate in kbps divided by 8: 16 → 2, 32 → 4, 64
        // → 8, 160 → 20; 128 and any unlisted rate use 16.
        int divisor = 16;

        switch (this.bitRate) {
            case 16:
                divisor = 2;//as freesize is in KB
                break;
            case 32:
                divisor = 4;//as freesize is in KB
                break;
            case 64:
                divisor = 8;//as freesize is in KB
                break;
            case 128:
                break;
            case 160:
                divisor = 20;//as freesize is in KB
                break;

        }

        // Example: 1 GB free is 1048576 KB, and at 128 kbps that is 1048576 / 16 = 65536 seconds.
        remainingTimeSec = freeSize / divisor;

        // Continuing the example, 65536 s is 1092 minutes and 18 hours; minutes become 1092 % 60 =
        // 12 and seconds 65536 % 60 = 16, so the label reads 18:12:16.
        int remainingTimeMin = (int) (remainingTimeSec / 60);
        int remainingTimeHours = remainingTimeMin / 60;
        // Check remaining time with limit:
        if (remainingTimeMin >= 60) {
            // Hours are taken from the full minute count first, so reducing minutes mod 60 here
            // does not lose them.
            remainingTimeMin = remainingTimeMin % 60;
        }
        int remainingTimeSecond = (int) (remainingTimeSec % 60);

        String timeStringRemaining = "";

        if (remainingTimeHours > 0) {
            timeStringRemaining = remainingTimeHours + ":" + String.format("%02d", remainingTimeMin) + ":" + String.format("%02d", remainingTimeSecond);
        } else {
            timeStringRemaining = String.format("%02d", remainingTimeMin) + ":" + String.format("%02d", remainingTimeSecond);
        }

        this.remainView.setText(this.remainLabel + " " + timeStringRemaining);
        // Free space under one second of audio, e.g. under 16 KB at 128 kbps, returns 0, which
        // checkStorageRemaining treats as full.
        return remainingTimeSec;
    }

    private void shareRecording() {
        try {
            String shareFileNameWithPath = RecorderService.getFilePath();
            if (shareFileNameWithPath == null) {
                String title = getResources().getString(R.string.title_warning);
                String msg = "No file was selected!";
                showMessageDialog(title, msg);
                return;
            }
            File shareFileData = new File(shareFileNameWithPath);
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shareFileNameWithPath));
                intent.setType("audio/mpeg");
                this.startActivity(Intent.createChooser(intent, "Share file "));

            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Exception e) {
            String msg = appContext.getResources().getString(R.string.error_to_send_file);
            String title = getResources().getString(R.string.title_warning);
            showMessageDialog(title, msg);
            e.printStackTrace();
        }
    }

    //========================================================================
    private void openPlayerList() {
        // Stops playback first so the player list does not open while this screen's player is
        // still playing.
        this.stopPlayback();
        Intent playerActivity = new Intent(this, PlayerActivity.class);
        this.startActivity(playerActivity);
    }

    //===========================================
    private void showPausedState() {
        // Shows the stopped title and a blinking pause button: the alpha fade runs 500 ms after a
        // 500 ms offset and repeats until clearAnimation. Then cancels the shared timer so the
        // seconds count stops while paused.
        this.titleView.setText(this.getString(R.string.btn_stop));
        this.pauseButton.post(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500); //You can manage the blinking time with this parameter
                anim.setStartOffset(500);
                // Animation.INFINITE is passed as both repeat mode and repeat count.
                anim.setRepeatMode(Animation.INFINITE);
                anim.setRepeatCount(Animation.INFINITE);
                pauseButton.startAnimation(anim);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });
        try {
            // Cancelling a null timer throws here, which is logged.
            recordTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the recording title and starts a new timer, which continues from
     * RecorderService.recordSeconds.
     */
    private void showRecordingNotification() {
        this.titleView.setText(R.string.notification_recording);
        startTimer();
    }

    /**
     * Replaces any running timer with one that fires at once and then every 1000 ms. Each tick
     * runs on the UI thread, shows the count, increments it, corrects it once a minute and checks
     * free space.
     */
    private void startTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        recordTimer = null;
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }

        recordTimer = new Timer();
        recordTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String curDuration = FileUtils.formatDuration(RecorderService.recordSeconds);
                        timerView.setText(curDuration);
                        // Incremented after the label is set, so each tick shows the count from
                        // before that tick.
                        RecorderService.recordSeconds++;

                        // resync the recording time with the file every minute:
                        if (RecorderService.recordSeconds % 60 == 0) {
                            try {
                                // On each multiple of 60 the file is opened with a throwaway
                                // MediaPlayer and the count set to its length in whole seconds,
                                // e.g. 61234 ms gives 61; when the file cannot be opened, create
                                // returns null and the exception is logged.
                                MediaPlayer pTempPlayer = MediaPlayer.create(appContext, Uri.parse(recordingPath));
                                RecorderService.recordSeconds = pTempPlayer.getDuration() / 1000;
                                pTempPlayer.release();
                            } catch (Exception e) {
                                try {
                                    e.printStackTrace();
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                        }

                        // Runs every second, so recording stops within about a second of space
                        // running out.
                        checkStorageRemaining();

                    }
                });
            }
        };
        // No initial delay, then a fixed rate of one tick per 1000 ms.
        recordTimer.scheduleAtFixedRate(recordTimerTask, 0, 1000);
    }

    /**
     * OK opens this app's system settings page; Cancel only closes the dialog.
     */
    private void showPermissionRationale() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.open_app_grant_permission)).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        }).setNegativeButton(getString(android.R.string.cancel), null).create().show();
    }

    /**
     * Opens this app's details page in system settings; onActivityResult matches request code 1990
     * to recheck permissions on return.
     */
    private void openAppSettings() {
        final Intent i = new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // 1990 is the request code checked in onActivityResult.
        startActivityForResult(i, 1990);
    }

    //=========================================================================

    @Override
    public void a(final short[] buffer) {
        // Computes the buffer's RMS, smooths it, converts it to dB and posts the meter level to
        // the UI thread; while an earlier post is still pending, new buffers are skipped.
        if (levelBusy)
            return;
        levelBusy = true;
        double power = 0;
        {
            for (int i = 0; i < buffer.length; ++i) {
                // Each product is an int of at most 32768² = 1073741824, which fits in an int; the
                // sum is kept in a double.
                power += buffer[i] * buffer[i];
            }
            power = Math.sqrt(power / buffer.length);
            // Exponential moving average: starting from 0 with a steady RMS of 1000, the value is
            // 100 after one buffer and 190 after two.
            smoothedPower = smoothing * smoothedPower + (1 - smoothing) * power;
        }
        // Example: smoothed RMS 1000 times 0.0791 is about 79.1, giving about 38.0 dB and a meter
        // level of (10 + 38.0) / 60 ≈ 0.80; RMS 32767 gives about 68.3 dB and a level of about
        // 1.30.
        final double levelDb = 20 * Math.log10(levelScale * smoothedPower);

        levelDrawable.post(new Runnable() {
            @Override
            public void run() {
                // The level is forced to 0 while stopped or paused; levelBusy is cleared only
                // after the level is set, so at most one update waits at a time.
                levelDrawable.setLevel((stopRequested || RecorderService.isPaused) ? 0 : (levelOffset + levelDb) / 60.0);
                levelBusy = false;
            }
        });

    }

    /**
     * Releases any player, then requires mounted external storage and free space, names the file
     * from the current time and starts recording into the save folder. On success it starts the
     * timer, sends action 3, updates title and button and keeps the file path for the timer; each
     * failure shows a warning and returns false.
     */
    public boolean startRecording() {
        try {
            if (this.mediaPlayer != null) {
                try {
                    if (this.mediaPlayer.isPlaying()) {
                        this.mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String externalRemainingState = Environment.getExternalStorageState();

        // Any state other than mounted, including read-only, stops the start here.
        if (!externalRemainingState.equals(Environment.MEDIA_MOUNTED)) {
            String msg = getResources().getString(R.string.insert_sd_card);
            String title = getString(R.string.title_warning);
            showMessageDialog(title, msg);
            return false;
        }

        // When the monitor reports no free space, the full-storage warning is shown and false
        // returned.
        if (storageState.hasFreeSpace()) {

            try {
                String msg;
                // create file name with date structure:
                DateFormat fileNameDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                // The pattern yyyy_MM_dd_HH_mm_ss with a fixed US locale gives a name of digits
                // and underscores that sorts in time order.
                this.fileBaseName = fileNameDateFormat.format(new Date());

                // File save action:
                File saveFileDirectory = new File(this.saveDirectory);
                if (!saveFileDirectory.exists()) {
                    // mkdir creates only the last folder, so it fails when a parent is missing;
                    // the warning is shown but startRecordingTo still runs.
                    if (saveFileDirectory.mkdir() == false) {
                        msg = appContext.getResources().getString(R.string.check_your_ad_card);
                        showMessageDialog(getString(R.string.title_warning), msg);

                    }
                }

                // The extension and the Recorder are chosen inside startRecordingTo.
                boolean success = startRecordingTo(this.saveDirectory, this.fileBaseName);

                if (success) {
                    startTimer();
                    sendServiceAction(3);
                    titleView.setText(this.getString(R.string.Recording));
                    this.mediaPlayer = null;
                    recordButton.setImageResource(R.drawable.player_stop_002);
                    RecorderService.recordState = RecorderService.STATE_RECORDING;
                    // Stored for the per-minute length correction in startTimer.
                    this.recordingPath = this.recorder.getRecordFile().getAbsolutePath();
                }
                return success;
            } catch (Exception e) {

                e.printStackTrace();
                String msg = appContext.getResources().getString(R.string.check_your_ad_card);
                showMessageDialog(getString(R.string.title_warning), msg);
            }
        } else {
            String msg = getResources().getString(R.string.storage_is_full);
            String title = getString(R.string.title_warning);
            showMessageDialog(title, msg);
        }

        return false;

    }

    /**
     * Resets the service's shared state to idle, unpaused and zero seconds, stops the blink and
     * the timer, stops the recorder, then opens the rename dialog for the saved file. recordTimer
     * is cancelled outside the try, so startTimer must have run at least once before this is
     * called.
     */
    public void stopRecording() {

        RecorderService.recordState = RecorderService.STATE_IDLE;
        RecorderService.isPaused = false;

        pauseButton.clearAnimation();

        // Cancelled before the count is zeroed, so a running tick cannot increment it again.
        recordTimer.cancel();
        RecorderService.recordSeconds = 0;

        try {
            if (this.recorder != null)
                this.recorder.stopRecording();
            recordButton.setImageResource(R.drawable.player_stop_002);

            // The path comes from RecorderService, not from the recorder field.
            String fileName = RecorderService.getFilePath();
            File dfile = new File(fileName);
            // When the file is missing the timer resets and warnings appear, and the rename dialog
            // still opens below.
            if (!dfile.exists()) {
                this.timerView.setText("00:00");
                String error = appContext.getResources().getString(R.string.error_to_check_sd_card);
                statusView.setText(error);
                // delete file for any saftey:
                try {
                    dfile.delete();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                error = appContext.getResources().getString(R.string.error_cant_save_file_sd_card);
                showMessageDialog(getResources().getString(R.string.title_warning), error);
            }

            // The rename dialog opens after each stop, giving the chance to name the new file.
            showRenameDialog(dfile.getAbsolutePath(), true);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Releases any earlier player, then plays RecorderService's current file from the start with a
     * new MediaPlayer. The seek bar max becomes the duration in milliseconds, the total time is
     * shown and the progress loop begins; failing to open or prepare shows the open-file error.
     */
    public void startPlayback() {
        try {
            if (this.mediaPlayer != null) {
                if (this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.stop();
                }
                this.mediaPlayer.release();
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ee) {
                String error = appContext.getResources().getString(R.string.error_to_open_file);
                showMessageDialog(getResources().getString(R.string.title_warning), error);
                ee.printStackTrace();
                return;
            }
        }
        try {
            // A new player replaces the field; the old one was released above if present.
            this.mediaPlayer = new MediaPlayer();
            String fileName = RecorderService.getFilePath();
            this.startTimeView.setText("00:00");
            File dfile = new File(fileName);
            this.mediaPlayer.setDataSource(fileName);
            // prepare reads the file synchronously on the UI thread before start.
            this.mediaPlayer.prepare();

            //modify the player bar length:
            this.playerSeekBar.setMax(this.mediaPlayer.getDuration());
            this.mediaPlayer.start();
            // Read after start and passed to showTotalTime for the end-time label.
            this.playerDuration = this.mediaPlayer.getDuration();
            showTotalTime(this.playerDuration);

            try {
                // The first update runs now; it posts progressRunnable again each second while
                // playing.
                updatePlaybackProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On completion the bar is reset, the progress loop is removed, the player is released
            // and the UI returns to the stopped state.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Code for action to be performed when the audio ends
                    if (mediaPlayer != null) {
                        playerSeekBar.setProgress(0);
                        handler.removeCallbacks(progressRunnable);
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;
                    isPlaying = false;
                    applyState(AppConstants.CODE_MEDIA_STOPED);
                }
            });
            // Set after the completion listener is in place; the playing layout swaps the play
            // icon for stop and hides file actions.
            isPlaying = true;
            applyState(AppConstants.CODE_MEDIA_PLAYING);
        } catch (Exception ee) {
            String error = appContext.getResources().getString(R.string.error_to_open_file);
            showMessageDialog(getResources().getString(R.string.title_warning), error);
            ee.printStackTrace();
        }
    }

    // update progress:
    public void updatePlaybackProgress() {
        // Refreshes the seek bar and the elapsed label, then reposts itself after 1000 ms while the
        // player plays. The end-of-file branch and a stopped or dropped player end the loop.
        try {
            // The loop ends when the player is null or not playing, since nothing is posted again.
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.playerSeekBar.setProgress(this.mediaPlayer.getCurrentPosition());
                this.playbackPosition = this.mediaPlayer.getCurrentPosition();
                // Example: position 75400 ms gives 75 s and the label 01:15; above 3600 s the
                // resource format with hours is used.
                long currentSec = this.playbackPosition / 1000;
                String time = "";
                Log.d("currentPosition: " + playbackPosition, "" + this.mediaPlayer.getDuration());
                // The same teardown as the completion listener: reset the bar, stop the loop,
                // release and clear the player, show the stopped layout.
                if (playbackPosition >= this.mediaPlayer.getDuration()) {
                    this.playerSeekBar.setProgress(0);
                    handler.removeCallbacks(progressRunnable);
                    mediaPlayer.release();
                    mediaPlayer = null;
                    isPlaying = false;
                    applyState(AppConstants.CODE_MEDIA_STOPED);
                    return;
                } else {
                    // As in showTotalTime, only times above 3600 seconds include hours.
                    if (currentSec > 3600) {
                        time = String.format(Locale.US, timerFormat, currentSec / 3600, (currentSec / 60) % 60, currentSec % 60);
                    } else {
                        time = String.format(Locale.US, "%02d:%02d", (currentSec / 60) % 60, currentSec % 60);
                    }
                    this.startTimeView.setText(time);
                }
                //---------------------------------------
                handler.postDelayed(progressRunnable, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1990 is the request code that openAppSettings uses.
        if (requestCode == 1990) {
            // Re-check permissions when coming back from the app settings page.
            if (PermissionHelper.hasAllPermissions(this)) {
                this.permissionLayout.setVisibility(View.GONE);
            } else {
                this.permissionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Releases any player first. When not recording it clears the service notification and closes
     * normally; while recording it opens the home screen instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        try {
            if (this.mediaPlayer != null) {
                try {
                    if (this.mediaPlayer.isPlaying()) {
                        this.mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // RecorderService.NOTIFICATION_ID is the notification cancelled here.
        if (!RecorderService.isRecording()) {
            //add clear note bar:
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(RecorderService.NOTIFICATION_ID);
            super.onBackPressed();
        } else {
            // NEW_TASK is set on the home intent because it starts another app's activity in its
            // own task.
            Intent home_screen_i = new Intent(Intent.ACTION_MAIN);
            home_screen_i.addCategory(Intent.CATEGORY_HOME);
            home_screen_i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home_screen_i);
        }
    }

    /**
     * Order matters: views are found before setupClickListeners and applyState use them,
     * storageState exists before updateRemainingTime, and recorder exists before receivers can
     * call it. If the service is already recording, the screen returns to the recording layout and
     * the timer resumes from RecorderService.recordSeconds. Ads, the rate prompt and the
     * paid-edition prompt are each wrapped so a failure does not stop setup; permissions are
     * checked last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.my_main_layout);
        // Set here, before the record tab check further down reads it.
        MainActivity.activityCreated = true;

        // MenuBar
        this.settingsButton = this.findViewById(R.id.img_bar_settings);
        this.renameButton = this.findViewById(R.id.img_bar_rename);
        this.deleteButton = this.findViewById(R.id.img_bar_del);
        this.shareButton = this.findViewById(R.id.img_bar_share);
        this.adButton = this.findViewById(R.id.img_bar_xface);
        recordStateView = this.findViewById(R.id.img_record_state);

        this.statusLayout = this.findViewById(R.id.rl_recoder_status);

        this.titleView = this.findViewById(R.id.tv_player_title);

        this.permissionLayout = findViewById(R.id.lock_permiss_layout);
        // Tapping the overlay asks again only when a permission is still missing.
        permissionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("mLayoutLockPermisson", "onClick: " + PermissionHelper.hasAllPermissions(MainActivity.this));
                if (!PermissionHelper.hasAllPermissions(MainActivity.this))
                    PermissionHelper.requestAllPermissions(MainActivity.this);
            }
        });

        this.pauseButton = this.findViewById(R.id.btn_pause_record);
        // Toggles the service's pause flags: pausing cancels the timer and blinks the button,
        // resuming restarts the timer and stops the blink.
        this.pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (RecorderService.isPaused) {
                    RecorderService.isPaused = false;
                    RecorderService.recordState = RecorderService.STATE_RECORDING;
                    showRecordingNotification();
                    pauseButton.clearAnimation();
                } else {
                    RecorderService.isPaused = true;
                    RecorderService.recordState = RecorderService.STATE_PAUSED;
                    showPausedState();
                }
            }
        });
        // Set here, after the listeners above; those only read it when clicked, by which time it
        // is set.
        this.appContext = this;
        this.recordButton = this.findViewById(R.id.btn_record);
        this.playListButton = this.findViewById(R.id.btn_play_list);
        this.playButton = this.findViewById(R.id.btn_play);
        this.timerView = this.findViewById(R.id.recoder_timer);
        this.statusView = this.findViewById(R.id.recoder_status);
        this.saveStatusView = this.findViewById(R.id.img_save_status);
        this.remainView = this.findViewById(R.id.recoder_remain);

        // tab:
        this.recordTabLabel = this.findViewById(R.id.tv_record_tab);
        this.recordTab = this.findViewById(R.id.tab_record);


        // decibel:
        this.levelDrawable = this.findViewById(R.id.bar_level_drawable_view);
        // activityCreated was set true above, so the record tab is highlighted on each create.
        if (MainActivity.activityCreated) {
            this.recordTab.setImageResource(R.drawable.recorder_blue_48);
            this.recordTabLabel.setTextColor(Color.BLUE);
        }

        this.startTimeView = this.findViewById(R.id.tv_recorder_start_time_play);
        this.endTimeView = this.findViewById(R.id.tv_recorder_end_time_play);
        this.playerSeekBar = this.findViewById(R.id.progressBar_recorder_player);

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The seek bar starts at the music stream volume; startPlayback later sets its max to the
        // track length and the progress loop overwrites it.
        this.playerSeekBar.setProgress(currentVolume);

        // Read before updateRemainingTime and applyState run below.
        this.saveDirectory = SoundRecorderPreferenceActivity.getSaveDirectory(this.appContext);
        this.remainLabel = this.getString(R.string.Recording_remain);
        this.timerFormat = this.getString(R.string.timer_format_remain);

        // Must exist before updateRemainingTime below asks it for free space.
        this.storageState = new com.android.misoundrecorder.StorageMonitor();
        recorder = new com.android.misoundrecorder.Recorder(this);
        // setup all click listeners:
        this.setupClickListeners();
        // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them; onDestroy unregisters each one.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(recordingReceiver, new IntentFilter("com.android.misoundrecorder.broadcast"));
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(callStateReceiver, new IntentFilter("com.android.misoundrecorder.broadcast.call.listener"));

        // AppConstants.deleteFileAction carries both renames and deletes, which fileActionReceiver
        // tells apart by the new-name extra.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(fileActionReceiver, new IntentFilter(AppConstants.deleteFileAction));

        // check storage:
        updateRemainingTime();
        // Starts in the idle layout; a running recording switches it below.
        applyState(AppConstants.CODE_RECORD_INIT);

        try {
            CoreService.initPackageName(appContext);
            CoreService.initCallRecorderPackageName(appContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AppSelfLib.showRateActivityNewStyleHighScore(appContext, 1, "contact@mail.example", getString(R.string.app_name));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores a recording already running in the service, e.g. after the activity was
        // recreated.
        if (RecorderService.isRecording()) {
            recordStateView.setImageResource(R.drawable.mic_recording);
            applyState(AppConstants.CODE_RECORDING_START);
            String fileName = this.recorder.getRecordFile().getAbsolutePath();
            statusView.setText(fileName);
            // The timer resumes counting from RecorderService.recordSeconds.
            startTimer();
        }

        // Add banner Ads:
        try {
            // Ad setup failures are swallowed so the screen still works without ads.
            initAds();
        } catch (Exception e) {
        }

        try {
            checkProPrompt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows the lock overlay and requests permissions when any is missing.
        if (PermissionHelper.hasAllPermissions(this)) {
            this.permissionLayout.setVisibility(View.GONE);
        } else {
            this.permissionLayout.setVisibility(View.VISIBLE);
            PermissionHelper.requestAllPermissions(this);
        }
    }

    /**
     * Destroys the banner, stops playback and unregisters the three local receivers; the recording
     * and the static timer are left running.
     */
    @Override
    public void onDestroy() {
        if (this.bannerAd != null)
            this.bannerAd.destroy();
        this.stopPlayback();

        if (this.recordingReceiver != null)
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this.recordingReceiver);
        if (this.fileActionReceiver != null)
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this.fileActionReceiver);

        if (this.callStateReceiver != null)
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this.callStateReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (this.bannerAd != null)
            this.bannerAd.pause();

        super.onPause();
    }


    /**
     * Handles only request code 9978. When permissions are still missing and the system would not
     * show a rationale for reading storage or for recording audio, the user is offered the app
     * settings page instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 9978) {
            Log.d("onRequestPermissionsResult", PermissionHelper.hasAllPermissions(this) + "");
            if (PermissionHelper.hasAllPermissions(this)) {
                this.permissionLayout.setVisibility(View.GONE);
            } else {
                this.permissionLayout.setVisibility(View.VISIBLE);
                Boolean checkPerRead = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                Boolean checkPerRecord = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                // False for either permission is enough to show the settings prompt.
                if (!checkPerRead || !checkPerRecord) {
                    Log.d("CheckPer :" + checkPerRead, "" + checkPerRecord);
                    showPermissionRationale();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reloads bit rate and save folder from preferences each time the screen comes back, then
     * refreshes the remaining time and, during a recording, checks space and reapplies the
     * recording layout.
     */
    @Override
    protected void onResume() {
        if (this.bannerAd != null)
            this.bannerAd.resume();
        this.bitRate = SoundRecorderPreferenceActivity.getBitRate(this);
        this.saveDirectory = SoundRecorderPreferenceActivity.getSaveDirectory(this.appContext);
        super.onResume();
        updateRemainingTime();
        if (RecorderService.isRecording()) {
            this.checkStorageRemaining();
            applyState(AppConstants.CODE_RECORDING_START);

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
