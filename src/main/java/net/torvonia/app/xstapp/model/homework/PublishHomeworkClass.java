/*
 * Holds a class a homework is published to, written as a JSON object of its id and name.
 */
package net.torvonia.app.xstapp.model.homework;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishHomeworkClass implements Serializable {

	public String classId;
	public String className;

	@Override
	public String toString() {
		// A null field is left out, since put with null removes the key.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("classId", this.classId);
			jObj.put("className", this.className);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}
}
