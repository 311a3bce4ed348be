package net.torvonia.app.xstapp.utils;

import java.util.regex.Pattern;

/**
 * 消息文本中可点击内容的正则
 */
public final class LinkPatterns {
    /**
     * 电话号码：手机号或带区号的固话，如 13800138000、0571-88888888
     */
    public static final Pattern PHONE_PATTERN = Pattern.compile("(1[3-9]\\d{9})|(0\\d{2,3}-?\\d{7,8})");

    /**
     * 网址：http(s):// 或 www. 开头
     */
    public static final Pattern pattern = Pattern.compile("((https?://)|(www\\.))[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");
}
