/*
 * Holds one homework item shown to a student, with its files. toString writes each scalar field as
 * text and the files as an array of JSON strings, so the result carries every key even when fields
 * are unset.
 */
package net.torvonia.app.xstapp.model.homework;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生端作业展示的作业的bean
 */
public class HomeworkSubject implements Serializable {
	public String workId;
	public String schoolId;
	public String teacherId;
	public String teacherUserId;
	public String teacherName;
	public String subjectId;
	public String subjectName;
	public String content;
	public String date;// start time.
	public String state;
	public String inTime;
	public String finishTime;
	public ArrayList<HomeworkFile> fileList;

	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Prefixing "" turns a null field into the text "null", so unlike put with null the
			// key is kept; a null workId is written as "workId":"null".
			jsonObject.put("workId", "" + this.workId);
			jsonObject.put("schoolId", "" + this.schoolId);
			jsonObject.put("teacherId", "" + this.teacherId);
			jsonObject.put("teacherUserId", "" + this.teacherUserId);
			jsonObject.put("teacherName", "" + this.teacherName);
			jsonObject.put("subjectId", "" + this.subjectId);
			jsonObject.put("subjectName", "" + this.subjectName);
			jsonObject.put("content", "" + this.content);
			jsonObject.put("date", "" + this.date);
			jsonObject.put("state", "" + this.state);
			jsonObject.put("inTime", "" + this.inTime);
			jsonObject.put("finishTime", "" +this.finishTime);
			JSONArray fileArray = new JSONArray();
			// A null fileList is written as an empty array [] rather than being left out.
			if (this.fileList != null) {
				for (HomeworkFile file : this.fileList){
					// Each file is added as its JSON text, so an element reads as a string like
					// "{\"fileId\":\"7\"}" and needs a second parse.
					fileArray.put(file.toString());
				}
			}
			jsonObject.put("fileList", fileArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
}
