/*
 * Shows and manages one class's score list for a single test. The data comes from a local
 * XSTTestSession when one matches the intent extras; otherwise the list is fetched from the server
 * using the ids in the "json" extra. onCreate picks the source and the score type, and the type
 * sets the column labels and the formats that ScoreViewHolder uses. Tapping a header re-sorts the
 * shared studentScores list in place and refreshes ScoreAdapter. Saving posts a body built by
 * buildSaveJson and marks the local session saved. Sending builds recipients from each student's
 * parent contact, posts a score notice, stores it as a local XSTMessage and opens the notice list.
 */
package net.torvonia.app.xstapp.interactive.scoreinput;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.WapActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.messagelist.NoticeListActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTContactGroup;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.model.XSTStudentScore;
import net.torvonia.app.xstapp.model.XSTTestSession;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.ui.TipDialog;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ScoreListActivity extends CenterTitleActivity implements View.OnClickListener {
    
    /**
     * Rows shown by ScoreAdapter. Sorting reorders this list in place, and both saving and sending
     * iterate it in its current order.
     */
    private List<XSTStudentScore> studentScores;
    private RecyclerView recyclerView;
    private ScoreAdapter adapter;
    
    /**
     * Local record of the test. When it is null, the title, the ids and the analysis link come
     * from sessionJson instead.
     */
    private XSTTestSession testSession;
    /**
     * Parsed "json" intent extra. onCreate sets it to null once a local session is found, so a
     * non-null value means the screen is running from server data.
     */
    private JSONObject sessionJson;
    
    /**
     * Score type code that selects the labels and score-detail entries: 1, 2 and 3 give a single
     * score, and 4 adds a sub-score column. It stays 3 when there is no local session.
     */
    private int scoreType = 3;
    /**
     * Incremented by updateStats for each absent row. It is used in the entered count (size minus
     * absentCount) and in the average's divisor.
     */
    private int absentCount = 0;
    private float averageScore = 0;
    /**
     * Patterns passed to String.format with a float. For example, 85.5f gives "85.5分".
     * subScoreFormat is only set for type 4, the only type whose binding uses it.
     */
    private String scoreFormat;
    private String subScoreFormat;
    private String title;
    
    // Sort state
    private int sortColumn;
    /**
     * Flipped or reset by updateSortIndicator before each sort. The comparators read it while
     * Collections.sort runs.
     */
    private boolean sortAscending;
    /**
     * Maps a header layout id to its arrow icon. The keys must match the ids that onClick passes
     * to updateSortIndicator.
     */
    private HashMap<Integer, ImageView> sortIcons = new HashMap<>();
    /**
     * When checked, each recipient and the saved message carry the class group's smsType.
     * Otherwise they carry -1.
     */
    private CheckBox smsCheckBox;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_list);
        setupToolbar();
        setToolbarTitle("保存成绩单");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The session is first looked up by the "testid" extra (default -1). If the "json" extra
        // parses, the result is replaced by a lookup on that JSON's scoreId, so the JSON wins
        // whenever it is present and parseable. If parsing throws, the id lookup stands and
        // sessionJson stays null.
        testSession = XSTTestSession.findById(getIntent().getLongExtra("testid", -1));
        try {
            sessionJson = new JSONObject(getIntent().getStringExtra("json"));
            testSession = XSTTestSession.findByScoreId(sessionJson.optInt("scoreId"));
            if (testSession!=null) {
                // With a local match, the JSON is dropped so that every later branch uses
                // testSession, and loadScores is skipped.
                sessionJson=null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.list);
        smsCheckBox = (CheckBox) findViewById(R.id.sms);
        // A local session supplies its rows and stats right away. Otherwise the list starts empty
        // and loadScores fills it asynchronously.
        if (testSession != null) {
            scoreType = testSession.scoreType;
            studentScores = XSTStudentScore.findBySession(testSession.getId());
            updateStats();
        } else {
            studentScores = new ArrayList<>();
        }
        
        // The sub-score header is hidden by default and only shown again for type 4.
        findViewById(R.id.layout_subscore).setVisibility(View.GONE);
        
        if (scoreType == 1) {
            scoreFormat = "%.1f分";
        }
        if (scoreType == 2) {
            ((TextView) findViewById(R.id.label_score)).setText("听力");
            scoreFormat = "%.1f分";
        }
        if (scoreType == 4) {
            findViewById(R.id.layout_subscore).setVisibility(View.VISIBLE);
            scoreFormat = "%.1f分";
            subScoreFormat = "%.1f分";
        }
        if (scoreType == 3) {
            ((TextView) findViewById(R.id.label_score)).setText("总分");
            scoreFormat = "%.1f分";
        }
        
        // The adapter must be set before loadScores runs, because its callback calls
        // notifyDataSetChanged on it.
        adapter = new ScoreAdapter();
        recyclerView.setAdapter(adapter);
        
        // updateTitle reads testSession or sessionJson, so it has to run after the source has been
        // chosen.
        updateTitle();
        
        // All five header layouts route to onClick. Only the number, name, sub-score and score
        // layouts have a sort branch there.
        findViewById(R.id.layout_number).setOnClickListener(this);
        findViewById(R.id.layout_name).setOnClickListener(this);
        findViewById(R.id.layout_subscore).setOnClickListener(this);
        findViewById(R.id.layout_score).setOnClickListener(this);
        findViewById(R.id.layout_evaluate).setOnClickListener(this);
        
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveScores();
            }
        });
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showSendConfirm();
            }
        });
        
        findViewById(R.id.analysis).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(ScoreListActivity.this, WapActivity.class);
                // The analysis page takes scoreid, subjectid and classid either from the local
                // session (converted to strings) or from the same keys in sessionJson.
                if (testSession!=null)
                intent.putExtra("url",
                        String.format("http://score.schoolapp.example/default.aspx?type=thr&scoreid=%s&subjectid=%s&classid=%s&gettoken",
                                "" + testSession.scoreId, "" + testSession.subjectId, "" + testSession.classId)
                );
                else {
                    intent.putExtra("url",
                            String.format("http://score.schoolapp.example/default.aspx?type=thr&scoreid=%s&subjectid=%s&classid=%s&gettoken",
                                    sessionJson.optString("scoreId"), sessionJson.optString("subjectId"), sessionJson.optString("classId"))
                    );
                }
                startActivity(intent);
            }
        });
        
        // The evaluate layout has no entry here, which matches its lack of a sort branch.
        sortIcons.put(R.id.layout_number, (ImageView) findViewById(R.id.iv1));
        sortIcons.put(R.id.layout_name, (ImageView) findViewById(R.id.iv2));
        sortIcons.put(R.id.layout_subscore, (ImageView) findViewById(R.id.iv3));
        sortIcons.put(R.id.layout_score, (ImageView) findViewById(R.id.iv4));
        
        // Fetches from the server only when no local session matched.
        if (sessionJson != null) {
            loadScores();
        }
        
        // A saved session hides the save button and shows the bottom bar with send and analysis.
        // An unsaved session shows only the save button.
        if (testSession!=null  && testSession.isSave) {
            findViewById(R.id.done).setVisibility(View.GONE);
            findViewById(R.id.bottom).setVisibility(View.VISIBLE);
        }
        
        if (testSession!=null  && !testSession.isSave) {
            findViewById(R.id.done).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom).setVisibility(View.GONE);
        }
        
        // Without a local session, the bottom bar is shown but send and the SMS option are hidden,
        // leaving analysis as the only action.
        if (testSession==null) {
            findViewById(R.id.done).setVisibility(View.GONE);
            findViewById(R.id.bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.send).setVisibility(View.GONE);
            smsCheckBox.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds the header text as class name, a space, then subject and test type joined directly.
     * For example, "Class 3", "Math" and "Midterm" give "Class 3 MathMidterm". The result is
     * stored in title, which showSendConfirm and sendNotification reuse. In the JSON branch
     * scoreTime is 0.
     */
    private void updateTitle() {
        int scoreTime;
        String subject;
        String className;
        String testTypeName;

        if (testSession != null) {
            scoreTime = testSession.scoreTime;
            subject = testSession.subjectName;
            className = testSession.className;
            testTypeName = testSession.testTypeName;
        }else {
            scoreTime=0;
            subject = sessionJson.optString("subjectName");
            className = sessionJson.optString("className");
            testTypeName = sessionJson.optString("scoreTypeName");
        }

        if (scoreTime!=0) {
            title = String.format("%s %s%s", className, subject, testTypeName);
        } else {
            title = String.format("%s %s%s", className, subject, testTypeName);
        }
        
        ((TextView) findViewById(R.id.class_title)).setText(title);
    }
    
    /**
     * Sums score plus subScore over the non-absent rows, counting negative parts as 0, and divides
     * by the number of non-absent rows. For example, rows (80, 15), (70, -1) and one absent row
     * give total 165 over 2 rows, so the average is 82.5.
     */
    private void updateStats() {
        float total = 0;
        for (XSTStudentScore score : studentScores) {
            if (score.isAbsent) {
                absentCount++;
                continue;
            }
            float sub = score.subScore < 0 ? 0 : score.subScore;
            float main = score.score < 0 ? 0 : score.score;
            total = total + sub + main;
        }
        try {
            // The guard yields 0 instead of dividing by zero when the list is empty or every row
            // is absent.
            averageScore = (studentScores.size() - absentCount) > 0 ? total / (studentScores.size() - absentCount) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Html.fromHtml renders each count inside a coloured font tag. The entered count is the
        // list size minus absentCount.
        CharSequence dispCount = Html.fromHtml("已录入<font color=#ff9b34>" + (studentScores.size() - absentCount) + "</font>人");
        ((TextView) findViewById(R.id.tv_count)).setText(dispCount);
        dispCount = Html.fromHtml("缺考<font color=#ff9b34>" + (absentCount) + "</font>人");
        ((TextView) findViewById(R.id.tv_count2)).setText(dispCount);
        dispCount = Html.fromHtml("平均成绩<font color=#ff9b34>" + CommonUtils.formatNumber(averageScore) + "</font>分");
        ((TextView) findViewById(R.id.tv_avgscore)).setText(dispCount);
    }
    
    /**
     * Requests the scores by the scoreId, classId and subjectId in sessionJson. On success each
     * element of data.scores is appended to studentScores as an XSTStudentScore, then the list and
     * stats are refreshed. A failed request leaves the screen unchanged. A missing key throws
     * inside the loop, which keeps the rows already added but skips the refresh.
     */
    private void loadScores() {
        XSTApp.instance.getRequestManager().submitScore(sessionJson.optString("scoreId"), sessionJson.optString("classId"), sessionJson.optString("subjectId"), new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject responseBody, int code) {
                if (success) {
                    try {
                        JSONArray data = responseBody.getJSONObject("data").getJSONArray("scores");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject = data.getJSONObject(i);
                            XSTStudentScore studentScore = new XSTStudentScore();
                            studentScore.studentNumber = jsonObject.getString("studentNumber");
                            studentScore.score = jsonObject.getInt("score");
                            studentScore.isInput = true;
                            // A flag of 0 means absent, the same encoding buildStudentScoresJson
                            // writes.
                            studentScore.isAbsent = jsonObject.getInt("flag") == 0;
                            studentScore.studentName = jsonObject.getString("studentName");
                            studentScore.studentId = jsonObject.getInt("studentId");
                            studentScores.add(studentScore);
                        }
                        adapter.notifyDataSetChanged();
                        updateStats();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * Shows a loading dialog, reports the action and posts buildSaveJson's body. On success it
     * stores the server's id as scoreId and "times" as scoreTime, marks the session saved,
     * persists it and swaps the save button for the bottom bar. The save button is only visible
     * when testSession is non-null and unsaved.
     */
    private void saveScores() {
        final Dialog dialog = new LoadingDialog(ScoreListActivity.this);
        dialog.show();
        ActionTracker.report(ActionTracker.ActionType.发布成绩);
        XSTApp.instance.getRequestManager().submitFormBody(buildSaveJson(), new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject responseBody, int code) {
                dialog.dismiss();
                if (success) {
                    Toast.makeText(ScoreListActivity.this, "成绩保存成功", Toast.LENGTH_SHORT).show();
                    JSONObject scoreData = responseBody.optJSONObject("data");
                    testSession.isSave = true;
                    testSession.scoreId = scoreData.optInt("id");
                    testSession.scoreTime = scoreData.optInt("times");
                    testSession.save();
                    findViewById(R.id.done).setVisibility(View.GONE);
                    findViewById(R.id.bottom).setVisibility(View.VISIBLE);
                    updateTitle();
                } else {
                    Toast.makeText(ScoreListActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    /**
     * Resets every arrow to the down icon. Tapping the same column again flips the direction;
     * tapping a different one starts ascending, and since sortColumn starts at 0, the first tap is
     * always ascending. A descending column shows the up icon. mutate() keeps the colour filter on
     * this icon's drawable from affecting others that share its constant state.
     */
    private void updateSortIndicator(int id) {
        for (View view : sortIcons.values()) {
            ((ImageView) view).setImageResource(R.drawable.ic_arrow_gray_bottom);
        }
        if (sortColumn == id) {
            sortAscending = !sortAscending;
        } else {
            sortAscending = true;
        }
        sortColumn = id;
        if (!sortAscending) {
            sortIcons.get(id).setImageResource(R.drawable.ic_arrow_gray_top);
        }
        
        Drawable icon = sortIcons.get(id).getDrawable();
        if (icon != null) {
            icon.mutate();
            icon.setColorFilter(0xff00ff00, PorterDuff.Mode.SRC_ATOP);
        }
    }
    
    @Override
    public void onClick(View v) {
        // Each branch updates the indicator before sorting, so the comparator sees the new
        // direction. The number and name branches compare strings lexicographically, so "10" sorts
        // before "9".
        if (v.getId() == R.id.layout_number) {
            updateSortIndicator(v.getId());
            Collections.sort(studentScores, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareScores((XSTStudentScore) lhs, (XSTStudentScore) rhs);
                }
                
                public int compareScores(XSTStudentScore o1, XSTStudentScore o2) {
                    return o1.studentNumber.compareTo(o2.studentNumber) * (sortAscending ? 1 : -1);
                }
            });
            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.layout_name) {
            updateSortIndicator(v.getId());
            Collections.sort(studentScores, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareScores((XSTStudentScore) lhs, (XSTStudentScore) rhs);
                }
                
                public int compareScores(XSTStudentScore o1, XSTStudentScore o2) {
                    return o1.studentName.compareTo(o2.studentName) * (sortAscending ? 1 : -1);
                }
            });
            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.layout_subscore) {
            updateSortIndicator(v.getId());
            // Float differences are reduced to -1, 0 or 1 rather than cast to int, which would
            // turn 0.5 into 0. Multiplying by -1 reverses the order for descending.
            Collections.sort(studentScores, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareScores((XSTStudentScore) lhs, (XSTStudentScore) rhs);
                }
                
                public int compareScores(XSTStudentScore o1, XSTStudentScore o2) {
                    float diff = (o1.subScore - o2.subScore) * (sortAscending ? 1 : -1);
                    if (diff < 0) return -1;
                    if (diff > 0) return 1;
                    return 0;
                }
            });
            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.layout_score) {
            updateSortIndicator(v.getId());
            Collections.sort(studentScores, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareScores((XSTStudentScore) lhs, (XSTStudentScore) rhs);
                }
                
                public int compareScores(XSTStudentScore o1, XSTStudentScore o2) {
                    float diff = (o1.score - o2.score) * (sortAscending ? 1 : -1);
                    if (diff < 0) return -1;
                    if (diff > 0) return 1;
                    return 0;
                }
            });
            adapter.notifyDataSetChanged();
        } else {
            // Taps on any other view, including the evaluate header, do nothing.
            v.getId();
        }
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
    
    /**
     * Asks for confirmation, showing the title and the target class, and calls sendNotification
     * only on the positive button. The absent note uses the session's stored absentCount, not this
     * screen's counter.
     */
    private void showSendConfirm() {
        TipDialog.Builder builder = CommonUtils.createConfirmDialog(this, "发送", "取消", new CommonUtils.DialogCallback() {
            @Override public void onPositiveClick(DialogInterface dialog, int which) {
                sendNotification();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }
        });
        builder.setTitle("成绩通知");
        String message;
        if (testSession!=null) {
            message = title + "\n\n发送对象:" + testSession.className;
            if (testSession.absentCount != 0) {
                message += "(缺考" + testSession.absentCount + "人)";
            }
        }else {
            message = title + "\n\n发送对象:" + sessionJson.optString("className");
        }
        builder.setMessage(message);
        builder.show();
    }
    
    /**
     * Builds the send body with fromAccid, school_Id, toReces (one entry per parent contact) and
     * toAccids. Students with no parent contact are skipped, so the recipient count can be lower
     * than the row count.
     */
    private void sendNotification() {
        JSONObject jsonObject = new JSONObject();
        List<String> recivers = new ArrayList<>();
        int smsType=-1;
        try {
            jsonObject.put("fromAccid", XSTApp.instance.currentAccount);
            jsonObject.put("school_Id", XSTApp.instance.account);
            JSONArray recevicesJson = new JSONArray();
            JSONArray accidsJson = new JSONArray();
            List<XSTContact> contacts = new ArrayList<>();
            for (XSTStudentScore studentScore : studentScores) {
                XSTContact contact = XSTContact.findParentsByStudent("" + studentScore.studentId);
                if (contact != null) {
                    contacts.add(contact);
                }
            }

            // The SMS type comes from the class group of the first contact only. An empty contact
            // list or a missing group throws here, and the catch falls back to -1.
            try {
                XSTContact contact = contacts.get(0);
                XSTContactGroup contactGroup = XSTContactGroup.findContactGroup(contact.groupId, contact.schoolId, XSTContact.Type_ClassGroup);
                smsType = contactGroup.smsType;
            } catch (Exception e) {
                e.printStackTrace();
                smsType=-1;
            }
            Timber.d("smstype:"+smsType);

            for (XSTContact contact : contacts) {
                JSONObject object = new JSONObject();
                object.put("toAccid", contact.userId);
                object.put("toPhone", contact.phone);
                object.put("class_id", contact.groupId);
                object.put("type", "1");
                // numType carries the group's SMS type only when the checkbox is ticked, and -1
                // otherwise.
                if (smsCheckBox.isChecked()) {
                    object.put("numType", smsType);
                }else {
                    object.put("numType", -1);
                }
                recevicesJson.put(object);
                accidsJson.put(contact.userId);
                recivers.add(contact.userId);
            }
            // toReces is only added when at least one contact was found, but toAccids is always
            // present, possibly empty.
            if (recevicesJson.length() > 0) {
                jsonObject.put("toReces", recevicesJson);
            }
            jsonObject.put("toAccids", accidsJson);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        final int sendSmsType = smsType;
        // The id is the account plus "_" plus the current millis, for example "acc_12345". The
        // same value goes into messageJson and extJson and later becomes the saved message's uuid.
        String messageId = XSTApp.instance.currentAccount + "_" + System.currentTimeMillis();
        
        final JSONObject messageJson = new JSONObject();
        JSONObject extJson = new JSONObject();
        int classId, subjectId, scoreId;
        if (testSession != null) {
            classId = testSession.classId;
            subjectId = testSession.subjectId;
            scoreId = testSession.scoreId;
        } else {
            classId = sessionJson.optInt("classId");
            subjectId = sessionJson.optInt("subjectId");
            scoreId = sessionJson.optInt("scoreId");
        }
        try {
            messageJson.put("type", "score");
            messageJson.put("title", title);
            messageJson.put("msgId", messageId);
            messageJson.put("classid", classId);
            messageJson.put("subjectid", subjectId);
            messageJson.put("scoreid", scoreId);
            extJson.put("type", "score");
            extJson.put("msgId", messageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        final Dialog loadingDialog = CommonUtils.showLoading(this);
        Timber.d("jsonbody:%s", jsonObject.toString());
        // The SMS text is filled with the teacher's name and the session's subject and test type,
        // and is passed as the last argument of the send call.
        String smsMessage = String.format("%s老师已发布%s%s成绩[详情查看学事通APP]",
                XSTApp.instance.getName(),
                testSession.subjectName,
                testSession.testTypeName);
        ActionTracker.report(ActionTracker.ActionType.发送成绩通知);
        // On success, records the notice locally in the score message session. isReceive is set to
        // true first and to false later, so the saved value is false. The session's date and
        // preview text are updated and saved before its id is copied into the message.
        XSTApp.instance.getRequestManager().sendMessageWithObject(jsonObject, messageJson.toString(), "新通知", extJson.toString(), new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, final JSONObject responseBody, int code) {
                loadingDialog.dismiss();
                if (success) {
                    XSTMessage msg = new XSTMessage();
                    XSTMessageSession manualSession = XSTMessageSession.findScoreSession(true);
                    msg.fromUser = XSTApp.instance.currentAccount;
                    msg.messageText = messageJson.optString("title", "");
                    msg.isReceive = true;
                    msg.sessionType = manualSession.sessionType;
                    msg.date = System.currentTimeMillis();
                    msg.uuid = messageJson.optString("msgId", "");
                    if (smsCheckBox.isChecked()) {
                        msg.setSMSType(sendSmsType);
                    }else {
                        msg.setSMSType(-1);
                    }
                    
                    manualSession.date = msg.date;
                    manualSession.messageText = msg.messageText;
                    manualSession.save();
                    msg.xstSessionId = manualSession.getId();
                    msg.isReceive = false;
                    msg.putLong("testsession", testSession.getId());
                    msg.isSendReadNotification = true;
                    msg.setupMemberInfo(recivers);
                    // Reads the unregistered accounts from data.unregister, which is itself a JSON
                    // string. A parse failure skips this step but still saves the message.
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody.optString("data"));
                        JSONArray jsonArray = new JSONArray(jsonObject.optString("unregister"));
                        List<String> unregister = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            unregister.add(jsonArray.getString(i));
                        }
                        msg.setUnregisterAccount(unregister);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    msg.save();
                    // Closes this screen and opens the notice list for the session the message was
                    // filed under.
                    finish();
                    Intent i = new Intent(ScoreListActivity.this, NoticeListActivity.class);
                    i.putExtra("xstsession", manualSession.getId());
                    startActivity(i);
                } else {
                    Toast.makeText(ScoreListActivity.this, String.format("%s(%s)", getString(R.string.send_failed), message), Toast.LENGTH_SHORT).show();
                }
            }
        }, smsMessage);
    }
    
    /**
     * Reads only from testSession, so it needs a local session. term is sent one higher than
     * stored: 0 is sent as 1. Returns null if a put throws JSONException.
     */
    private String buildSaveJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("term", testSession.term + 1);
            jsonObject.put("subjectId", testSession.subjectId);
            jsonObject.put("year", testSession.testYear);
            jsonObject.put("scoreTypeName", testSession.testTypeName);
            jsonObject.put("classId", testSession.classId);
            jsonObject.put("teacherId", testSession.teacherId);
            jsonObject.put("scoreDate", testSession.testDate);
            jsonObject.put("fullScore", testSession.maxScore);
            jsonObject.put("scoreDetail", buildScoreDetailJson());
            jsonObject.put("studentScores", buildStudentScoresJson());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Absent students are sent as id plus flag 0 only. Present ones get flag 1, their sumScore and
     * the per-part detail. Returns null if anything throws.
     */
    private JSONArray buildStudentScoresJson() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (XSTStudentScore studentScore : studentScores) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", studentScore.studentId);
                if (studentScore.isAbsent) {
                    jsonObject.put("flag", 0);
                    jsonArray.put(jsonObject);
                } else {
                    jsonObject.put("flag", 1);
                    jsonObject.put("score", studentScore.sumScore());
                    jsonObject.put("scoreDetail", buildScoreDetail(studentScore));
                    jsonArray.put(jsonObject);
                }
            }
            return jsonArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Class-level detail with maxScore as each part's score: types 1, 2 and 3 give one named
     * entry, and type 4 gives both parts at maxScore. Any other type returns null, and org.json's
     * put with a null value removes the scoreDetail key.
     */
    private JSONArray buildScoreDetailJson() {
        if (scoreType == 3) {
            return buildSingleDetail("总分", testSession.maxScore);
        } else if (scoreType == 1) {
            return buildSingleDetail("笔试", testSession.maxScore);
        } else if (scoreType == 2) {
            return buildSingleDetail("听力", testSession.maxScore);
        } else if (scoreType == 4) {
            return buildDualDetail(testSession.maxScore, testSession.maxScore);
        }
        return null;
    }
    
    /**
     * Same mapping as buildScoreDetailJson, but per student. Type 4 sends score under 笔试 and
     * subScore under 听力.
     */
    private JSONArray buildScoreDetail(XSTStudentScore studentScore) {
        if (scoreType == 3) {
            return buildSingleDetail("总分", studentScore.score);
        } else if (scoreType == 1) {
            return buildSingleDetail("笔试", studentScore.score);
        } else if (scoreType == 2) {
            return buildSingleDetail("听力", studentScore.score);
        } else if (scoreType == 4) {
            return buildDualDetail(studentScore.score, studentScore.subScore);
        }
        return null;
    }
    
    /**
     * Wraps one part in a single-element array. For example, ("总分", 95.5) gives
     * [{"name":"总分","score":95.5}].
     */
    private JSONArray buildSingleDetail(String type, float score) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", type);
            jsonObject.put("score", score);
            jsonArray.put(jsonObject);
            return jsonArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * The first argument is written under 笔试 and the second under 听力, whatever their parameter
     * names say.
     */
    private JSONArray buildDualDetail(float type, float score) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "笔试");
            jsonObject.put("score", type);
            jsonArray.put(jsonObject);
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("name", "听力");
            jsonObject2.put("score", score);
            jsonArray.put(jsonObject2);
            return jsonArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Reads studentScores directly without copying it, so any change to the list needs
     * notifyDataSetChanged to show.
     */
    private class ScoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scorelist, parent, false);
            return new ScoreViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            XSTStudentScore studentScore = studentScores.get(position);
            ((ScoreViewHolder) holder).bind(studentScore, position);
        }
        
        @Override
        public int getItemCount() {
            return studentScores.size();
        }
    }
    
    /**
     * Holds one row's views. Both score texts are underlined once here, and that survives
     * recycling because bind never resets the paint flags.
     */
    private class ScoreViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView idView;
        public final TextView subScoreView;
        public final TextView scoreView;
        public final View subScoreLayout;
        public final View rowLayout;
        
        public ScoreViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.tv_name);
            idView = (TextView) v.findViewById(R.id.tv_id);
            scoreView = (TextView) v.findViewById(R.id.tv_score);
            subScoreView = (TextView) v.findViewById(R.id.tv_subscore);
            rowLayout = v.findViewById(R.id.layout);
            subScoreLayout = v.findViewById(R.id.layout_subscore);
            scoreView.setPaintFlags(scoreView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            subScoreView.setPaintFlags(subScoreView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        
        /**
         * Each view is tagged with the row's score object. The stripe colour follows the adapter
         * position, so after a re-sort and notify the stripes stay alternating.
         */
        public void bind(XSTStudentScore studentScore, int position) {
            itemView.setTag(studentScore);
            scoreView.setTag(studentScore);
            subScoreView.setTag(studentScore);
            if (position % 2 == 0) {
                rowLayout.setBackgroundColor(0xfffeecd8);
            } else {
                rowLayout.setBackgroundColor(0xffffffff);
            }
            nameView.setText(studentScore.studentName);
            idView.setText(studentScore.studentNumber);
            
            // Visibility and text are set on every bind because recycled holders keep values from
            // earlier rows.
            subScoreLayout.setVisibility(View.VISIBLE);
            if (scoreType == 4) {
                scoreView.setText(String.format(scoreFormat, studentScore.score));
                subScoreView.setText(String.format(subScoreFormat, studentScore.subScore));
                // For type 4, -1 in either part shows the pending label for that cell. Other types
                // use isInput instead.
                if (studentScore.score == -1) {
                    scoreView.setText(String.format("待录"));
                }
                if (studentScore.subScore == -1) {
                    subScoreView.setText(String.format("待录"));
                }
            } else {
                subScoreLayout.setVisibility(View.GONE);
                if (!studentScore.isInput) {
                    scoreView.setText(String.format("待录"));
                } else {
                    scoreView.setText(CommonUtils.formatNumber(studentScore.score));
                }
            }
            
            // Absence overrides everything else: both cells show the red absent label.
            if (studentScore.isAbsent) {
                subScoreView.setText("");
                CharSequence abstext = Html.fromHtml("<font color=#ff0000>缺考</font>");
                scoreView.setText(abstext);
                subScoreView.setText(abstext);
            }
        }
    }
    
}
