/*
 * Holds a school's id and name with its this-week and next-week texts, read from JSON, where
 * missing keys give empty strings.
 */
package net.torvonia.app.xstapp.model.caipu;

import org.json.JSONObject;

public class Caipu {

	public String schoolID;
	public String schoolName;
	public String thisWeek;
	public String nextWeek;
	
	public Caipu(){
		
	}
	
	public Caipu(JSONObject object){
		schoolID = object.optString("schoolID");
		schoolName = object.optString("schoolName");
		thisWeek = object.optString("thisWeek");
		nextWeek = object.optString("nextWeek");
	}

}
