/*
 * Shows four spinners for choosing school, class, room and subject. setHomework then opens
 * SetHomeworkActivity with the subject name and id and lists of class ids and names as extras.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.BaseActivity;

/** 自定义学校，班级，学科 */
public class OwnerhomeworkStyleActivity extends BaseActivity{
	Spinner schoolSpinner, subjectSpinner, classSpinner, roomSpinner;
	String subjectName;
	String subjectId;
	private static final String[] schoolOptions = {"示例小学", "示例中学", 
		"示例高中", "示例大学"};
	private static final String[] subjectOptions = {"语文", "数学", "英语", 
		"历史", "政治", "生物", "物理", "音乐", "美术", "体育"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ownerhomework_style);
		setupToolbar();
		setToolbarTitle("自定义学校、班级、学科");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initViews();
	}
	
	private void initViews() {
		schoolSpinner = (Spinner) findViewById(R.id.spinner_school);
		subjectSpinner = (Spinner) findViewById(R.id.spinner_subject);
		classSpinner = (Spinner) findViewById(R.id.spinner_class);
		roomSpinner = (Spinner) findViewById(R.id.spinner_room);
		
		ArrayAdapter<String> schoolAdapter  = new ArrayAdapter<String>(this, 
		      android.R.layout.simple_spinner_item, schoolOptions);
		ArrayAdapter<String> subjectAdapter  = new ArrayAdapter<String>(this, 
			      android.R.layout.simple_spinner_item, subjectOptions);
		schoolSpinner.setAdapter(schoolAdapter);
		// The room, class and subject spinners all share the one adapter over subjectOptions. Only
		// the school spinner shows schoolOptions.
		roomSpinner.setAdapter(subjectAdapter);
		classSpinner.setAdapter(subjectAdapter);
		subjectSpinner.setAdapter(subjectAdapter);
	}

	
    public void setHomework(View v){
    	ArrayList<String> classIds = new ArrayList<String>();
    	ArrayList<String> classNames = new ArrayList<String>();

        
        Intent intent = new Intent(this, SetHomeworkActivity.class);
        intent.putExtra("subjectName", subjectName);
        // String concatenation turns a null subjectId into the text "null".
        intent.putExtra("subjectId", "" + subjectId);
        // ArrayList is Serializable, so these lists are stored through the Serializable overload
        // of putExtra.
        intent.putExtra("classIds", classIds);
        intent.putExtra("classNames", classNames);
        startActivity(intent);
        

    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
