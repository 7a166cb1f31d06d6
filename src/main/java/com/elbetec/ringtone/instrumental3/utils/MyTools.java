package com.elbetec.ringtone.instrumental3.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.MimeTypeMap;

import java.io.File;

public class MyTools {

    /**
     * The MIME type for the file's extension, such as "audio/mpeg" for .mp3, or null when unknown.
     */
    public static String getMIMEType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Deletes the folder with everything below it.
     */
    public static void deleteDirectoryTree(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectoryTree(child);
            }
        }
        directory.delete();
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
