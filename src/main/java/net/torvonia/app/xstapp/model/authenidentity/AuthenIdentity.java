package net.torvonia.app.xstapp.model.authenidentity;

import java.io.Serializable;

/**
 * Serializable holder of one user's identity: the user type, a teacher flag, and the student,
 * class, school, call and subject names.
 */
public class AuthenIdentity implements Serializable{

	public int userType;
	public boolean isTeacher;
	public String studentName;
	public String className;
	public String schoolName;
	public String callName;
	public String subjectName;
	
}
