/*
 * ActiveAndroid table of contact groups keyed by groupId, schoolId and contactType within the
 * owner account, with soft deletion through deleteState. Image addresses are kept as one JSON
 * array string in imageUrl, written by setupImages and read back by optImages. exValue is parsed
 * lazily into a cached JSON object.
 */
package net.torvonia.app.xstapp.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "xstcontactgroup")
public class XSTContactGroup extends Model {

	@Column(name = "contactType")
	public int contactType;

	@Column(name = "groupId")
	public String groupId;

	@Column(name = "groupName")
	public String groupName;

	@Column(name = "exValue")
	public String exValue;

	@Column(name = "userFlag")
	public int userFlag;

	@Column(name = "schoolId")
	public String schoolId;

	@Column(name = "schoolName")
	public String schoolName;

	/**
	 * Stays -1 until setSMSType stores a type.
	 */
	@Column(name = "smstype")
	public int smsType = -1;

	@Column(name = "imageUrl")
	public String imageUrl;

	@Column(name = "deleteState")
	public int deleteState = 0; // 0不删除，1删除

	@Column(name = "owner")
	public String owner = XSTApp.instance.currentAccount;

	/**
	 * Replaces imageUrl with the list as a JSON array in list order, e.g. ["a.png","b.png"].
	 */
	public void setupImages(List<String> imgs) {
		JSONArray array = new JSONArray();
		for (String img : imgs) {
			array.put(img);
		}
		imageUrl = array.toString();
	}

	/**
	 * Entries that CommonUtils.isBlank rejects are dropped. If parsing imageUrl throws, for
	 * example when it is not a JSON array, an empty list is returned.
	 */
	public List<String> optImages() {
		List<String> result = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(imageUrl);
			for (int i = 0; i < array.length(); i++) {
				String img = array.optString(i);
				if (!CommonUtils.isBlank(img)) {
					result.add(img);
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Built once by getExJson from exValue, so later changes to exValue are not seen; a parse
	 * failure leaves an empty object.
	 */
	private JSONObject mExJson;

	private JSONObject getExJson() {
		if (mExJson == null) {
			try {
				mExJson = new JSONObject(exValue);
			} catch (Exception e) {
				mExJson = new JSONObject();
			}
		}
		return mExJson;
	}

	public void setSMSType(int smsType) {
		this.smsType = smsType;
	}

	public int getSMSType() {
		return this.smsType;
	}

	/**
	 * Marks every group row deleted with no owner filter, so the groups of all accounts are hidden
	 * from the deleteState = 0 queries.
	 */
	public static void deleteAll() {
		new Update(XSTContactGroup.class).set("deleteState = 1")
				.execute();
	}

	public static XSTContactGroup findAndCreateContactGroup(String groupId, String schoolId, int contactType) {
		// Returns the stored group, or a new unsaved one holding only the three keys and the
		// default owner; the caller saves it.
		XSTContactGroup g = new Select().from(XSTContactGroup.class)
				.where("groupId = ? and schoolId = ? and contactType = ? and owner = ?", groupId, schoolId, contactType, XSTApp.instance.currentAccount)
				.executeSingle();
		if (g != null)
			return g;
		g = new XSTContactGroup();
		g.schoolId = schoolId;
		g.groupId = groupId;
		g.contactType = contactType;
		return g;
	}

	public static XSTContactGroup findContactGroup(String groupId, String schoolId, int contactType) {
		// Returns null when no group matches; soft-deleted groups can still match.
		XSTContactGroup g = new Select().from(XSTContactGroup.class)
				.where("groupId = ? and schoolId = ? and contactType = ? and owner = ?", groupId, schoolId, contactType, XSTApp.instance.currentAccount)
				.executeSingle();
		return g;
	}

	public static List<XSTContactGroup> findAll() {
		// Live groups of every account, ordered by schoolId, since owner is not tested.
		List<XSTContactGroup> cs = new Select().from(XSTContactGroup.class)
				.where("deleteState = ?", 0).orderBy("schoolId")
				.execute();
		return cs;
	}

	public static List<XSTContactGroup> findByContactType(int contactType) {
		List<XSTContactGroup> cs = new Select().from(XSTContactGroup.class)
				.where("deleteState = 0 and owner=? and contactType=?", XSTApp.instance.currentAccount, contactType).orderBy("schoolId").execute();
		return cs;
	}

	public static void deleteByGroupId(String groupId) {
		// Soft-deletes this group id for the current account, whatever its school or type.
		new Update(XSTContactGroup.class).set("deleteState = 1").where("groupId = ? and owner = ?", groupId, XSTApp.instance.currentAccount)
				.execute();
	}

	public static List<XSTContactGroup> findBySchoolIdAndContactType(String schoolId, int contactType) {
		List<XSTContactGroup> cs = new Select().from(XSTContactGroup.class)
				.where("deleteState = 0 and owner=? and contactType=? and schoolId=?", XSTApp.instance.currentAccount, contactType, schoolId)
				.orderBy("schoolId").execute();
		return cs;
	}

	public static int getSchoolAndTypeContactGroup_Count(String schoolId, int contactType) {
		// Counts live groups of one school and type, the same rows findBySchoolIdAndContactType
		// returns.
		int counts = new Select().from(XSTContactGroup.class)
				.where("deleteState = 0 and owner=? and contactType=? and schoolId=?", XSTApp.instance.currentAccount, contactType, schoolId)
				.count();
		return counts;
	}

	public static int getSchoolAndTypeContactGroup_Count(int contactType) {
		// Same count across all schools.
		int counts = new Select().from(XSTContactGroup.class)
				.where("deleteState = 0 and owner=? and contactType=?", XSTApp.instance.currentAccount, contactType)
				.count();
		return counts;
	}
}
