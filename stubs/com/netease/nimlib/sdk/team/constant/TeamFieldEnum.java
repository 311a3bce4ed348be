// Stand-in for the NIM SDK: team fields the app sets.
package com.netease.nimlib.sdk.team.constant;

public enum TeamFieldEnum {
    Name, BeInviteMode, VerifyType, Extension, Announcement
}
