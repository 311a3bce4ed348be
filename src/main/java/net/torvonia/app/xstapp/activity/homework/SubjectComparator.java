/*
 * Orders Local_SubjectHomework entries; the school and subject names are compared by the keys from
 * SortKeyProvider, not as raw strings.
 */
package net.torvonia.app.xstapp.activity.homework;

import java.util.Comparator;

import net.torvonia.app.xstapp.model.homework.Local_SubjectHomework;
import net.torvonia.app.xstapp.utils.SortKeyProvider;

/**
 * 任教学科的排序：先按学校名（中文排序），同名再按学校 id，所以同一学校的学科总是挨着；
 * 同一学校里按学科名排
 */
class SubjectComparator implements Comparator<Local_SubjectHomework> {
    private final SortKeyProvider keys;

    SubjectComparator(SelectClassesActivity activity, SortKeyProvider keys) {
        this.keys = keys;
    }

    @Override
    public int compare(Local_SubjectHomework a, Local_SubjectHomework b) {
        int result = keys.getSortKey(a.schoolName).compareTo(keys.getSortKey(b.schoolName));
        if (result == 0) {
            // Two schools whose name keys are equal but whose ids differ are split apart here,
            // before subject names are looked at.
            result = Integer.compare(a.schoolId, b.schoolId);
        }
        if (result == 0) {
            // If the subject name keys match as well, the result stays 0 and the two entries count
            // as equal.
            result = keys.getSortKey(a.subjectName).compareTo(keys.getSortKey(b.subjectName));
        }
        return result;
    }
}
