/*
 * Covers score entry for a class. Tests set up a session, type scores into per-student dialogs,
 * save the sheet to the backend and send the score message. They also reopen saved and unfinished
 * sheets from the history, and have a parent read a score message. Tests move between screens by
 * following each started activity, check the app's local XSTTestSession records, and read the
 * backend's scores and messages under the lock on server().store. History and parent tests seed
 * their sheets straight through the backend with saveSheet and notifyScore, so they start from
 * server data.
 */
package net.torvonia.app.xstapp.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.interactive.scoreinput.MaxScoreEditActivity;
import net.torvonia.app.xstapp.interactive.scoreinput.ScoreInputActivity;
import net.torvonia.app.xstapp.interactive.scoreinput.ScoreInputHistoryActivity;
import net.torvonia.app.xstapp.interactive.scoreinput.ScoreListActivity;
import net.torvonia.app.xstapp.interactive.scoreinput.ScoreSettingActivity;
import net.torvonia.app.xstapp.interactive.scoreinput.ScoreTypeListActivity;
import net.torvonia.app.xstapp.messagelist.NoticeListActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.model.XSTTestSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import server.Json.Obj;
import server.Store;

/** Score-entry session, entry by hand (voice has no service), save and notify, history, a parent's view. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest extends SchoolTestBase {

    @Test
    public void teacherSetsUpASessionWithANewExamType() {
        MainActivity main = loginToMain("13800000001");
        tapTile(main, 905);
        // The controller is kept so the setting screen can be taken back through its lifecycle
        // once the type list closes.
        ActivityController<ScoreSettingActivity> ctl = followCtl(main, ScoreSettingActivity.class);
        ScoreSettingActivity setting = ctl.get();
        assertEquals("语文", ((TextView) setting.findViewById(R.id.subject_name)).getText().toString());
        assertNotNull(viewWithText(setting, "一年级(2)班"));

        setting.findViewById(R.id.addtesttype).performClick();
        ScoreTypeListActivity types = follow(setting, ScoreTypeListActivity.class);
        types.findViewById(R.id.add).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("周测");
        // The new exam type is typed into the add dialog and confirmed.
        confirmLatestDialog();
        types.onBackPressed();
        comeBack(ctl);
        Spinner typeSpinner = (Spinner) setting.findViewById(R.id.spinner_testtype);
        // Once the setting screen has come back, the new type is the last spinner item.
        assertEquals("周测", typeSpinner.getItemAtPosition(typeSpinner.getCount() - 1).toString());
        typeSpinner.setSelection(typeSpinner.getCount() - 1);
        ScoreInputActivity input = startInput(setting, 3);   // 120分

        // The input screen's testid extra is the id of the local session record that the setting
        // screen created.
        XSTTestSession s = XSTTestSession.findById(input.getIntent().getLongExtra("testid", -1));
        // The joined fields read class 101, subject, the new exam type, total 120 and teacher 301;
        // class 101 is the one startInput taps.
        assertEquals("101 语文 周测 120 301", s.classId + " " + s.subjectName + " " + s.testTypeName + " " + s.maxScore + " " + s.teacherId);
        assertEquals(2, s.studentCount);                      // the class roster came from the server
        // Passing screenText as the message makes a failure print the whole screen.
        assertTrue(screenText(input), screenText(input).contains("未录入2人"));
    }

    @Test
    public void aSessionKeepsTheSchoolOfItsClass() {
        ScoreInputActivity input = openInput(loginToMain("13800000001"));
        XSTTestSession s = XSTTestSession.findById(input.getIntent().getLongExtra("testid", -1));
        // The session also stores the school id and name of the chosen class.
        assertEquals("1001 青禾实验小学", s.schoolId + " " + s.schoolName);
    }

    @Test
    public void voiceEntryEndsWithoutServiceAndScoresAreTypedByHand() {
        ScoreInputActivity input = openInput(loginToMain("13800000001"));
        TextView start = (TextView) input.findViewById(R.id.startbutton);
        // Starting voice entry switches the button to its recording label.
        start.performClick();
        assertEquals("录入中...", start.getText().toString());
        idle(7000);                                            // past vad_bos: the recognizer ends with "no speech service"
        assertEquals("录入中...", start.getText().toString());  // the app prompts again and keeps the session
        assertTrue(screenText(input).contains("未录入2人"));
        // A second tap stops voice entry and restores 开始.
        start.performClick();
        assertEquals("开始", start.getText().toString());

        // Tapping a student's score cell opens an entry dialog titled with the roll number, name
        // and score item.
        tapScoreOf(input, "李小明");
        assertEquals("01号 李小明 (总分)", dialogTitle());
        typeScore("130");                                      // above the total of 120: asks first
        confirmLatestDialog();
        assertEquals("02号 刘洋 (总分)", dialogTitle());        // the next student follows
        // Marking the second student absent leaves one student counted as entered, shown with 缺考.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_absent).performClick();
        waitFor(() -> true);
        assertTrue(screenText(input), screenText(input).contains("已录入1人"));
        assertTrue(screenText(input).contains("缺考"));

        // Because one score is above the total, finishing first opens the screen for raising the
        // total, which lists the student over it.
        input.findViewById(R.id.done).performClick();
        MaxScoreEditActivity max = follow(input, MaxScoreEditActivity.class);
        assertNotNull(viewWithText(max, "李小明"));
        ((EditText) max.findViewById(R.id.editText)).setText("125");
        max.findViewById(R.id.done).performClick();
        // 125 is still below the 130 entered, so it is refused. 150 covers it, and the score list
        // opens.
        assertEquals("有分数超过总分的学生", ShadowToast.getTextOfLatestToast());
        ((EditText) max.findViewById(R.id.editText)).setText("150");
        max.findViewById(R.id.done).performClick();
        ScoreListActivity list = follow(max, ScoreListActivity.class);
        // The sheet title joins class, subject and exam type.
        assertEquals("一年级(1)班 语文单元测试", ((TextView) list.findViewById(R.id.class_title)).getText().toString());
        assertTrue(screenText(list).contains("130"));
    }

    @Test
    public void aSpokenTwoDigitNumberAndScoreEnterThatStudent() {
        ScoreInputActivity input = openInput(loginToMain("13800000001"));
        // The recognizer's word 02号88 is read as roll number 02 with a score of 88.
        input.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"02号88\"}]}]}"), true);   // as the recognizer hands it over
        assertTrue(waitFor(() -> screenText(input).contains("已录入1人")));
        assertTrue(screenText(input), screenText(input).contains("88分"));
    }

    @Test
    public void savingTheSheetStoresItAndNotifiesTheParents() throws Exception {
        ScoreInputActivity input = openInput(loginToMain("13800000001"));
        tapScoreOf(input, "李小明");
        typeScore("95");
        // This fills the dialog of the next student, which opened after the first score was done.
        typeScore("88.5");
        input.findViewById(R.id.done).performClick();
        ScoreListActivity list = follow(input, ScoreListActivity.class);
        list.findViewById(R.id.done).performClick();
        // The bottom bar shows once the server has answered the save.
        assertTrue(waitFor(() -> list.findViewById(R.id.bottom).getVisibility() == View.VISIBLE));
        assertEquals("成绩保存成功", ShadowToast.getTextOfLatestToast());
        // The local session keeps the server's sheet id in scoreId, which is used to find the
        // sheet in the store.
        int scoreId = XSTTestSession.findById(list.getIntent().getLongExtra("testid", -1)).scoreId;
        Obj sheet;
        synchronized (server().store) { sheet = Store.find(server().store.scores, "id", scoreId); }
        // The stored sheet keeps class 101 and the session's total of 120.
        assertEquals("101/120", sheet.s("classId") + "/" + sheet.s("fullScore"));
        java.util.Map<String, String> scores = new java.util.TreeMap<>();
        // A TreeMap orders entries by student id so the string comparison is stable. flag 1 goes
        // with a present student's score.
        for (Obj e : sheet.os("studentScores")) scores.put(e.s("id"), e.s("flag") + ":" + e.s("score"));
        assertEquals("{501=1:95, 502=1:88.5}", scores.toString());

        assertTrue(waitFor(() -> XSTContact.findParentsByStudent("502") != null));   // parents come from the contact sync
        list.findViewById(R.id.send).performClick();
        // The confirmation names the class as the recipients.
        assertTrue(screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("发送对象:一年级(1)班"));
        confirmLatestDialog();
        assertTrue(waitFor(list::isFinishing));
        Obj msg;
        // The last stored message is the one just sent; its attach JSON ties it back to the sheet.
        synchronized (server().store) { msg = server().store.messages.get(server().store.messages.size() - 1); }
        JSONObject attach = new JSONObject(msg.s("attach"));
        assertEquals("score", attach.getString("type"));
        assertEquals(scoreId, attach.getInt("scoreid"));
        assertTrue(msg.ss("to").containsAll(Arrays.asList("10004", "10005")));     // the parents of both children
        // After sending, the notice list follows and shows the message as unread in the app.
        NoticeListActivity notices = follow(list, NoticeListActivity.class);
        assertTrue(screenText(notices).contains("APP未读"));
        row(notices, "一年级(1)班 语文单元测试").performClick();         // the sender's message opens the sheet again
        ScoreListActivity again = follow(notices, ScoreListActivity.class);
        assertTrue(screenText(again).contains("88.5"));
        // Opened from the sender's notice, the sheet can be sent again, unlike a sheet opened from
        // history.
        assertEquals(View.VISIBLE, again.findViewById(R.id.send).getVisibility());
    }

    @Test
    public void historyOpensASavedSheetAndDeletesIt() throws Exception {
        // Two present students are seeded with 76 and 81; id is the backend's sheet id.
        long id = saveSheet("历史小测", "[{\"id\":501,\"flag\":1,\"score\":76},{\"id\":502,\"flag\":1,\"score\":81}]");
        ScoreInputHistoryActivity history = openHistory(loginToMain("13800000001"));
        View row = row(history, "一年级(1)班 语文历史小测");
        row.performClick();
        ScoreListActivity list = follow(history, ScoreListActivity.class);
        assertTrue(waitFor(() -> viewWithText(list, "刘洋") != null));
        assertTrue(screenText(list).contains("76"));
        assertEquals(View.GONE, list.findViewById(R.id.send).getVisibility());   // a server sheet is only viewed here

        // The row's image deletes the sheet after a confirmation, removing it from both the list
        // and the store.
        row.findViewById(R.id.imageView).performClick();
        confirmLatestDialog();
        assertTrue(waitFor(() -> viewWithText(history, "一年级(1)班 语文历史小测") == null));
        synchronized (server().store) { assertNull(Store.find(server().store.scores, "id", id)); }
    }

    @Test
    public void aSheetWithEveryChildAbsentAveragesZero() throws Exception {
        saveSheet("全缺小测", "[{\"id\":501,\"flag\":0},{\"id\":502,\"flag\":0}]");
        ScoreInputHistoryActivity history = openHistory(loginToMain("13800000001"));
        row(history, "一年级(1)班 语文全缺小测").performClick();
        ScoreListActivity list = follow(history, ScoreListActivity.class);
        assertTrue(waitFor(() -> viewWithText(list, "刘洋") != null));
        // With both students flagged 0 there is no score to average, so the average reads 0.
        assertEquals("平均成绩0分", ((TextView) list.findViewById(R.id.tv_avgscore)).getText().toString());
    }

    @Test
    public void anUnfinishedEntryWaitsInTheHistory() {
        MainActivity main = loginToMain("13800000001");
        ScoreInputActivity input = openInput(main);
        tapScoreOf(input, "刘洋");
        typeScore("91");
        // Leaving with one of two scores typed keeps the session as unfinished.
        input.onBackPressed();
        // Robolectric's Spinner calls onItemSelected within setSelection, before onStart has filled the exam types
        // that the remembered total preselects; a device waits for the layout. Forget the total for the reopening.
        main.getSharedPreferences("scoreinput", 0).edit().remove("maxscore").commit();
        ScoreInputHistoryActivity history = openHistory(main);
        View row = row(history, "一年级(1)班 语文单元测试");
        assertEquals("未完成", ((TextView) row.findViewById(R.id.tv_state)).getText().toString());
        // One of two students entered gives 50%.
        assertEquals("50%", ((TextView) row.findViewById(R.id.tv_pb)).getText().toString());
        row.performClick();
        ScoreInputActivity again = follow(history, ScoreInputActivity.class);
        // Reopening resumes the same local session. The defaults -1 and -2 differ, so a missing
        // extra can never make the two match.
        assertEquals(input.getIntent().getLongExtra("testid", -1), again.getIntent().getLongExtra("testid", -2));
        assertTrue(screenText(again).contains("未录入1人"));
        assertTrue(screenText(again).contains("91"));
    }

    @Test
    public void deletingASheetAlreadyGoneShowsTheServersMessage() throws Exception {
        long id = saveSheet("已删小测", "[{\"id\":501,\"flag\":1,\"score\":60}]");
        ScoreInputHistoryActivity history = openHistory(loginToMain("13800000001"));
        View row = row(history, "一年级(1)班 语文已删小测");
        api("13800000001", "/api/Score/DeleteScore", null, "scoreId", "" + id);   // deleted elsewhere meanwhile
        row.findViewById(R.id.imageView).performClick();
        confirmLatestDialog();
        assertTrue(waitFor(() -> "成绩单不存在".equals(ShadowToast.getTextOfLatestToast())));
        // When the server refuses the delete, the row stays in the list.
        assertNotNull(viewWithText(history, "一年级(1)班 语文已删小测"));
    }

    @Test
    public void parentOpensAScoreMessageAndSeesTheChildsScore() throws Exception {
        notifyScore("家长小测", "[{\"id\":501,\"flag\":1,\"score\":88.5}]");
        // The first line joins child, subject, exam type and score.
        assertEquals("李小明 语文 家长小测 88.5分", openScoreMessage("家长小测"));
    }

    @Test
    public void anAbsentChildShowsAsAbsent() throws Exception {
        notifyScore("缺考小测", "[{\"id\":501,\"flag\":0}]");
        // flag 0 makes the line end in 缺考 instead of a score.
        assertEquals("李小明 语文 缺考小测 缺考", openScoreMessage("缺考小测"));
    }

    @Test
    public void settingsNeedATotalAndAClass() {
        MainActivity main = loginToMain("13800000001");
        tapTile(main, 905);
        ScoreSettingActivity setting = follow(main, ScoreSettingActivity.class);
        waitFor(() -> true);
        setting.findViewById(R.id.done).performClick();
        // Finishing checks the total first and the class second, each with its own toast.
        assertEquals("请选择总分", ShadowToast.getTextOfLatestToast());
        ((Spinner) setting.findViewById(R.id.score)).setSelection(2);   // 100分
        waitFor(() -> true);
        setting.findViewById(R.id.done).performClick();
        assertEquals("请选择班级", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
    }

    // ---- helpers

    /** From the 成绩录入 tile to the input screen of 一年级(1)班 语文 单元测试, total 120. */
    private static ScoreInputActivity openInput(MainActivity main) {
        tapTile(main, 905);
        return startInput(follow(main, ScoreSettingActivity.class), 3);
    }

    private static ScoreInputActivity startInput(ScoreSettingActivity setting, int scoreOption) {
        ((Spinner) setting.findViewById(R.id.score)).setSelection(scoreOption);
        // The class rows arrive from the server, so the click waits for the row to appear.
        waitFor(() -> viewWithText(setting, "一年级(1)班") != null);
        viewWithText(setting, "一年级(1)班").performClick();
        waitFor(() -> true);
        setting.findViewById(R.id.done).performClick();
        ScoreInputActivity input = follow(setting, ScoreInputActivity.class);
        // The input screen is ready once the class roster rows show.
        assertTrue(waitFor(() -> viewWithText(input, "刘洋") != null));
        return input;
    }

    private static void tapScoreOf(ScoreInputActivity input, String name) {
        ((View) viewWithText(input, name).getParent()).findViewById(R.id.layout_score).performClick();
    }

    private static String dialogTitle() { return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString(); }

    private static void typeScore(String score) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText)).setText(score);
        // Done stores the score, and the tests above then find the next student's dialog open.
        d.findViewById(R.id.button_done).performClick();
        waitFor(() -> true);
    }

    private static ScoreInputHistoryActivity openHistory(MainActivity main) {
        tapTile(main, 905);
        ScoreSettingActivity setting = follow(main, ScoreSettingActivity.class);
        tapMenu(setting, R.id.action_history);
        return follow(setting, ScoreInputHistoryActivity.class);
    }

    private static View row(android.app.Activity a, String text) {
        assertTrue(waitFor(() -> viewWithText(a, text) != null));
        View row = viewWithText(a, text);
        while (!row.isClickable()) row = (View) row.getParent();
        return row;
    }

    /** 王芳 saves a 语文 sheet of 一年级(1)班 through the backend; gives its id. */
    static long saveSheet(String type, String studentScores) throws Exception {
        // The body carries class 101, teacher 301 and a total of 100; scoreDate is the current
        // time in milliseconds.
        JSONObject body = new JSONObject().put("term", 1).put("subjectId", 1).put("year", "2024").put("scoreTypeName", type)
                .put("classId", 101).put("teacherId", 301).put("scoreDate", System.currentTimeMillis()).put("fullScore", 100)
                .put("scoreDetail", new JSONArray("[{\"name\":\"总分\",\"score\":100}]")).put("studentScores", new JSONArray(studentScores));
        // The new sheet's id is in the reply's data object.
        return api("13800000001", "/api/Score/SaveStudentScoreBySingle", body.toString()).getJSONObject("data").getLong("id");
    }

    /** 王芳 saves a sheet and sends its score message (msgId score_TYPE) to 李强. */
    private static void notifyScore(String type, String studentScores) throws Exception {
        long id = saveSheet(type, studentScores);
        // msgId score_TYPE is the UUID openScoreMessage waits for on the parent's side.
        JSONObject attach = new JSONObject().put("type", "score").put("title", "一年级(1)班 语文" + type).put("msgId", "score_" + type)
                .put("classid", 101).put("subjectid", 1).put("scoreid", id);
        // The batch message goes from account 10001 to the single recipient 10004.
        api("13800000001", "/api/NimServer/SendBatchAttachMsg", new JSONObject().put("fromAccid", "10001").put("school_Id", "1001")
                .put("toAccids", new JSONArray().put("10004")).put("attach", attach.toString()).put("pushcontent", "新通知").toString());
    }

    /** 李强 opens the score session from the message list and taps the message; gives the dialog's first line. */
    private static String openScoreMessage(String type) {
        MainActivity main = loginToMain("13900000001");
        // The message has to reach the parent's local store before the list is opened, so the test
        // waits for its UUID.
        assertTrue(waitFor(() -> XSTMessage.findByUUID("score_" + type) != null));
        String title = "一年级(1)班 语文" + type;
        row(main, "成绩通知").performClick();
        NoticeListActivity notices = follow(main, NoticeListActivity.class);
        assertEquals(8, XSTMessageSession.findScoreSession(false).sessionType);
        row(notices, title).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.messagetext) != null));
        // The dialog text is split on CRLF, and only its first line is returned.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messagetext)).getText().toString().split("\r\n")[0];
    }
}
