/*
 * Stores homework entries in the xsthomework table, each tagged with the account that was current
 * when the object was built. Every query and the delete filter on the current account, so rows of
 * other accounts are not returned or removed. The findAndCreate helpers return either a stored row
 * or a new unsaved object that the caller must save.
 */
package net.torvonia.app.xstapp.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Delete;
import com.activeandroid.Model;

import java.util.List;

import net.torvonia.app.xstapp.XSTApp;

@Table(name = "xsthomework")
public class XSTHomework extends Model {
	
	@Column(name = "workId")
	public String workId;
	@Column(name = "content")
	public String content;
	@Column(name = "date")
	public String date;
	@Column(name = "teacherId")
	public String teacherId;
	@Column(name = "teacherName")
	public String teacherName;
	@Column(name = "subjectId")
	public String subjectId;
	@Column(name = "subjectName")
	public String subjectName;
	
	/**
	 * Captured once at construction, so an object built before an account switch keeps the earlier
	 * account.
	 */
	@Column(name = "owner")
	public String owner       = XSTApp.instance.currentAccount;
	@Column(name = "classId")
	public String classId;
	@Column(name = "className")
	public String className;
	@Column(name = "fileItems")
	public String fileItems;
	
	/**
	 * Single-row lookup by class, subject and date. The date is compared as a string, so both
	 * sides need the same format.
	 */
	public static XSTHomework findHomework(String subjecId,String date,String classId) {
		return new Select().from(XSTHomework.class).where("classId = ?  and subjectId = ?  and date=? and owner = ?", classId,subjecId,date, XSTApp.instance.currentAccount)
				.executeSingle();
	
	}
	
	public static XSTHomework findHomework(String workId,String classId) {
		return new Select().from(XSTHomework.class).where("classId = ?  and workId = ? and owner = ?", classId,workId, XSTApp.instance.currentAccount)
				.executeSingle();
	
	}
	
	/**
	 * Neither findAndCreate overload saves. A new object carries only the ids passed in plus the
	 * default owner.
	 */
	public static XSTHomework findAndCreateHomework(String workId,String classId) {
		XSTHomework homework = XSTHomework.findHomework(workId,classId);
		if (homework != null) {
			return homework;
		} else {
			homework = new XSTHomework();
			homework.workId = workId;
			homework.classId= classId;
			return homework;
		}
	}
	
	public static XSTHomework findAndCreateHomework(String workId, String date,String classId) {
		// The lookup ignores date, so an existing row comes back with its stored date even when
		// the argument differs. The date is applied only to a newly built object.
		XSTHomework homework = XSTHomework.findHomework(workId,classId);
		if (homework != null) {
			return homework;
		} else {
			homework = new XSTHomework();
			homework.workId = workId;
			homework.date = date;
			homework.classId = classId;
			return homework;
		}
	}
	
	/**
	 * The list queries return every match for the current account and have no ordering clause.
	 */
	public static List<XSTHomework> findHomeworkByDate(String date) {
		return new Select().from(XSTHomework.class).where("date = ? and owner = ?", date, XSTApp.instance.currentAccount)
				.execute();
	
	}
	
	public static List<XSTHomework> findHomeworkByWorkId(String workId) {
		return new Select().from(XSTHomework.class).where("workId = ? and owner = ?", workId, XSTApp.instance.currentAccount)
				.execute();
	
	}
	
	public static List<XSTHomework> findHomeworkBySubjectId(String subjectId) {
		return new Select().from(XSTHomework.class).where("subjectId = ? and owner = ?", subjectId, XSTApp.instance.currentAccount)
		.execute();
	}
	
	public static List<XSTHomework> findHomeworkBySubjectIdAndDate(String subjectId, String date) {
		return new Select().from(XSTHomework.class).where("subjectId = ? and date= ?  and owner = ?", subjectId,date, XSTApp.instance.currentAccount)
				.execute();
	
	}
	
	public static List<XSTHomework> findHomeworkByWorkIdAndclassId(String workId,String classId) {
		return new Select().from(XSTHomework.class).where("workId = ? and classId = ?  and owner = ?", workId,classId, XSTApp.instance.currentAccount).execute();
	}
	
	/**
	 * Removes every row of the current account that matches both the subject and the work id; when
	 * no row matches, nothing happens.
	 */
	public static void deleteHomework(String subjectId,String workId) {
		new Delete().from(XSTHomework.class).where("subjectId = ? and workId = ? and owner = ?", subjectId,workId, XSTApp.instance.currentAccount)
		.execute();
	}
}
