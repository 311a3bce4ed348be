package net.torvonia.app.xstapp.activity.homework;

import com.google.gson.reflect.TypeToken;

import net.torvonia.app.xstapp.model.CurrentInfo;

/**
 * 当前用户信息（CurrentInfo）的 Gson 类型，选择班级页用
 */
class CurrentInfoTypeToken2 extends TypeToken<CurrentInfo> {
    CurrentInfoTypeToken2(SelectClassesActivity activity) {
        // 类型由 TypeToken 的构造取自父类的泛型参数；activity 是调用处的外部对象，不用
    }
}
