/*
 * Holds one menu entry read from a JSON object, where missing keys become empty strings. isEditing
 * is local state that the JSON constructor leaves false. toString writes each field as name =
 * value with no separator between pairs.
 */
package net.torvonia.app.xstapp.model.caipu;

import org.json.JSONObject;

public class CaiPuWeek {
	public String cook_id, date, cook, user_id, school_id, intime;
	public boolean isEditing = false;

	public CaiPuWeek() {
		
	}
	
	public CaiPuWeek(JSONObject object) {
		cook_id = object.optString("cook_id");
		date = object.optString("date");
		cook = object.optString("cook");
		user_id = object.optString("user_id");
		school_id = object.optString("school_id");
		intime = object.optString("intime");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("cook_id = " + cook_id).append("date = " + date)
				.append("cook = " + cook).append("user_id = " + user_id)
				.append("school_id = " + school_id)
				.append("intime = " + intime);
		return builder.toString();
	}
}
