/*
 * Describes one cloud-disk file, read from JSON and written back in three forms. toString and
 * getJSONObject include the isChecked selection flag, while toNoCheckStateString leaves it out.
 * Because the keys match, the JSON constructor can rebuild a file from toString output, flag
 * included. Two files are equal when their guid and folderID, joined together, match, so the same
 * guid in two folders counts as two files.
 */
package net.torvonia.app.xstapp.model.clouddisk;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFile implements CloudIterm {

	// 文件的guid
	public String guid;
	public String fileName;
	public String fileSize;
	public String fileType;
	public String fileUrl;
	public String createTime;
	public String ownnerID;
	public String ownnerType;
	public String ownnerClass;
	public String folderID;
	/**
	 * Local selection state, flipped by toggle and set in bulk by CloudDisk.setChildCheckState.
	 */
	public boolean isChecked = false;

	public CloudFile() {
		super();
	}

	public CloudFile(JSONObject object) {
		// Absent keys default to empty strings; folderID uses optString's own default, which is
		// also empty.
		guid = object.optString("guid", "");
		fileName = object.optString("fileName", "");
		fileSize = object.optString("fileSize", "");
		fileType = object.optString("fileType", "");
		fileUrl = object.optString("fileUrl", "");
		createTime = object.optString("createTime", "");
		ownnerID = object.optString("ownnerID", "");
		ownnerType = object.optString("ownnerType", "");
		ownnerClass = object.optString("ownnerClass", "");
		folderID = object.optString("folderID");
		// The flag is restored only when the JSON carries it, for example text made by toString.
		isChecked = object.optBoolean("isChecked", false);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof CloudFile) {
			CloudFile cloudFile = (CloudFile) o;
			return String.valueOf(guid + folderID).equals(
					String.valueOf(cloudFile.guid + cloudFile.folderID));
		}
		return false;
	}

	public void toggle() {
		isChecked = !isChecked;
	}

	/**
	 * Without isChecked, two copies of a file that differ only in selection produce the same text.
	 */
	public String toNoCheckStateString() {
		JSONObject object = new JSONObject();
		try {
			object.put("guid", guid);
			object.put("fileName", fileName);
			object.put("fileSize", fileSize);
			object.put("fileType", fileType);
			object.put("fileUrl", fileUrl);
			object.put("createTime", createTime);
			object.put("ownnerID", ownnerID);
			object.put("ownnerType", ownnerType);
			object.put("ownnerType", ownnerType);
			object.put("ownnerClass", ownnerClass);
			object.put("folderID", folderID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("guid", guid);
			object.put("fileName", fileName);
			object.put("fileSize", fileSize);
			object.put("fileType", fileType);
			object.put("fileUrl", fileUrl);
			object.put("createTime", createTime);
			object.put("ownnerID", ownnerID);
			object.put("ownnerType", ownnerType);
			object.put("ownnerType", ownnerType);
			object.put("ownnerClass", ownnerClass);
			object.put("folderID", folderID);
			object.put("isChecked", isChecked);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * Returns the JSONObject itself rather than its text, so callers can nest it in a larger JSON
	 * structure.
	 */
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("guid", guid);
			object.put("fileName", fileName);
			object.put("fileSize", fileSize);
			object.put("fileType", fileType);
			object.put("fileUrl", fileUrl);
			object.put("createTime", createTime);
			object.put("ownnerID", ownnerID);
			object.put("ownnerType", ownnerType);
			object.put("ownnerClass", ownnerClass);
			object.put("folderID", folderID);
			object.put("isChecked", isChecked);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
