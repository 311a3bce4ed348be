// Stand-in for the NIM SDK: whether invitees must agree.
package com.netease.nimlib.sdk.team.constant;

public enum TeamBeInviteModeEnum {
    NoAuth
}
