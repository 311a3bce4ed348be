/*
 * Holds homework a teacher assigns and moves it between JSON and fields. The constructor reads
 * plain keys with optString, parses classes with Gson and files with org.json into HomeworkFile
 * objects. toString writes the fields back, with files as the text of an array of JSON strings and
 * classes as Gson output.
 */
package net.torvonia.app.xstapp.model.homework;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 老师布置作业
 *布置作业详细 bean
 */
public class HomeworkDayForTeacher implements Serializable{
	public String workId;
	public String schoolId;

	public String teacherId;

	public String teacherUserId;

	public String content;

	public String date;// time.

	public String subjectId;

	public String subjectName;
	/**
	 * Written by toString but never read by the JSON constructor, so it stays null unless set
	 * directly.
	 */
	public String dateTimestamp;

	public ArrayList<HomeworkFile> files;

	public ArrayList<PublishHomeworkClass> classes;

	public HomeworkDayForTeacher() {

	}

	public HomeworkDayForTeacher(JSONObject jObj) {
		this.workId = jObj.optString("workId");
		this.schoolId = jObj.optString("schoolId");
		this.teacherId = jObj.optString("teacherId");
		this.teacherUserId = jObj.optString("teacherUserId");
		this.content = jObj.optString("content");
		this.date = jObj.optString("date");
		this.subjectId = jObj.optString("subjectId");
		this.subjectName = jObj.optString("subjectName");
		Gson mJson = new Gson();
		// A missing "classes" key gives "", for which Gson returns null, leaving classes null
		// rather than empty.
		this.classes = mJson.fromJson(jObj.optString("classes"),
				new TypeToken<ArrayList<PublishHomeworkClass>>() {
				}.getType());
		try {
			// files is created only after the array text parses; if "files" is absent, new
			// JSONArray("") throws and files stays null.
			JSONArray fs = new JSONArray(jObj.optString("files"));
			this.files = new ArrayList<>();
			for (int i = 0; i < fs.length(); i++) {
				// Each element is taken as text and reparsed; a non-object element throws, ending
				// the loop with only the files read before it.
				JSONObject t = new JSONObject(fs.optString(i));
				HomeworkFile file = new HomeworkFile(t);
				this.files.add(file);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("workId", this.workId);

			jObj.put("schoolId", this.schoolId);

			jObj.put("teacherId", this.teacherId);

			jObj.put("teacherUserId", this.teacherUserId);

			jObj.put("content", this.content);

			jObj.put("date", this.date);

			jObj.put("dateTimestamp", this.dateTimestamp);

			jObj.put("subjectId", this.subjectId);

			jObj.put("subjectName", this.subjectName);

			JSONArray fileA = new JSONArray();
			if (this.files != null) {
				for (HomeworkFile file : files) {
					// Each file goes in as a JSON string, so the array reads like
					// ["{\"fileId\":...}"] rather than nested objects.
					fileA.put(file.toString());
				}
			}
			jObj.put("files", fileA.toString());
			JSONArray classesA = new JSONArray();
			if (this.classes != null) {
				for (PublishHomeworkClass phc : classes) {
					classesA.put(phc.toString());
				}
			}
			// Gson writes each class with its field names classId and className; a null list is
			// written as the text "null".
			jObj.put("classes", new Gson().toJson(this.classes));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}
}
