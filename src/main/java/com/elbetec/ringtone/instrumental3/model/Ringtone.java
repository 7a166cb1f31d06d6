/*
 * Models one downloadable audio item for a list screen. It keeps a fixed id, name, duration and
 * filename, plus public display state (progress bar visibility, button drawable, progress, list
 * position) that callers read and write directly. download fetches the file from the media host
 * into a temp directory with AsyncHttpClient, moves it to the path from
 * MyApplication.getFinalRingtonePath, switches the button to play and sends a local broadcast
 * carrying the id. isFileDownloaded, getFile and resetStatus all check that same final path.
 * getFileMediaUri then registers the downloaded file in MediaStore so it can be assigned as a
 * ringtone, copying its bytes into a new entry on Android Q and later.
 */
package com.elbetec.ringtone.instrumental3.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.elbetec.ringtone.instrumental3.MyApplication;
import com.elbetec.ringtone.instrumental3.MyConstants;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.utils.MyTools;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Ringtone {
    private final long id;
    private final String name;
    private final int duration;
    private final String filename;
    /**
     * Each item owns its own client, so requests are not shared between Ringtone instances.
     */
    private AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Holds a View visibility constant; it starts as GONE and resetStatus sets it back to GONE.
     */
    public int progressBarVisibility;

    /**
     * Drawable resource id for the item's button: play_dim until the file is on disk, play once
     * download succeeds or resetStatus finds the file.
     */
    public int buttonImageDrawable;

    public int progress;

    // Last position of this item in the adapter
    public int positionInList;

    /**
     * New items always start in the not-downloaded look, even if the file already exists; call
     * resetStatus to match the disk.
     */
    public Ringtone(long id, String name, int duration, String filename) {
        this.progressBarVisibility = View.GONE;
        this.buttonImageDrawable = R.drawable.play_dim;
        this.progress = 0;
        this.positionInList = 0;
        this.id = id;
        this.name = name;
        this.duration = duration;
        this.filename = filename;
    }

    /**
     * Writes only id, name and duration. filename is left out because RingtonesManager rebuilds it
     * as id + ".mp3" when it reads favorites back. If put throws, the partly filled object is
     * still returned.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("name", this.name);
            jsonObject.put("duration", this.duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    public long getId() {
        return id;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Checks the disk on every call, so the drawable reflects the file's presence at that moment.
     */
    public void resetStatus(){
        progressBarVisibility = View.GONE;
        progress = 0;
        // Set button image to play or play_dim depending on whether file is downloaded or not.
        if (isFileDownloaded()) {
            buttonImageDrawable = R.drawable.play;
        } else {
            buttonImageDrawable = R.drawable.play_dim;
        }
    }

    public Boolean isFileDownloaded() {
        final String path = MyApplication.getInstance().getFinalRingtonePath(filename);
        final File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Returns null if the file is not downloaded. Otherwise it reuses a MediaStore row whose DATA
     * matches the absolute path (on Q and later, the row of its copy under Ringtones/<package>/),
     * or creates one so the file can be assigned as a ringtone.
     */
    public Uri getFileMediaUri() {
        // Returns null when the final file does not exist yet.
        File file = getFile();
        if (file == null) {
            return null;
        }
        Context context = MyApplication.getInstance();
        ContentResolver resolver = context.getContentResolver();
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the primary external volume is used both for the lookup and for the
            // insert.
            contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        // This is the folder the Q-and-later copy is stored under, for example
        // "Ringtones/<package>/".
        String relativePath = Environment.DIRECTORY_RINGTONES + "/" + context.getPackageName() + "/";
        try {
            // Before Q, the lookup matches rows whose DATA column equals the absolute path, using
            // the content URI for that path.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            String selection = MediaStore.MediaColumns.DATA + "=?";
            String[] selectionArgs = new String[] { file.getAbsolutePath() };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The entry holds its own copy (see below), found by its folder and file name.
                uri = contentUri;
                selection = "relative_path=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                selectionArgs = new String[] { relativePath, file.getName() };
            }
            // Only _ID is fetched; the first matching row is reused and no new entry is created.
            try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null)) {
                if (c != null && c.moveToFirst()) {
                    // The row id is appended to the queried URI, e.g. id 17 gives
                    // ".../audio/media/17".
                    return Uri.withAppendedPath(uri, Integer.toString(c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID))));
                }
            }
        } catch (Exception e) {
            // A failed query is only logged; the code then falls through to creating a new entry.
            e.printStackTrace();
        }

        // insert file in DB so we can assign it as ringtone
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MyTools.getMIMEType(file.getAbsolutePath()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.ARTIST, MyApplication.getInstance().getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore refuses a DATA path here; the entry gets its own file.
            values.remove(MediaStore.MediaColumns.DATA);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put("relative_path", relativePath);
            // While is_pending is 1 the entry is hidden from other apps; it is cleared to 0 after
            // all bytes are copied.
            values.put("is_pending", 1);
            Uri uri = resolver.insert(contentUri, values);
            try (OutputStream out = resolver.openOutputStream(uri);
                 FileInputStream in = new FileInputStream(file)) {
                // Copies the downloaded file into the MediaStore entry 1024 bytes at a time until
                // read returns -1.
                byte[] buffer = new byte[1024];
                int read = in.read(buffer);
                while (read != -1) {
                    out.write(buffer, 0, read);
                    read = in.read(buffer);
                }
                out.flush();
                out.close();
                // Clearing values first makes the update change only is_pending.
                values.clear();
                values.put("is_pending", 0);
                resolver.update(uri, values, null, null);
                return uri;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when opening or copying fails, so on Q and later the caller gets null in
            // that case.
            return null;
        }
        // Before Q, any older row with the same DATA path is removed first, so the insert leaves a
        // single row for this file.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });

        return  resolver.insert(contentUri, values);
    }

    public File getFile() {
        final String path = MyApplication.getInstance().getFinalRingtonePath(filename);
        final File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        return file;
    }

    /**
     * Deleting the final file first makes download's existence check pass, so a new fetch starts.
     * The delete result is not checked.
     */
    public void redownload() {
        final String path = MyApplication.getInstance().getFinalRingtonePath(filename);
        new File(path).delete();
        download();
    }

    /**
     * Does nothing when the final file already exists. Otherwise it starts an asynchronous GET and
     * returns at once.
     */
    public void download() {
        try {
            MyApplication app = MyApplication.getInstance();
            final String targetFilePath = app.getFinalRingtonePath(filename);
            // For example, filename "42.mp3" gives mediaHost + "/data/ringtones/db/mc/42.mp3".
            final String urlString = MyConstants.mediaHost + "/data/ringtones/db/mc/" + filename;
            // Temp file is the name of temporary file. It is created on temp dir first
            // and then file is moved to final location.
            final File tempFile = new File(app.tempDir + "/" + filename);

            final File targetFile = new File(targetFilePath);
            if (!targetFile.exists()) {
                client.get(urlString, new FileAsyncHttpResponseHandler(tempFile) {
                    @Override
                    public void onSuccess(int i, Header[] headers, File file) {
                        final MyApplication app = MyApplication.getInstance();
                        final String name = file.getName();
                        final File target = new File(targetFilePath);
                        try {
                            // Checks again, since another request for the same file may have
                            // finished first. Only the request that finds no file and renames it
                            // broadcasts; a failed rename leaves the icon as it was.
                            if (!target.exists() && file.renameTo(target)){
                                Ringtone.this.buttonImageDrawable = R.drawable.play;
                                // Listeners match the finished item by the DOWNLOADED_ITEM_ID_KEY
                                // extra.
                                Intent intent = new Intent("DOWNLOAD_COMPLETE_NOTIFICATION");
                                intent.putExtra("DOWNLOADED_ITEM_ID_KEY", Ringtone.this.getId());
                                LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                            }
                        } catch (Exception e) {
                            Log.e("ToneItem", "Failed while renaming " + name, e);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                        // A failure is only logged; the display state is left unchanged, so the
                        // button stays as it was.
                        Log.w("ToneItem", "Failed to download file:" + file.getName());
                    }
                });
            }
        } catch (Exception e) {
            // Catches errors raised while setting up the request, not failures of the download
            // itself.
            Log.w("ToneItem", "Failed while downloading " + filename, e);
        }
    }

}
