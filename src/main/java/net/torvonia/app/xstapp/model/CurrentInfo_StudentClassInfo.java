/*
 * One student's class record with a selection flag. Equality uses studentId only, so records of
 * one student in two classes compare equal.
 */
package net.torvonia.app.xstapp.model;

public class CurrentInfo_StudentClassInfo {
	public int classId;
	public String className;
	public String birthday;
	public String callName;
	public int numType;
	public String student_num;
	public int parentId;
	public String photo;
	public int relation;
	public int schoolId;
	public String schoolName;
	public int studentId;
	public String studentName;

	public boolean isChecked = false;

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof CurrentInfo_StudentClassInfo)){
			return false;
		}
		
		CurrentInfo_StudentClassInfo other = (CurrentInfo_StudentClassInfo) obj;
		// Comparing with anything that is not this type, including null, gives false.
		return this.studentId == other.studentId;
	}
}
