/*
 * Sets up the English read-and-recite screen: a toolbar with an up arrow, two buttons that share
 * one ReciteClickListener, and a spinner of repeat counts.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.BaseActivity;
import net.torvonia.app.xstapp.model.homework.FileItem;

public class EnglishReciteActivity extends BaseActivity{
	ArrayList<FileItem> files = new ArrayList<FileItem>();
	/**
	 * Spinner position p stands for p + 1 repetitions, so position 0 is "1次" and position 8 is
	 * "9次".
	 */
	private static final String[] countOptions = {"1次", "2次", "3次", 
		"4次", "5次", "6次", "7次", "8次", "9次"};
	Spinner countSpinner;
	Button startRecordButton;
	Button insertFileButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_english_readandrecite);
		setupToolbar();
		setToolbarTitle("英语读背");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		initViews();
	}
	
	/** 初始化View */
	private void initViews() {
		startRecordButton = (Button) findViewById(R.id.start_record);
		insertFileButton = (Button) findViewById(R.id.insert_file);
		
		// clickListener is a field initializer, so it runs at construction, before onCreate. Both
		// buttons therefore get the same listener object.
		startRecordButton.setOnClickListener(clickListener);
		insertFileButton.setOnClickListener(clickListener);
		
		countSpinner = (Spinner) findViewById(R.id.spinner_count);
		ArrayAdapter<String> countAdapter  = new ArrayAdapter<String>(this, 
      	      android.R.layout.simple_spinner_item, countOptions);
		countSpinner.setAdapter(countAdapter);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/** 按键事件 */
	View.OnClickListener clickListener = new ReciteClickListener(this);
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
