/*
 * Holds the app-wide ringtone catalog and the user's favorites as a lazily created singleton. The
 * catalog comes from the raw resource R.raw.ringtones, an object with a "data" array. Favorites
 * come from the private file favRingtones.json, a bare array. Both lists hold separate Ringtone
 * objects, so membership is always decided by id. add/remove change favorites in memory and set
 * favoritesChangeOccur; saveAllFavorites writes the file only when that flag is set, then clears
 * it.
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

public class RingtonesManager {

    // Singleton Object
    private static RingtonesManager sharedInstance = null;

    private ArrayList<Ringtone> ringtones = new ArrayList<>();
    private ArrayList<Ringtone> favoriteRingtones = new ArrayList<>();

    /**
     * Dirty flag for favorites. It is public, so callers can set it to force the next
     * saveAllFavorites to write.
     */
    public boolean favoritesChangeOccur = false;

    /**
     * synchronized so concurrent first callers build a single instance; later calls just return
     * it.
     */
    public synchronized static RingtonesManager getSharedInstance() {
        if (sharedInstance == null) {
            // shuffle ringtones except on first launch
            sharedInstance = new RingtonesManager();
            // Favorites load first. If the favorites file is missing, that list simply stays
            // empty.
            sharedInstance.initItemsFromJson(true);
            sharedInstance.initItemsFromJson(false);
            if (!MyApplication.getInstance().isFirstLaunch()) {
                // Only the catalog is shuffled; favorites keep their saved order.
                Collections.shuffle(sharedInstance.ringtones);
            }
        }
        return sharedInstance;
    }

    /**
     * Reloads the catalog if it is empty, e.g. after a parse failure. A list rebuilt this way is
     * not shuffled.
     */
    public ArrayList<Ringtone> getRingtones() {
        if (ringtones.size() == 0) {
            initItemsFromJson(false);
        }
        return ringtones;
    }

    public ArrayList<Ringtone> getFavRingtones() {
        return favoriteRingtones;
    }

    /**
     * Each item needs id, name and duration; the filename is derived from the id, e.g. id 305
     * gives "305.mp3". If parsing fails partway, the items added before the error stay in the
     * list.
     */
    private void initItemsFromJson(boolean favorites) {
        try {
            String jsonDataString = readJsonDataFromFile(favorites);
            if (jsonDataString == null) {
                return;
            }
            JSONArray jsonArray;
            if (favorites) {
                jsonArray = new JSONArray(jsonDataString);
            } else {
                JSONObject jsonObject = new JSONObject(jsonDataString);
                jsonArray = jsonObject.getJSONArray("data");
            }

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject itemObject = jsonArray.getJSONObject(i);
                long id = itemObject.getLong("id");
                String name = itemObject.getString("name");
                int duration = itemObject.getInt("duration");
                String filename = id + ".mp3";
                Ringtone ringtone = new Ringtone(id, name, duration, filename);
                if (favorites) {
                    favoriteRingtones.add(ringtone);
                } else {
                    ringtones.add(ringtone);
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(RingtoneListFragment.class.getName(), "Unable to parse JSON file.", e);
        }
    }

    /**
     * Returns null only when the favorites file cannot be opened. Lines are joined without
     * newlines, which does not change the JSON.
     */
    private String readJsonDataFromFile(boolean favorites) throws IOException {
        InputStream inputStream = null;
        StringBuilder builder = new StringBuilder();
        try {
            if (favorites) {
                try {
                    // Any failure to open the file is treated as "no favorites yet" and is not
                    // logged.
                    inputStream = MyApplication.getInstance().openFileInput("favRingtones.json");
                } catch (Exception e) {
                    return null;
                }
            } else {
                inputStream = MyApplication.getInstance().getResources()
                        .openRawResource(R.raw.ringtones);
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
     * Linear scan of the chosen list; returns the first item with a matching id, or null.
     */
    public Ringtone findItemForID(long id, boolean favorites) {
        ArrayList<Ringtone> list = favorites ? favoriteRingtones : ringtones;
        for (Ringtone ringtone : list) {
            if (ringtone.getId() == id) {
                return ringtone;
            }
        }
        return null;
    }

    /**
     * Replaces the whole file with the current list. The flag is cleared even if the write threw.
     */
    public void saveAllFavorites() {
        if (!favoritesChangeOccur)
            return;

        JSONArray array = new JSONArray();
        for (int i = 0; i < favoriteRingtones.size(); ++i) {
            array.put(favoriteRingtones.get(i).getJSONObject());
        }
        try (FileOutputStream fos = MyApplication.getInstance().openFileOutput("favRingtones.json",
                Context.MODE_PRIVATE)) {
            fos.write(array.toString().getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        favoritesChangeOccur = false;
    }

    /**
     * An item whose id is already in favorites is ignored and does not set the dirty flag.
     */
    public void addToFavorites(Ringtone ringtone) {
        if (!isInFavorites(ringtone)) {
            favoriteRingtones.add(ringtone);
            favoritesChangeOccur = true;
        }
    }

    /**
     * Removes only the first entry with the same id and marks a change; if none matches, nothing
     * changes.
     */
    public void removeFromFavorites(Ringtone ringtone) {
        for (int i = 0; i < favoriteRingtones.size(); ++i) {
            if (favoriteRingtones.get(i).getId() == ringtone.getId()) {
                favoriteRingtones.remove(i);
                favoritesChangeOccur = true;
                return;
            }
        }
    }

    public boolean isInFavorites(Ringtone ringtone) {
        for (Ringtone favorite : favoriteRingtones) {
            if (favorite.getId() == ringtone.getId()) {
                return true;
            }
        }
        return false;
    }
}
