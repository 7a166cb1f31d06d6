/*
 * Binds the catalogue or favourite ringtones, chosen on every call by the fragment's
 * isFavoriteFragment, into rows whose icon, bar visibility and progress are read from the Ringtone
 * objects. A state change is therefore made on the object and then shown with notifyItemChanged at
 * its positionInList. A play tap downloads, pauses, resumes or switches the single MediaPlayer,
 * and updateProgress polls it every 100 ms while it plays. A local broadcast of a finished
 * download resets that row. A row tap opens the detail screen, or in picker mode returns the
 * ringtone's media Uri once storage permission is held.
 */
package com.elbetec.ringtone.instrumental3.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbetec.ringtone.instrumental3.MyApplication;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.activity.RingtoneDetailActivity;
import com.elbetec.ringtone.instrumental3.activity.RingtoneListFragment;
import com.elbetec.ringtone.instrumental3.model.Ringtone;
import com.elbetec.ringtone.instrumental3.model.RingtonesManager;
import com.elbetec.ringtone.instrumental3.utils.MyPermissionsHelper;

import java.util.ArrayList;

/**
 * Rows of the catalogue or favourite ringtones. Each row is drawn from its Ringtone's status
 * fields; one player serves the whole list.
 */
public class RingtoneRecyclerViewAdapter extends RecyclerView.Adapter<RingtoneRecyclerViewAdapter.ViewHolder> {

    // The request code of the picker's permissions, handed back by MainActivity.
    public static final int PICKER_PERMISSIONS_CODE = 60;

    private final RingtoneListFragment fragment;
    /**
     * Tied to the looper of the thread that builds the adapter, which is where updateProgress then
     * runs and touches row views.
     */
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private MediaPlayer mediaPlayer;
    /**
     * The ringtone the player belongs to; releaseMediaPlayer resets and clears it.
     */
    private Ringtone playingRingtone;
    /**
     * Kept so the pick can be finished later, once the permission answer comes back through
     * MainActivity.
     */
    private Ringtone selectedRingtone;

    public RingtoneRecyclerViewAdapter(RingtoneListFragment fragment) {
        this.fragment = fragment;
        // The shared items may hold state from another screen; rows start idle.
        for (Ringtone ringtone : ringtones()) {
            ringtone.resetStatus();
        }
    }

    /**
     * Fetched on each call and not cached, so counts and rows follow the manager's current list.
     */
    private ArrayList<Ringtone> ringtones() {
        RingtonesManager manager = RingtonesManager.getSharedInstance();
        return fragment.isFavoriteFragment ? manager.getFavRingtones() : manager.getRingtones();
    }

    @Override
    public int getItemCount() {
        return ringtones().size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ringtone, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Ringtone ringtone = ringtones().get(position);
        // Recorded at bind time so later updates can target this row; it goes stale if the list
        // changes before the row is bound again.
        ringtone.positionInList = position;
        holder.nameTextView.setText(ringtone.getName());
        // Duration is in whole seconds: 125 is shown as 2:05.
        holder.durationTextView.setText(String.format("%d:%02d", ringtone.getDuration() / 60, ringtone.getDuration() % 60));
        holder.playButton.setImageResource(ringtone.buttonImageDrawable);
        holder.progressBar.setVisibility(ringtone.progressBarVisibility);
        holder.progressBar.setProgress(ringtone.progress);
        holder.playButton.setOnClickListener(view -> playButtonClicked(ringtone));
        holder.itemView.setOnClickListener(view -> rowClicked(ringtone));
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Registered on the application context while attached, matching the unregister in
        // onDetachedFromRecyclerView.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(downloadReceiver, new IntentFilter("DOWNLOAD_COMPLETE_NOTIFICATION"));
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(downloadReceiver);
        // Also stops playback and resets the playing row when the list leaves its RecyclerView.
        releaseMediaPlayer();
    }

    private void rowClicked(Ringtone ringtone) {
        Activity activity = fragment.getActivity();
        // Picker mode is detected from the action of the intent that started the hosting activity.
        if (RingtoneManager.ACTION_RINGTONE_PICKER.equals(activity.getIntent().getAction())) {
            selectedRingtone = ringtone;
            returnSelectedRingtoneAndFinish();
        } else {
            Intent intent = new Intent(activity, RingtoneDetailActivity.class);
            intent.putExtra(RingtoneDetailActivity.ARG_ITEM_ID, ringtone.getId());
            intent.putExtra(RingtoneDetailActivity.ARG_IS_FAVORITE, fragment.isFavoriteFragment);
            fragment.startActivity(intent);
        }
    }

    /**
     * Hands the picked ringtone's media Uri back to the app that started the picker. A ringtone not
     * yet on disk is downloaded first; missing permissions are requested with
     * PICKER_PERMISSIONS_CODE.
     */
    public void returnSelectedRingtoneAndFinish() {
        Activity activity = fragment.getActivity();
        // Returns before the permission check, so the pick stays held in selectedRingtone.
        if (!selectedRingtone.isFileDownloaded()) {
            Toast.makeText(activity, "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT).show();
            download(selectedRingtone);
            return;
        }
        // When permissions are missing they are requested and false comes back; MainActivity
        // passes a full grant on to the ringtone list on the current tab.
        if (MyPermissionsHelper.hasExternalStoragePermission(activity, PICKER_PERMISSIONS_CODE)) {
            Intent result = new Intent();
            result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, selectedRingtone.getFileMediaUri());
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    }

    /**
     * Downloads a file not on disk, else plays it; a tap on the playing row pauses or resumes it.
     */
    private void playButtonClicked(Ringtone ringtone) {
        if (!ringtone.isFileDownloaded()) {
            download(ringtone);
        } else if (ringtone == playingRingtone) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                ringtone.buttonImageDrawable = R.drawable.play;
            } else {
                mediaPlayer.start();
                ringtone.buttonImageDrawable = R.drawable.pause;
                // Polling restarts here because updateProgress stops posting itself while paused.
                handler.post(updateProgress);
            }
        } else {
            // Releasing first resets the previous row, so at most one row shows the pause icon.
            releaseMediaPlayer();
            mediaPlayer = MediaPlayer.create(MyApplication.getInstance(), Uri.fromFile(ringtone.getFile()));
            if (mediaPlayer == null) {
                // The file cannot be played, so it is fetched again.
                ringtone.redownload();
                // resetStatus clears the row, then the bar is shown again to mark the fresh
                // download.
                ringtone.resetStatus();
                ringtone.progressBarVisibility = View.VISIBLE;
            } else {
                playingRingtone = ringtone;
                // At the end of the track the player is released, which also returns the row to
                // idle.
                mediaPlayer.setOnCompletionListener(player -> releaseMediaPlayer());
                mediaPlayer.start();
                ringtone.progressBarVisibility = View.VISIBLE;
                ringtone.buttonImageDrawable = R.drawable.pause;
                handler.post(updateProgress);
            }
        }
        // Redraws the row from the fields just changed.
        notifyItemChanged(ringtone.positionInList);
    }

    private void download(Ringtone ringtone) {
        // The row is redrawn with its bar before download() is called.
        ringtone.progressBarVisibility = View.VISIBLE;
        notifyItemChanged(ringtone.positionInList);
        ringtone.download();
    }

    private void releaseMediaPlayer() {
        // Removed first so no queued tick reaches a released player.
        handler.removeCallbacks(updateProgress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playingRingtone != null) {
            // The row goes back to idle and is redrawn before the reference is dropped.
            playingRingtone.resetStatus();
            notifyItemChanged(playingRingtone.positionInList);
            playingRingtone = null;
        }
    }

    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Example: 15000 ms into a 60000 ms track gives 100 * 15000 / 60000 = 25, then
                // cast to int.
                playingRingtone.progress = (int) (100f * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
                // The bar is moved in place; a rebind would animate the row on every tick.
                ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(playingRingtone.positionInList);
                if (holder != null) {
                    holder.progressBar.setProgress(playingRingtone.progress);
                }
                // Reposts itself only while the player plays, so a pause or release ends the loop.
                handler.postDelayed(this, 100);
            }
        }
    };

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to 0 when the extra is missing.
            long itemId = intent.getLongExtra("DOWNLOADED_ITEM_ID_KEY", 0);
            // Looked up among the list this adapter shows; a null result leaves every row as it
            // is.
            Ringtone ringtone = RingtonesManager.getSharedInstance().findItemForID(itemId, fragment.isFavoriteFragment);
            if (ringtone != null) {
                // The reset returns the row to its idle look, so its next tap finds the file on
                // disk.
                ringtone.resetStatus();
                notifyItemChanged(ringtone.positionInList);
            }
        }
    };

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameTextView;
        final TextView durationTextView;
        final ImageButton playButton;
        final ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.nameTextView);
            durationTextView = itemView.findViewById(R.id.durationTextView);
            playButton = itemView.findViewById(R.id.playButton);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
