// Stand-in for the NIM SDK: notification that the sender left the team.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

public class LeaveTeamAttachment extends NotificationAttachment {
    public LeaveTeamAttachment() { super(NotificationType.LeaveTeam); }
}
