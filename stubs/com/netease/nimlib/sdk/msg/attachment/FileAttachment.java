// Stand-in for the NIM SDK: a file attachment (local path; url, md5 and size once uploaded), FILE json on the relay.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class FileAttachment implements MsgAttachment {
    private String path;
    private String url;
    private String md5;
    private long size;
    private String displayName;
    private String extension = "";

    public FileAttachment() {
    }

    public FileAttachment(File file, String displayName) {
        path = file.getPath();
        size = file.length();
        this.displayName = displayName == null || displayName.isEmpty() ? file.getName() : displayName;
        int dot = file.getName().lastIndexOf('.');
        extension = dot < 0 ? "" : file.getName().substring(dot + 1);
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getUrl() { return url; }
    public String getMd5() { return md5; }
    public void setMd5(String md5) { this.md5 = md5; }
    public long getSize() { return size; }
    public String getDisplayName() { return displayName; }
    public String getExtension() { return extension; }

    /** Fills in what the relay knows: the upload answer or a received FILE json. */
    public void read(JSONObject json) {
        url = json.optString("url", url);
        if (md5 == null || md5.isEmpty()) md5 = json.optString("md5", md5);
        size = json.optLong("size", size);
        displayName = json.optString("name", displayName);
        extension = json.optString("ext", extension);
    }

    protected JSONObject json() throws JSONException {
        return new JSONObject().put("url", url).put("md5", md5).put("size", size).put("name", displayName).put("ext", extension);
    }

    @Override
    public String toJson(boolean send) {
        try {
            return json().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
