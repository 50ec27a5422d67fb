/*
 * Backs a list of recordings found under one directory. The constructor starts a background scan,
 * and its result replaces the list on the UI thread; a second background pass then fills in each
 * file's duration. Each row shows name, date, size and duration, and its play button plays the
 * file in place through one MediaPlayer, while a one-second handler loop moves that row's seek bar
 * and time label. Taps, long presses and the option buttons select a row, open FilePlayActivity,
 * or send local broadcasts for delete, rename and send. The selected row, the first row and the
 * playing flag are static, so every instance of the adapter shares them.
 */
package com.tool.power.recoder.audio.voice.hz.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.tool.power.recoder.audio.voice.hz.FilePlayActivity;
import com.tool.power.recoder.audio.voice.hz.R;
import com.tool.power.recoder.audio.voice.hz.common.AppConstants;
import com.tool.power.recoder.audio.voice.hz.common.MediaFile;
import com.tool.power.recoder.audio.voice.hz.common.MediaFileList;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PlayerAdapter extends ArrayAdapter<MediaFile> {

    private Activity activity;
    private Context context;
    /**
     * The player in use. It is released and set to null when playback stops, completes or fails to
     * start, so null means no file is loaded.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Views of the row last passed to bindHolder. Playback, progress updates and stopPlayback act
     * on these, not on whichever row the user touches next.
     */
    private ImageButton playButton;
    private TextView currentTimeView;
    private SeekBar progressBar;
    /**
     * Layout of the row currently painted dark orange. The next selection resets it to the
     * transfer color before painting its own row.
     */
    private static RelativeLayout selectedRow;
    /**
     * Layout last bound for position 0. It is cleared whenever another position is selected,
     * because position 0 starts out as the selection.
     */
    private static RelativeLayout firstRow;
    /**
     * Starts at 0, so the first row is highlighted until the user picks another row or the scan
     * finds the recorder's file.
     */
    private int selectedPosition = 0;
    private List<MediaFile> recordings = new ArrayList<>();
    /**
     * Read once when the adapter is created. The scan preselects the row whose path matches this
     * one, ignoring case.
     */
    private String playingPath = RecorderService.getFilePath();
    private String timeFormat = "%02d:%02d:%02d";
    private File directory;
    private int currentPosition = 0;
    /**
     * Static, so it is shared with every instance. The play button reads it to choose between
     * starting and stopping.
     */
    private static boolean playing = false;
    private Handler handler = new Handler();
    /**
     * Scan bookkeeping, reset by FileListTask before each scan. fileCounter counts files in the
     * order they are added, so foundPosition is the list index of the file matching playingPath.
     */
    boolean foundSelection = false;
    int foundPosition = 0;
    int fileCounter = 0;
    private static String loadLock = "lockLoadData";
    private static String notifyLock = "lock";
    /**
     * Each run calls updateProgress, which posts this runnable again one second later while a
     * recording plays.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * The layout id given to the superclass is not used for rows, since getView inflates its own.
     * getCount reads recordings, which is empty until the scan started here finishes.
     */
    public PlayerAdapter(Activity activity, Context context, File directory, MediaPlayer mediaPlayer) {
        super(activity, R.layout.row_player_layout);
        this.context = context;
        this.activity = activity;
        this.mediaPlayer = mediaPlayer;
        this.directory = directory;
        loadData();
    }

    /**
     * Builds the list for one directory, newest first, and inserts each subdirectory's contents at
     * the place the subdirectory falls in that order. Only names containing a dot are added. It
     * runs on the background thread and writes the shared scan fields as it goes.
     */
    @SuppressLint("NewApi")
    private List<MediaFile> scanFiles(File dir) {
        List<MediaFile> recordingsList = new ArrayList<>();
        // listFiles gives null when dir cannot be listed, and the length check then throws.
        // loadFiles catches that, so the earlier list is kept.
        File[] listFiles = dir.listFiles();
        if (listFiles.length > 0) {
            try {
                // Both branches sort by last-modified time, oldest first. An exception while
                // sorting is printed, and the files stay in listing order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Arrays.sort(listFiles, new Comparator() {
                        public int compareByModified(File object1, File object2) {
                            long v1 = object1.lastModified();
                            long v2 = object2.lastModified();
                            return (v1 < v2) ? -1 : ((v1 == v2) ? 0 : 1);
                        }

                        @Override
                        public int compare(Object arg0, Object arg1) {
                            return compareByModified((File) arg0, (File) arg1);
                        }
                    });
                } else {
                    // Each file's modification time is read once into a key, the keys are sorted,
                    // and the files are copied back in that order.
                    FileModifiedKey[] sortKeyArr = new FileModifiedKey[listFiles.length];
                    for (int i = 0; i < listFiles.length; i++) {
                        sortKeyArr[i] = new FileModifiedKey(listFiles[i]);
                    }
                    Arrays.sort(sortKeyArr);
                    for (int i = 0; i < listFiles.length; i++) {
                        listFiles[i] = sortKeyArr[i].file;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Walking from the end turns the oldest-first sort into newest first.
        for (int i = listFiles.length - 1; i >= 0; i--) {
            File subFile = listFiles[i];
            if (subFile.isDirectory()) {
                recordingsList.addAll(scanFiles(subFile));
            } else {
                // Names without a dot are skipped and do not advance fileCounter.
                if (subFile.getName().contains(".")) {
                    MediaFile recording = new MediaFile(subFile, false, "", false);
                    recordingsList.add(recording);
                    // Only the first match counts. fileCounter keeps running across recursive
                    // calls, so foundPosition indexes the flattened list; e.g. if the match is the
                    // third file added, foundPosition is 2.
                    if (!foundSelection && playingPath != null) {
                        if (playingPath.equalsIgnoreCase(recording.getFile().getPath())) {
                            foundPosition = fileCounter;
                            foundSelection = true;
                        }
                    }
                    fileCounter++;
                }
            }
        }
        return recordingsList;
    }

    /**
     * Moves the orange highlight to rowItem and records its position. The previous row, and the
     * first row unless position 0 is chosen, go back to the transfer color, and then the selection
     * change is broadcast. position must be a valid index, because recordings.get is called with
     * it.
     */
    private void highlightRow(RelativeLayout rowItem, int position) {
        // Highlight the selected row
        if (selectedRow != null)
            selectedRow.setBackgroundResource(R.color.transfer);
        rowItem.setBackgroundResource(R.color.dark_orange);
        selectedRow = rowItem;
        selectedPosition = position;
        if (selectedPosition != 0)
            if (firstRow != null) firstRow.setBackgroundResource(R.color.transfer);
        broadcastAction(AppConstants.putExtractMediaChangeChooseValue, recordings.get(position).isSaved());
    }

    /**
     * Releases any current player, points the shared views at this row's holder, then plays the
     * file from the start. prepare is synchronous, so this call blocks until the file is ready. If
     * any setup step fails, mediaPlayer is left null, and the play button checks that to tell
     * whether playback began.
     */
    private void playRecording(MediaFile record, ViewHolder holder) {
        Log.d("myPlayMedia getPath", record.getFile().getPath());
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            bindHolder(holder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String filePath = record.getFile().getPath();
            mediaPlayer = new MediaPlayer();
            currentTimeView.setText("00:00");

            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            // The seek bar range is the duration in milliseconds, the same unit updateProgress and
            // seekTo use.
            progressBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.start();

            // Starts the one-second loop that moves the seek bar and time label.
            updateProgress();
            // On completion the seek bar goes back to zero, the player is released, and the play
            // button shows play again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mediaPlayer != null) {
                        progressBar.setProgress(0);
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                    playing = false;
                    playButton.setBackgroundResource(R.drawable.player_play_state);
                }
            });
            playing = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Stops any in-place playback first, then hands the whole list and the chosen index to
     * FilePlayActivity, inside a Bundle under the key bundle_object.
     */
    private void startPlayActivity(int position) {
        try {
            stopPlayback();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Intent playbackActivity = new Intent(context, FilePlayActivity.class);
        MediaFileList fileList = new MediaFileList(recordings, position);
        Bundle args = new Bundle();
        args.putSerializable("bundle_data", fileList);
        playbackActivity.putExtra("bundle_object", args);
        context.startActivity(playbackActivity);
    }

    /**
     * Seeks only while the player is playing, so a drag does nothing when no file is playing. An
     * IllegalStateException from the player is printed and ignored.
     */
    private void seekTo(int targetPosition) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(targetPosition);
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a dark list dialog of four actions for the selected row. Play opens FilePlayActivity
     * at getSelectedPosition; each of the other three broadcasts its option id. Nothing is shown
     * if the activity is finishing, and context must be an Activity because of the cast.
     */
    @SuppressLint("NewApi")
    private void showOptionsDialog() {
        if (((Activity) context).isFinishing())
            return;

        String[] selectionNames = {context.getString(R.string.btn_play), context.getString(R.string.btn_delete), context.getString(R.string.rename_file_title), context.getString(R.string.btn_send)};
        // Icons match selectionNames by index, as DialogItemAdapter requires.
        final Integer[] selectionIcons = new Integer[]{R.drawable.player_play, R.drawable.delete_icon_white_48,
                R.drawable.new_48_white, R.drawable.sharethis_48_white};
        final DialogItemAdapter itemAdapter = new DialogItemAdapter(context, selectionNames, selectionIcons);
        AlertDialog.Builder selectMode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            selectMode = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            selectMode = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        else
            selectMode = new AlertDialog.Builder(context);
        selectMode.setTitle(context.getResources().getString(R.string.menu_choose_action_title)).setAdapter(itemAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    startPlayActivity(getSelectedPosition());
                } else if (item == 1) {
                    broadcastOption(AppConstants.OPTION_DELETE_FILE);
                } else if (item == 2) {
                    broadcastOption(AppConstants.OPTION_RENAME_FILE);
                } else if (item == 3) {
                    broadcastOption(AppConstants.OPTION_SEND_FILE);
                } else {
                    return;
                }
            }
        }).show();
        // Redraws the rows so the long-pressed row is shown selected, with its option buttons
        // visible.
        notifyDataSetChanged();
    }

    /**
     * Starts a new scan of directory. The list on screen stays as it is until that scan's
     * onFilesLoaded replaces it, and each call starts another task.
     */
    public void loadData() {
        try {
            synchronized (loadLock) {
                Log.d("synchronized", loadLock);
                new FileListTask(directory).execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removing the callback first ends the progress loop even when the player is already gone. Any
     * exception is printed, and the steps after it are skipped.
     */
    private void stopPlayback() {
        try {
            playButton.setBackgroundResource(R.drawable.player_play_state);
            handler.removeCallbacks(progressUpdater);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                playing = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * These three broadcasts carry only the option id, not the file or position.
     */
    private void deleteRecording() {
        broadcastOption(AppConstants.OPTION_DELETE_FILE);
    }

    private void editRecording() {
        broadcastOption(AppConstants.OPTION_RENAME_FILE);
    }

    private void sendRecording() {
        broadcastOption(AppConstants.OPTION_SEND_FILE);
    }

    /**
     * Changes only the index. Highlights and option buttons follow the next time getView binds the
     * rows.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Points the shared playback views at this row. The seek bar's listener seeks where a touch
     * starts and where it ends; onProgressChanged does nothing, so the player does not follow the
     * thumb during a drag.
     */
    public void bindHolder(ViewHolder holder) {
        currentTimeView = holder.startTimeView;
        progressBar = holder.progressBar;
        playButton = holder.playButton;

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }
        });
    }

    /**
     * The intent carries no extras, so receivers learn only that the selection or the list
     * changed.
     */
    public void broadcastAction(String itemAction, boolean saved) {
        Intent intent = new Intent(AppConstants.mediaChangeChooseAction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The option id goes in the extra keyed by actionMenuChooseAction.
     */
    public void broadcastOption(int optionId) {
        Intent intent = new Intent(AppConstants.playerMenuChooseAction);
        intent.putExtra(AppConstants.actionMenuChooseAction, optionId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the live list, not a copy. A successful scan replaces the whole list, so a reference
     * held across loadData goes stale.
     */
    public List<MediaFile> getRecordings() {
        return recordings;
    }

    /**
     * Copies the player's position to the seek bar and time label, then posts itself again one
     * second later. Times of an hour or less show as mm:ss, longer ones as hh:mm:ss; e.g. 125000
     * ms gives 125 s and shows 02:05, while 3725000 ms gives 3725 s and shows 01:02:05.
     */
    public void updateProgress() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                currentPosition = mediaPlayer.getCurrentPosition();
                long currentSeconds = (currentPosition / 1000);
                String currentDuration = "";
                if (currentSeconds > 3600) {
                    currentDuration = String.format(Locale.US, timeFormat, currentSeconds / 3600, (currentSeconds / 60) % 60, currentSeconds % 60);
                } else {
                    currentDuration = String.format(Locale.US, "%02d:%02d", (currentSeconds / 60) % 60, currentSeconds % 60);
                }
                currentTimeView.setText(currentDuration);
                // Posted only while playing, so the one-second polling ends with the playback.
                handler.postDelayed(progressUpdater, 1000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts whenever a player object is held, even if it is not playing, and then stops and
     * releases it.
     */
    public void stopIfPlaying() {
        if (this.mediaPlayer != null) {
            stopPlayback();
        }
    }

    /**
     * Counts the scanned list, not the ArrayAdapter's own storage, which stays empty.
     */
    @Override
    public int getCount() {
        return recordings.size();
    }

    /**
     * Ids are positions, so they change when a rescan reorders the list.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inflates or reuses a row, sets every listener for the current position, and fills in name,
     * date, duration and size. Listeners are set again on each call, because a recycled row view
     * serves a new position.
     */
    @Override
    public View getView(final int position, View retView, ViewGroup parentView) {
        final MediaFile record = recordings.get(position);
        final ViewHolder holder;
        // The first time a row view is created, its child views go into a holder stored in the
        // view's tag. Recycled views read the holder back instead of searching again.
        if (retView == null) {
            retView = activity.getLayoutInflater().inflate(R.layout.row_player_layout, null);
            holder = new ViewHolder();

            holder.playButton = retView.findViewById(R.id.btn_listview_play);
            holder.rowLayout = retView.findViewById(R.id.row_of_list_file);
            holder.fileNameView = retView.findViewById(R.id.tv_file_name);
            holder.timeView = retView.findViewById(R.id.tv_time);
            holder.totalTimeView = retView.findViewById(R.id.tv_total_time);
            holder.sizeView = retView.findViewById(R.id.tv_kb);
            holder.progressBar = retView.findViewById(R.id.progressBar_player_player);
            holder.startTimeView = retView.findViewById(R.id.tv_player_start_time_play);
            holder.deleteButton = retView.findViewById(R.id.btn_player_delete);
            holder.sendButton = retView.findViewById(R.id.btn_player_send);
            holder.editButton = retView.findViewById(R.id.btn_player_edit);
            holder.optionLayout = retView.findViewById(R.id.layout_row_option);
            holder.rowContainer = retView.findViewById(R.id.my_rl2);

            retView.setTag(holder);
            try {
                retView.setTag(R.id.btn_listview_play, holder.playButton);
                retView.setTag(R.id.row_of_list_file, holder.rowLayout);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder = (ViewHolder) retView.getTag();
        }

        final RelativeLayout rowLayout = holder.rowLayout;
        final LinearLayout optLayout = holder.optionLayout;

        // A tap on the inner container opens the player screen. A tap elsewhere on the row only
        // selects it.
        holder.rowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayActivity(position);
            }
        });

        retView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightRow(rowLayout, position);
            }
        });

        // Play toggles on the static playing flag. Pressing play on another row while one is
        // playing stops that playback rather than starting a new one, and this row's button shows
        // play.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing == false) {
                    highlightRow(rowLayout, position);
                    MediaFile file = recordings.get(position);
                    if (file != null) {
                        playRecording(file, holder);
                        // mediaPlayer is null here if playRecording failed, so the stop icon
                        // appears only when playback began.
                        if (mediaPlayer != null) {
                            playing = true;
                            holder.playButton.setBackgroundResource(R.drawable.play_stop);
                        }
                    }
                } else {
                    stopPlayback();
                    playing = false;
                    holder.playButton.setBackgroundResource(R.drawable.player_play_state);
                }
                notifyDataSetChanged();
            }
        });

        // Selects the row the way highlightRow does, but sends no broadcast, then opens the
        // options dialog. Returning false marks the long press as not consumed.
        holder.rowContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedRow != null)
                    selectedRow.setBackgroundResource(R.color.transfer);
                rowLayout.setBackgroundResource(R.color.dark_orange);
                selectedRow = rowLayout;
                selectedPosition = position;

                // Clear the first row's highlight
                if (selectedPosition != 0)
                    if (firstRow != null)
                        firstRow.setBackgroundResource(R.color.transfer);
                showOptionsDialog();
                return false;
            }
        });
        // The same long-press handling, for presses on the row outside the inner container.
        retView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                if (selectedRow != null)
                    selectedRow.setBackgroundResource(R.color.transfer);
                rowLayout.setBackgroundResource(R.color.dark_orange);
                selectedRow = rowLayout;
                selectedPosition = position;
                // Clear the first row's highlight
                if (selectedPosition != 0)
                    if (firstRow != null)
                        firstRow.setBackgroundResource(R.color.transfer);
                showOptionsDialog();
                return false;
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    deleteRecording();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRecording();
            }
        });
        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecording();
            }
        });

        // Position 0 is remembered so that selecting any other row can clear its default
        // highlight.
        if (position == 0) {
            firstRow = rowLayout;
        }

        if (rowLayout != null)

        {
            // Highlight the selected recording
            if (selectedPosition == position) {
                // firstRow is cleared before this row is painted. When position 0 is the
                // selection, firstRow is this same layout and ends up orange.
                if (firstRow != null)
                    firstRow.setBackgroundResource(R.color.transfer);
                rowLayout.setBackgroundResource(R.color.dark_orange);
                optLayout.setVisibility(View.VISIBLE);
                selectedRow = rowLayout;
            } else {
                // Rows that are not selected are reset, because a recycled view may still carry an
                // earlier highlight or visible options.
                rowLayout.setBackgroundResource(R.color.transfer);
                optLayout.setVisibility(View.GONE);
            }
        }

        // Get file name
        String recordFileName = record.getFile().getName();
        String recordingTotalDuration = "";

        // Get recording total duration
        try {
            // Shows what DurationLoadTask has stored so far; that task refreshes the list when it
            // is done.
            recordingTotalDuration = recordings.get(position).getDuration();
            holder.totalTimeView.setText(recordingTotalDuration);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Get modified on Date
        Date recordingModifiedDate = new Date(record.getFile().lastModified());
        // java.sql.Date prints only the date, as yyyy-mm-dd, so the time of day is not shown.
        holder.timeView.setText(recordingModifiedDate.toString());

        // Get file size
        long fileSize = record.getFile().length();
        // Kilobytes are whole-number division plus one. 1500 bytes shows 2KB, and an empty or
        // missing file, whose length is 0, shows 1KB.
        if (fileSize > 0)
            fileSize = record.getFile().length() / 1024 + 1;
        else
            fileSize = 1;
        String fileSizeStr = fileSize + "KB";
        holder.sizeView.setText(fileSizeStr);

        // Bind file name and position tag
        holder.fileNameView.setText(recordFileName);
        holder.playButton.setTag(position);
        return retView;
    }

    /**
     * Any exception from the refresh is printed rather than passed to the caller.
     */
    @Override
    public void notifyDataSetChanged() {
        try {
            synchronized (notifyLock) {
                super.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads each file's duration on a background thread and stores it formatted in the MediaFile.
     * The list is then refreshed on the UI thread.
     */
    class DurationLoadTask extends AsyncTask {
        /**
         * The list onFilesLoaded installed just before starting this task; durations are written
         * into its MediaFile objects.
         */
        List<MediaFile> recordings;

        public DurationLoadTask(List<MediaFile> recordings) {
            this.recordings = recordings;
        }

        protected String extractDurations(Object... objects) {
            try {
                // One retriever serves every file. A file that fails keeps its old duration, and
                // the loop goes on to the next.
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                for (int i = 0; i < recordings.size(); i++) {
                    try {
                        metaRetriever.setDataSource(context, Uri.fromFile(recordings.get(i).getFile()));
                        // Milliseconds are cut to whole seconds before formatting, e.g. 65999 ms
                        // becomes 65 s and shows 01:05.
                        long totalDuration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                        String totalDurationFormatted = "";
                        if (totalDuration > 3600) {
                            totalDurationFormatted = String.format(Locale.US, "%02d:%02d:%02d", totalDuration / 3600, (totalDuration / 60) % 60, totalDuration % 60);
                        } else {
                            totalDurationFormatted = String.format(Locale.US, "%02d:%02d", (totalDuration / 60) % 60, totalDuration % 60);
                        }
                        recordings.get(i).setDuration(totalDurationFormatted);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                metaRetriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The returned string carries no data. onPostExecute uses only the fact that the task
            // finished.
            return "";
        }

        /**
         * Runs on the UI thread once every file has been read, so all durations appear in one
         * refresh.
         */
        protected void refreshList(String result) {
            try {
                notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return extractDurations(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            refreshList((String) result);
        }
    }

    /**
     * Scans on a background thread. On the UI thread it then replaces recordings and the
     * selection, broadcasts, refreshes and starts loading durations for that list.
     */
    class FileListTask extends AsyncTask {
        File directory;
        /**
         * Starts as the current list. If scanning throws, onFilesLoaded puts that same list back
         * and the screen keeps what it had.
         */
        List<MediaFile> scanned = recordings;

        public FileListTask(File directory) {
            this.directory = directory;
        }

        /**
         * Resets the shared scan fields before scanning; onFilesLoaded reads them back on the UI
         * thread.
         */
        protected String loadFiles(Object... objects) {
            // Scan the directory recursively for files
            try {
                foundSelection = false;
                fileCounter = 0;
                scanned = scanFiles(directory);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }

        protected void onFilesLoaded(String result) {
            try {
                recordings = scanned;
                // selectedPosition changes only when the recorder's file was found; otherwise the
                // earlier index stays.
                if (foundSelection)
                    selectedPosition = foundPosition;
                broadcastAction(AppConstants.putExtractMediaFileLoaded, false);
                notifyDataSetChanged();
                // Durations are loaded for the list just installed.
                new DurationLoadTask(recordings).execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFiles(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFilesLoaded((String) result);
        }
    }

    /**
     * Sort key that stores a file's last-modified time, so the sort reads each time only once. It
     * orders oldest first.
     */
    private class FileModifiedKey implements Comparable<Object> {
        public long lastModified;
        public File file;

        public FileModifiedKey(File file) {
            this.file = file;
            lastModified = file.lastModified();
        }

        @Override
        public int compareTo(Object object2) {
            long v1 = lastModified;
            long v2 = ((FileModifiedKey) object2).lastModified;
            return (v1 < v2) ? -1 : ((v1 == v2) ? 0 : 1);
        }
    }

    /**
     * Child views of one inflated row, kept in the row's tag.
     */
    static class ViewHolder {
        public RelativeLayout rowLayout;
        public TextView fileNameView;
        public TextView timeView;
        public TextView totalTimeView;
        public TextView sizeView;
        public ImageButton playButton;
        public SeekBar progressBar;
        public TextView startTimeView;
        public ImageButton deleteButton;
        public ImageButton editButton;
        public ImageButton sendButton;
        public LinearLayout optionLayout;
        public RelativeLayout rowContainer;
    }

}
