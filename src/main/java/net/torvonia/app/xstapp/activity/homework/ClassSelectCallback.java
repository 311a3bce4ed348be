/*
 * After any class in a subject is ticked or unticked, sets that row's select-all box from whether
 * all of the subject's classes are now checked.
 */
package net.torvonia.app.xstapp.activity.homework;

import net.torvonia.app.xstapp.adapter.GroupContentAdapter;
import net.torvonia.app.xstapp.model.homework.Local_HomeworkClass;
import net.torvonia.app.xstapp.model.homework.Local_SubjectHomework;

/**
 * 勾选或取消某个班级后，按本学科班级是否全选更新该行的“全选”框
 */
class ClassSelectCallback implements GroupContentAdapter.OnClassSelectListener {
    private final Local_SubjectHomework subject;
    private final SelectClassesActivity.ViewHolder holder;

    ClassSelectCallback(SelectClassesActivity.SubjectAdapter adapter, Local_SubjectHomework subject,
                        SelectClassesActivity.ViewHolder holder) {
        this.subject = subject;
        this.holder = holder;
    }

    @Override
    public void onClassSelect(Local_HomeworkClass homeworkClass) {
        // Recomputed on every change: unticking one class clears the box, and ticking the last one
        // sets it.
        holder.allClassCheck.setChecked(subject.isHomeworkClassAllChecked());
    }
}
