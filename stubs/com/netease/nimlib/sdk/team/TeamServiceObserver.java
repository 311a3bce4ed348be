// Stand-in for the NIM SDK: team events from the IM relay, delivered on the main thread.
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.Relay;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.util.List;

public class TeamServiceObserver {

    public void observeTeamRemove(Observer<Team> observer, boolean register) {
        Relay.observe("team.remove", observer, register);
    }

    public void observeTeamUpdate(Observer<List<Team>> observer, boolean register) {
        Relay.observe("team.update", observer, register);
    }

    public void observeMemberUpdate(Observer<List<TeamMember>> observer, boolean register) {
        Relay.observe("member.update", observer, register);
    }

    public void observeMemberRemove(Observer<List<TeamMember>> observer, boolean register) {
        Relay.observe("member.remove", observer, register);
    }
}
