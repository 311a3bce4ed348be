// Stand-in for the NIM SDK: a team member as the relay describes it (MEMBER json).
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamMemberType;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The SDK's TeamMember is an interface; this class instead reads its fields from relay JSON.
 */
public class TeamMember implements Serializable {
    private final String tid;
    private final String account;
    private final TeamMemberType type;
    private final String teamNick;

    public TeamMember(JSONObject json) {
        tid = json.optString("tid");
        account = json.optString("account");
        type = TeamMemberType.valueOf(json.optString("type", "Normal"));
        teamNick = json.optString("nick");
    }

    public String getTid() { return tid; }
    public String getAccount() { return account; }
    public TeamMemberType getType() { return type; }
    public String getTeamNick() { return teamNick; }
}
