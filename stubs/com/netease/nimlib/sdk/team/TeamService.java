// Stand-in for the NIM SDK: teams through the IM relay (rpc team.*).
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Relay;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TeamService {

    public InvocationFuture<CreateTeamResult> createTeam(final Map<TeamFieldEnum, Serializable> fields, final TeamTypeEnum type,
                                                         String postscript, final List<String> members) {
        return Relay.call(() -> {
            JSONObject values = new JSONObject();
            for (Map.Entry<TeamFieldEnum, Serializable> e : fields.entrySet()) {
                values.put(e.getKey().name(), String.valueOf(e.getValue()));
            }
            return new CreateTeamResult(new Team((JSONObject) Relay.rpc("team.create", Relay.args("name", fields.get(TeamFieldEnum.Name),
                    "type", type.name(), "fields", values, "members", members))));
        });
    }

    public InvocationFuture<List<String>> addMembers(final String tid, final List<String> accounts) {
        return Relay.call(() -> Relay.strings(Relay.rpc("team.add", Relay.args("tid", tid, "accounts", accounts))));
    }

    public InvocationFuture<Void> removeMember(String tid, String account) {
        return op("team.remove", "tid", tid, "target", account);
    }

    public InvocationFuture<List<TeamMember>> queryMemberList(final String tid) {
        return Relay.call(() -> Relay.list(Relay.rpc("team.members", Relay.args("tid", tid)), TeamMember::new));
    }

    public InvocationFuture<Void> updateMyTeamNick(String tid, String nick) {
        return op("team.nick", "tid", tid, "nick", nick);
    }

    public InvocationFuture<Void> updateTeam(String tid, TeamFieldEnum field, Serializable value) {
        return op("team.update", "tid", tid, "field", field.name(), "value", String.valueOf(value));
    }

    public InvocationFuture<Team> searchTeam(String tid) { return queryTeam(tid); }

    public InvocationFuture<Team> queryTeam(final String tid) {
        return Relay.call(() -> new Team((JSONObject) Relay.rpc("team.get", Relay.args("tid", tid))));
    }

    /** The team, also after it was dismissed; null if the relay does not know it. */
    public Team queryTeamBlock(String tid) {
        try {
            return new Team((JSONObject) Relay.rpcBlocking("team.get", Relay.args("tid", tid)));
        } catch (Exception e) {
            return null;
        }
    }

    public InvocationFuture<Void> dismissTeam(String tid) { return op("team.dismiss", "tid", tid); }
    public InvocationFuture<Void> quitTeam(String tid) { return op("team.quit", "tid", tid); }

    public InvocationFuture<Void> muteTeam(String tid, TeamMessageNotifyTypeEnum notifyType) {
        return op("team.mute", "tid", tid, "mute", notifyType != TeamMessageNotifyTypeEnum.All);
    }

    public InvocationFuture<List<TeamMember>> addManagers(String tid, List<String> accounts) {
        return managers(tid, accounts, true);
    }

    public InvocationFuture<List<TeamMember>> removeManagers(String tid, List<String> accounts) {
        return managers(tid, accounts, false);
    }

    private InvocationFuture<List<TeamMember>> managers(final String tid, final List<String> accounts, final boolean add) {
        return Relay.call(() -> Relay.list(Relay.rpc("team.managers", Relay.args("tid", tid, "accounts", accounts, "add", add)),
                TeamMember::new));
    }

    private InvocationFuture<Void> op(final String op, final Object... args) {
        return Relay.call(() -> {
            Relay.rpc(op, Relay.args(args));
            return null;
        });
    }
}
