/*
 * Click handler bound to one SelectClassesActivity: it starts ClassAddTeacherActivity with a plain
 * Intent that carries no extras, then finishes that activity.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.content.Intent;
import android.view.View;

import net.torvonia.app.xstapp.activity.ClassAddTeacherActivity;

/**
 * 没有任教班级时的“加入班级”：打开加入班级页，并关掉本页，回来时按新的班级重建
 */
class JoinClickListener implements View.OnClickListener {
    private final SelectClassesActivity activity;

    JoinClickListener(SelectClassesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, ClassAddTeacherActivity.class));
        activity.finish();
    }
}
