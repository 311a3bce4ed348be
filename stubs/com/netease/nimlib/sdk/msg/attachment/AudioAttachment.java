// Stand-in for the NIM SDK: a voice attachment with its length in ms.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class AudioAttachment extends FileAttachment {
    private long duration;

    public AudioAttachment() {
    }

    public AudioAttachment(File file, long duration) {
        super(file, null);
        this.duration = duration;
    }

    public long getDuration() { return duration; }
    @Override
    public void read(JSONObject json) {
        super.read(json);
        duration = json.optLong("dur", duration);
    }

    @Override
    protected JSONObject json() throws JSONException { return super.json().put("dur", duration); }
}
