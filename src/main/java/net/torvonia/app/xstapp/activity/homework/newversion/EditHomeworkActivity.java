/*
 * Replaces the base loadSubjects with subjects built from the teacher's teaching rows in the
 * stored user info. Rows are first limited to the school from the intent, falling back to all
 * rows, then grouped so each subject entry holds each of its classes once. The rest of the page is
 * inherited unchanged.
 */
package net.torvonia.app.xstapp.activity.homework.newversion;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.homework.SetHomeworkActivity;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.homework.Local_HomeworkClass;
import net.torvonia.app.xstapp.model.homework.Local_SubjectHomework;
import net.torvonia.app.xstapp.utils.CommonUtils;

/**
 * 老师布置作业（应用 903、作业会话的“发起”）：可选的是老师在 intent 的 schoolid 学校任教的学科和班级，
 * 该校没有任教班级时列出全部任教班级；写内容、加图片、预览发布同 SetHomeworkActivity。
 */
public class EditHomeworkActivity extends SetHomeworkActivity {

    @Override
    protected void loadSubjects() {
        CurrentInfo info = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {
        }.getType());
        // Returning with subjects empty makes the base onCreate show its toast and finish.
        if (info == null || info.teachClass == null) {
            return;
        }
        String schoolId = getIntent().getStringExtra("schoolid");
        List<CurrentInfo_TeachClassInfo> rows = new ArrayList<>();
        for (CurrentInfo_TeachClassInfo row : info.teachClass) {
            // schoolId is compared as a string; a missing schoolid extra matches no row and leads
            // to the fallback below.
            if (String.valueOf(row.schoolId).equals(schoolId)) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            rows.addAll(info.teachClass);
        }
        // 同一学科（学校、学科 id、名称相同）的班级并到一项里
        for (CurrentInfo_TeachClassInfo row : rows) {
            // Rows without a class name or a subject name are skipped before any entry is made.
            if (CommonUtils.isBlank(row.className) || CommonUtils.isBlank(row.subjectName)) {
                continue;
            }
            Local_SubjectHomework subject = new Local_SubjectHomework();
            subject.schoolId = row.schoolId;
            subject.schoolName = row.schoolName;
            subject.sysSubjectId = row.sysSubjectId;
            subject.subjectId = row.subjectId;
            subject.subjectName = row.subjectName;
            subject.teacherId = row.teacherId;
            // indexOf looks for an earlier entry equal by Local_SubjectHomework.equals; when one
            // is found the class goes into it and the new object is dropped.
            int index = subjects.indexOf(subject);
            if (index >= 0) {
                subject = subjects.get(index);
            } else {
                subjects.add(subject);
            }
            Local_HomeworkClass homeworkClass = new Local_HomeworkClass();
            homeworkClass.classId = row.classId;
            homeworkClass.className = row.className;
            homeworkClass.schoolId = row.schoolId;
            homeworkClass.schoolName = row.schoolName;
            // contains keeps the same class from being listed twice under one subject.
            if (!subject.homeworkClasses.contains(homeworkClass)) {
                subject.homeworkClasses.add(homeworkClass);
            }
        }
    }
}
