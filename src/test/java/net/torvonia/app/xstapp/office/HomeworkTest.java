/*
 * Robolectric tests of the homework flow. The app's screens are driven as the teacher or the
 * parent, other accounts act through the backend's HTTP API, and outcomes are read from the
 * server's store. Most tests first publish homework, either through the editor (publishInApp) or
 * over the API (publish). They then submit for a student over the API before opening the screen
 * under test, so the screen loads submission data that already exists. Each homework text gets a
 * System.nanoTime suffix, so Store.find and rowWithText match only this test's homework. Tests
 * that move a student to another class undo the move in a finally block, so the change does not
 * outlive the test even when an assertion fails.
 */
package net.torvonia.app.xstapp.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.EditHomeworkActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.HassavedHomeworkActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.HomeworkDetailActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.NewSubmitActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.ParentHostpageActivity;
import net.torvonia.app.xstapp.messagelist.NoticeListActivity;
import net.torvonia.app.xstapp.model.XSTContact;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Json;
import server.Json.Obj;
import server.Store;

/**
 * Runs the activities on the JVM under Robolectric; login, navigation, waiting and API helpers
 * come through OfficeTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest extends OfficeTestBase {

    /** Teacher 王芳 publishes 语文 homework with a picture to class 101: the server keeps both; the class's parent 李强 gets a notice and a text. */
    @Test
    public void teacherPublishesHomeworkAndParentsGetTheNotice() {
        // The nanoTime suffix makes the text unique, so the Store.find lookups below find exactly
        // this homework.
        String content = "背诵课文第三段 " + System.nanoTime();
        // Publishes through the editor with a picture attached, so the stored homework should
        // carry one file entry.
        publishInApp(content, true);
        Obj work = Store.find(server().store.homework, "content", content);
        // Only the first class tile was ticked in the editor, so the stored class list holds just
        // 101.
        assertEquals("[101]", work.ss("classes").toString());
        Obj picture = work.os("files").get(0);
        // The attached picture is the first entry of the homework's files, and the test expects
        // its fileType to be "1".
        assertEquals("1", picture.s("fileType"));
        // The stored name is the part of fileUrl after its last '/', e.g. a url ending in
        // /x/abc.png gives abc.png; it must be a key of the server's file store, which shows the
        // upload itself arrived.
        assertTrue(server().store.files.containsKey(picture.s("fileUrl").substring(picture.s("fileUrl").lastIndexOf('/') + 1)));
        // The publish must have produced a stored message addressed to user 10004 whose content
        // contains the homework text.
        assertTrue(noticeTo("10004", content));
        boolean texted = false;
        // Scans every stored SMS; |= keeps the flag true once any text to the parent's mobile
        // contains the content followed by the [图片] marker expected when a picture is attached.
        for (Obj sms : server().store.sms) texted |= sms.s("mobile").equals("13900000001") && sms.s("content").contains(content + " [图片]");
        assertTrue(texted);
    }

    /** After publishing, the teacher opens the notice, then 一年级(1)班提交统计: 李小明, who submitted, is under 已提交. */
    @Test
    public void teacherSeesWhoSubmittedFromTheHomeworkNotice() {
        // openStats publishes in the app, has student 501 submit over the API, and opens the class
        // statistics from the teacher's notice.
        NewSubmitActivity stats = openStats("抄写生字 " + System.nanoTime());
        TextView done = (TextView) stats.findViewById(R.id.has_submit_tv);
        // The label ends with its count in parentheses, so one submitter gives "...1)". The check
        // is waited for rather than asserted at once because the label may be filled in after the
        // screen opens.
        assertTrue(waitFor(() -> done.getText().toString().endsWith("1)")));
        // Switches to the submitted tab so that the submitter's name is on screen.
        stats.findViewById(R.id.has_submit).performClick();
        // screenText is passed as the failure message, so a failing run shows what the screen
        // held.
        assertTrue(screenText(stats), waitFor(() -> screenText(stats).contains("李小明")));
    }

    /** 刘洋 moves to 一年级(2)班 and the server has 王芳's directory fetched again: 一年级(1)班's statistics no longer count him as not submitted. */
    @Test
    public void aStudentWhoLeftTheClassIsNotCountedAsNotSubmitted() {
        // The roster change made below is undone in finally, even if an assertion fails.
        try {
            NewSubmitActivity stats = openStats("朗读课文 " + System.nanoTime(), () -> {
                // Runs while the teacher is logged in: first waits until her directory lists both
                // students of class 101.
                assertTrue(waitFor(() -> XSTContact.findContacts("101", XSTContact.Type_ClassGroup).size() == 2));
                // Moves student 502 to class 102 on the server, holding the store's monitor as
                // every direct store write in these tests does.
                synchronized (server().store) { server().store.student(502).put("classId", 102); }
                // A push of type "contacts" from user 10002 to 10001 has the app fetch the
                // directory again. The next line waits until class 101 shows only one student.
                server().relay.pushNotify("10002", "10001", Json.write(Json.obj("type", "contacts")));
                assertTrue(waitFor(() -> XSTContact.findContacts("101", XSTContact.Type_ClassGroup).size() == 1));
            });
            // One submitter remains (student 501).
            assertTrue(waitFor(() -> ((TextView) stats.findViewById(R.id.has_submit_tv)).getText().toString().endsWith("1)")));
            // Not submitted drops to "0)" because the moved student is no longer in the class's
            // directory.
            assertEquals("0)", ((TextView) stats.findViewById(R.id.no_submit_tv)).getText().toString());
        } finally {
            // Puts student 502 back in class 101.
            synchronized (server().store) { server().store.student(502).put("classId", 101); }
        }
    }

    /** 周婷 joins 一年级(1)班 on the server, unknown yet to 王芳's directory, and submits: 刘洋, who has not, is still listed under 未提交. */
    @Test
    public void aSubmitterMissingFromTheDirectoryLeavesTheOthersListed() {
        // The content is kept in a variable because the callback below must look up the work id by
        // it.
        String content = "描红一页 " + System.nanoTime();
        try {
            NewSubmitActivity stats = openStats(content, () -> {
                assertTrue(waitFor(() -> XSTContact.findContacts("101", XSTContact.Type_ClassGroup).size() == 2));
                // Puts student 504 into class 101 on the server only; the directory the app
                // already holds still lists two students for the class.
                synchronized (server().store) { server().store.student(504).put("classId", 101); }
                String workId = Store.find(server().store.homework, "content", content).s("workId");
                // Student 504 submits through another account, and the API must answer status 1.
                assertEquals(1, api("13900000003", "/api/Homework/PostHomework", form("studentId", "504", "workIds", workId)).i("status"));
            });
            // Two submitters now (501 and 504), and one is still counted as not submitted: the
            // submitter unknown to the directory does not push the remaining student out of the
            // counts.
            assertTrue(waitFor(() -> ((TextView) stats.findViewById(R.id.has_submit_tv)).getText().toString().endsWith("2)")));
            assertEquals("1)", ((TextView) stats.findViewById(R.id.no_submit_tv)).getText().toString());
            // The remaining student's parent entry is shown by name.
            assertTrue(screenText(stats), screenText(stats).contains("刘洋妈妈"));
        } finally {
            // Returns student 504 to class 102.
            synchronized (server().store) { server().store.student(504).put("classId", 102); }
        }
    }

    /** 应用提醒 reaches only the parents whose child has not submitted; a second text reminder within 30 minutes is refused. */
    @Test
    public void remindersGoToParentsWhoHaveNotSubmitted() {
        NewSubmitActivity stats = openStats("预习第五课 " + System.nanoTime());
        // Waits until exactly one child is counted as not submitted before any reminder is sent.
        assertTrue(waitFor(() -> ((TextView) stats.findViewById(R.id.no_submit_tv)).getText().toString().endsWith("1)")));
        // Records the message count, so the reminder can be taken as the message appended after
        // it.
        int before = server().store.messages.size();
        // The first reminder button sends an in-app reminder.
        stats.findViewById(R.id.not1).performClick();
        assertTrue(waitFor(() -> server().store.messages.size() > before));
        // The newest stored message must be of type "remain" and addressed to user 10005 alone.
        Obj remain = server().store.messages.get(server().store.messages.size() - 1);
        assertEquals("remain", remain.s("type"));
        assertEquals("[10005]", remain.ss("to").toString());

        // The second button sends a text reminder; it counts as sent once the app records a
        // last-SMS time above zero.
        stats.findViewById(R.id.not2).performClick();
        assertTrue(waitFor(() -> XSTApp.instance.getLastSms() > 0));
        // A second tap right away falls inside the 30-minute interval and only shows the refusal
        // toast.
        stats.findViewById(R.id.not2).performClick();
        assertEquals("提醒间隔不能小于30分钟", ShadowToast.getTextOfLatestToast());
    }

    /** Publishing needs a ticked class and some content; the editor says which is missing and stays. */
    @Test
    public void publishNeedsAClassAndContent() {
        // Logs in as the teacher and opens the homework editor from tile 903.
        MainActivity main = loginToMain("13800000001");
        tapTile(main, 903);
        EditHomeworkActivity edit = follow(main, EditHomeworkActivity.class);
        ((EditText) edit.findViewById(R.id.hw_content)).setText("练字一页");
        // Content is filled in but no class is ticked, so the class check speaks first.
        edit.findViewById(R.id.hw_next).performClick();
        assertEquals("请选择班级", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.hw_content)).setText("");
        ((GridView) edit.findViewById(R.id.hw_classes)).getChildAt(1).performClick();
        // With the second class tile ticked and the content cleared, the content check speaks.
        edit.findViewById(R.id.hw_next).performClick();
        assertEquals("请输入作业内容", ShadowToast.getTextOfLatestToast());
    }

    /** 李强 opens the homework notice that reaches his phone; homework his child already submitted shows as 已提交, not pressable. */
    @Test
    public void homeworkNoticeOpensTheSubmittedHomework() {
        String content = "听写词语 " + System.nanoTime();
        // Publishes over the API and submits for student 501 before the parent logs in, so the
        // detail screen loads the homework as already submitted.
        String workId = publish(content);
        assertEquals(1, api("13900000001", "/api/Homework/PostHomework", form("studentId", "501", "workIds", workId)).i("status"));
        MainActivity main = loginToMain("13900000001");
        // Pushes a homework notice from user 10001 to 10004. The msgId is "10001_" plus the work
        // id, workid is sent as a number, and date is in seconds since the epoch.
        server().relay.pushNotify("10001", "10004", Json.write(Json.obj("msgId", "10001_" + workId, "type", "homework", "subjectname", "语文",
                "content", content, "classid", 101, "workid", Long.parseLong(workId), "date", System.currentTimeMillis() / 1000)));
        // Shows the conversation list, where the pushed notice appears as a session row.
        main.findViewById(R.id.button).performClick();
        // Session row, notice list, then notice row lead to the homework detail screen.
        rowWithText(main.findViewById(R.id.session_list), content).performClick();
        NoticeListActivity notices = follow(main, NoticeListActivity.class);
        rowWithText(notices.findViewById(R.id.list), content).performClick();
        HomeworkDetailActivity detail = follow(notices, HomeworkDetailActivity.class);
        // The submit button inside the row that shows this homework's content.
        TextView button = (TextView) rowWithText(detail.findViewById(R.id.recyclerView), content).findViewById(R.id.txt_submit);
        assertEquals("已提交", button.getText().toString());
        // Already-submitted homework leaves the button disabled.
        assertTrue(!button.isEnabled());
    }

    /** 王芳 publishes in the app, 李小明's parent submits over the API, and 王芳 opens the class statistics from her notice. */
    private static NewSubmitActivity openStats(String content) {
        // Same as the two-argument form, with nothing run in between.
        return openStats(content, () -> { });
    }

    /** As above, with `meanwhile` run once 王芳 is logged in, before the statistics are opened. */
    private static NewSubmitActivity openStats(String content, Runnable meanwhile) {
        // Sending from the preview starts the notice list, and the test follows into it; the
        // teacher stays logged in from here on.
        NoticeListActivity notices = follow(publishInApp(content, false), NoticeListActivity.class);
        // Runs after login and before the submission and the statistics are opened, so any
        // server-side roster change is in place when the counts are made.
        meanwhile.run();
        String workId = Store.find(server().store.homework, "content", content).s("workId");
        // Student 501 submits through the parent's account.
        assertEquals(1, api("13900000001", "/api/Homework/PostHomework", form("studentId", "501", "workIds", workId)).i("status"));
        rowWithText(notices.findViewById(R.id.list), content).performClick();
        HomeworkDetailActivity detail = follow(notices, HomeworkDetailActivity.class);
        View item = rowWithText(detail.findViewById(R.id.recyclerView), content);
        ((ViewGroup) item.findViewById(R.id.ll_submitclass)).getChildAt(0).performClick();
        return follow(detail, NewSubmitActivity.class);
    }

    /** 王芳 picks class 101 on 布置作业 (tile 903), writes the content and publishes it from the preview. */
    private static HassavedHomeworkActivity publishInApp(String content, boolean withPicture) {
        // Logs in as the teacher and opens the editor from tile 903.
        MainActivity main = loginToMain("13800000001");
        tapTile(main, 903);
        EditHomeworkActivity edit = follow(main, EditHomeworkActivity.class);
        GridView classes = (GridView) edit.findViewById(R.id.hw_classes);
        classes.getChildAt(0).performClick();                       // 一年级(1)班
        ((EditText) edit.findViewById(R.id.hw_content)).setText(content);
        // Taps the add-image button and takes the intent the editor started for a result. It then
        // answers that intent with a file Uri of the generated PNG, as a gallery would.
        if (withPicture) {
            edit.findViewById(R.id.hw_add_image).performClick();
            Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
            shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        }
        // Next opens the preview, which must name the ticked class.
        edit.findViewById(R.id.hw_next).performClick();
        HassavedHomeworkActivity preview = follow(edit, HassavedHomeworkActivity.class);
        assertTrue(screenText(preview), screenText(preview).contains("一年级(1)班"));
        preview.findViewById(R.id.hw_send_notice).performClick();
        // The preview finishing is taken as the publish having gone through; the preview is
        // returned so the caller can follow what it started.
        assertTrue(waitFor(preview::isFinishing));
        return preview;
    }

    /** The parent 李强 opens 孩子作业 (tile 904), picks the day and submits 李小明's homework. */
    @Test
    public void parentOpensChildsHomeworkAndSubmitsIt() {
        String content = "口算练习 " + System.nanoTime();
        String workId = publish(content);
        MainActivity main = loginToMain("13900000001");
        // Tile 904 opens the parent's homework page.
        tapTile(main, 904);
        ParentHostpageActivity home = follow(main, ParentHostpageActivity.class);
        ListView days = (ListView) home.findViewById(R.id.listView);
        // The list of days is filled later, so the test waits for at least one row before tapping
        // the first one.
        assertTrue(waitFor(() -> days.getAdapter().getCount() > 0));
        days.performItemClick(null, 0, 0);
        HomeworkDetailActivity detail = follow(home, HomeworkDetailActivity.class);

        View item = rowWithText(detail.findViewById(R.id.recyclerView), content);
        item.findViewById(R.id.txt_submit).performClick();
        // Submitting asks for confirmation in a TipDialog first.
        confirmTip();
        // After the success toast, the same row's button reads 已提交, and the server's done map for
        // this homework holds student 501.
        assertTrue(waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("已提交", ((TextView) item.findViewById(R.id.txt_submit)).getText().toString());
        assertTrue(Store.find(server().store.homework, "workId", workId).o("done").containsKey("501"));
    }

    /** Homework set at the start of the first day of last month is still in 李强's 孩子作业 list. */
    @Test
    public void parentSeesHomeworkFromTheFirstDayOfLastMonth() {
        // Builds the first day of last month at 00:00:00.000: the month is stepped back before the
        // day is set to 1, so the result is always day 1 of the previous month.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.MONTH, -1);
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        // Publishes with that instant as the homework date.
        publish("月初练习 " + System.nanoTime(), first.getTimeInMillis());
        // The list labels days as yyyy年MM月dd日, so the expected label is formatted the same way
        // from the same instant.
        String day = new SimpleDateFormat("yyyy年MM月dd日").format(first.getTime());
        MainActivity main = loginToMain("13900000001");
        tapTile(main, 904);
        ParentHostpageActivity home = follow(main, ParentHostpageActivity.class);
        ListView days = (ListView) home.findViewById(R.id.listView);
        assertTrue(waitFor(() -> {
            boolean listed = false;
            // Scans every adapter item, each a Map, for a "date" equal to that label; the day
            // right at the start of last month must be among them.
            for (int i = 0; i < days.getAdapter().getCount(); i++) listed |= day.equals(((Map<?, ?>) days.getAdapter().getItem(i)).get("date"));
            return listed;
        }));
    }

    /** 王芳 publishes to class 101 over the API and gives the new work id. */
    static String publish(String content) {
        // Publishes with the current time as the homework date.
        return publish(content, System.currentTimeMillis());
    }

    static String publish(String content, long date) {
        // The body starts with '{', so api sends it as JSON: class 101, subject "1", and hw_date
        // in milliseconds as given.
        Obj r = api("13800000001", "/api/Homework/PublishHomework", Json.write(Json.obj("classIds", java.util.Arrays.asList("101"),
                "subjectId", "1", "hw_subject_name", "语文", "content", content, "hw_date", date)));
        // The response text is the failure message; on success "data" carries the new work id.
        assertEquals(r.toString(), 1, r.i("status"));
        return r.s("data");
    }

    /** A small PNG in the app's cache, as a gallery would hand it over. */
    static File picture() {
        // Writes a 64×48 solid green bitmap as PNG into the app's cache dir, replacing any file
        // left by an earlier call; the quality 100 is ignored for PNG.
        File f = new File(XSTApp.instance.getCacheDir(), "blackboard.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.GREEN);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            // Rethrows unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return f;
    }

    static boolean noticeTo(String user, String text) {
        // True once any stored message is addressed to the user and its content contains the text.
        // LeaveTest uses it too.
        for (Obj m : server().store.messages) if (m.ss("to").contains(user) && m.s("content").contains(text)) return true;
        return false;
    }
}
