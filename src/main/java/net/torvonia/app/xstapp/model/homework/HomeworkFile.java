/*
 * Holds one homework file and converts it to and from JSON. The constructor reads ten keys,
 * defaulting each absent one to "". toString returns the JSON text, while getJSONObject returns
 * the object itself, so a caller can nest it as an object rather than as a string. Both write the
 * same nine keys, without workId.
 */
package net.torvonia.app.xstapp.model.homework;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 作业的所有文件
 */
public class HomeworkFile implements Serializable {
	public String fileId;
	public String workId;
	public String fileType;
	public String fileName;
	public String fileUrl;
	public String fileContent;
	public String wordNum;
	public String state;
	public String inTime;
	public String readTimes;
	public HomeworkFile() {

	}

	/**
	 * The "" fallback applies only to absent keys; a key holding JSON null still yields the text
	 * "null".
	 */
	public HomeworkFile(JSONObject jObj) {
		this.fileId = jObj.optString("fileId","");
		this.workId = jObj.optString("workId","");
		this.fileType = jObj.optString("fileType","");
		this.fileName = jObj.optString("fileName","");
		this.fileUrl = jObj.optString("fileUrl","");
		this.fileContent = jObj.optString("fileContent","");
		this.wordNum = jObj.optString("wordNum","");
		this.state = jObj.optString("state","");
		this.inTime = jObj.optString("inTime","");
		this.readTimes = jObj.optString("readTimes","");
	}

	/**
	 * workId is not written; a file rebuilt from this text has workId "".
	 */
	@Override
	public String toString() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("fileId", this.fileId);
			jObj.put("fileType", this.fileType);
			jObj.put("fileName", this.fileName);
			jObj.put("fileUrl", this.fileUrl);
			jObj.put("fileContent", this.fileContent);
			jObj.put("wordNum", this.wordNum);
			jObj.put("state", this.state);
			jObj.put("inTime", this.inTime);
			jObj.put("readTimes", this.readTimes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}

	/**
	 * Builds the same keys as toString but hands back the JSONObject, letting callers put it into
	 * a JSONArray as an object.
	 */
	public JSONObject getJSONObject() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("fileId", this.fileId);
			jObj.put("fileType", this.fileType);
			jObj.put("fileName", this.fileName);
			jObj.put("fileUrl", this.fileUrl);
			jObj.put("fileContent", this.fileContent);
			jObj.put("wordNum", this.wordNum);
			jObj.put("state", this.state);
			jObj.put("inTime", this.inTime);
			jObj.put("readTimes", this.readTimes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}
}
