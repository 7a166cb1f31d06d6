/*
 * Keeps the wallpaper catalog and favorites as a lazily created singleton, following the same
 * pattern as the ringtone manager. The catalog is read from R.raw.wallpapers, an object with a
 * "data" array. Favorites are read from the private file favorite.json, a bare array. Each
 * Wallpaper parses its own JSON, and favorites are matched by id. There is no dirty flag, so
 * saveAllFavorites rewrites the file on every call.
 */
package com.elbetec.ringtone.instrumental3.model;

import android.content.Context;
import android.util.Log;

import com.elbetec.ringtone.instrumental3.MyApplication;
import com.elbetec.ringtone.instrumental3.R;
import com.elbetec.ringtone.instrumental3.activity.RingtoneListFragment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersManager {

    // Singleton Object
    private static WallpapersManager sharedInstance = null;

    private ArrayList<Wallpaper> wallpapers = new ArrayList<>();
    private ArrayList<Wallpaper> favoriteWallpapers = new ArrayList<>();

    /**
     * synchronized so only one instance is built; loading and shuffling happen once, on first
     * access.
     */
    public synchronized static WallpapersManager getSharedInstance() {
        if (sharedInstance == null) {
            // shuffle wallpapers except on first launch
            sharedInstance = new WallpapersManager();
            // If favorite.json does not exist, openFileInput throws. initItemsFromJson logs that
            // error and leaves favorites empty.
            sharedInstance.initItemsFromJson(true);
            sharedInstance.initItemsFromJson(false);
            if (!MyApplication.getInstance().isFirstLaunch()) {
                // The catalog is shuffled unless isFirstLaunch returns true; favorites keep their
                // saved order.
                Collections.shuffle(sharedInstance.wallpapers);
            }
        }
        return sharedInstance;
    }

    /**
     * Reparses the catalog when it is empty; a list rebuilt this way is not shuffled.
     */
    public ArrayList<Wallpaper> getWallpapers() {
        if (wallpapers.size() == 0) {
            initItemsFromJson(false);
        }
        return wallpapers;
    }

    public ArrayList<Wallpaper> getFavoriteWallpapers() {
        return favoriteWallpapers;
    }

    /**
     * Favorites are a bare JSON array; the catalog is {"data": [...]}. Items added before a parse
     * error are kept.
     */
    private void initItemsFromJson(boolean favorites) {
        try {
            String jsonDataString = readJsonDataFromFile(favorites);
            JSONArray jsonArray;
            if (favorites) {
                jsonArray = new JSONArray(jsonDataString);
            } else {
                JSONObject jsonObject = new JSONObject(jsonDataString);
                jsonArray = jsonObject.getJSONArray("data");
            }
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject itemObject = jsonArray.getJSONObject(i);
                // Bad fields inside an item do not stop the loop, because Wallpaper catches its
                // own JSONException and keeps default values.
                Wallpaper wallpaper = new Wallpaper(itemObject);
                if (favorites) {
                    favoriteWallpapers.add(wallpaper);
                } else {
                    wallpapers.add(wallpaper);
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(RingtoneListFragment.class.getName(), "Unable to parse JSON file.", e);
        }
    }

    /**
     * Unlike the ringtone version, this never returns null; a missing file reaches the caller as
     * an IOException.
     */
    private String readJsonDataFromFile(boolean favorites) throws IOException {
        InputStream inputStream = null;
        StringBuilder builder = new StringBuilder();
        try {
            if (favorites) {
                inputStream = MyApplication.getInstance().openFileInput("favorite.json");
            } else {
                inputStream = MyApplication.getInstance().getResources()
                        .openRawResource(R.raw.wallpapers);
            }

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return new String(builder);
    }

    /**
     * Always replaces favorite.json with the full current list, even if nothing changed.
     */
    public void saveAllFavorites() {

        JSONArray array = new JSONArray();
        for (int i = 0; i < favoriteWallpapers.size(); ++i) {
            array.put(favoriteWallpapers.get(i).getJSONObject());
        }
        try {
            FileOutputStream fos = MyApplication.getInstance().openFileOutput("favorite.json",
                    Context.MODE_PRIVATE);
            fos.write(array.toString().getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An item whose id is already present is ignored.
     */
    public void addToFavorites(Wallpaper wallpaper) {
        if (!isInFavorites(wallpaper)) {
            favoriteWallpapers.add(wallpaper);
        }
    }

    /**
     * Removes only the first entry with the same id; if none matches, nothing changes.
     */
    public void removeFromFavorites(Wallpaper wallpaper) {
        for (int i = 0; i < favoriteWallpapers.size(); ++i) {
            if (favoriteWallpapers.get(i).id == wallpaper.id) {
                favoriteWallpapers.remove(i);
                return;
            }
        }
    }

    /**
     * Compares by id, because catalog and favorites hold different Wallpaper objects for the same
     * image.
     */
    public boolean isInFavorites(Wallpaper wallpaper) {
        for (Wallpaper favorite : favoriteWallpapers) {
            if (favorite.id == wallpaper.id) {
                return true;
            }
        }
        return false;
    }
}
