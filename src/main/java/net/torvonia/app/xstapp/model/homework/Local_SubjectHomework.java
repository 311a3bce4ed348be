/*
 * Holds one subject with its classes for homework assignment and keeps a checked flag that stays
 * in step with them. toggle pushes the subject's new state down to every class, and
 * isHomeworkClassAllChecked pulls the state up from them, so callers run it after changing single
 * classes.
 */
package net.torvonia.app.xstapp.model.homework;

import java.io.Serializable;
import java.util.ArrayList;

public class Local_SubjectHomework implements Serializable {
	public int sysSubjectId;
	public int subjectId;
	public int schoolId;
	public String subjectName;
	public String teacherId;
	public ArrayList<Local_HomeworkClass> homeworkClasses = new ArrayList<>();
	// 不是接口返回的数据
	public String schoolName;
	public boolean isChecked = false;

	@Override
	public String toString() {
		// Builds a debug text such as "Math=====A---B---" for subject Math with classes A and B.
		StringBuffer classes = new StringBuffer(subjectName + "=====");
		for (Local_HomeworkClass c : this.homeworkClasses) {
			classes.append(c.className + "---");
		}
		return classes.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Local_SubjectHomework))
			return false;
		Local_SubjectHomework s = (Local_SubjectHomework) o;
		// Equality needs all three ids and the subject name to match; subjectName of the argument
		// must be non-null for the comparison to run.
		if (s.sysSubjectId == this.sysSubjectId
				&& s.subjectId == this.subjectId && s.schoolId == this.schoolId
				&& s.subjectName.equals(this.subjectName))
			return true;
		return false;
	}

	/**
	 * Checking a subject checks each of its classes, and unchecking unchecks them all.
	 */
	public void toggle() {
		this.isChecked = !this.isChecked;
		changeAllClassesCheckstate(this.isChecked);
	}

	/**
	 * Also writes the result into isChecked; an empty class list counts as all checked and sets
	 * isChecked to true.
	 */
	public boolean isHomeworkClassAllChecked() {
		for (Local_HomeworkClass lc : this.homeworkClasses) {
			if (!lc.isChecked) {
				this.isChecked = false;
				return false;
			}
		}
		this.isChecked = true;
		return true;
	}

	private void changeAllClassesCheckstate(boolean ischecked) {
		for (Local_HomeworkClass lc : this.homeworkClasses) {
			lc.isChecked = ischecked;
		}
	}
}
