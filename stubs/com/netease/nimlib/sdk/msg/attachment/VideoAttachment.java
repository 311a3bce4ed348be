// Stand-in for the NIM SDK: a video attachment; the sender's thumbnail is a frame saved in the cache dir.
package com.netease.nimlib.sdk.msg.attachment;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.netease.nimlib.sdk.Relay;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

public class VideoAttachment extends FileAttachment {
    private long duration;
    private int width;
    private int height;
    private String thumbPath;

    public VideoAttachment() {
    }

    public VideoAttachment(File file, long duration, int width, int height, String displayName) {
        super(file, displayName);
        this.duration = duration;
        this.width = width;
        this.height = height;
        try {
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            if (frame != null) {
                File thumb = new File(Relay.cacheDir(), System.currentTimeMillis() + "_" + file.getName() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(thumb)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
                thumbPath = thumb.getPath();
            }
        } catch (Exception ignored) {
            // no frame: the message goes without a thumbnail
        }
    }

    public String getThumbPath() { return thumbPath; }
    public long getDuration() { return duration; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    @Override
    public void read(JSONObject json) {
        super.read(json);
        duration = json.optLong("dur", duration);
        width = json.optInt("w", width);
        height = json.optInt("h", height);
    }

    @Override
    protected JSONObject json() throws JSONException {
        return super.json().put("dur", duration).put("w", width).put("h", height);
    }
}
