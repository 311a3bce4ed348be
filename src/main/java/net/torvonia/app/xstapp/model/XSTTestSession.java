/*
 * Persists one score-entry session as a row of the ActiveAndroid table xsttestsession, recording
 * the school, class, subject and test it belongs to along with progress counters. A new instance
 * stamps owner with the account current at construction and lastUpdate with the creation time.
 * Every static finder except findById filters by the current account, so rows made under one
 * account stay out of another's queries. The issave flag marks whether the session reached the
 * server, and findUnSave and findByClassAndSubject only see rows where it is false.
 */
package net.torvonia.app.xstapp.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import net.torvonia.app.xstapp.XSTApp;

@Table(name = "xsttestsession")
public class XSTTestSession extends Model {

	/**
	 * The default is read from XSTApp.instance each time an object is built, so XSTApp.instance
	 * must already be set before any session is created.
	 */
	@Column(name = "owner", index = true)
	public String owner = XSTApp.instance.currentAccount;
	
	@Column(name = "scoreid")
	public int scoreId;
	
	@Column(name = "testyear")
	public String testYear;
	
	@Column(name= "term")
	public int term;
	
	@Column(name = "schoolId")
	public int schoolId;
	
	@Column(name = "schoolname")
	public String schoolName;
	
	@Column(name= "classid")
	public int classId;
	
	@Column(name = "classname")
	public String className;
	
	@Column(name = "subjectid")
	public int subjectId;
	
	@Column(name = "subjectname")
	public String subjectName;
	
	@Column(name = "syssubjectid")
	public int sysSubjectId;
	
	@Column(name = "scoreTypeid")
	public int testTypeId;
	
	@Column (name = "teacherid")
	public int teacherId;
	
	@Column(name = "testname")
	public String testTypeName;
	
	@Column(name = "isloadstudents")
	public boolean isLoadStudents = false;
	
	// 是否已保存到服务器
	@Column(name = "issave")
	public boolean isSave = false;
	

	@Column(name = "testdate")
	public long testDate;
	
	// 成绩类型
	@Column(name = "scoretype")
	public int scoreType;
	
	// 总分
	@Column(name = "maxscore")
	public int maxScore = 100;

	// 实考人数
	@Column(name = "studentcount")
	public int studentCount;
	
	// 已完成的记录
	@Column(name = "completecount")
	public int completeCount;
	
	@Column(name = "inputcount")
	public int inputCount;
	
	// 缺考人数
	@Column(name = "absentcount")
	public int absentCount;
	
	// 最后一次更新时间
	@Column(name = "lastupdate")
	public long lastUpdate = System.currentTimeMillis();
	
	// 平均分数
	@Column (name = "avgscore")
	public int avgScore;
	
	@Column (name = "scoreTime")
	public int scoreTime;

	
	/**
	 * Looks up by the row id ActiveAndroid assigns, with no owner filter, so it can return a
	 * session belonging to another account.
	 */
	public static XSTTestSession findById(long id) {
		return new Select().from(XSTTestSession.class)
							.where("id = ?", id)
							.executeSingle();
	}

	public static XSTTestSession findByScoreId(int scoreId) {
		return new Select().from(XSTTestSession.class)
				.where("owner = ? and scoreid = ?", XSTApp.instance.currentAccount, scoreId)
				.executeSingle();
	}
	
	/**
	 * Newest test date comes first.
	 */
	public static List<XSTTestSession> findUnSave() {
		return new Select().from(XSTTestSession.class)
				.where("owner = ? and issave = ?", XSTApp.instance.currentAccount, false)
				.orderBy("testdate DESC")
				.execute();
	}

	/**
	 * executeSingle yields a single row even if several unsaved sessions of this account share the
	 * class and subject, and no ordering here decides which one.
	 */
	public static XSTTestSession findByClassAndSubject(int classId, int subjectId) {
		return new Select().from(XSTTestSession.class)
				.where("owner = ? and issave = ? and classid = ? and subjectid = ?", XSTApp.instance.currentAccount, false, classId, subjectId)
				.executeSingle();
	}
	
}
