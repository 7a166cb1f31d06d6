/*
 * Shows one ringtone, found in RingtonesManager by the item id and favorites flag from the
 * launching intent, and lets the user preview it, toggle it as a favorite, share it, or set it as
 * the default ringtone, notification sound, alarm or a contact's ringtone. Preview playback runs
 * through a single MediaPlayer whose state is mirrored in status fields on the Ringtone object.
 * updatePlayerView copies those fields to the play button and progress bar, and the updateTime
 * runnable polls the player every 100 ms until playback stops. Assignment buttons first need the
 * file to exist, then a permission check whose request code onRequestPermissionsResult replays
 * after a grant, and the system-wide actions also need a confirmation in a dialog. A local
 * broadcast refreshes the player view when a download finishes, incoming calls pause the preview,
 * and onDestroy undoes both registrations and releases the player.
 */
package com.elbetec.ringtone.instrumental3.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.elbetec.ringtone.instrumental3.MyApplication;
import com.elbetec.ringtone.instrumental3.MyConstants;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.model.Ringtone;
import com.elbetec.ringtone.instrumental3.model.RingtonesManager;
import com.elbetec.ringtone.instrumental3.utils.MyPermissionsHelper;

import java.io.File;

public class RingtoneDetailActivity extends AppCompatActivity {

    /**
     * Intent extra holding the ringtone id; onCreate reads it with a default of 0 when it is
     * absent.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Intent extra telling RingtonesManager whether to look the id up among favorites; the
     * download receiver reuses it for its own lookups.
     */
    public static final String ARG_IS_FAVORITE = "is_fav";
    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 3729;
    Animation animBounce;
    private Ringtone mRingtone;
    /**
     * Holds the launch extra, not whether the ringtone is currently a favorite; the local variable
     * of the same name in onCreate tracks that.
     */
    private boolean isFav = false;
    /**
     * curTime and maxTime are player positions in milliseconds and only feed the progress ratio;
     * originalVolume keeps the alarm stream volume so releaseMediaPlayer can restore it.
     */
    private int curTime, maxTime, originalVolume = 3;
    /**
     * When true, the preview plays on the alarm stream at its maximum volume, and
     * releaseMediaPlayer puts the saved volume back.
     */
    private boolean shouldUseMaxVolume = false;
    /**
     * Null means no preview has been created yet or the last one was released;
     * createMediaPlayerForItem releases any previous player before making a new one.
     */
    private MediaPlayer mediaPlayer;
    private ImageButton playButton = null, favButton;
    private ProgressBar progressBar = null;
    /**
     * Created with the activity on the main thread, so posted runnables such as updateTime run
     * where the views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Only one of these two fields is set, depending on API level, and onDestroy unregisters
     * whichever one is non-null.
     */
    private TelephonyCallback telephonyCallback;
    private PhoneStateListener phoneStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_detail);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        long itemID = getIntent().getLongExtra(ARG_ITEM_ID, 0);
        isFav = getIntent().getBooleanExtra(ARG_IS_FAVORITE, false);
        // Null when no item matches the id; the rest of onCreate and the click handlers branch on
        // that.
        mRingtone = RingtonesManager.getSharedInstance().findItemForID(itemID, isFav);

        setTitle(getString(R.string.app_name));

        playButton = findViewById(R.id.playButton);
        progressBar = findViewById(R.id.playProgressBar);

        // Every exception from playback is swallowed here, including the one thrown when mRingtone
        // is null and playButtonClicked dereferences it.
        playButton.setOnClickListener(view -> {
            try {
                playButtonClicked(view);
            } catch (Exception e) {
                // ignore
            }
        });

        animBounce = AnimationUtils.loadAnimation(this, R.anim.bounce);
        animBounce.setInterpolator(MyConstants.bounceInterpolator);

        // Current favorites membership, used only for the first icon; the click handler asks
        // RingtonesManager again on every tap, so the icon follows repeated toggles.
        boolean isFav = mRingtone != null && RingtonesManager.getSharedInstance().isInFavorites(mRingtone);
        favButton = findViewById(R.id.favButton);
        favButton.setImageResource(isFav ? R.drawable.ic_favorite_minus : R.drawable.ic_favorite_plus);
        favButton.setOnClickListener(view -> {
            view.startAnimation(animBounce);
            // The toggle runs 100 ms after the bounce starts, so the icon swaps while the
            // animation plays. The icon shows what the next tap does: minus when the ringtone is
            // already a favorite.
            new Handler().postDelayed(() -> {
                ImageButton imgButton = (ImageButton) view;
                if (RingtonesManager.getSharedInstance().isInFavorites(mRingtone)) {
                    RingtonesManager.getSharedInstance().removeFromFavorites(mRingtone);
                    imgButton.setImageResource(R.drawable.ic_favorite_plus);
                } else {
                    RingtonesManager.getSharedInstance().addToFavorites(mRingtone);
                    imgButton.setImageResource(R.drawable.ic_favorite_minus);
                }
            }, 100);
        });

        if (mRingtone != null) {
            // Starts fetching a missing file; the receiver registered at the end of onCreate
            // refreshes the player view when that download completes.
            if (!mRingtone.isFileDownloaded()) {
                mRingtone.download();
            }
            ((TextView) findViewById(R.id.ringtone_name_textview)).setText(mRingtone.getName());
            // Resets the ringtone's status fields before updatePlayerView copies them to the
            // views.
            mRingtone.resetStatus();
            updatePlayerView();
            View contentView = findViewById(R.id.contentLayout);
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
            }
        } else {
            View contentView = findViewById(R.id.contentLayout);
            if (contentView != null) {
                contentView.setVisibility(View.GONE);
            }
        }

        // The assignment buttons get handlers only when a ringtone was found, because each handler
        // dereferences mRingtone.
        if (mRingtone != null) {
            setupButtonActions();
        }

        // Load Ads
        AdView adView = findViewById(R.id.admobMRView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Permissions
        if (MyPermissionsHelper.hasReadPhoneStatePermission(this, 55, false)) {
            registerTelephonyManager();
        }

        // Refresh the player when a download completes
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(mMessageReceiver, new IntentFilter("DOWNLOAD_COMPLETE_NOTIFICATION"));
    }

    /**
     * Subscribes to call-state changes so an incoming call pauses the preview. From API level S it
     * uses a TelephonyCallback on the main executor, and on older versions a PhoneStateListener
     * with LISTEN_CALL_STATE; both paths end in onCallStateChanged(int).
     */
    private void registerTelephonyManager() {
        TelephonyManager telephonyManager = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // If the service is missing, both fields stay null and onDestroy has nothing to
        // unregister.
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback = new MyTelephonyCallback();
                telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
            } else {
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        RingtoneDetailActivity.this.onCallStateChanged(state);
                    }
                };
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the favorite toggles made on this screen each time it leaves the foreground.
        RingtonesManager.getSharedInstance().saveAllFavorites();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(mMessageReceiver);
        // Call-state tracking ends with the screen.
        TelephonyManager telephonyManager = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyCallback != null) {
            telephonyManager.unregisterTelephonyCallback(telephonyCallback);
        }
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Releasing the player here also restores the alarm volume when max-volume mode was used.
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // For Up navigation, CLEAR_TOP together with SINGLE_TOP brings back the existing
            // parent activity instead of stacking a new copy.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the five action buttons. Each one refuses with a toast while getFile() is null,
     * meaning the download has not produced a file yet. Request codes 51, 52, 53 and 54 are the
     * cases that onRequestPermissionsResult replays after a grant, so each code must stay paired
     * with the same action here. Share has no request code: without storage permission it only
     * shows a toast.
     */
    private void setupButtonActions() {
        Button standardButton = findViewById(R.id.standardButton);
        standardButton.setOnClickListener(v -> {
            if (mRingtone.getFile() == null) {
                Toast.makeText(RingtoneDetailActivity.this, "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                if (MyPermissionsHelper.hasPermissionsForSystemWideRingtone(RingtoneDetailActivity.this, 51)) {
                    performActionWithDialog(MyActions.standard);
                }
            }
        });

        Button contactButton = findViewById(R.id.contactButton);
        contactButton.setOnClickListener(v -> {
            if (mRingtone.getFile() == null) {
                Toast.makeText(RingtoneDetailActivity.this, "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                if (MyPermissionsHelper.hasPermissionsForContacts(RingtoneDetailActivity.this, 52)) {
                    presentContactChooser();
                }
            }
        });

        Button notificationButton = findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(v -> {
            if (mRingtone.getFile() == null) {
                Toast.makeText(RingtoneDetailActivity.this, "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                if (MyPermissionsHelper.hasPermissionsForSystemWideRingtone(RingtoneDetailActivity.this, 53)) {
                    performActionWithDialog(MyActions.notification);
                }
            }
        });

        Button alarmButton = findViewById(R.id.alarmButton);
        alarmButton.setOnClickListener(v -> {
            if (mRingtone.getFile() == null) {
                Toast.makeText(RingtoneDetailActivity.this, "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                if (MyPermissionsHelper.hasPermissionsForSystemWideRingtone(RingtoneDetailActivity.this, 54)) {
                    performActionWithDialog(MyActions.alarm);
                }
            }
        });

        Button shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(view -> {
            if (mRingtone.getFile() == null) {
                Toast.makeText(RingtoneDetailActivity.this, "Download in Progress \n Check your Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                boolean hasPermission = MyPermissionsHelper.hasExternalStoragePermission(RingtoneDetailActivity.this);
                if (hasPermission) {
                    presentShareChooser();
                } else {
                    Toast.makeText(RingtoneDetailActivity.this, "Permission Error, Please grant the required permission and then try again!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void presentContactChooser() {
        // ACTION_PICK on the contacts content type returns the chosen contact's URI to
        // onActivityResult under CONTACT_CHOOSER_ACTIVITY_CODE.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivityForResult(i, CONTACT_CHOOSER_ACTIVITY_CODE);
    }

    public void presentShareChooser() {
        try {
            // A null URI stops here with a snackbar, before any intent is built.
            Uri uri = mRingtone.getFileMediaUri();
            if (uri == null) {
                Snackbar.make(findViewById(android.R.id.content), "Error getting ringtone uri, please try another one.", Snackbar.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/mp3");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Any exception thrown while building or launching the chooser is shown in the long
            // toast with its message.
            startActivity(Intent.createChooser(intent, "Share Ringtone"));
        } catch (Exception e) {
            Toast.makeText(this, "Share Failed with Error: \n" + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Accepts one to three results only when all of them are granted. For example, two
            // results [GRANTED, DENIED] fall to the else branch, as do an empty array and four or
            // more results.
            if ((grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    || (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                // Replays the action that started the request; an unknown code does nothing.
                switch (requestCode) {
                    case 52:
                        presentContactChooser();
                        break;
                    case 51:
                        performActionWithDialog(MyActions.standard);
                        break;
                    case 53:
                        performActionWithDialog(MyActions.notification);
                        break;
                    case 54:
                        performActionWithDialog(MyActions.alarm);
                        break;
                    case 55:
                        registerTelephonyManager();
                        break;
                }
            } else {
                boolean shouldShowSettings = false;
                String perm = "";
                // Finds the first permission for which the system says no rationale should be
                // shown. After a denial this usually means the user chose not to be asked again,
                // so only the settings screen can grant it.
                for (String permission : permissions) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        shouldShowSettings = true;
                        perm = permission;
                        break;
                    }
                }
                if (shouldShowSettings) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "You have to enable permission: " + perm + " in the app settings(\"Permissions\").",
                            Snackbar.LENGTH_LONG).setAction("Settings", v -> {
                        // Opens the app's details page in system settings, where the permission
                        // can be switched on.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.elbetec.ringtone.instrumental3"));
                        startActivity(intent);
                    });
                    // Increase number of allowed lines in snackbar.
                    try {
                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
                    } catch (Exception ee) {
                        // ignore
                    }
                    snackbar.show();
                } else {
                    // Here every permission may still be asked for again, so a retry can show the
                    // system prompt.
                    Snackbar.make(findViewById(android.R.id.content), "Requested permissions denied, please try again and grant all permissions.", Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an action key to the dialog text and calls the matching setter only after the user
     * confirms. An unrecognised key returns before any dialog appears. action is final so the
     * button lambda can capture it.
     */
    public void performActionWithDialog(@NonNull final String action) {
        String title, message;
        switch (action) {
            case MyActions.standard:
                title = "Setting Default Ringtone";
                message = "Do you really want to set this the default ringtone?";
                break;
            case MyActions.notification:
                title = "Setting Notification Ringtone";
                message = "Do you really want to set this ringtone for all notifications?";
                break;
            case MyActions.alarm:
                title = "Setting Alarm Ringtone";
                message = "Do you really want to set this as the alarm ringtone?";
                break;
            default:
                return;
        }

        // Show the alert
        new AlertDialog.Builder(this, R.style.MyCustomDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Continue with the action
                    switch (action) {
                        // A switch on a String compares with equals, so callers must pass the
                        // MyActions constants or equal strings.
                        case MyActions.standard:
                            setAsStandardRingtone();
                            break;
                        case MyActions.notification:
                            setAsNotificationRingtone();
                            break;
                        case MyActions.alarm:
                            setAsAlarmRingtone();
                            break;
                    }
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    // Dismiss the dialog
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Writes the system default ringtone. Any exception from the settings write is shown in the
     * long toast with its message. The three setAs methods differ only in the RingtoneManager type
     * and their texts.
     */
    public void setAsStandardRingtone() {
        try {
            Uri uri = mRingtone.getFileMediaUri();
            // Check before assigning, in odd rare cases this can be a null return
            if (uri == null) {
                Snackbar.make(findViewById(android.R.id.content), "Error getting ringtone uri, please try another one.", Snackbar.LENGTH_SHORT).show();
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(MyApplication.getInstance(), RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(this, "Standard Ringtone Set - OK", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Standard Ringtone Setting Failed: \n" + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void setAsNotificationRingtone() {
        try {
            Uri uri = mRingtone.getFileMediaUri();
            // Check before assigning, in odd rare cases this can be a null return
            if (uri == null) {
                Snackbar.make(findViewById(android.R.id.content), "Error getting ringtone uri, please try another one.", Snackbar.LENGTH_SHORT).show();
                return;
            }
            // Same steps as setAsStandardRingtone, with TYPE_NOTIFICATION.
            RingtoneManager.setActualDefaultRingtoneUri(MyApplication.getInstance(), RingtoneManager.TYPE_NOTIFICATION, uri);
            Toast.makeText(this, "Notification Ringtone Set - OK", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Notification Ringtone Setting Failed: \n" + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void setAsAlarmRingtone() {
        try {
            Uri uri = mRingtone.getFileMediaUri();
            // Check before assigning, in odd rare cases this can be a null return
            if (uri == null) {
                Snackbar.make(findViewById(android.R.id.content), "Error getting ringtone uri, please try another one.", Snackbar.LENGTH_SHORT).show();
                return;
            }
            // Same steps again, with TYPE_ALARM.
            RingtoneManager.setActualDefaultRingtoneUri(MyApplication.getInstance(), RingtoneManager.TYPE_ALARM, uri);
            Toast.makeText(this, "Alarm Ringtone Set - OK", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Alarm Ringtone Setting Failed: \n" + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the status kept on the Ringtone, not on the player, to the views; each path that
     * changes playback sets those fields and then calls this.
     */
    private void updatePlayerView() {
        progressBar.setVisibility(mRingtone.progressBarVisibility);
        playButton.setImageResource(mRingtone.buttonImageDrawable);
    }

    private void playButtonClicked(View v) {
        // Taps before the file exists are ignored; the download receiver refreshes the view once
        // the file is there.
        if (!mRingtone.isFileDownloaded()) {
            return;
        }
        // The first tap creates and starts the player. Later taps toggle: a playing preview
        // pauses, and a stopped one restarts from 0, so a paused preview never resumes midway.
        if (mediaPlayer == null) {
            createMediaPlayerForItem(mRingtone);
        } else {
            if (mediaPlayer.isPlaying()) {
                pauseMediaPlayerForItem(mRingtone);
            } else {
                restartMediaPlayerForItem(mRingtone);
            }
        }
        updatePlayerView();
        // Starts the polling loop. When the tap paused playback, the loop's first run finds the
        // player stopped and resets the status.
        updateProgressOfProgressBar();
    }

    private void pauseMediaPlayerForItem(Ringtone ringtone) {
        mediaPlayer.pause();
        // Sets the idle look (bar hidden, play icon), which updatePlayerView shows next.
        ringtone.progress = 0;
        ringtone.progressBarVisibility = View.GONE;
        ringtone.buttonImageDrawable = R.drawable.play;
    }

    private void restartMediaPlayerForItem(Ringtone ringtone) {
        // Seeking first makes a restart always begin at the start of the clip, whether playback
        // had finished or was paused.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        ringtone.progress = 0;
        ringtone.progressBarVisibility = View.VISIBLE;
        ringtone.buttonImageDrawable = R.drawable.pause;
    }

    private void createMediaPlayerForItem(Ringtone ringtone) {
        // Releasing first keeps a single player even when this runs while one already exists.
        releaseMediaPlayer();
        String file = ringtone.getFilename();
        String path = MyApplication.getInstance().getFinalRingtonePath(file);
        File pathFile = new File(path);
        if (!shouldUseMaxVolume) {
            // MediaPlayer.create returns null when the file cannot be opened or prepared, and the
            // null check below relies on that.
            mediaPlayer = MediaPlayer.create(MyApplication.getInstance(), Uri.parse(pathFile.toString())); // creating media player
        } else {
            final AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            final int alarmMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Saved before the volume is raised, so releaseMediaPlayer can put it back.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmMaxVolume, 0);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            try {
                mediaPlayer.setDataSource(MyApplication.getInstance(), Uri.parse(pathFile.toString()));
                mediaPlayer.prepare();
            } catch (Exception e) {
                // A failure to set the source or prepare is only logged.
                e.printStackTrace();
            }
        }
        // Marks the ringtone as playing: progress reset, bar visible and pause icon, which
        // playButtonClicked then shows through updatePlayerView.
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            ringtone.progress = 0;
            ringtone.progressBarVisibility = View.VISIBLE;
            ringtone.buttonImageDrawable = R.drawable.pause;
        } else {
            // A player that could not be created is taken to mean an unusable file. The file is
            // fetched again and the status reset, so the icon shows it is not on disk; the next
            // tap retries once the download completes.
            ringtone.redownload();
            ringtone.resetStatus();
            updatePlayerView();
        }
    }

    /**
     * Does nothing when no player exists. Otherwise it releases the player, clears the field so
     * the next tap creates a new one, and restores the alarm volume in max-volume mode.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (shouldUseMaxVolume) {
                final AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
            }
        }
    }

    /**
     * Sets the bar at once as a percentage: 1500 ms into a 6000 ms clip gives (1500 / 6000) * 100
     * = 25. Any exception, such as a null player after a failed creation, skips both the update
     * and the start of polling.
     */
    public void updateProgressOfProgressBar() {
        try {
            progressBar.setMax(100);
            maxTime = mediaPlayer.getDuration();
            curTime = mediaPlayer.getCurrentPosition();
            int progress = (int) (((float) curTime / maxTime) * progressBar.getMax());
            progressBar.setProgress(progress);
            // This starts the polling loop in updateTime, which repeats every 100 ms while
            // playing.
            handler.post(updateTime);
        } catch (Exception e2) {
            // ignore
        }
    }

    Runnable updateTime = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                maxTime = mediaPlayer.getDuration();
                curTime = mediaPlayer.getCurrentPosition();
                // Converting to float before dividing matters: 1500 / 6000 in ints would be 0 and
                // the bar would never move.
                int progress = (int) (((float) curTime / maxTime) * progressBar.getMax());
                progressBar.setProgress(progress);
                handler.postDelayed(this, 100);
            } else {
                // Once playback has ended or paused, the loop stops posting itself and the status
                // and views go back to idle.
                mRingtone.resetStatus();
                updatePlayerView();
            }
        }
    };

    /**
     * Compares by reference, so it relies on findItemForID returning the same object that onCreate
     * holds; broadcasts for other items are ignored. A missing id extra is read as 0.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long itemId = intent.getLongExtra("DOWNLOADED_ITEM_ID_KEY", 0);
            Ringtone ringtone = RingtonesManager.getSharedInstance().findItemForID(itemId, isFav);
            if (ringtone == mRingtone) {
                updatePlayerView();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CONTACT_CHOOSER_ACTIVITY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // data.getData() is the URI of the picked contact.
                setAsSelectedContactRingtone(data.getData());
            }
        }
    }

    /**
     * Sets the ringtone for one contact: it reads the picked contact's _ID and display name,
     * builds its Contacts URI, and writes the ringtone's media URI string to CUSTOM_RINGTONE. Any
     * exception ends in a toast with its message.
     */
    public void setAsSelectedContactRingtone(Uri uriContact) {
        try {
            String rawContactId = uriContact.getLastPathSegment();
            String[] projection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER
            };

            Cursor cursor = getContentResolver().query(
                    uriContact, projection, null, null, null);
            // If the cursor is empty, the getString below throws and the catch shows the message.
            cursor.moveToFirst();

            // find contact id / name
            int column = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
            String contactId = cursor.getString(column);

            column = cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);
            String displayName = cursor.getString(column);

            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);

            // The cursor is closed before the null-URI check, so that early return leaves nothing
            // open.
            cursor.close();

            ContentValues values = new ContentValues();

            Uri ringtoneUri = mRingtone.getFileMediaUri();
            // Check before assigning, in odd rare cases this can be a null return
            if (ringtoneUri == null) {
                Snackbar.make(findViewById(android.R.id.content), "Error getting ringtone uri, please try another one.", Snackbar.LENGTH_SHORT).show();
                return;
            }
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
            // The selection on _ID with the contact id limits the update to that one contact.
            getContentResolver().update(uri, values, ContactsContract.Data._ID + "=?", new String[]{contactId});

            Toast.makeText(this, "Ringtone assigned to: " + displayName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RINGING pauses; other states leave playback alone. If no player exists yet,
     * pauseMediaPlayerForItem throws on the null player and the catch ignores it. The pause sets
     * the idle status, and the next polling run then resets the view.
     */
    private void onCallStateChanged(int state) {
        try {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mRingtone != null) {
                    pauseMediaPlayerForItem(mRingtone);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * TelephonyCallback delivers events only through listener interfaces implemented on the
     * subclass; this class is created only on API level S and above.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private class MyTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            RingtoneDetailActivity.this.onCallStateChanged(state);
        }
    }

    /**
     * Action keys for performActionWithDialog, kept as compile-time String constants so they can
     * serve as case labels.
     */
    static class MyActions {
        public static final String standard = "standard";
        public static final String notification = "notification";
        public static final String alarm = "alarm";
    }

    enum RingtoneType {
        RINGTONE,
        NOTIFICATION,
        ALARM
    }
}
