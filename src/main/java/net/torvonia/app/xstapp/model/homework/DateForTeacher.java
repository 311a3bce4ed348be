/*
 * Plain holder for one teacher homework entry, with its attached files; it has no methods of its
 * own.
 */
package net.torvonia.app.xstapp.model.homework;

import java.util.ArrayList;

public class DateForTeacher {
	public String content;
	public String date;
	public String schoolId;
	public String subjectId;
	public String subjectName;
	public String teacherId;
	public String teacherUserId;
	public String timestamp;
	public String workId;
	public ArrayList<HomeworkFile> files;
}
