/*
 * Describes one cloud-disk folder, where pid names its parent folder. It is read from JSON and
 * written back under the same keys by getJSONObject, which toString reuses. Identity is the id
 * string: equals compares ids, and hashCode hashes them, with a null id hashing to 0.
 */
package net.torvonia.app.xstapp.model.clouddisk;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFolder implements CloudIterm {

	public String id, pid, folderName, ownnerID, ownnerType, createTime, ownnerClass;
	public int folderType = 3; // 文件夹的类型
	public int rootFolderType = 2; // 根文件夹类型

	public CloudFolder() {
		super();
	}

	public CloudFolder(JSONObject object) {
		id = object.optString("id");
		pid = object.optString("pid");
		folderName = object.optString("folderName");
		ownnerID = object.optString("ownnerID");
		ownnerType = object.optString("ownnerType");
		ownnerClass = object.optString("ownnerClass");
		createTime = object.optString("createTime");
		// optInt gives 0 for absent keys, so a folder built from JSON without these keys gets 0
		// rather than the field defaults 3 and 2.
		folderType = object.optInt("folderType");
		rootFolderType = object.optInt("rootFolderType");
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof CloudFolder) {
			CloudFolder compare = (CloudFolder) o;
			// The argument's id is dereferenced, so comparing against a folder with a null id
			// throws NullPointerException.
			return compare.id.equals(id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return getJSONObject().toString();
	}
	
	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("id", id);
			object.put("pid", pid);
			object.put("folderName", folderName);
			object.put("ownnerID", ownnerID);
			object.put("ownnerType", ownnerType);
			object.put("ownnerClass", ownnerClass);
			object.put("createTime", createTime);
			object.put("folderType", folderType);
			object.put("rootFolderType", rootFolderType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
