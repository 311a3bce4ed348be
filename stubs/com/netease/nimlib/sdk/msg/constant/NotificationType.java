// Stand-in for the NIM SDK: team notification kinds, as the relay names them.
package com.netease.nimlib.sdk.msg.constant;

public enum NotificationType {
    InviteMember, KickMember, LeaveTeam, DismissTeam, UpdateTeam
}
