/*
 * An Android screen that gathers the settings for one score-entry session (subject, class, test
 * type, term, school year, maximum score and test date) into an XSTTestSession, saves it and opens
 * ScoreInputActivity with its id. loadClasses parses the user info JSON, keeps only classes of the
 * school given by the "schoolid" extra and groups them by subject; refreshClassGrid shows the
 * chosen subject's classes in a grid where checking one clears the others. Spinner and dialog
 * callbacks write straight into the shared testSession, and the done button checks it before
 * saving. Test types are rebuilt in onStart, so types added on ScoreTypeListActivity appear on
 * return.
 */
package net.torvonia.app.xstapp.interactive.scoreinput;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ClassAddTeacherActivity;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.XSTTestSession;
import net.torvonia.app.xstapp.model.homework.Local_HomeworkClass;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One instance serves as date listener, click listener for the subject, date and join views, and
 * item-selected listener for every spinner, with each callback telling sources apart by view id.
 */
public class ScoreSettingActivity extends CenterTitleActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Subject id to the classes of the current school that the user teaches in that subject;
     * filled by loadClasses.
     */
    private HashMap<Integer, ArrayList<Local_HomeworkClass>> classesBySubject;
    GridView classGrid;
    /**
     * Subject id to subject name, filled alongside classesBySubject; its size decides whether the
     * no-class view is shown.
     */
    private HashMap<Integer, String> subjectNames;
    TextView subjectNameText;
    /**
     * The list object handed to the adapter; refreshClassGrid clears and refills it in place
     * rather than replacing it, so the adapter keeps seeing the current subject's classes.
     */
    ArrayList<Local_HomeworkClass> currentClasses = new ArrayList<>();
    private SharedPreferences subjectPrefs;
    /**
     * Subject whose classes are on screen; starts as the remembered value from subjectPrefs and is
     * settled by loadClasses.
     */
    private int selectedSubjectId;

    /**
     * View holder stored as the grid cell's tag so recycled cells skip findViewById.
     */
    private class ClassItemHolder {
        CompoundButton checkBox;
    }

    private class HomeworkClassAdapter extends BaseAdapter {
        private ArrayList<Local_HomeworkClass> classes;
        private Context context;

        public HomeworkClassAdapter(ArrayList<Local_HomeworkClass> classes, Context context) {
            this.classes = classes;
            this.context = context;
        }

        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public Object getItem(int i) {
            return classes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final Local_HomeworkClass item = classes.get(i);
            final ClassItemHolder holder;
            if (view == null) {
                holder = new ClassItemHolder();
                view = View.inflate(context, R.layout.item_homework_class, null);
                holder.checkBox = (CompoundButton) view.findViewById(R.id.homework_class);
                view.setTag(holder);
            } else {
                holder = (ClassItemHolder) view.getTag();
            }

            // The old listener is removed before setChecked, so binding a recycled cell does not
            // fire the previous item's listener and change that item's state.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.isChecked);
            holder.checkBox.setText(item.className);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // only one class can be checked at a time
                    if (b) {
                        // Checking a class clears every class in the list first, then marks this
                        // one; unchecking just clears this one, which can leave nothing checked.
                        for (Local_HomeworkClass c : classes) {
                            c.isChecked = false;
                        }
                    }
                    item.isChecked = b;
                    // Redraws the other cells so their check boxes match the cleared flags.
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        @NonNull
        public  Local_HomeworkClass getCheckedClass() {
            for (Local_HomeworkClass lhc : classes) {
                if (lhc.isChecked) {
                    return lhc;
                }
            }

            return null;
        }
    }

    private class TestType {
        String name = "";
        boolean selected = false;
        boolean editable = false;

        public TestType(String name) {
            this.name = name;

        }

        @Override
        public String toString() {
            // ArrayAdapter draws each entry from toString, so the spinner shows the type name.
            return name;
        }
    }

    /**
     * An entry of the maximum-score spinner; the no-argument form is the "请选择" placeholder with
     * score 0, and a given score such as 120 gets the label "120分".
     */
    private class ScoreOption {
        int score = 0;
        String label = "请选择";
        public ScoreOption() {
        }

        public ScoreOption(int scoreval) {
            score = scoreval;
            label = String.format("%d分", score);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Deprecated
    public static void start(int type, String classes, Activity context) {
        Intent intent = new Intent(context, ScoreSettingActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("info", classes);
        context.startActivity(intent);
    }

    private XSTTestSession testSession;
    private Spinner scoreSpinner;
    private Spinner testTypeSpinner;

    private ArrayAdapter<TestType> testTypeAdapter;
    private List<TestType> testTypes = new ArrayList<>();
    private List<ScoreOption> scoreOptions = new ArrayList<>();
    private ArrayAdapter<String> timeAdapter;
    private ArrayAdapter<String> yearAdapter;
    private boolean loaded = true;
    private int pendingIndex = 0;
    private TestType selectedTestType;

    HomeworkClassAdapter classAdapter;


    private String schoolId;
    private String schoolName;
    private SharedPreferences scorePrefs;
    private ArrayAdapter<ScoreOption> scoreAdapter;
    View noClassView;
    View scoreInputLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_setting);
        schoolName = getIntent().getStringExtra("schoolname");
        schoolId = getIntent().getStringExtra("schoolid");
        // Holds the last accepted maximum score under "maxscore", written by the done handler and
        // read below to restore the spinner.
        scorePrefs = getSharedPreferences("scoreinput", MODE_PRIVATE);
        testSession = new XSTTestSession();
        setupToolbar();
        setToolbarTitle("信息确认");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        subjectPrefs = getSharedPreferences("select_project", MODE_PRIVATE);
        // 0 when no subject was remembered; loadClasses then picks the first subject it meets.
        selectedSubjectId = subjectPrefs.getInt("score_lastSelectSubject", 0);
        schoolId = getIntent().getStringExtra("schoolid");
        findViewById(R.id.layout_subject_name).setOnClickListener(this);
        subjectNameText = (TextView) findViewById(R.id.subject_name);
        ((ImageView)findViewById(R.id.subjectarrow)).setColorFilter(getResources().getColor(R.color.colorAccent));

        classGrid = (GridView) findViewById(R.id.grideview_class);
        noClassView = findViewById(R.id.no_class_root);
        scoreInputLayout = findViewById(R.id.scoreinput_layout);
        findViewById(R.id.join).setOnClickListener(this);
        // Runs after schoolId and the grid, placeholder and layout views are read, because
        // loadClasses filters by schoolId and toggles those views.
        loadClasses();
        testTypeSpinner = (Spinner) findViewById(R.id.spinner_testtype);
        // The adapter wraps the testTypes list itself, so loadTestTypes refills that list and
        // notifies instead of creating a new adapter.
        testTypeAdapter = new ArrayAdapter<TestType>(this, R.layout.spinner_item, R.id.textView, testTypes);
        testTypeSpinner.setAdapter(testTypeAdapter);

        testTypeSpinner.setOnItemSelectedListener(this);

        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        Spinner timeSpinner = (Spinner) findViewById(R.id.spinner_time);
        timeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.textView, getResources().getStringArray(R.array.def_scoretime));
        timeSpinner.setAdapter(timeAdapter);
        timeSpinner.setOnItemSelectedListener(this);

        // Calendar months are zero-based, so this picks the second time entry in January, February
        // and September to December, and leaves the first entry selected from March to August.
        if (month < 2 || month >= 8) {
            timeSpinner.setSelection(1);
        }

        Spinner termSpinner = (Spinner) findViewById(R.id.spinner_year);
        List<String> items = new ArrayList<String>();
        int year = calendar.get(Calendar.YEAR);
        // Offers previous, current and next year; index 1 preselects the current year.
        items.add((year - 1) + "学年");
        items.add((year) + "学年");
        items.add((year + 1) + "学年");
        yearAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.textView, items);
        termSpinner.setAdapter(yearAdapter);
        termSpinner.setOnItemSelectedListener(this);
        termSpinner.setSelection(1);

        scoreSpinner = (Spinner) findViewById(R.id.score);
        scoreOptions.add(new ScoreOption());
        ScoreOption option = new ScoreOption();
        // The -39 score marks the "自定义" entry; onItemSelected opens the custom score dialog for it
        // instead of taking it as a score.
        option.score = -39;
        option.label = "自定义";
        scoreOptions.add(option);
        scoreOptions.add(new ScoreOption(100));
        scoreOptions.add(new ScoreOption(120));
        scoreOptions.add(new ScoreOption(150));
        scoreSpinner.setOnItemSelectedListener(this);
        scoreAdapter = new ArrayAdapter<ScoreOption>(this, R.layout.spinner_item, R.id.textView, scoreOptions);
        scoreSpinner.setAdapter(scoreAdapter);


        // -1 means no score was ever saved. A saved score that matches no fixed option, say 90, is
        // appended as a new "90分" entry so it can be selected; the session's maxScore is set
        // directly from it.
        int oldScore = scorePrefs.getInt("maxscore", -1);
        if (oldScore != -1) {
            ScoreOption oldOption = null;
            for (ScoreOption o : scoreOptions) {
                if (o.score == oldScore) {
                    oldOption = o;
                    break;
                }
            }

            if (oldOption == null) {
                oldOption = new ScoreOption(oldScore);
                scoreOptions.add(oldOption);
                scoreAdapter.notifyDataSetChanged();
            }
            testSession.maxScore = oldOption.score;
            scoreSpinner.setSelection(scoreOptions.indexOf(oldOption));

            //test type
            testTypeSpinner.setSelection(1);
        }

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Local_HomeworkClass lhc = classAdapter.getCheckedClass();
                // Checks run in this order and stop at the first failure with a toast: a test type
                // exists, maxScore is at least 1 (the placeholder gives 0), a class is checked,
                // and a test date is set.
                if (testTypes.size() < 1) {
                    Toast.makeText(ScoreSettingActivity.this, "请选择考试类型", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (testSession.maxScore < 1) {
                    Toast.makeText(ScoreSettingActivity.this, "请选择总分", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (lhc == null) {
                    Toast.makeText(ScoreSettingActivity.this, "请选择班级", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (testSession.testDate == 0) {
                    Toast.makeText(ScoreSettingActivity.this, "请选择考试日期", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The score is stored only after it passed the checks, so the restore step in
                // onCreate only ever finds scores of 1 or more.
                scorePrefs.edit().putInt("maxscore", testSession.maxScore).commit();

                // These assignments override whatever was copied from the "info" JSON, taking
                // class, school and teacher from the checked class and subject from the popup
                // choice. parseInt throws NumberFormatException if teacherid is not a number.
                testSession.classId = lhc.classId;
                testSession.className = lhc.className;
                testSession.schoolId = lhc.schoolId;
                testSession.schoolName = lhc.schoolName;
                testSession.teacherId = Integer.parseInt(lhc.teacherid);
                testSession.subjectId = selectedSubjectId;
                testSession.subjectName = subjectNames.get(selectedSubjectId);
                // The session is saved before its id is handed to ScoreInputActivity; this screen
                // then finishes, so back does not return here.
                testSession.save();
                Timber.d("maxscore:%d", testSession.maxScore);

                ScoreInputActivity.start(testSession.getId(), ScoreSettingActivity.this);
                finish();
            }
        });

        findViewById(R.id.addtesttype).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On return onStart runs loadTestTypes again, which picks up the types managed
                // there.
                Intent intent = new Intent(ScoreSettingActivity.this, ScoreTypeListActivity.class);
                startActivity(intent);
            }
        });

        //get info from intent
        testSession.scoreType = getIntent().getIntExtra("type", 3);
        try {
            // getString and getInt throw on a missing key, and a missing "info" extra also fails
            // here; the catch logs it and keeps the fields copied so far.
            JSONObject job = new JSONObject(getIntent().getStringExtra("info"));
            String subname = job.optString("subjectName");

            String typeName = subname + "(总分)";
            if (testSession.scoreType == 2) {
                typeName = subname + "(听力)";
            } else if (testSession.scoreType == 1) {
                typeName = subname + "(笔试)";
            } else  if (testSession.scoreType == 4) {
                typeName = subname + "(听力+笔试)";
            }


            testSession.schoolName = job.getString("schoolName");
            testSession.className = job.getString("className");
            testSession.subjectName = job.getString("subjectName");
            testSession.classId = job.getInt("classId");
            testSession.schoolId = job.getInt("schoolId");
            testSession.subjectId = job.getInt("subjectId");
            testSession.sysSubjectId = job.getInt("sysSubjectId");
            testSession.teacherId = job.getInt("teacherId");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        findViewById(R.id.layout_scoredate).setOnClickListener(this);
        // The date starts as now, so a session always has a test date unless the picker changes
        // it.
        testSession.testDate = System.currentTimeMillis();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

        ((TextView)findViewById(R.id.tv_scoredate)).setText(fmt.format(new Date()));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scorehistory, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();


        // Runs on every return to the screen, not just on creation, so the type list reflects
        // changes made elsewhere.
        loadTestTypes();
    }

    void showSubjectMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        Menu menu = popupMenu.getMenu();
        // One menu item per subject of the current school, with the subject id as item id so the
        // click handler can read it back.
        for (int subid : classesBySubject.keySet()) {
            menu.add(1, subid, 1, subjectNames.get(subid));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                selectedSubjectId = item.getItemId();
                // apply writes the choice in the background; loadClasses reads it on the next
                // creation of this screen.
                subjectPrefs.edit().putInt("score_lastSelectSubject", selectedSubjectId).apply();
                refreshClassGrid();
                return false;
            }
        });
        popupMenu.show();
    }

    private void loadClasses() {

        // The user info JSON is parsed on each call; with no teaching classes the method returns
        // at once and leaves the maps and views as they were.
        CurrentInfo currentInfo = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {}.getType());

        if (currentInfo == null || currentInfo.teachClass == null || currentInfo.teachClass.size() == 0) {
            return;
        }

        // The maps are cleared rather than replaced, so a repeat call rebuilds them from scratch.
        if (classesBySubject == null) {
            classesBySubject = new HashMap<>();
        } else {
            classesBySubject.clear();
        }

        if (subjectNames == null) {
            subjectNames = new HashMap<>();
        } else {
            subjectNames.clear();
        }


        // Example: remembered subject 5 with subjects met in the order 3 then 5; 3 is taken first
        // because the selection is 0, then 5 replaces it because it matches. If 5 is not met, 3
        // stays.
        int rememberedSubjectId = selectedSubjectId;
        selectedSubjectId = 0;
        for (CurrentInfo_TeachClassInfo classinfo : currentInfo.teachClass) {
            // schoolId is the extra's string, so the class's numeric school id is converted before
            // comparing; classes with an empty class or subject name are left out.
            if (!schoolId.equals(String.valueOf(classinfo.schoolId)) || TextUtils.isEmpty(classinfo.className) || TextUtils.isEmpty(classinfo.subjectName)) {
                continue;
            }

            subjectNames.put(classinfo.subjectId, classinfo.subjectName);

            Local_HomeworkClass lhc = new Local_HomeworkClass();
            lhc.classId = classinfo.classId;
            lhc.teacherid = classinfo.teacherId;
            lhc.className = classinfo.className;
            lhc.schoolId = classinfo.schoolId;
            lhc.schoolName = classinfo.schoolName;
            if (classesBySubject.containsKey(classinfo.subjectId) == false) {
                // The remembered subject is used if this school has it; otherwise the first
                // subject met becomes the default.
                if (selectedSubjectId == 0 || classinfo.subjectId == rememberedSubjectId) {
                    selectedSubjectId = classinfo.subjectId;
                }

                ArrayList<Local_HomeworkClass> cls = new ArrayList<>();
                cls.add(lhc);
                classesBySubject.put(classinfo.subjectId, cls);
            } else {
                ArrayList<Local_HomeworkClass> cls = classesBySubject.get(classinfo.subjectId);
                // contains relies on Local_HomeworkClass.equals to decide whether a class is
                // already listed.
                if (!cls.contains(lhc)) {
                    cls.add(lhc);
                }
            }
        }

        // Asks the framework to rebuild the action bar menu after the class data changed.
        invalidateOptionsMenu();

        if (subjectNames.size() == 0) {
            noClassView.setVisibility(View.VISIBLE);
            scoreInputLayout.setVisibility(View.GONE);
        } else {
            refreshClassGrid();
            noClassView.setVisibility(View.GONE);
            scoreInputLayout.setVisibility(View.VISIBLE);
        }

    }

    private void refreshClassGrid() {
        // The grid reuses the same class objects stored in classesBySubject, so each class's
        // checked flag survives switching to another subject and back.
        subjectNameText.setText(subjectNames.get(selectedSubjectId));
        currentClasses.clear();
        ArrayList<Local_HomeworkClass> classes = classesBySubject.get(selectedSubjectId);
        if (classes != null) {
            currentClasses.addAll(classes);
        }

        if (classAdapter == null) {
            classAdapter = new HomeworkClassAdapter(currentClasses, this);
            classGrid.setAdapter(classAdapter);
        } else {
            classAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_scoredate) {
            // The picker always opens at today, not at a date picked earlier.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);
            DatePickerDialog pickerDialog = new DatePickerDialog(this, R.style.AlertDialogCustom, this, year, month, day);
            pickerDialog.show();
        } else if (view.getId() == R.id.layout_subject_name) {
            showSubjectMenu(view);
        } else if (view.getId() == R.id.join) {
            // Leaves this screen for ClassAddTeacherActivity and finishes it.
            startActivity(new Intent(ScoreSettingActivity.this, ClassAddTeacherActivity.class));
            finish();
        }

    }

    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
        // Year, zero-based month and day replace today's date while the current time of day stays,
        // so testDate is the picked day at the time of picking.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, i);
        calendar.set(Calendar.MONTH, i1);
        calendar.set(Calendar.DATE, i2);
        testSession.testDate = calendar.getTimeInMillis();

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

        ((TextView)findViewById(R.id.tv_scoredate)).setText(fmt.format(calendar.getTime()));
    }


    private void loadTestTypes() {
        // Rebuilt in order: the default types from resources first, then the per-user stored JSON
        // array under "_scoretype_list" plus the user id, skipping names already present.
        testTypes.clear();
        String[] types = getResources().getStringArray(R.array.def_scoretype);
        List<String> type_list = new ArrayList<>(Arrays.asList(types));

        try {
            String testType_array = XSTApp.instance.getPrefs().getString("_scoretype_list" + XSTApp.instance.getCurrentUserId(), "[]");
            JSONArray listArray = new JSONArray(testType_array);
            for (int i = 0; i < listArray.length(); i++) {
                String curtype = listArray.getString(i);
                if (!type_list.contains(curtype)) {
                    type_list.add(curtype);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }


        for (String str : type_list) {
            testTypes.add(new TestType(str));
        }
        testTypeAdapter.notifyDataSetChanged();
    }


    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Timber.d("onItemSelected:%d", position);
        if (parent.getId() == R.id.spinner_testtype) {
            selectTestType(testTypes.get(position));
        } else if (parent.getId() == R.id.spinner_time) {
            // The time spinner's zero-based position is stored as the term.
            testSession.term = position;
        } else if (parent.getId() == R.id.spinner_term) {
            testSession.term = position + 1;
        } else if (parent.getId() == R.id.score) {
            ScoreOption option = scoreOptions.get(position);
            // The placeholder passes 0 through to maxScore, which the done check rejects.
            if (option.score == -39) {
                showCustomScoreDialog();
            } else {
                testSession.maxScore = option.score;
            }

        } else if (parent.getId() == R.id.spinner_year) {
            String sel = (String) parent.getItemAtPosition(position);
            // Keeps the four-digit year and drops the "学年" suffix of the spinner entry.
            testSession.testYear = sel.substring(0, 4);
        }
    }

    private void showCustomScoreDialog() {
       View v = LayoutInflater.from(this).inflate(R.layout.dialog_maxscoreinput, null);
       final EditText input = (EditText) v.findViewById(R.id.input);
       AlertDialog.Builder builder = CommonUtils.createConfirmBuilder(this, "确定", "取消", new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                try {
                    // A whole number from 1 to 999, say 85, is added as a new "85分" entry,
                    // selected and stored as maxScore. Numbers outside that range change nothing
                    // and show no message. Text that is not a number throws and shows the
                    // "请输入正确的分数" toast.
                    int score = Integer.parseInt(input.getText().toString());
                    if (score > 0 && score < 1000) {
                        ScoreOption option = new ScoreOption(score);
                        // The entry is appended without looking for an existing option with the
                        // same score.
                        scoreOptions.add(option);
                        scoreAdapter.notifyDataSetChanged();
                        scoreSpinner.setSelection(scoreOptions.indexOf(option));
                        testSession.maxScore = score;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(ScoreSettingActivity.this, "请输入正确的分数", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }
        });

        builder.setView(v);
        builder.setTitle("自定义");
        AlertDialog alertDialog = builder.create();
        // Opens the soft keyboard together with the dialog so the score can be typed at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    private void selectTestType(TestType type) {
        selectedTestType = type;
        testSession.testTypeName = type.name;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        if (item.getItemId() == R.id.action_history) {
            // After opening the history screen, the item still falls through to the superclass
            // handler.
            startActivity(new Intent(this, ScoreInputHistoryActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }
}
