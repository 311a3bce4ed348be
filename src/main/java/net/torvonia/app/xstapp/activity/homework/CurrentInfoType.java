/*
 * Gson type token for parsing the current user's JSON into CurrentInfo.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import net.torvonia.app.xstapp.model.CurrentInfo;

/**
 * 当前用户信息（CurrentInfo）的 Gson 类型，按天作业页和选择班级页用
 */
class CurrentInfoType extends TypeToken<CurrentInfo> {
    CurrentInfoType(Activity activity) {
        // 类型由 TypeToken 的构造取自父类的泛型参数；activity 是调用处的外部对象，不用
    }
}
