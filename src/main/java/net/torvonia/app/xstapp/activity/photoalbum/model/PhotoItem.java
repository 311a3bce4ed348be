/*
 * Describes one photo by its file path, media id and size, the path and size of its compressed
 * copy, and a checked flag for selection. It can be rebuilt from the JSON text its toString
 * writes, since both use the same keys; the checked flag is not part of that JSON.
 */
package net.torvonia.app.xstapp.activity.photoalbum.model;

import android.widget.Checkable;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoItem implements Checkable{
    public String path;
    public int width;
    public int height;
    public long id;
    public String compressPath;
    public String displayName;
    public int compressWidth;
    public int compressHeight;

    private boolean checked = false;

    public PhotoItem() {

    }

    /**
     * Missing keys read as empty strings and zeros, so a parsed item without compressHeight falls
     * back to its original aspect ratio in SelectPhotoAdapter.
     */
    public PhotoItem(JSONObject json) {
        path = json.optString("path");
        width = json.optInt("width");
        height = json.optInt("height");
        id = json.optInt("id");
        compressPath = json.optString("compressPath");
        displayName = json.optString("displayname");
        compressWidth = json.optInt("compressWidth");
        compressHeight = json.optInt("compressHeight");

    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("path", path);
            json.put("width", width);
            json.put("height", height);
            json.put("id", id);
            json.put("displayname", displayName);
            json.put("compressPath", compressPath);
            json.put("compressHeight",compressHeight);
            json.put("compressWidth",compressWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Two items are equal when their ids match, whatever their paths or checked state; list
     * lookups such as indexOf rely on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PhotoItem) {
            return ((PhotoItem) obj).id == id;
        } else {
            return false;
        }
    }

    @Override
    public void setChecked(boolean b) {

        checked = b;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        checked = !checked;
    }
}
