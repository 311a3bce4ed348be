/*
 * Runs score entry for one test session, either typed into a dialog for each student or spoken
 * aloud. onCreate loads the session named by the "testid" extra, sets up a speech synthesizer and
 * recognizer, and fills two lists, unentered and entered students, from local rows or from a
 * server roster. Voice entry runs as a loop: speak() plays a prompt, onSpeakBegin stops listening,
 * onCompleted starts listening again while recording is true, and onResult hands the joined words
 * to handleRecognizedText, which may ask a yes/no follow-up tracked in inputMode. Typed and spoken
 * saves that fill a student move them to the front of enteredScores, persist them, update session
 * progress through saveProgress, and refresh ScoreAdapter, which draws both lists with header and
 * footer rows.
 */
package net.torvonia.app.xstapp.interactive.scoreinput;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.UserWords;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.XSTStudentScore;
import net.torvonia.app.xstapp.model.XSTTestSession;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.ui.TipDialog;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The activity is the click listener for its buttons and list cells, and the callback target of
 * both speech engines, so recognizer and synthesizer events all arrive here and share the fields
 * below.
 */
public class ScoreInputActivity extends CenterTitleActivity implements View.OnClickListener, RecognizerListener, SynthesizerListener {
    /**
     * View-type ids that ScoreAdapter returns from getItemViewType and switches on in
     * onCreateViewHolder. The two CELL types share one layout and holder and differ only in which
     * list getScoreAt reads from.
     */
    private static final int HEADER_UNENTERED = 1;
    private static final int FOOT_UNENTERED = 2;
    private static final int HEADER_ENTERED = 3;
    private static final int CELL_ENTERED = 4;
    private static final int CELL_UNENTERED = 5;
    /**
     * Private "scoreinput" preferences. The only key used is "isfirst", which decides whether the
     * long spoken instructions play.
     */
    private SharedPreferences preferences;
    private TextView startButton;

    /**
     * enteredScores is newest-first, because every save inserts at index 0. unenteredScores keeps
     * roster order, except that cancelAbsent appends to its end. Save paths remove a student
     * before adding it, so no student is listed twice.
     */
    private List<XSTStudentScore> enteredScores = new ArrayList<>();
    private List<XSTStudentScore> unenteredScores = new ArrayList<>();
    private XSTTestSession testSession ;
    /**
     * True only between pressing start and stopRecording. onCompleted and onError resume listening
     * only while it is set, and isAllEntered announces completion only then.
     */
    private boolean recording = false;
    /**
     * Number of score words "0分" to "149分" that onCreate adds to the recognizer lexicon.
     */
    private int maxLexiconWords=150;

    /**
     * Opens the screen for one session. The id travels in the "testid" extra, and onCreate reads
     * it back with a default of -1.
     */
    public static void start(long testid,Activity from) {
        Intent intent = new Intent(from, ScoreInputActivity.class);
        intent.putExtra("testid", testid);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The synthesizer is created and configured before setContentView, because stopRecording,
        // called later in this method, already calls synthesizer.stopSpeaking.
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // firstRun defaults to true, so the very first start press on a device plays the full
        // instructions. onClick clears the stored flag afterwards.
        preferences = getSharedPreferences("scoreinput", MODE_PRIVATE);
        firstRun =   preferences.getBoolean("isfirst",true);
        synthesizer = SpeechSynthesizer.createSynthesizer(this, null);
        synthesizer.setParameter("voice_name", "xiaoyan");// 设置发音人
        synthesizer.setParameter("speed", "50");// 设置语速
        synthesizer.setParameter("volume", "80");// 设置音量
        synthesizer.setParameter("engine_type", "cloud");

        setContentView(R.layout.activity_score_input);
        // The session row drives the rest of the screen: scoreType, maxScore, lastUpdate and the
        // load flag all come from it.
        long testSessionId = getIntent().getLongExtra("testid", -1);
        testSession =    XSTTestSession.findById(testSessionId);
        tvId = (TextView) findViewById(R.id.tv_id);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvScore = (TextView) findViewById(R.id.tv_score);
        tvSubScore = (TextView) findViewById(R.id.tv_subscore);
        inputDateView = (TextView) findViewById(R.id.inputdate);
        findViewById(R.id.done).setOnClickListener(this);
        // scoreType fixes how many marks each student has. Only TYPE_YES sessions carry two, score
        // and subScore, so only they show the sub-score column in the top display. Any other
        // scoreType leaves scoreFormat null.
        scoreType = testSession.scoreType;
        findViewById(R.id.layout_subscore).setVisibility(View.GONE);
        if (scoreType == TYPE_RS) {
            scoreFormat = "%.1f分";
        }
        if (scoreType == TYPE_TL) {
            scoreFormat = "%.1f分";
        }
        if (scoreType == TYPE_YES) {
            scoreFormat = "%.1f分";
            subScoreFormat = "%.1f分";
            findViewById(R.id.layout_subscore).setVisibility(View.VISIBLE);
        }

        if (scoreType ==    TYPE_ALL) {
            scoreFormat = "%.1f分";
        }
        setupToolbar();
        setToolbarTitle("录入成绩");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        adapter = new ScoreAdapter();
        recyclerView.setAdapter(adapter);

        // Dictation recognizer for Mandarin. The two 6000 values are passed as strings, the form
        // setParameter takes.
        recognizer = SpeechRecognizer.createRecognizer(this, null);
        recognizer.setParameter("domain", "iat");
        recognizer.setParameter("language", "zh_cn");
        recognizer.setParameter("accent", "mandarin ");
        recognizer.setParameter("vad_bos", "6000");
        recognizer.setParameter("vad_eos", "6000");

        // The user-word lexicon holds the replies that handleRecognizedText accepts as "yes", the
        // two mark labels, and one word per score from 0 to maxLexiconWords-1. This helps the
        // recognizer return spoken scores as digits followed by "分", which the parsing regexes
        // expect.
        UserWords userWords = new UserWords();
        userWords.putWord("笔试");
        userWords.putWord("听力");
        userWords.putWord("没错");
        userWords.putWord("可以");
        userWords.putWord("是的");
        for (int i = 0; i < maxLexiconWords; i++) {
            userWords.putWord(i + "分");
        }

        String keyword = userWords.toString();
        Timber.d(keyword);
        // Lexicon upload failures are only logged. Recognition still runs without the custom
        // words.
        recognizer.updateLexicon("userword", keyword, new LexiconListener() {
            @Override
            public void onLexiconUpdated(String s, SpeechError speechError) {
                if (speechError != null)
                    Timber.d("onLexiconUpdated:%s", speechError.toString());
            }
        });

        // stopRecording needs startButton to be assigned, because it sets the button's text.
        // Calling it here puts the button, its background and the keep-screen-on flag into the
        // idle state.
        startButton = (TextView) findViewById(R.id.startbutton);
        startButton.setOnClickListener(this);
        stopRecording();
        // The first open of a session fetches the roster from the server and stores it, marking
        // isLoadStudents. Later opens rebuild both lists from the stored rows.
        if(!testSession.isLoadStudents) {
            loadStudentsFromServer();
        } else {
            loadStudents();
        }

        // Shows when the session was last saved. saveProgress rewrites this label after every
        // change.
        inputDateView.setText(String.format("保存至%s", dateFormat.format(new Date(testSession.lastUpdate))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen closes it once the session is flagged isSave, so a finished
        // session cannot be edited again from here.
        if(testSession.isSave){
            finish();
        }
    }

    /**
     * Splits the stored rows by isInput. Entered rows come back in store order rather than
     * newest-first. Every name, entered or not, goes into the "contact" lexicon as
     * newline-separated text so the recognizer can spell names the way the roster does.
     */
    private void loadStudents() {
        List<XSTStudentScore> students = XSTStudentScore.findBySession(testSession.getId());
        String keyword = "";
        for (XSTStudentScore student : students) {
            keyword += student.studentName + "\n";
            if (student.isInput) {
                enteredScores.add(student);
            } else {
                unenteredScores.add(student);
            }
        }


        recognizer.updateLexicon("contact", keyword, new LexiconListener() {
            @Override
            public void onLexiconUpdated(String s, SpeechError speechError) {
                if (speechError != null)
                    Timber.d("onLexiconUpdated:%s", speechError.toString());
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * 从服务器加载学生名单
     */
    private void loadStudentsFromServer() {
        // The loading dialog covers the network call. Every outcome, success, failure or JSON
        // exception, dismisses it, and the two failure outcomes toast and close the screen.
        final Dialog loading = new LoadingDialog(this);
        loading.show();
        XSTApp.instance.getRequestManager().fetchSubjectRoster(testSession.subjectId + "", testSession.classId + "", new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean isSuccess, String msg, JSONObject object, int statusCode) {
                loading.dismiss();
                if (isSuccess) {
                    try {
                        JSONArray array = object.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.getJSONObject(i);
                            XSTStudentScore student = new XSTStudentScore();
                            student.testSessionId = testSession.getId();
                            student.studentId = o.getInt("id");
                            student.userId = o.getString("userId");
                            student.studentName = o.getString("name");
                            // A non-empty number gets "号" appended so it can equal the first group
                            // of the spoken-entry regex. For example, a roster number "12" is
                            // stored as "12号" and matches speech like "12号95".
                            if (o.getString("studentNumber").length() > 0) {
                                student.studentNumber = o.getString("studentNumber") + "号";
                            } else {
                                student.studentNumber = "";
                            }
                            // Each student is saved as soon as it is parsed. A parse error
                            // part-way through leaves the earlier rows stored, while
                            // isLoadStudents stays false.
                            student.save();
                            unenteredScores.add(student);
                        }
                        //判断是否有学生数据
                        if(unenteredScores.size()<1) {
                            Toast.makeText(ScoreInputActivity.this,"该班级没有学生",Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            //学生名单加载成功 ，保存标志
                            testSession.isLoadStudents = true ;
                            testSession.studentCount = unenteredScores.size();
                            testSession.save();
                            String keyword = "";
                            for (XSTStudentScore student : unenteredScores) {
                                keyword += student.studentName + "\n";
                            }
                            Timber.d("keyword:%s", keyword);

                            recognizer.updateLexicon("contact", keyword, new LexiconListener() {
                                @Override
                                public void onLexiconUpdated(String s, SpeechError speechError) {
                                    if (speechError != null)
                                        Timber.d("onLexiconUpdated:%s", speechError.toString());
                                }
                            });
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ScoreInputActivity.this, "学生列表获取失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(ScoreInputActivity.this, "学生列表获取失败", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    private ScoreAdapter adapter;


    private RecyclerView recyclerView;

    private int scoreType;

    /**
     * Values of scoreType. TYPE_RS and TYPE_TL also serve as the field selector passed to
     * showScoreDialog and applyScore: in TYPE_YES sessions, TYPE_RS writes score and TYPE_TL
     * writes subScore.
     */
    private static final int TYPE_YES = 4;
    private static final int TYPE_RS = 1;
    private static final int TYPE_TL = 2;

    private static final int TYPE_ALL = 3;

    private SpeechRecognizer recognizer;
    private SpeechSynthesizer synthesizer;

    /**
     * Common parses a name and score. Choose asks the user to confirm each of several matching
     * students in turn. Cover asks whether to overwrite a student who already has a score.
     * currentScore, pendingScore and pendingSubScore carry the pending save from the question to
     * the next utterance.
     */
    private InputMode inputMode = InputMode.Common;
    private enum InputMode {Common, Cover, Choose}

    private XSTStudentScore currentScore;
    private float pendingScore;
    private float pendingSubScore;

    /**
     * Built lazily on the first call to replaceChineseNumbers and reused afterwards.
     */
    private List<ReplacementRule> replacements;
    private String scoreFormat;
    private String subScoreFormat;
    private Handler handler;

    private TextView tvId, tvName, tvScore, tvSubScore, inputDateView;
    private boolean firstRun=true;
   private   SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Manual entry for one student and one field. type is scoreType for single-mark sessions, or
     * TYPE_RS or TYPE_TL in TYPE_YES. After a successful save it chains to the next unentered
     * student, and in TYPE_YES every chained dialog asks for TYPE_TL. When the list is empty, get
     * throws, the catch swallows the exception, and the chain ends.
     */
    private void showScoreDialog(final XSTStudentScore score, final int type) {
        // Title label. TYPE_ALL, and any type other than the two named ones, falls through to the
        // default.
        String typeName = "总分";
        if (type == TYPE_RS) {
            typeName = "笔试";
        }
        if (type == TYPE_TL) {
            typeName = "听力";
        }
        AlertDialog.Builder b = CommonUtils.createAlertBuilder(ScoreInputActivity.this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scoreinput, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        View cancelButton = view.findViewById(R.id.button_cancel);
        View doneButton = view.findViewById(R.id.button_done);
        View absentButton = view.findViewById(R.id.button_absent);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(String.format("%s %s (%s)", score.studentNumber, score.studentName, typeName));
        b.setView(view);
        final Dialog d = b.create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.button_cancel) {
                    d.dismiss();
                } else if (v.getId() == R.id.button_done) {
                    try {
                        // Text that is not a number throws here, the outer catch skips the save,
                        // and the dialog is then dismissed at the end of the branch.
                        final float value = Float.parseFloat(editText.getText().toString());
                        if (value < 0) {
                            Toast.makeText(ScoreInputActivity.this, "请输入正确的分数", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The index is taken before applyScore removes the student, so afterwards
                        // the same index holds the following student. For example, with [A,B,C]
                        // and B saved, the list becomes [A,C] and index 1 gives C. If C is saved
                        // from index 2, the list becomes [A,B], index 2 is past the end, and the
                        // chain wraps to A at index 0.
                        final int savedIndex = unenteredScores.indexOf(score);
                        // A value above maxScore returns without dismissing the dialog. The entry
                        // dialog is closed and the value applied only on positive confirmation,
                        // and a negative answer leaves it open for correction.
                        if (value > testSession.maxScore) {
                            TipDialog.Builder b = CommonUtils.createConfirmDialog(ScoreInputActivity.this, "确定", "取消", new CommonUtils.DialogCallback() {
                                @Override
                                public void onPositiveClick(DialogInterface dialogInterface, int i) {
                                    d.dismiss();
                                    applyScore(score, type, value);
                                    try {
                                        int index = savedIndex >= unenteredScores.size() ? 0 : savedIndex;
                                        XSTStudentScore c = unenteredScores.get(index);
                                        if(type!=TYPE_YES) {
                                            showScoreDialog(c, type);
                                        } else {
                                            showScoreDialog(c, TYPE_TL);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            b.setTitle("确认");
                            b.setMessage(String.format("当前分数超过总分%d,确认修改吗?", testSession.maxScore));
                            b.show();
                            return;
                        }
                        applyScore(score, type, value);
                        try {
                            int index = savedIndex >= unenteredScores.size() ? 0 : savedIndex;
                            XSTStudentScore c = unenteredScores.get(index);
                            if(type!=TYPE_YES) {
                                showScoreDialog(c, type);
                            } else {
                                showScoreDialog(c, TYPE_TL);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached after a save, or after a parse failure. On a save the next student's
                    // dialog is already showing, and this closes the old one.
                    d.dismiss();
                } else if (v.getId() == R.id.button_absent) {
                    int index = unenteredScores.indexOf(score);
                    score.isAbsent = true;
                    score.isInput = true;
                    score.score = -1;
                    score.subScore = -1;
                    score.save();
                    unenteredScores.remove(score);
                    enteredScores.remove(score);
                    enteredScores.add(0, score);
                    saveProgress();
                    adapter.notifyDataSetChanged();
                    try {
                        if (index >= unenteredScores.size()) {
                            index = 0;
                        }
                        XSTStudentScore c = unenteredScores.get(index);
                        if(type!=TYPE_YES) {
                            showScoreDialog(c, type);
                        } else {
                            showScoreDialog(c, TYPE_TL);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    d.dismiss();
                    isAllEntered();
                }
            }
        };
        cancelButton.setOnClickListener(listener);
        doneButton.setOnClickListener(listener);
        absentButton.setOnClickListener(listener);
        // The keyboard opens with the dialog. stopRecording halts voice entry so speech and typing
        // do not run at the same time.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        stopRecording();
        d.show();
    }

    /**
     * Updates the top display and writes the value. In TYPE_YES the value goes to the field chosen
     * by type, and the student counts as entered only once neither field is -1. In other sessions
     * the student moves to the entered list at once. Both paths persist, refresh the list and
     * check for completion.
     */
    private void applyScore(XSTStudentScore score, int type, float value) {
        tvId.setText(score.studentNumber);
        tvName.setText(score.studentName);
        tvScore.setText("");
        tvSubScore.setText("");
        if (scoreType == TYPE_YES) {
            if (type == TYPE_TL) {
                score.subScore = value;
                tvSubScore.setText(CommonUtils.formatNumber(value) + "分");
            } else if (type == TYPE_RS) {
                score.score = value;
                tvScore.setText(CommonUtils.formatNumber(value) + "分");
            }
            if (score.score != -1 && score.subScore != -1) {
                if (unenteredScores.contains(score)) {
                    score.isInput = true;
                    unenteredScores.remove(score);
                    enteredScores.add(0, score);
                }
            }

            score.save();
            saveProgress();
            adapter.notifyDataSetChanged();
        } else {
            tvScore.setText(CommonUtils.formatNumber(value) + "分");
            score.score = value;
            if (unenteredScores.contains(score)) {
                score.isInput = true;
                unenteredScores.remove(score);
                enteredScores.add(0, score);
            }
            score.save();
            saveProgress();
            adapter.notifyDataSetChanged();
        }
        isAllEntered();
    }

    /**
     * Strips ASCII and full-width punctuation, turns small spoken numbers before "分" into digits,
     * then acts according to inputMode. Unless an exception is caught, every branch that does not
     * return early ends by speaking, whether a question, a readback or a prompt. That speech is
     * what restarts listening in onCompleted.
     */
    private void handleRecognizedText(final String result) {
        String before = result;
        before = before.replace(",", "");
        before = before.replace("，", "");
        before = before.replace("。", "");
        if (before.length() == 0) {
            return;
        }
        final String after = replaceChineseNumbers(before);
        Timber.d("after:%s", after);
        if (inputMode == InputMode.Common) {
            // A name character plus at least one score digit needs two characters, so anything
            // shorter is ignored without a spoken reply.
            if (after.length() < 2) {
                return;
            }
            try {
                // Group 1 is lazy and must end in a Chinese character, so it stops at the first run
                // of digits after the name or the "号". For example, the name followed by "100"
                // gives group 1 = name and group 2 = "100", and "12号" plus "95" gives group 1 =
                // "12号" and group 2 = "95".
                String regex = "([0-9\\u4e00-\\u9fa5]{0,4}?[\\u4e00-\\u9fa5])([0-9.]{1,5})";
                if (scoreType == TYPE_YES) {
                    // TYPE_YES expects the name, then "听力" and its score, then the other score
                    // somewhere later. For example, "王小明听力30分笔试120分" gives group 1 "王小明", group 2
                    // "30" (subScore) and group 3 "120" (score).
                    regex = "([0-9\\u4e00-\\u9fa5]{1,5}?)听力([0-9.]{1,5}).*?([0-9.]{1,5})";
                }
                final Pattern p = Pattern.compile(regex);
                final Matcher matcher = p.matcher(after);
                // Listening stops before any reply is spoken, so the spoken reply is not captured
                // as new input.
                recognizer.stopListening();

                if (matcher.find()) {
                    String studentName = matcher.group(1);
                    String scoreString = matcher.group(2);
                    String subScoreString = "0";
                    if (scoreType == TYPE_YES) {
                        scoreString = matcher.group(3);
                        subScoreString = matcher.group(2);
                    }
                    // subScoreString stays "0" for single-mark sessions, so saveScore writes
                    // subScore 0 there.
                    float score = Float.parseFloat(scoreString);
                    float subScore = Float.parseFloat(subScoreString);
                    List<XSTStudentScore> students = new ArrayList<>();
                    // A match is an exact equality against either the name or the stored number
                    // with its "号". Only unentered students become candidates.
                    for (XSTStudentScore candidate : unenteredScores) {
                        if (studentName.equals(candidate.studentName) || studentName.equals(candidate.studentNumber)) {
                            students.add(candidate);
                        }
                    }
                    // Only the first non-absent entered student with the same name or number is
                    // kept, as the target for an overwrite.
                    XSTStudentScore enmteredStudent = null;
                    for (XSTStudentScore entered : enteredScores) {
                        if (entered.isAbsent) {
                            continue;
                        }
                        if (studentName.equals(entered.studentName) || studentName.equals(entered.studentNumber)) {
                            enmteredStudent = entered;
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Exactly one unentered match saves at once. Otherwise an entered match wins
                    // over several unentered ones and switches to Cover. With no match anywhere
                    // the user hears "not found", and several unentered matches switch to Choose.
                    if (students.size() == 1) {
                        for (XSTStudentScore student : students) {
                            saveScore(student, score, subScore);
                            break;
                        }

                    } else {
                        if (enmteredStudent != null) {
                            inputMode = InputMode.Cover;
                            currentScore = enmteredStudent;
                            pendingScore = score;
                            pendingSubScore = subScore;
                            String message = "";
                            if (scoreType == TYPE_YES) {
                                message = String.format("是否将%s%s听力%s分,笔试%s分,更改为,听力%s分,笔试%s分", enmteredStudent.studentNumber, enmteredStudent.studentName, CommonUtils.formatNumber(enmteredStudent.subScore), CommonUtils.formatNumber(enmteredStudent.score), CommonUtils.formatNumber(pendingSubScore), CommonUtils.formatNumber(pendingScore));
                            } else {
                                message = String.format("是否将%s%s%s分,更改为%s分", enmteredStudent.studentNumber, enmteredStudent.studentName, CommonUtils.formatNumber(enmteredStudent.score), CommonUtils.formatNumber(pendingScore));
                            }
                            speak(message);
                            return;
                        } else if (students.size() == 0) {
                            speak("未找到此人");
                            return;
                        }
                        // Choose asks about candidates in list order, starting with the first.
                        // Replies are handled by the Choose branch below.
                        candidates.clear();
                        candidates.addAll(students);
                        currentScore = candidates.get(0);
                        inputMode = InputMode.Choose;
                        pendingScore = score;
                        pendingSubScore = subScore;
                        speak(String.format("是%s%s吗?", currentScore.studentNumber, currentScore.studentName));
                    }
                } else {
                    speak("请重新播报");
                }
            } catch (Exception e) {
                stopRecording();
                e.printStackTrace();
            }
        } else if (inputMode == InputMode.Choose) {
            // The accepted "yes" words are the same in this branch and in the Cover branch, so a
            // change to one list needs the same change in the other.
            if (after.equals("是") || after.equals("是的") || after.equals("嗯") || after.equals("可以") || after.equals("没错")
                    || after.equals("对的") || after.equals("对") || after.equals("修改")) {
                inputMode = InputMode.Common;
                saveScore(currentScore, pendingScore, pendingSubScore);
            } else {
                // Any other reply drops the rejected student and asks about the next one. When no
                // candidates are left, the mode goes back to Common and the user is asked to speak
                // again.
                candidates.remove(currentScore);
                if (candidates.size() > 0) {
                    currentScore = candidates.get(0);
                    speak(String.format("是%s%s吗?", currentScore.studentNumber, currentScore.studentName));
                } else {
                    inputMode = InputMode.Common;
                    speak("请播报");
                }
            }
        } else if (inputMode == InputMode.Cover) {
            // The mode is reset before the reply is checked, so any answer, yes or not, ends the
            // overwrite question.
            inputMode = InputMode.Common;
            if (after.equals("是") || after.equals("是的") || after.equals("嗯") || after.equals("可以") || after.equals("没错")
                    || after.equals("对的") || after.equals("对") || after.equals("修改")) {
                saveScore(currentScore, pendingScore, pendingSubScore);
            } else {
                speak("已放弃修改,请播报");
            }
        }
    }

    /**
     * Students still to be confirmed in Choose mode. The head of the list is always currentScore.
     */
    private List<XSTStudentScore> candidates = new ArrayList<>();

    /**
     * Voice save path. Both fields are written and the student is moved to the front of the
     * entered list even if they were already there, which is how Cover overwrites work. The spoken
     * readback lets the user check the value and restarts listening when it ends.
     */
    private void saveScore(XSTStudentScore studentScore, float score, float subScore) {
        studentScore.score = score;
        studentScore.subScore = subScore;
        studentScore.isInput = true;
        unenteredScores.remove(studentScore);
        enteredScores.remove(studentScore);
        enteredScores.add(0, studentScore);
        studentScore.save();
        saveProgress();
        tvId.setText(studentScore.studentNumber);
        tvName.setText(studentScore.studentName);
        tvScore.setText(CommonUtils.formatNumber(score) + "分");
        tvSubScore.setText(CommonUtils.formatNumber(subScore) + "分");

        if (scoreType == TYPE_YES) {
            speak(studentScore.studentNumber + studentScore.studentName + "听力" + CommonUtils.formatNumber(subScore) + "分笔试" + CommonUtils.formatNumber(score) + "分");
        } else {
            speak(studentScore.studentNumber + studentScore.studentName + CommonUtils.formatNumber(score) + "分");
        }
        // If this was the last student, isAllEntered stops recording and speaks completion, so
        // onCompleted does not resume listening.
        isAllEntered();
        adapter.notifyDataSetChanged();
    }

    /**
     * Empty unenteredScores means done. recording is cleared through stopRecording before the
     * completion message, so the end of that message does not start the recognizer again.
     */
    private boolean isAllEntered() {
        if (unenteredScores.size() == 0) {
            if (recording) {
                stopRecording();
                speak("全部录入完成");
            }
            return true;
        }
        return false;
    }

    /**
     * completeCount counts every entered row, absent students included. lastUpdate also feeds the
     * "saved at" label.
     */
    private void saveProgress() {
        testSession.lastUpdate = System.currentTimeMillis();
        testSession.completeCount = enteredScores.size();
        testSession.save();
        inputDateView.setText(String.format("保存至%s", dateFormat.format(new Date(testSession.lastUpdate))));
    }

    /**
     * Each rule is a plain substring replacement applied in list order, so only the listed words
     * ending in "分" change. For example, "王小明五分" becomes "王小明5分", which the score regex can then
     * read.
     */
    private String replaceChineseNumbers(String result) {
        if(replacements == null) {
            replacements = new ArrayList<>();
            replacements.add(new ReplacementRule("一分", "1分"));
            replacements.add(new ReplacementRule("两分", "2分"));
            replacements.add(new ReplacementRule("二分", "2分"));
            replacements.add(new ReplacementRule("三分", "3分"));
            replacements.add(new ReplacementRule("四分", "4分"));
            replacements.add(new ReplacementRule("五分", "5分"));
            replacements.add(new ReplacementRule("六分", "6分"));
            replacements.add(new ReplacementRule("七分", "7分"));
            replacements.add(new ReplacementRule("八分", "8分"));
            replacements.add(new ReplacementRule("九分", "9分"));
            replacements.add(new ReplacementRule("十分", "10分"));
        }

        for (ReplacementRule r : replacements) {
            result = result.replace(r.oldText, r.newText);
        }
        return result;
    }

    /**
     * The activity is passed as the synthesizer listener. onSpeakBegin and onCompleted therefore
     * bracket every prompt, pausing and then resuming recognition.
     */
    private void speak(String string) {
        Timber.d("speak:%s", string);
        synthesizer.startSpeaking(string, this);
    }

    /**
     * Clears recording first, so a later onCompleted or onError sees it false and neither restarts
     * listening nor re-prompts. Then it resets the start button and lets the screen sleep again.
     */
    private void stopRecording() {
        recording = false;
        recognizer.stopListening();
        synthesizer.stopSpeaking();
        startButton.setText("开始");
        findViewById(R.id.buttonlayout).setBackgroundResource(R.drawable.rectangle);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // While the recognizer is listening, a press stops entry. Otherwise a press starts entry
        // by speaking a prompt, and listening itself begins only when that prompt finishes,
        // through onCompleted.
        if (id == R.id.startbutton) {
            if (recognizer.isListening()) {
                stopRecording();
            } else {

                if(firstRun) {
                    firstRun =false ;
                    inputMode = InputMode.Common;
                    String message = scoreType==TYPE_YES?"成绩录入开始，请按照名字+分数进行播报。示例如下：王小明听力30分笔试120分":"成绩录入开始，请按照名字+分数进行播报。示例如下：王小明100分。";
                    speak(message);
                    recording = true;
                    startButton.setText("录入中...");
                    findViewById(R.id.buttonlayout).setBackgroundResource(R.drawable.rectangle);
                    // commit writes the flag synchronously, so the long instructions are not
                    // replayed on the next visit.
                    preferences.edit().putBoolean("isfirst",false).commit();
                } else {
                    speak("开始录入");
                    inputMode = InputMode.Common;
                    recording = true;
                    startButton.setText("录入中...");
                    findViewById(R.id.buttonlayout).setBackgroundResource(R.drawable.rectangle);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } else if (v.getId() == R.id.done) {
            // Finishing needs every student entered or absent. The absent total is stored on the
            // session before moving on.
            if (unenteredScores.size() == 0) {
                int count = 0;
                for (XSTStudentScore p : enteredScores) {
                    if (p.isAbsent) {
                        count++;
                    }
                }
                testSession.absentCount = count;
                testSession.save();
                boolean over = false;
                for (XSTStudentScore o:enteredScores) {
                    // Any student whose sumScore exceeds maxScore sends the user to
                    // MaxScoreEditActivity instead of ScoreListActivity. Both receive the session
                    // id in "testid".
                    if(o.sumScore() > testSession.maxScore) {
                        over = true ;
                        break;
                    }
                }

                if(over) {
                    Intent intent =   new Intent(this,MaxScoreEditActivity.class);
                    intent.putExtra("testid",testSession.getId());
                    startActivity(intent);
                } else {
                    Intent intent =   new Intent(this,ScoreListActivity.class);
                    intent.putExtra("testid",testSession.getId());
                    startActivity(intent);
                }
            } else {
                Toast.makeText(this, "录入未完成", Toast.LENGTH_SHORT).show();
            }

        } else if (v.getId() == R.id.setabsent) {
            // The footer action marks every remaining student absent and entered, appends them to
            // the entered list in roster order, and leaves their scores unchanged.
            for (XSTStudentScore p : unenteredScores) {
                p.isAbsent = true;
                p.isInput = true;
                p.save();
            }
            enteredScores.addAll(unenteredScores);
            unenteredScores.clear();
            saveProgress();
            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.layout_subscore) {
            XSTStudentScore score = (XSTStudentScore) v.getTag();
            if (score.isAbsent) {
                cancelAbsent(score);
                return;
            }
            if(scoreType!=TYPE_YES) {
                showScoreDialog((XSTStudentScore) v.getTag(), scoreType);
            } else {
                showScoreDialog((XSTStudentScore) v.getTag(), TYPE_TL);
            }

        } else if (v.getId() == R.id.layout_score) {
            XSTStudentScore score = (XSTStudentScore) v.getTag();
            if (score.isAbsent) {
                cancelAbsent(score);
                return;
            }
            if(scoreType!=TYPE_YES) {
                showScoreDialog((XSTStudentScore) v.getTag(), scoreType);
            } else {
                showScoreDialog((XSTStudentScore) v.getTag(), TYPE_RS);
            }

        }
    }

    @Override
    public void onVolumeChanged(int i, byte[] bytes) {
    }

    @Override
    public void onBeginOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
        Timber.d("onEndOfSpeech");
    }

    /**
     * The result JSON holds a "ws" array of word slots, each with a "cw" array of choices. Every
     * "w" is concatenated, so {"ws":[{"cw":[{"w":"王小明"}]},{"cw":[{"w":"100"}]}]} yields "王小明100".
     * The boolean argument is not consulted, so the text of every callback is handled.
     */
    @Override
    public void onResult(RecognizerResult recognizerResult, boolean b) {
        try {
            JSONObject object = new JSONObject(recognizerResult.getResultString());
            JSONArray array = object.getJSONArray("ws");
            String before = "";
            for (int i = 0; i < array.length(); i++) {
                JSONArray array0 = array.getJSONObject(i).getJSONArray("cw");
                for (int j = 0; j < array0.length(); j++) {
                    before += array0.getJSONObject(j).optString("w");
                }
            }
            Timber.d("recognizerResult:%s", before);
            handleRecognizedText(before);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While recording, an error is answered with a prompt to speak again. The end of that prompt
     * restarts listening.
     */
    @Override
    public void onError(SpeechError speechError) {
        Timber.d(" %d SpeechError:%s", speechError.getErrorCode(), speechError.getErrorDescription());
        if (recording) {
            recognizer.stopListening();
            speak("请播报");
        }
    }

    @Override
    public void onEvent(int i, int i1, int i2, Bundle bundle) {

    }

    /**
     * Listening stops while the synthesizer talks, so the prompt is not recognized as input.
     */
    @Override
    public void onSpeakBegin() {
        Timber.d("onSpeakBegin");
        recognizer.stopListening();
    }

    @Override
    public void onBufferProgress(int i, int i1, int i2, String s) {

    }

    @Override
    public void onSpeakPaused() {

    }

    @Override
    public void onSpeakResumed() {

    }

    @Override
    public void onSpeakProgress(int i, int i1, int i2) {
    }

    /**
     * Closes the turn-taking loop: after each prompt or readback, listening resumes only while
     * recording.
     */
    @Override
    public void onCompleted(SpeechError speechError) {
        Timber.d("onCompleted:%s", speechError);
        if (recording)
            recognizer.startListening(this);
    }

    /**
     * Row holder for one student. Both score texts are underlined to mark them as tappable, and
     * the two layouts route taps to the activity's onClick.
     */
    private class ScoreViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView idView;
        public final TextView scoreView;
        public final TextView subScoreView;
        public final View rowLayout;
        public final View subScoreLayout;
        public final View scoreLayout;


        public ScoreViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            idView = (TextView) view.findViewById(R.id.tv_id);
            scoreView = (TextView) view.findViewById(R.id.tv_score);
            subScoreView = (TextView) view.findViewById(R.id.tv_subscore);
            rowLayout = view.findViewById(R.id.layout);
            subScoreLayout = view.findViewById(R.id.layout_subscore);
            scoreView.setPaintFlags(scoreView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            subScoreView.setPaintFlags(subScoreView.getPaintFlags() |
                    Paint.UNDERLINE_TEXT_FLAG);
            subScoreLayout.setOnClickListener(ScoreInputActivity.this);
            scoreLayout = view.findViewById(R.id.layout_score);
            scoreLayout.setOnClickListener(ScoreInputActivity.this);
        }

        /**
         * Every clickable view gets the student as its tag, so onClick can recover the row's
         * student. In TYPE_YES a field equal to -1 is shown as pending. Single-mark sessions use
         * isInput instead. An absent student shows a red label. In TYPE_YES the sub-score layout
         * is hidden with INVISIBLE, which keeps its column space.
         */
        public void bind(XSTStudentScore score, int position) {
            itemView.setTag(score);
            scoreView.setTag(score);
            subScoreView.setTag(score);
            scoreLayout.setTag(score);
            subScoreLayout.setTag(score);
            // Rows alternate between two background colours by position parity.
            if (position % 2 == 0) {
                rowLayout.setBackgroundColor(0xFFFEECD8);
            } else {
                rowLayout.setBackgroundColor(0xFFFFFFFF);
            }
            nameView.setText(score.studentName);
            idView.setText(score.studentNumber);
            subScoreLayout.setVisibility(View.VISIBLE);
            if (scoreType == TYPE_YES) {
                scoreView.setText(CommonUtils.formatNumber(score.score));
                subScoreView.setText(CommonUtils.formatNumber(score.subScore));
                if (score.score == -1) {
                    scoreView.setText(String.format("待录"));
                }
                if (score.subScore == -1) {
                    subScoreView.setText(String.format("待录"));
                }
            } else {
                subScoreLayout.setVisibility(View.GONE);
                if (!score.isInput) {
                    scoreView.setText(String.format("待录"));
                } else {
                    scoreView.setText(CommonUtils.formatNumber(score.score));
                }
            }
            if (score.isAbsent) {
                if (scoreType == TYPE_YES) {
                subScoreLayout.setVisibility(View.INVISIBLE);
                } else {
                    subScoreLayout.setVisibility(View.GONE);
                }
                Spanned s = Html.fromHtml("<font color=#ff0000>缺考</font>");
                scoreView.setText(s);
                subScoreView.setText(s);
            }
        }
    }

    /**
     * After confirmation, resets the student to not entered with both fields -1 and appends them
     * at the end of the unentered list.
     */
    private void cancelAbsent(final XSTStudentScore score) {
        TipDialog.Builder b = CommonUtils.createConfirmDialog(this, "确定", "关闭", new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialogInterface, int i) {
                score.isAbsent = false;
                score.isInput = false;
                score.score = -1;
                score.subScore = -1;
                score.save();
                enteredScores.remove(score);
                unenteredScores.remove(score);
                unenteredScores.add(score);
                saveProgress();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNegativeClick(DialogInterface dialogInterface, int i) {

            }
        });
        b.setTitle("取消缺考");
        b.setMessage(String.format("确定要取消%s%s的缺考状态吗?", score.studentNumber, score.studentName));
        b.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scoreinput, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // After confirmation, deletes every score row of the session and the session itself, then
        // closes the screen.
        if (item.getItemId() == R.id.action_cancel) {
            TipDialog.Builder b = CommonUtils.createConfirmDialog(this, "确定", "关闭", new CommonUtils.DialogCallback() {
                @Override
                public void onPositiveClick(DialogInterface dialogInterface, int i) {
                    XSTStudentScore.deleteByTestSession(testSession.getId());
                    testSession.delete();
                    finish();
                }

                @Override
                public void onNegativeClick(DialogInterface dialogInterface, int i) {

                }
            });
            b.setTitle("确认");
            b.setMessage("确定要取消此次成绩录入吗?");
            b.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One literal substring replacement used by replaceChineseNumbers.
     */
    private class ReplacementRule {
        public String oldText;
        public String newText;


        public ReplacementRule(String oldText, String newText) {
            this.oldText = oldText;
            this.newText = newText;
        }
    }

    /**
     * Draws one list from two. The position layout is: unentered header, unentered cells, footer,
     * entered header, entered cells. The unentered block is omitted when it is empty. For example,
     * 3 unentered and 2 entered give 0 header, 1 to 3 cells, 4 footer, 5 entered header, 6 and 7
     * entered cells, 8 rows in all.
     */
    private class ScoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case HEADER_UNENTERED:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scoreinput_unheader, parent, false);
                    return new UnenteredHeaderViewHolder(view);
                case FOOT_UNENTERED:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scoreinput_unfoot, parent, false);
                    return new FooterViewHolder(view);
                case HEADER_ENTERED:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scoreinput_header, parent, false);
                    return new SummaryViewHolder(view);
                case CELL_ENTERED:
                case CELL_UNENTERED:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scoreinput_content, parent, false);
                    view.setOnClickListener(ScoreInputActivity.this);
                    return new ScoreViewHolder(view);
            }
            // Reached only for a view type outside the five ids, which getItemViewType never
            // returns.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof ScoreViewHolder) {
                ((ScoreViewHolder) holder).bind(getScoreAt(position), position);
            }
            if (holder instanceof UnenteredHeaderViewHolder) {
                UnenteredHeaderViewHolder viewHolder = (UnenteredHeaderViewHolder) holder;
                String countHtml = "未录入<font color=#ff9b34>" + unenteredScores.size() + "</font>人";
                viewHolder.titleView.setText(Html.fromHtml(countHtml));

                if (testSession.scoreType == TYPE_YES) {
                    viewHolder.subScoreLayout.setVisibility(View.VISIBLE);
                    viewHolder.scoreView.setText("笔试");
                    viewHolder.subScoreView.setText("听力");
                } else {
                    viewHolder.subScoreLayout.setVisibility(View.GONE);
                    if (testSession.scoreType == TYPE_TL) {
                        viewHolder.scoreView.setText("听力");
                    } else if (testSession.scoreType == TYPE_RS) {
                        viewHolder.scoreView.setText("笔试");
                    } else {
                        viewHolder.scoreView.setText("总分");
                    }
                }
            }
            if (holder instanceof SummaryViewHolder) {
                SummaryViewHolder viewHolder = (SummaryViewHolder) holder;
                // The average is over non-absent entered students, adding both fields and counting
                // negative values as 0. For example, single marks 80 and 90 give a sum of 170, a
                // count of 2 and an average of 85. The header count also excludes absent students.
                float avg = 0;
                int count = 0;
                float sum = 0;
                for (XSTStudentScore o : enteredScores) {
                    if (!o.isAbsent) {
                        sum += (o.subScore >= 0 ? o.subScore : 0) + (o.score >= 0 ? o.score : 0);
                        count++;
                    }
                }
                if (count > 0) {
                    avg = sum / count;
                }
                String countHtml = "已录入<font color=#ff9b34>" + count + "</font>人";
                viewHolder.titleView.setText(Html.fromHtml(countHtml));
                String avgHtml = "平均分<font color=#ff9b34>" + CommonUtils.formatNumber(avg) + "</font>分";
                viewHolder.avgView.setText(Html.fromHtml(avgHtml));
                if (testSession.scoreType == TYPE_YES) {
                    viewHolder.subScoreLayout.setVisibility(View.VISIBLE);
                    viewHolder.scoreView.setText("笔试");
                    viewHolder.subScoreView.setText("听力");
                } else {
                    viewHolder.subScoreLayout.setVisibility(View.GONE);
                    if (testSession.scoreType == TYPE_TL) {
                        viewHolder.scoreView.setText("听力");
                    } else if (testSession.scoreType == TYPE_RS) {
                        viewHolder.scoreView.setText("笔试");
                    } else {
                        viewHolder.scoreView.setText("总分");
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Showing or hiding the done button as a side effect means it follows the list
            // whenever the RecyclerView asks for the count, for example after
            // notifyDataSetChanged.
            if (unenteredScores.size() == 0) {
                findViewById(R.id.done).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.done).setVisibility(View.GONE);
            }
            // The 1 is the entered header, which is always present, even when enteredScores is
            // empty.
            return enteredScores.size() + 1 + unenteredRowCount();

        }

        @Override
        public int getItemViewType(int position) {
            int unenteredRowCount = unenteredRowCount();
            if (position < unenteredRowCount) {
                if (position == 0) {
                    return HEADER_UNENTERED;
                }
                if (position + 1 == unenteredRowCount) {
                    return FOOT_UNENTERED;
                }
                return CELL_UNENTERED;
            }
            int x = position - unenteredRowCount;
            if (x == 0) {
                return HEADER_ENTERED;
            }
            return CELL_ENTERED;
        }

        /**
         * A non-empty unentered list adds its header and footer, which is size plus 2. An empty
         * list adds nothing.
         */
        private int unenteredRowCount() {
            if (unenteredScores.size() > 0) {
                return unenteredScores.size() + 2;
            }
            return 0;
        }

        /**
         * Subtracting 1 skips the unentered header. Entered cells also skip the unentered block
         * and the entered header, so in the 3-and-2 example position 6 gives 6 - 5 - 1 = 0.
         */
        public XSTStudentScore getScoreAt(int position) {
            int type = getItemViewType(position);
            if (type == CELL_UNENTERED) {
                return unenteredScores.get(position - 1);
            }
            if (type == CELL_ENTERED) {
                return enteredScores.get(position - unenteredRowCount() - 1);
            }
            return null;
        }
    }

    /**
     * Header above the entered list, showing the count of present students, their average and the
     * column labels.
     */
    class SummaryViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView avgView;
        public final TextView subScoreView;
        public final TextView scoreView;
        public final View subScoreLayout;

        public SummaryViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.textView);
            avgView = (TextView) view.findViewById(R.id.avg);
            subScoreView = (TextView) view.findViewById(R.id.tv_subscore);
            scoreView = (TextView) view.findViewById(R.id.tv_score);
            subScoreLayout = view.findViewById(R.id.layout_subscore);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
            // The footer's only control is the mark-remaining-absent action handled in onClick.
            view.findViewById(R.id.setabsent).setOnClickListener(ScoreInputActivity.this);
        }
    }

    /**
     * Header above the unentered list, with the pending count and labels matching scoreType.
     */
    class UnenteredHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView subScoreView;
        public final TextView scoreView;
        public final View subScoreLayout;

        public UnenteredHeaderViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.textView);
            subScoreView = (TextView) view.findViewById(R.id.tv_subscore);
            scoreView = (TextView) view.findViewById(R.id.tv_score);
            subScoreLayout = view.findViewById(R.id.layout_subscore);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends voice entry, so neither engine keeps running in the background.
        stopRecording();
        synthesizer.stopSpeaking();
    }

    @Override
    public void finish() {
        // finish is overridden so that every exit through finish(), including error paths and the
        // onResume check, releases the synthesizer.
        synthesizer.destroy();
        super.finish();
    }
}
