// Stand-in for the NIM SDK: a team as the relay describes it (TEAM json).
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Unlike the NIM SDK, where Team is an interface the SDK fills in, this class is built from relay
 * JSON.
 */
public class Team implements Serializable {
    private final String id;
    private final String name;
    private final String creator;
    private final TeamTypeEnum type;
    private final String extension;
    private final String announcement;
    private final boolean mute;

    public Team(JSONObject json) {
        id = json.optString("tid");
        name = json.optString("name");
        creator = json.optString("creator");
        type = TeamTypeEnum.valueOf(json.optString("type", "Advanced"));
        extension = json.optString("extension");
        announcement = json.optString("announcement");
        mute = json.optBoolean("mute");
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCreator() { return creator; }
    public TeamTypeEnum getType() { return type; }
    public String getExtension() { return extension; }
    public String getAnnouncement() { return announcement; }
    public boolean mute() { return mute; }
}
