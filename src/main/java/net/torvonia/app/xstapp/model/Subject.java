/*
 * Holds one school subject, with a selection flag that a multi-choice list flips through toggle.
 */
package net.torvonia.app.xstapp.model;

/**
 * 学校的学科，任职时多选
 */
public class Subject {
	public int schoolId;
	public String subjectId;
	public String subjectName;
	public boolean isChecked = false;

	public Subject() {
	}

	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getSubjectName() {
		return subjectName;
	}

	/**
	 * isChecked starts false, so the first toggle selects the subject and the next one clears it.
	 */
	public void toggle() {
		isChecked = !isChecked;
	}
}
