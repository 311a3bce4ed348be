/*
 * Serializable contact record with public fields and a checked flag for selection lists.
 * filledLetter groups contacts by the first pinyin letter of their names. equals treats two
 * contacts as the same when both id and customerId match.
 */
package net.torvonia.app.xstapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.utils.PinyinHelper;

public class Contact implements Serializable {

	public Contact() {

	}

	public int contactType;
	public String id;
	public String headImage;
	public String name;
	public String mobile;
	public String roleName;
	public String studentId;
	public String schoolname;
	public String groupid;
	public String virtual_num;
	public int school_id;
	public int type;
	public int loginCount;
	public int customerId;
	public String letter;
	public int orderId = Integer.MAX_VALUE;
	public boolean ischeck = false;

	public boolean isChecked;

	public void setChecked(boolean checked) {
		isChecked = checked;
	}

	public void toggle() {
		setChecked(!isChecked);
	}

	public boolean getChecked() {
		return isChecked;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Contact) {
			Contact contact = (Contact) obj;
			return id.equals(contact.id) && customerId == contact.customerId;
		}
		return super.equals(obj);
	}

	/**
	 * Sets each input contact's letter and returns the same objects in a new list, in input order.
	 * A contact whose pinyin has no first character to take is left out. A first letter A–Z is
	 * kept, and anything else becomes #; e.g. pinyin zhang gives Z, and 123 gives #.
	 */
	public static List<Contact> filledLetter(List<Contact> persons) {
		List<Contact> sortList = new ArrayList<Contact>();
		for (Contact person : persons) {
			// 汉字转换成拼音

			String pinyin = PinyinHelper.getInstance().toPinyin(person.name);

			String sortString = "";
			try {
				sortString = pinyin.substring(0, 1).toUpperCase();
			} catch (Exception e) {
				continue;
			}

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				person.letter = sortString.toUpperCase();
			} else {
				person.letter = "#";
			}
			sortList.add(person);

		}
		return sortList;
	}
}
