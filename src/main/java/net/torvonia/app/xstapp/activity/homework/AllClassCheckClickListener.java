/*
 * Handles a tap on a subject's select-all box. The subject toggles its own checked state, the box
 * is set from that state, and the class grid adapter redraws.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.view.View;
import android.widget.CheckBox;

import net.torvonia.app.xstapp.adapter.GroupContentAdapter;
import net.torvonia.app.xstapp.model.homework.Local_SubjectHomework;

/**
 * 学科行的“全选”：本学科所有班级跟着勾选或取消，并刷新班级网格
 */
class AllClassCheckClickListener implements View.OnClickListener {
    private final Local_SubjectHomework subject;
    private final GroupContentAdapter groupContentAdapter;

    AllClassCheckClickListener(SelectClassesActivity.SubjectAdapter adapter, Local_SubjectHomework subject,
                               GroupContentAdapter groupContentAdapter) {
        this.subject = subject;
        this.groupContentAdapter = groupContentAdapter;
    }

    @Override
    public void onClick(View v) {
        subject.toggle();
        ((CheckBox) v).setChecked(subject.isChecked);
        groupContentAdapter.notifyDataSetChanged();
    }
}
