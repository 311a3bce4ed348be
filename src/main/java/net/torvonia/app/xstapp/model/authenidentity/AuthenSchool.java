/*
 * Holds one school binding of a user. It is built from a JSON object and written back to JSON text
 * by toString under the same seven keys, so toString output fed to the JSON constructor rebuilds
 * an equal object. Equality and hashing depend only on school_id and usertype, joined into one
 * string.
 */
package net.torvonia.app.xstapp.model.authenidentity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenSchool implements Serializable {

	public String user_id;
	public String school_id;
	public String school_name;
	public String usertype;
	public String name; // 名称
	public String customerId; // 客户编号
	public String isconfirm; // 是否已验证
	
	public AuthenSchool() {
		super();
	}
		
	/**
	 * optString gives an empty string for absent keys, so no field is null after this constructor.
	 */
	public AuthenSchool(JSONObject object) {
		user_id = object.optString("user_id");
		school_id = object.optString("school_id");
		school_name = object.optString("school_name");
		name = object.optString("name");
		customerId = object.optString("customerId");
		isconfirm = object.optString("isconfirm");
		usertype = object.optString("usertype");
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AuthenSchool)) {
			return false;
		}
		AuthenSchool another = (AuthenSchool) o;
		// hashCode hashes the same joined string, so objects that compare equal also hash alike,
		// which sets and maps rely on.
		return (another.school_id + another.usertype).equals(school_id + usertype);

	}

	@Override
	public int hashCode() {
		return (school_id + usertype).hashCode();
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("user_id", user_id);
			object.put("school_id", school_id);
			object.put("school_name", school_name);
			object.put("usertype", usertype);
			object.put("name", name);
			object.put("customerId", customerId);
			object.put("isconfirm", isconfirm);
		} catch (JSONException e) {
			// The failure is only printed, and whatever keys were already put are still returned.
			e.printStackTrace();
		}
		return object.toString();
	}

}
