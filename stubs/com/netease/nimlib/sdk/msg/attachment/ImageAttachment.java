// Stand-in for the NIM SDK: an image attachment; the image itself serves as its thumbnail.
package com.netease.nimlib.sdk.msg.attachment;

import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class ImageAttachment extends FileAttachment {
    private int width;
    private int height;

    public ImageAttachment() {
    }

    public ImageAttachment(File file) {
        super(file, null);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        width = Math.max(options.outWidth, 0);
        height = Math.max(options.outHeight, 0);
    }

    public String getThumbPath() { return getPath(); }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    @Override
    public void read(JSONObject json) {
        super.read(json);
        width = json.optInt("w", width);
        height = json.optInt("h", height);
    }

    @Override
    protected JSONObject json() throws JSONException { return super.json().put("w", width).put("h", height); }
}
