/*
 * Plain data holder for one contact entry in letter-indexed lists; most fields are public and set
 * directly, while name, mobile and sortLetters go through accessors. Two entries count as the same
 * person when customerId and userId match, so the entries can be de-duplicated in sets and maps.
 */
package net.torvonia.app.xstapp.model;

/**
 * 按字母索引排序的联系人条目（班级成员、学生选择等列表用）
 */
public class SortModel {
	public String userId;
	public String face;
	public String groupId;
	public String roleName;
	public String studentId;
	public String studentPhoto;
	public String virtual_num;
	public String school_name;
	public String pinyin;
	public String contactType;
	public int customerId;
	public int loginCount;
	public int orderId;
	public int school_id;
	public boolean isChecked;
	public boolean dodelete;

	private String name;
	private String mobile;
	private String sortLetters;

	public SortModel() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	/**
	 * 同一个人（userId 和 customerId 都相同）只算一条
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SortModel))
			return false;
		SortModel other = (SortModel) obj;
		// Only customerId and userId decide equality; name, selection state and every other field
		// are ignored. A null userId equals only another null userId, so two entries with no
		// userId and the same customerId are equal.
		return customerId == other.customerId && (userId == null ? other.userId == null : userId.equals(other.userId));
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal entries always hash alike; for
		// example, a null userId with customerId 7 hashes to 0 * 31 + 7 = 7.
		return (userId == null ? 0 : userId.hashCode()) * 31 + customerId;
	}
}
