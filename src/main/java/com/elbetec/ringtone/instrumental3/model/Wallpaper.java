/*
 * Wallpaper item parsed from JSON id, name and ratio, with its thumbnail and full-image URLs built
 * from the id under the media host. getJSONObject writes back only the three parsed fields, so the
 * URLs are rebuilt when the object is read again.
 */
package com.elbetec.ringtone.instrumental3.model;

import com.elbetec.ringtone.instrumental3.MyConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallpaper {

    public String name;
    public long id;
    public float ratio;
    public String thumb_url;
    public String url;

    /**
     * On a JSONException the fields not yet set keep their defaults; for example, a missing ratio
     * leaves both URLs null.
     */
    public Wallpaper(JSONObject jsonObject) {
        try {
            id = jsonObject.getLong("id");
            name = jsonObject.getString("name");
            ratio = (float)jsonObject.getDouble("ratio");
            thumb_url = MyConstants.mediaHost + "/data/wallpapers/pixabay/allthumbs/" + id + ".jpg";
            url = MyConstants.mediaHost + "/data/wallpapers/pixabay/allfull/"+id+".jpg";
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("name", this.name);
            jsonObject.put("ratio", this.ratio);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
