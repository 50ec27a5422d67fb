/*
 * Lists the recordings of the save directory through PlayerAdapter and listens for two local
 * broadcasts: the adapter's menu choice and its list-change notice. A menu choice opens the delete
 * or rename dialog, or the send chooser, for the selected row; a list change rebinds the rows.
 * After a successful delete or rename, the list is reloaded, and if the file is the path
 * RecorderService holds, a local broadcast carries the new path or an empty one. Both receivers
 * live from onCreate to onDestroy, and playback stops in onPause.
 */
package com.tool.power.recoder.audio.voice.hz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.SoundRecorderPreferenceActivity;
import com.tool.power.recoder.audio.voice.hz.adapter.PlayerAdapter;
import com.tool.power.recoder.audio.voice.hz.common.AppConstants;
import com.tool.power.recoder.audio.voice.hz.common.FileUtils;

import java.io.File;

/**
 * The recordings list. Delete, rename and send act on the selected recording; when that is the
 * recorder screen's current file, the recorder screen is told.
 */
public class PlayerActivity extends Activity {
    private PlayerAdapter adapter;

    private BroadcastReceiver optionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a reload the selection can point past the end; a choice made then is ignored.
            int position = adapter.getSelectedPosition();
            if (position >= adapter.getRecordings().size())
                return;
            File file = adapter.getRecordings().get(position).getFile();
            // Unknown values, including the default 0, match no branch and do nothing.
            int option = intent.getIntExtra(AppConstants.actionMenuChooseAction, 0);
            if (option == AppConstants.OPTION_DELETE_FILE) {
                showDeleteDialog(file);
            } else if (option == AppConstants.OPTION_RENAME_FILE) {
                showRenameDialog(file);
            } else if (option == AppConstants.OPTION_SEND_FILE) {
                sendRecording(file);
            }
        }
    };

    /**
     * The adapter announces a new selection or a loaded list; the rows are bound again, so the
     * selected row shows its buttons.
     */
    private BroadcastReceiver listChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_layout);
        adapter = new PlayerAdapter(this, this, new File(SoundRecorderPreferenceActivity.getSaveDirectory(this)), null);
        ((ListView) findViewById(R.id.list_recordings)).setAdapter(adapter);
        // Registered with the local manager, so only broadcasts from inside the app arrive; both
        // receivers are removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(optionReceiver, new IntentFilter(AppConstants.playerMenuChooseAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(listChangeReceiver, new IntentFilter(AppConstants.mediaChangeChooseAction));
    }

    @Override
    protected void onPause() {
        // Playback from the list stops whenever the screen leaves the foreground.
        adapter.stopIfPlaying();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(optionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listChangeReceiver);
        super.onDestroy();
    }

    private void showDeleteDialog(final File file) {
        new AlertDialog.Builder(this).setTitle(R.string.delete_file_title).setMessage(getString(R.string.delete_file_message) + " " + file.getName()).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a delete that succeeded is reported; the empty path marks it as a delete.
                if (file.delete())
                    fileChanged(file, "");
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    private void showRenameDialog(final File file) {
        final String name = file.getName();
        // The extension runs from the first dot: for a.b.mp3 it is .b.mp3, and the edit box shows
        // a.
        final String fileExt = name.substring(name.indexOf("."));
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_rename_file);
        TextView okLabel = dialog.findViewById(R.id.btn_ok);
        TextView cancelLabel = dialog.findViewById(R.id.btn_cancel);
        okLabel.setText(android.R.string.ok);
        cancelLabel.setText(android.R.string.cancel);
        final EditText fileNameEditable = dialog.findViewById(R.id.edt_file_name);
        fileNameEditable.setText(name.substring(0, name.indexOf(".")));
        okLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = fileNameEditable.getText().toString() + fileExt;
                // An empty name is ignored and the dialog stays open.
                if (fileNameEditable.getText().toString().isEmpty())
                    return;
                // An unchanged name just closes the dialog.
                if (newName.equals(name)) {
                    dialog.dismiss();
                } else if (new File(file.getParent(), newName).exists()) {
                    new AlertDialog.Builder(PlayerActivity.this).setTitle(R.string.title_warning).setMessage(R.string.title_warning_file_exist).setPositiveButton(android.R.string.ok, null).show();
                } else {
                    // The names get a leading slash to join onto the parent. The list updates only
                    // when renameFile reports success, but the dialog closes either way.
                    if (FileUtils.renameFile(file.getParent(), "/" + name, "/" + newName))
                        fileChanged(file, file.getParent() + "/" + newName);
                    dialog.dismiss();
                }
            }
        });
        cancelLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void sendRecording(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A file URI of the recording, typed as any audio, offered through the system chooser.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("audio/*");
        startActivity(Intent.createChooser(intent, getString(R.string.btn_send)));
    }

    /**
     * Reloads the list, and tells the recorder screen when its current file was deleted (empty
     * newPath) or renamed.
     */
    private void fileChanged(File file, String newPath) {
        // Matches the current or last recording, since the path stays set after a recording stops.
        if (file.getAbsolutePath().equals(RecorderService.getFilePath())) {
            Intent intent = new Intent(AppConstants.deleteFileAction);
            // The new path, or an empty one after a delete, travels under modifyFileNewNameAction
            // on the deleteFileAction broadcast.
            intent.putExtra(AppConstants.modifyFileNewNameAction, newPath);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // Reloads from disk whether or not the recorder screen was told.
        adapter.loadData();
    }
}
