package com.elbetec.ringtone.instrumental3;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Holds the folders that downloads use and whether this is the app's first launch ever.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    // Downloads land here first and are moved to the ringtones folder once complete. It lies on
    // the same storage as that folder, as a rename cannot move a file between storages.
    public File tempDir;
    private File ringtonesDir;
    private boolean firstLaunch;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        tempDir = new File(getExternalCacheDir(), "temp");
        tempDir.mkdirs();
        ringtonesDir = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        firstLaunch = preferences.getBoolean("firstLaunch", true);
        preferences.edit().putBoolean("firstLaunch", false).apply();
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public String getFinalRingtonePath(String filename) {
        return new File(ringtonesDir, filename).getAbsolutePath();
    }
}
