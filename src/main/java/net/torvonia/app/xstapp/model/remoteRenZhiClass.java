/*
 * Serializable record of a class with the ids and names of the class, its school and its grade,
 * plus state, head teacher, user flag and logo.
 */
package net.torvonia.app.xstapp.model;

import java.io.Serializable;

public class remoteRenZhiClass implements Serializable{

	public int classId;
	public String className;
	public String classSplice;
	public int schoolId;
	public String schoolName;
	public int gradeId;
	public String gradeName;
	public int state;
	public String headTeacher;
	public int userFlag;
	public String classLogo;

}
