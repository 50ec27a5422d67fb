/*
 * Takes a serialized MediaFileList from the intent's bundle and starts the file at its position,
 * keeping one MediaPlayer at a time. play releases the old player, prepares the new one
 * synchronously and starts it. A Handler loop moves the seek bar and the time label from the
 * player's position once a second. After completion or a failure, the player is released and set
 * to null, and the play button then restarts the current file.
 */
package com.tool.power.recoder.audio.voice.hz;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tool.power.recoder.audio.voice.hz.common.FileUtils;
import com.tool.power.recoder.audio.voice.hz.common.MediaFile;
import com.tool.power.recoder.audio.voice.hz.common.MediaFileList;

import java.util.List;

/**
 * Plays one recording of the list it is given, with previous and next through that list.
 */
public class FilePlayActivity extends Activity {
    private List<MediaFile> files;
    /**
     * Index into files of the file shown; only play changes it.
     */
    private int position;
    private MediaPlayer mediaPlayer;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView totalView;
    private TextView nameView;
    private Handler handler = new Handler();
    /**
     * Posts itself again through updateProgress every second until onDestroy removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_play_layout);
        MediaFileList fileList = (MediaFileList) getIntent().getBundleExtra("bundle_object").getSerializable("bundle_data");
        files = fileList.getFiles();
        nameView = findViewById(R.id.tv_file_play_name);
        timeView = findViewById(R.id.tv_file_play_time);
        totalView = findViewById(R.id.tv_file_play_total);
        seekBar = findViewById(R.id.seek_file_play);
        playButton = findViewById(R.id.btn_file_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no player after completion or a failed start, so the current file plays
                // again from its beginning.
                if (mediaPlayer == null) {
                    play(position);
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.player_play);
                } else {
                    mediaPlayer.start();
                    playButton.setImageResource(R.drawable.pause_48);
                }
            }
        });
        findViewById(R.id.btn_file_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the first file, previous does nothing.
                if (position > 0)
                    play(position - 1);
            }
        });
        findViewById(R.id.btn_file_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the last file, next does nothing.
                if (position < files.size() - 1)
                    play(position + 1);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds, because the seek bar's maximum is the duration.
                if (mediaPlayer != null)
                    mediaPlayer.seekTo(seekBar.getProgress());
            }
        });
        play(fileList.getPosition());
        // Starts the one-second loop, which keeps running even while no player exists.
        updateProgress();
    }

    private void play(int index) {
        // The previous player is released first, so only one plays at a time.
        release();
        position = index;
        nameView.setText(files.get(index).getFile().getName());
        seekBar.setProgress(0);
        timeView.setText(FileUtils.formatDuration(0));
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(files.get(index).getFile().getPath());
            // prepare is synchronous, so the duration is known on the next line; a file that fails
            // to prepare ends in the catch.
            mediaPlayer.prepare();
            seekBar.setMax(mediaPlayer.getDuration());
            // Milliseconds divided by 1000 for formatDuration: 83500 ms is shown as 83 seconds.
            totalView.setText(FileUtils.formatDuration(mediaPlayer.getDuration() / 1000));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After completion the player is gone, so the next press of play starts the
                    // file over.
                    release();
                    seekBar.setProgress(0);
                }
            });
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.pause_48);
        } catch (Exception e) {
            Log.e("FilePlayActivity", "can't play " + files.get(index).getFile(), e);
            // Leaves no player and the play icon showing.
            release();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The icon goes back to play even when there was no player.
        playButton.setImageResource(R.drawable.player_play);
    }

    private void updateProgress() {
        if (mediaPlayer != null) {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            timeView.setText(FileUtils.formatDuration(mediaPlayer.getCurrentPosition() / 1000));
        }
        // Posted again whatever the state, so the loop only ends in onDestroy.
        handler.postDelayed(progressUpdater, 1000);
    }

    @Override
    protected void onDestroy() {
        // The callback is removed first, so the loop stops before the player is released.
        handler.removeCallbacks(progressUpdater);
        release();
        super.onDestroy();
    }
}
