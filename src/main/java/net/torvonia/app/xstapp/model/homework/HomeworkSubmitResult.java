/*
 * Holds a homework submission summary for one class, with its leading students.
 */
package net.torvonia.app.xstapp.model.homework;

import java.io.Serializable;
import java.util.ArrayList;

public class HomeworkSubmitResult implements Serializable {
	public String workId;
	public String className;
	public String classId;
	public String amount;
	public ArrayList<TopStudent> topStudents;

}
