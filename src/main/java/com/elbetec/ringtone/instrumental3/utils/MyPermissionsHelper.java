package com.elbetec.ringtone.instrumental3.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Checks the permissions each job needs. Missing runtime permissions are requested with the
 * caller's request code, and the answer arrives in the activity's onRequestPermissionsResult.
 */
public class MyPermissionsHelper {

    /**
     * Writing system settings is granted on the system's own screen, which is opened when the
     * right is missing.
     */
    public static boolean hasPermissionsForSystemWideRingtone(Activity activity, int requestCode) {
        if (!Settings.System.canWrite(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
            return false;
        }
        return hasPermissions(activity, true, requestCode, withStorage());
    }

    public static boolean hasPermissionsForContacts(Activity activity, int requestCode) {
        return hasPermissions(activity, true, requestCode,
                withStorage(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS));
    }

    /**
     * With checkOnly false, a missing permission is requested with requestCode.
     */
    public static boolean hasReadPhoneStatePermission(Activity activity, int requestCode, boolean checkOnly) {
        return hasPermissions(activity, !checkOnly, requestCode, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Checks only, never requests.
     */
    public static boolean hasExternalStoragePermission(Activity activity) {
        return hasPermissions(activity, false, 0, withStorage());
    }

    public static boolean hasExternalStoragePermission(Activity activity, int requestCode) {
        return hasPermissions(activity, true, requestCode, withStorage());
    }

    /**
     * Adds the storage permission that media files need below Android Q.
     */
    private static String[] withStorage(String... permissions) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(permissions));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return list.toArray(new String[0]);
    }

    private static boolean hasPermissions(Activity activity, boolean request, int requestCode, String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
        return false;
    }
}
