/*
 * ActiveAndroid table of contacts, one row per contact in a group of a given contactType, scoped
 * to the logged-in account through the owner column. The static helpers build Select and Update
 * queries that read XSTApp.instance.currentAccount at call time, so results follow whichever
 * account is current. Deletion is soft: rows get deleteState 1 and stay in the table, and only the
 * queries that test deleteState = 0 hide them. Create-style helpers return unsaved objects that
 * the caller must save.
 */
package net.torvonia.app.xstapp.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

import net.torvonia.app.xstapp.XSTApp;

@Table(name = "xstcontact")
public class XSTContact extends Model {

	/**
	 * Values stored in contactType; getFullName treats 0 and 3 as teacher types, and
	 * findParentsByStudent looks only at 1.
	 */
	public static final int Type_TeacherGroup = 0;
	public static final int Type_ClassGroup = 1;
	public static final int Type_CustomGroup = 2;
	public static final int Type_AllMyTeacherGroup = 3;
	public static final int Type_StudentGroup = 4;

	@Column(name = "userId", index = true)
	public String userId;

	@Column(name = "groupId")
	public String groupId;

	@Column(name = "contactType")
	public int contactType;

	@Column(name = "customerId")
	public String customerId;

	@Column(name = "exinfo")
	public String exInfo;

	@Column(name = "exValue")
	public String exValue;

	@Column(name = "name")
	public String name;

	@Column(name = "nameIndex")
	public String nameIndex;

	@Column(name = "subjectName")
	public String subjectName = "";
	@Column(name = "roleName")
	public String roleName = "";

	@Column(name = "parentStudent")
	public String parentStudent; //  这个 联系人 对应 的 学生

	@Column(name = "schoolId")
	public String schoolId;
	@Column(name = "schoolName")
	public String schoolName;

	@Column(name = "virtualNum")
	public String virtualNum;

	@Column(name = "isTeacher")
	public boolean isTeacher;

	@Column(name = "orderId")
	public int orderId = Integer.MAX_VALUE;

	/**
	 * findLastExamine keeps rows whose value falls in the last 90 days, so the default 0 never
	 * matches.
	 */
	@Column(name = "lastexamine", index = true)
	public long lastExamine = 0; // 最近查看该联系人的时间

	@Column(name = "lastchaosong", index = true)
	public long lastChaosong = 0; // 最近给该联系人发消息的时间

	@Column(name = "phone")
	public String phone;

	@Column(name = "imageUrl")
	public String imageUrl;

	@Column(name = "loginCount")
	public int loginCount;

	@Column(name = "receiveType")
	public int receiveType;

	@Column(name = "receiveGroupId")
	public String receiveGroupId;

	/**
	 * Stamped by updateActiveTime and filtered by findByTime.
	 */
	@Column(name = "lastactive", index = true)
	public long lastActive;

	public int flag = 1;

	/**
	 * Filled from the current account when the object is constructed. Every static query filters
	 * on the account that is current at call time, so rows saved under one account stay out of
	 * another's results.
	 */
	@Column(name = "owner", index = true)
	public String owner = XSTApp.instance.currentAccount;

	@Column(name = "deleteState")
	public int deleteState = 0; // 0不删除，1删除

	// 老师类型的联系人，名字后面加上“老师”
	public String getFullName() {
		// E.g. name Li with type 0 gives "Li 老师", while type 1 gives Li.
		if (contactType == Type_AllMyTeacherGroup ||
				contactType == Type_TeacherGroup) {
			return name + " 老师";
		}
		return name;
	}

	public static void deleteContacts(String groupId, int contactType) {
		// Marks every row of this group and type for the current account as deleted instead of
		// removing it.
		new Update(XSTContact.class).set("deleteState = 1")
				.where("groupId = ? and contactType=? and owner = ?", groupId, contactType, XSTApp.instance.currentAccount)
				.execute();
	}

	public static void deleteByContectType(int contactType) {
		// Soft-deletes all rows of this type for the current account and also blanks their
		// subjectName and roleName.
		new Update(XSTContact.class).set("deleteState = ?, subjectName = ? , roleName = ?", 1, "", "")
				.where("contactType=? and owner = ?", contactType, XSTApp.instance.currentAccount)
				.execute();
	}

	public static XSTContact findContact(String userId, String groupId, int contactType) {
		// Returns the first match or null; there is no deleteState test, so a soft-deleted row can
		// be returned.
		return new Select().from(XSTContact.class)
				.where("userId = ? and groupId = ? and contactType=? and owner = ?", userId, groupId, contactType,
						XSTApp.instance.currentAccount)
				.executeSingle();
	}
	
	public static List<XSTContact> findContactByMobile(String mobile) {
		List<XSTContact> contacts = new Select().from(XSTContact.class)
				.where("phone = ? and owner = ?", mobile, XSTApp.instance.currentAccount)
				.execute();
		return contacts;
	}

	public static XSTContact findContact(String userId) {
		if (userId == null) {
			return null;
		}
		// A teacher-group row is preferred; otherwise any row of this user for the current account
		// is returned, from whichever group.
		XSTContact c = findContact(userId, Type_TeacherGroup);
		if (c != null) {
			return c;
		}
		return new Select().from(XSTContact.class)
				.where("userId = ? and owner = ?", userId, XSTApp.instance.currentAccount)
				.executeSingle();
	}

	public static List<XSTContact> findContacts(String userId) {
		// All rows of this user across groups and types, soft-deleted ones included.
		List<XSTContact> contacts = new Select().from(XSTContact.class).where("userId = ? and owner = ?", userId, XSTApp.instance.currentAccount)
				.execute();
		return contacts;
	}

	public static List<XSTContact> findContactsGroupBySchool(String userId) {
		// Grouping by schoolId leaves one row per school the user appears in.
		List<XSTContact> contacts = new Select().from(XSTContact.class)
				.where("userId = ? and owner = ?", userId, XSTApp.instance.currentAccount).groupBy("schoolId").execute();
		return contacts;
	}

	public static void updateActiveTime(String userId) {
		List<XSTContact> cs = findContacts(userId);
		long now = System.currentTimeMillis();
		// Each row gets the same timestamp and is saved one by one, so findByTime later returns
		// all of them.
		for (XSTContact c : cs) {
			c.lastActive = now;
			c.save();
		}
	}

	public static List<XSTContact> findAllContact(String userId) {
		// Has no owner filter, so rows of every account that stored this user are returned.
		List<XSTContact> contacts = new Select().from(XSTContact.class).where("userId = ? ",userId).execute();
		return contacts;
	}

	public static int allContactCount() {
		int contactCount = new Select().from(XSTContact.class).where("owner = ?",
				XSTApp.instance.currentAccount).count();
		return contactCount;
	}

	public static List<XSTContact> findAll() {
		List<XSTContact> contacts = new Select().from(XSTContact.class)
				.where("owner = ?", XSTApp.instance.currentAccount).execute();
		return contacts;
	}

	// 去掉一个人属于多个组的情况,将同一个人除去
	public static List<XSTContact> findAllSingle(int contactType) {
		// One row per userId for this type, soft-deleted rows included.
		List<XSTContact> contacts = new Select().from(XSTContact.class)
				.where("owner = ? and contactType = ?", XSTApp.instance.currentAccount, contactType).groupBy("userId").execute();
		return contacts;
	}

	public static List<XSTContact> findByKeyword(String keyword) {
		// Matches the keyword anywhere in the name, e.g. li becomes %li%; a % or _ inside the
		// keyword acts as an SQL wildcard. Grouping by userId and schoolId keeps one row per
		// person per school, sorted by name.
		List<XSTContact> cs = new Select().from(XSTContact.class)
				.where("owner = ? and name like ? and deleteState = 0", XSTApp.instance.currentAccount, "%" + keyword + "%")
				.groupBy("userId,schoolId").orderBy("name").execute();
		return cs;
	}

	public static List<XSTContact> findByTime(long st, long et) {
		// An end below 1 means now, and a start after the end then throws IllegalStateException.
		// E.g. st 1000 and et 0 search from 1000 up to the current time, both bounds exclusive,
		// newest first.
		if (et < 1)
			et = System.currentTimeMillis();
		if (st > et)
			throw new IllegalStateException("startTimeMillis should lower than endTimeMillis");
		return new Select().from(XSTContact.class)
				.where("owner = ? and lastActive > ? and lastActive < ? and deleteState = 0", XSTApp.instance.currentAccount, st, et).orderBy("lastActive desc")
				.execute();
	}

	public static List<XSTContact> findLastExamine() {
		// The window is 90 days, 7,776,000,000 ms; the L suffixes keep the product in long, since
		// it exceeds the int range. The result has one row per userId, most recent first.
		return new Select().from(XSTContact.class)
				.where("owner = ? and lastexamine > ? and deleteState = 0", XSTApp.instance.currentAccount, System.currentTimeMillis() - 90L * 24L * 60L * 60L * 1000L)
				.orderBy("lastexamine desc").groupBy("userId").execute();
	}

	public static List<XSTContact> findLastChaosong() {
		// Same 90-day window as findLastExamine, applied to lastChaosong.
		return new Select().from(XSTContact.class)
				.where("owner = ? and lastchaosong > ? and deleteState = 0", XSTApp.instance.currentAccount, System.currentTimeMillis() - 90L * 24L * 60L * 60L * 1000L)
				.orderBy("lastchaosong desc").groupBy("userId").execute();
	}

	// 通过userId、groupId和contactType查找联系人，找不到就新建（不保存）
	public static XSTContact findAndCreateContact(String userId, String groupId, int contactType) {
		// A new contact carries only userId, groupId, contactType and the default owner; the
		// caller sets the rest and saves it.
		XSTContact c = findContact(userId, groupId, contactType);
		if (c != null) {
			return c;
		}
		c = new XSTContact();
		c.userId = userId;
		c.groupId = groupId;
		c.contactType = contactType;
		return c;
	}

	public static XSTContact findById(long id) {
		// Looks up by ActiveAndroid's row id with no owner or deleteState filter; returns null
		// when absent.
		XSTContact c = new Select().from(XSTContact.class).where("id = ?", id).executeSingle();
		return c;
	}

	public static XSTContact findContact(String userId, int contactType) {
		XSTContact c = new Select().from(XSTContact.class)
				.where("userId = ? and contactType= ? and owner = ?", userId, contactType, XSTApp.instance.currentAccount)
				.executeSingle();
		return c;
	}

	/**
	 * Searches only class-group rows whose parentStudent equals studentId, soft-deleted rows
	 * included.
	 */
	public static XSTContact findParentsByStudent(String studentId) {
		// Only the first matching row is returned.
		XSTContact c = new Select().from(XSTContact.class)
				.where("parentStudent = ? and contactType= ? and owner = ?", studentId, Type_ClassGroup, XSTApp.instance.currentAccount)
				.executeSingle();
		return c;
	}
	
	public static List<XSTContact> findContacts(String groupId, int contactType) {
		// Live rows of one group and type, with no ordering applied.
		List<XSTContact> contacts = new Select().from(XSTContact.class)
				.where("groupId = ? and contactType=? and owner = ? and deleteState = 0", groupId, contactType, XSTApp.instance.currentAccount)
				.execute();
		return contacts;
	}

	public static List<XSTContact> findContactsOrderByLogincount(String groupId, int contactType) {
		// Highest loginCount comes first, then nameIndex; e.g. loginCounts 5, 0, 0 put the 5 first
		// and the two 0s in name order.
		List<XSTContact> contacts = new Select().from(XSTContact.class)
				.where("groupId = ? and contactType=? and owner = ? and deleteState = 0", groupId, contactType, XSTApp.instance.currentAccount)
				.orderBy("loginCount DESC,nameIndex ASC").execute();
		return contacts;
	}

	public static List<XSTContact> findContactsOrderByNameIndex(String groupId, int contactType) {
		List<XSTContact> contacts = new Select().from(XSTContact.class)
				.where("groupId = ? and contactType=? and owner = ? and deleteState = 0", groupId, contactType, XSTApp.instance.currentAccount).orderBy("nameIndex ASC")
				.execute();
		return contacts;
	}

	// 去掉一个人属于多个组的情况,将同一个人除去
	public static List<XSTContact> findSingleContactsOrderByNameIndex(String groupId, int contactType) {
		// Live rows of the group, one per userId, ordered by nameIndex.
		List<XSTContact> contacts = new Select().from(XSTContact.class)
				.where("groupId = ? and contactType=? and owner = ? and deleteState = 0", groupId, contactType, XSTApp.instance.currentAccount)
				.orderBy("nameIndex ASC").groupBy("userId").execute();
		return contacts;
	}
	
	// 去掉一个人属于多个组的情况,将同一个人除去
	public static List<XSTContact> findSingleContacts(String groupId, int contactType) {
		List<XSTContact> contacts = new Select().from(XSTContact.class)
				.where("groupId = ? and contactType=? and owner = ? and deleteState = 0", groupId, contactType, XSTApp.instance.currentAccount)
				.groupBy("userId").execute();
		return contacts;
	}

	public static void deleteByGroupId(String groupId) {
		// Soft-deletes rows of this group in every contactType; group rows in XSTContactGroup are
		// marked separately by its own deleteByGroupId.
		new Update(XSTContact.class).set("deleteState = 1").where("groupId = ? and owner = ?", groupId, XSTApp.instance.currentAccount)
				.execute();
	}

	// 统计班内已登录联系人的数量
	public static int findActiveCountByGroup(String groupId, String schoolId, int contactType) {
		// Counts only live rows with loginCount above 0. Paired with findCountByGroup on the same
		// arguments, 12 of 30 gives the logged-in share of a class.
		return new Select().from(XSTContact.class)
				.where("groupId = ? and contactType=? and schoolId = ? and owner = ? and deleteState = 0 and loginCount > 0", groupId, contactType, schoolId, XSTApp.instance.currentAccount)
				.count();
	}
	
	// 统计班内联系人的数量
	public static int findCountByGroup(String groupId, String schoolId, int contactType) {
		// Same filter as findActiveCountByGroup without the loginCount test; a person listed twice
		// is counted twice.
		return new Select().from(XSTContact.class)
				.where("groupId = ? and contactType=? and schoolId = ? and owner = ? and deleteState = 0 ", groupId, contactType, schoolId, XSTApp.instance.currentAccount)
				.count();
	}
	
	// 统计班内联系人的数量
	public static int findCountByGroup(String groupId, int contactType) {
		return new Select().from(XSTContact.class)
				.where("groupId = ? and contactType=? and owner = ? and deleteState = 0 ", groupId, contactType, XSTApp.instance.currentAccount)
				.count();
	}

	// 去掉一个人属于多个组的情况,将同一个人除去
	public static List<XSTContact> findAllWithSingle() {
		// Live rows of the current account, one per userId across all groups and types.
		List<XSTContact> contacts = new Select().from(XSTContact.class)
				.where("owner = ? and deleteState = 0", XSTApp.instance.currentAccount).groupBy("userId").execute();
		return contacts;
	}

	@Override
	public String toString() {
		// Only type, customerId, name, phone and userId are printed; the other columns are left
		// out.
		return "XSTContact{" +
				", contactType=" + contactType +
				", customerId='" + customerId + '\'' +
				", name='" + name + '\'' +
				", phone='" + phone + '\'' +
				", userId='" + userId + '\'' +
				'}';
	}

}
