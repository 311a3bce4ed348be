/*
 * Opens SetHomeworkActivity for one subject row. It collects the ids and names of the subject's
 * checked classes into two lists in the same order and passes them with the subject name and id as
 * string extras, or shows a toast and stops when no class is checked.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import net.torvonia.app.xstapp.model.homework.Local_HomeworkClass;
import net.torvonia.app.xstapp.model.homework.Local_SubjectHomework;

/**
 * 某学科行的“布置作业”：带上学科和勾选的班级打开布置作业页
 */
class SetHomeworkClickListener implements View.OnClickListener {
    private final SelectClassesActivity.SubjectAdapter adapter;
    private final Local_SubjectHomework subject;

    SetHomeworkClickListener(SelectClassesActivity.SubjectAdapter adapter, Local_SubjectHomework subject) {
        this.adapter = adapter;
        this.subject = subject;
    }

    @Override
    public void onClick(View v) {
        // Two parallel lists; SetHomeworkActivity pairs them again by index.
        ArrayList<String> classIds = new ArrayList<String>();
        ArrayList<String> classNames = new ArrayList<String>();
        for (Local_HomeworkClass c : subject.homeworkClasses) {
            if (c.isChecked) {
                classIds.add("" + c.classId);
                classNames.add(c.className);
            }
        }
        if (classIds.isEmpty()) {
            Toast.makeText(adapter.context, "请选择班级", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(adapter.context, SetHomeworkActivity.class);
        intent.putExtra("subjectName", subject.subjectName);
        // Sent as a string because SetHomeworkActivity reads it with getStringExtra and parses it
        // back to an int.
        intent.putExtra("subjectId", "" + subject.subjectId);
        intent.putExtra("classIds", classIds);
        intent.putExtra("classNames", classNames);
        adapter.context.startActivity(intent);
    }
}
