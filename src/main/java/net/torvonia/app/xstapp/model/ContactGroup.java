/*
 * Serializable group of contacts, built empty or from a remoteRenZhiClass. It counts the logged-in
 * members of its contactList. It is identified by groupId alone, and equals and hashCode agree, so
 * hash-based collections keep one entry per groupId.
 */
package net.torvonia.app.xstapp.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * 群组的实体类
 * 
 */
public class ContactGroup implements Serializable {
	public ContactGroup() {
	}

	public ContactGroup(remoteRenZhiClass remote) {
		groupId = remote.classId;
		groupName = remote.className;
		schoolId = remote.schoolId;
		schoolName = "这里无";
		isSchool = 0;
		userFlag = remote.userFlag;
		headerTeacher = remote.headTeacher;
	}

	public int groupId;
	public String groupName;
	public int schoolId;
	public String schoolName;
	public int isSchool;
	public List<Contact> contactList;
	public int gradeId;
	public boolean isChecked = false;

	public boolean isCheck = false;

	public int isClass;
	public int userFlag;

	public String headerTeacher;

	public String sortLetter;

	public HashMap<String, Contact> chkContactList = new HashMap<String, Contact>();

	public int getActivedNumber(boolean isActive) {
		int count = 0;
		for (Contact person : contactList) {
			if (person.loginCount > 0) {
				count++;
			}
		}
		// Counts members with loginCount above 0, then returns that count or the rest; e.g. 10
		// members with 3 logged in give 3 for true and 7 for false. contactList must be set before
		// this is called.
		return isActive ? count : contactList.size() - count;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ContactGroup))
			return false;
		ContactGroup cg = (ContactGroup) obj;
		return this.groupId == cg.groupId;

	}

	@Override
	public int hashCode() {
		int hashno = 17;
		hashno = 37 * hashno + groupId;
		return hashno;
	}

}
