/*
 * Profile of the current user with the classes they study in and the classes they teach. Lookups
 * scan those lists to map a class to a student id or to find a school id.
 */
package net.torvonia.app.xstapp.model;

import java.util.List;

public class CurrentInfo {
	public String name;
	public boolean nameFlag;
	public String birthday;
	public String mobile;
	public boolean mobileFlag;
	public int sex;
	public String image;
	public String id;
	public String loginCount;
	public String otherName;
	public boolean otherNameFlag;
	public String address;
	public String nickName;
	public String homePhone;
	public boolean homePhoneFlag;
	public List<CurrentInfo_StudentClassInfo> studentClass;
	public List<CurrentInfo_TeachClassInfo> teachClass;

	/**
	 * 获取某个班级的studentId，找不到时返回-1
	 * 
	 * @param classId 班级id
	 */
	public int getStudentId(int classId) {
		// Returns the first match in list order; studentClass must be non-null here, as it is
		// iterated without a check.
		for (CurrentInfo_StudentClassInfo info : studentClass) {
			if (info.classId == classId)
				return info.studentId;
		}
		return -1;
	}

	/**
	 * 返回第一个不为0的schoolId，先查任教班级，再查学生班级，都没有时返回""。
	 */
	public String getUserSchoolId() {
		// Teach classes are checked first: with teach schoolIds [0, 12] and a student schoolId of
		// 7, the result is "12".
		if (teachClass != null) {
			for (CurrentInfo_TeachClassInfo item : teachClass) {
				if (item.schoolId != 0)
					return String.valueOf(item.schoolId);
			}
		}

		if (studentClass != null) {
			for (CurrentInfo_StudentClassInfo item : studentClass) {
				if (item.schoolId != 0)
					return String.valueOf(item.schoolId);
			}
		}

		return "";
	}
}
