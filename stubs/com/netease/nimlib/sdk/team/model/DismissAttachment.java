// Stand-in for the NIM SDK: notification that a team was dismissed.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

public class DismissAttachment extends NotificationAttachment {
    public DismissAttachment() { super(NotificationType.DismissTeam); }
}
