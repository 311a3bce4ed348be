/*
 * Holds one student in a homework ranking; identity rests on user_Id alone, and toString writes
 * seven fields as JSON.
 */
package net.torvonia.app.xstapp.model.homework;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TopStudent implements Serializable {

	public String studentName;
	public String studentId;
	/**
	 * user Id
	 */
	public String user_Id;
	public String finishTime;
	public String finishTimeTimestamp;
	public String praiseNum;
	public String hasPraise;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TopStudent))
			return false;
		TopStudent ts = (TopStudent) o;
		// Two students with the same user_Id are equal whatever their other fields; two null ids
		// are equal too.
		return ts.user_Id == null ? this.user_Id == null : ts.user_Id.equals(this.user_Id);
	}
	@Override
	public int hashCode() {
		// Hashes the same field equals compares, so equal students share a hash; a null id hashes
		// to 0.
		return user_Id == null ? 0 : user_Id.hashCode();
	}
	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Null fields are dropped from the output by put, so an unset hasPraise is absent
			// rather than "null".
			jsonObject.put("studentId", this.studentId);
			jsonObject.put("user_Id", this.user_Id);
			jsonObject.put("studentName", this.studentName);
			jsonObject.put("finishTime", this.finishTime);
			jsonObject.put("finishTimeTimestamp", this.finishTimeTimestamp);
			jsonObject.put("praiseNum", this.praiseNum);
			jsonObject.put("hasPraise", this.hasPraise);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
}
