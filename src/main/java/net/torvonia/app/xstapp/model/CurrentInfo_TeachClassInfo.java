/*
 * One class a teacher teaches, with subject and school details and a selection flag. Equality uses
 * classId only, and toString joins the main fields into one line.
 */
package net.torvonia.app.xstapp.model;

public class CurrentInfo_TeachClassInfo {
	public int classId;
	public String className;
	public int numType;
	public int schoolId;
	public String schoolName;
	public int subjectId;
	public String subjectName;
	public int sysSubjectId;
	public String teacherId;
	public int userType;

	public boolean isChecked;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CurrentInfo_TeachClassInfo))
			return false;

		CurrentInfo_TeachClassInfo other = (CurrentInfo_TeachClassInfo) obj;
		// Two subjects taught in one class therefore compare equal.
		return this.classId == other.classId;
	}

	@Override
	public String toString() {
		return "schoolId==" + schoolId + "--schoolName==" + schoolName + "--classId==" + classId
				+ "--className==" + className + "--subjectId==" + subjectId
				+ "--subjectName==" + subjectName + "--userType==" + userType;
	}
}
