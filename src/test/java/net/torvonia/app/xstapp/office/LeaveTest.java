/*
 * Robolectric tests of the leave request flow. The teacher files a request on the create screen or
 * over the API, and the approver or the applicant then acts on it from the leave lists and the
 * detail screen. Outcomes are checked in the server store's leaves and in notices found with
 * HomeworkTest.noticeTo. The tests expect state 2 after agreeing, 3 after withdrawing, 4 after
 * refusing and 5 after a transfer. Picker answers reach the screen below through deliver, as
 * onNewIntent. Each reason carries a nanoTime suffix, so list rows and store lookups match only
 * this test's request.
 */
package net.torvonia.app.xstapp.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.LeaveClassSelectActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.StudentSelectActivity;
import net.torvonia.app.xstapp.interactive.leave.CreateLeaveExamineActivity;
import net.torvonia.app.xstapp.interactive.leave.LeaveExamineDetailActivity;
import net.torvonia.app.xstapp.interactive.leave.LeaveExamineTomeActivity;
import net.torvonia.app.xstapp.interactive.leave.MyLeaveExamineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Json;
import server.Json.Obj;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class LeaveTest extends OfficeTestBase {

    /** 王芳 (tile 发起请假) asks leave for 李小明 of her class 一年级(1)班, with 赵磊 as approver: stored with source 1, 赵磊 notified. */
    @Test
    public void teacherAsksLeaveForAStudent() {
        String reason = "发烧去医院 " + System.nanoTime();
        MainActivity main = loginToMain("13800000001");
        // Tile 393902 opens the create screen, which starts on the teacher's own class.
        tapTile(main, 393902);
        CreateLeaveExamineActivity create = follow(main, CreateLeaveExamineActivity.class);
        assertEquals("一年级(1)班", ((TextView) create.findViewById(R.id.className)).getText().toString());
        // pick opens the student picker from the name field, chooses the row and hands the answer
        // back to the form.
        pick(create, R.id.studentName, "李小明");
        ((View) create.findViewById(R.id.time).getParent()).performClick();
        confirmAlert();
        ((EditText) create.findViewById(R.id.leaveReason)).setText(reason);
        // The approver is chosen with the same picker, opened from the contact field.
        pick(create, R.id.contactFace, "赵磊");
        // The submit button is found by its visible text.
        viewWithText(create.getWindow().getDecorView(), "提交").performClick();

        // On success the create screen finishes and shows the toast.
        assertTrue(waitFor(create::isFinishing));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Obj leave = Store.find(server().store.leaves, "leaveReason", reason);
        // The stored request must be for student 501, source 1 and approver 10002, and a notice to
        // 10002 must name the teacher's request.
        assertEquals("501", leave.s("studentId"));
        assertEquals(1, leave.i("applySource"));
        assertEquals("10002", leave.s("toUserId"));
        assertTrue(HomeworkTest.noticeTo("10002", "王芳发起的请假申请"));
    }

    /** 赵磊 opens 请假审批 (tile 393903), the request waiting for him, and agrees: 王芳 and 李小明's parent are told. */
    @Test
    public void approverAgreesToALeaveRequest() {
        String reason = "家中有事 " + System.nanoTime();
        // ask files the request over the API with user 10002 as approver and returns its id.
        String id = ask(reason, "10002");
        // Logs in as the approver and opens the request from the list behind tile 393903.
        LeaveExamineDetailActivity detail = openFromList("13800000002", 393903, reason);
        viewWithText(detail.getWindow().getDecorView(), "同意").performClick();
        // Agreeing is confirmed in a TipDialog; the stored state must then become 2.
        confirmTip();
        assertTrue(waitFor(() -> Store.find(server().store.leaves, "examId", id).i("state") == 2));
        // Both the applicant (10001) and the parent (10004) must receive a notice.
        assertTrue(waitFor(() -> HomeworkTest.noticeTo("10001", "您代发学生李小明")));
        assertTrue(waitFor(() -> HomeworkTest.noticeTo("10004", "您孩子李小明")));
    }

    /** 王芳 asked the leave; under 假条记录 (tile 913) she withdraws it. */
    @Test
    public void applicantWithdrawsFromHerLeaveRecords() {
        String reason = "参加比赛 " + System.nanoTime();
        String id = ask(reason, "10002");
        // Tile 913 opens the applicant's own records list.
        LeaveExamineDetailActivity detail = openFromList("13800000001", 913, reason);
        // The approval buttons are not visible to the applicant; only the cancel button is used.
        assertTrue(detail.findViewById(R.id.optBtnLayout).getVisibility() != View.VISIBLE);
        detail.findViewById(R.id.cancelBtn).performClick();
        confirmTip();
        // Withdrawing sets the stored state to 3.
        assertTrue(waitFor(() -> Store.find(server().store.leaves, "examId", id).i("state") == 3));
    }

    /** 赵磊 hands the leave over to 陈静 (picked among the class's teachers): she holds it now and is told. */
    @Test
    public void approverTransfersALeaveRequest() {
        String reason = "复查 " + System.nanoTime();
        String id = ask(reason, "10002");
        // openFromList follows any tile other than 913 into the list of requests awaiting the
        // user.
        LeaveExamineDetailActivity detail = openFromList("13800000002", 914, reason);
        viewWithText(detail.getWindow().getDecorView(), "转交").performClick();
        // Transfer opens the member picker; the chosen teacher is confirmed with the done menu
        // item and delivered back to the detail screen.
        StudentSelectActivity select = follow(detail, StudentSelectActivity.class);
        rowWithText(select.findViewById(R.id.recycler), "陈静").performClick();
        shadowOf(select).clickMenuItem(R.id.action_done);
        deliver(select, detail);
        confirmTip();
        // The Obj is fetched once and then waited on, which works only if the server updates that
        // stored object in place.
        Obj leave = Store.find(server().store.leaves, "examId", id);
        assertTrue(waitFor(() -> leave.i("state") == 5));
        // After the transfer, state 5 and the new approver 10003 are stored, and 10003 is
        // notified.
        assertEquals("10003", leave.s("toUserId"));
        assertTrue(waitFor(() -> HomeworkTest.noticeTo("10003", "赵磊转交的请假审批")));
    }

    /** A refusal is told to the applicant only; the parent hears of a leave only when it is agreed. */
    @Test
    public void refusalIsToldToTheApplicantOnly() {
        String reason = "外出游玩 " + System.nanoTime();
        String id = ask(reason, "10002");
        LeaveExamineDetailActivity detail = openFromList("13800000002", 393903, reason);
        viewWithText(detail.getWindow().getDecorView(), "拒绝").performClick();
        confirmTip();
        // Refusing sets state 4, and the applicant 10001 gets the refusal text.
        assertTrue(waitFor(() -> Store.find(server().store.leaves, "examId", id).i("state") == 4));
        assertTrue(waitFor(() -> HomeworkTest.noticeTo("10001", "赵磊拒绝该审批")));
        // Checked at once: no notice to the parent mentions this request's reason.
        assertTrue(!HomeworkTest.noticeTo("10004", reason));
    }

    /** A leave the child asked for itself (source 2) is refused: the refusal goes to the parent. */
    @Test
    public void refusalOfAChildsOwnLeaveIsToldToTheParent() {
        String reason = "头疼 " + System.nanoTime();
        // Filed directly with applySource "2", for one hour (3,600,000 ms) after now as formatted
        // by Store.iso, with no attachment.
        Obj r = api("13800000001", "/api/LeaveExamine/CreateExamine", form("toUserId", "10002", "studentId", "501",
                "leaveTime", Store.iso(System.currentTimeMillis() + 3600000), "leaveReason", reason, "applySource", "2", "attachImg", ""));
        String id = r.s("data");
        LeaveExamineDetailActivity detail = openFromList("13800000002", 393903, reason);
        viewWithText(detail.getWindow().getDecorView(), "拒绝").performClick();
        confirmTip();
        assertTrue(waitFor(() -> Store.find(server().store.leaves, "examId", id).i("state") == 4));
        // The refusal to the parent is matched by parsing each message's attach JSON for an
        // approvalId equal to the request id, among messages to 10004.
        assertTrue(waitFor(() -> {
            for (Obj m : server().store.messages)
                if (m.ss("to").contains("10004") && id.equals(Json.parseObj(m.s("attach")).s("approvalId"))) return true;
            return false;
        }));
    }

    /** The form asks for what is missing in turn, and picking another class drops the approver chosen in the old one. */
    @Test
    public void leaveFormChecksItsFieldsAndAClassChangeDropsTheApprover() {
        MainActivity main = loginToMain("13800000001");
        tapTile(main, 393902);
        CreateLeaveExamineActivity create = follow(main, CreateLeaveExamineActivity.class);
        View submit = viewWithText(create.getWindow().getDecorView(), "提交");
        // An empty form reports the missing student first.
        submit.performClick();
        assertEquals("请选择学生", ShadowToast.getTextOfLatestToast());
        // Fills student, time, reason and approver; once an approver is set, its delete button
        // shows.
        pick(create, R.id.studentName, "李小明");
        ((View) create.findViewById(R.id.time).getParent()).performClick();
        confirmAlert();
        ((EditText) create.findViewById(R.id.leaveReason)).setText("换班测试");
        pick(create, R.id.contactFace, "赵磊");
        assertEquals(View.VISIBLE, create.findViewById(R.id.contactDelete).getVisibility());

        // The class row starts the class picker for a result. The picker is built from that
        // intent, the box of 一年级(2)班 ticked, done tapped, and its result intent handed back to the
        // form.
        create.findViewById(R.id.classLayout).performClick();
        Intent choose = shadowOf(create).getNextStartedActivityForResult().intent;
        LeaveClassSelectActivity classes = Robolectric.buildActivity(LeaveClassSelectActivity.class, choose).setup().get();
        rowWithText(classes.findViewById(R.id.recycler), "一年级(2)班").findViewById(R.id.childBox).performClick();
        shadowOf(classes).clickMenuItem(R.id.action_done);
        shadowOf(create).receiveResult(choose, Activity.RESULT_OK, shadowOf(classes).getResultIntent());
        // The form now shows the new class.
        assertEquals("一年级(2)班", ((TextView) create.findViewById(R.id.className)).getText().toString());
        // The form has dropped the approver, so submitting reports it missing.
        assertTrue(create.findViewById(R.id.contactDelete).getVisibility() != View.VISIBLE);
        submit.performClick();
        assertEquals("请选择审批人", ShadowToast.getTextOfLatestToast());
    }

    /** A leave 王芳 asked for 李小明 with this approver, over the API; gives its id. */
    static String ask(String reason, String approver) {
        // Leave time one hour (3,600,000 ms) after now, source "1", no attachment.
        Obj r = api("13800000001", "/api/LeaveExamine/CreateExamine", form("toUserId", approver, "studentId", "501",
                "leaveTime", Store.iso(System.currentTimeMillis() + 3600000), "leaveReason", reason, "applySource", "1", "attachImg", ""));
        // The response text is the failure message; "data" carries the new request's id.
        assertEquals(r.toString(), 1, r.i("status"));
        return r.s("data");
    }

    /** Logs in, taps the leave tile and opens the row with this reason from the first list. */
    static LeaveExamineDetailActivity openFromList(String mobile, int tile, String reason) {
        MainActivity main = loginToMain(mobile);
        tapTile(main, tile);
        // Tile 913 leads to the applicant's records and every other tile to the list awaiting the
        // user; that screen is then followed from the main screen.
        Class<? extends Activity> screen = tile == 913 ? MyLeaveExamineActivity.class : LeaveExamineTomeActivity.class;
        Activity list = follow(main, screen);
        // Opens the row showing this reason.
        rowWithText(list.findViewById(R.id.list), reason).performClick();
        LeaveExamineDetailActivity detail = follow(list, LeaveExamineDetailActivity.class);
        // Waits until the detail screen shows the reason, so its data has loaded before the caller
        // taps anything.
        assertTrue(waitFor(() -> screenText(detail).contains(reason)));
        return detail;
    }

    /** Taps the view that opens the class member picker, picks the named person and brings the answer back. */
    static void pick(CreateLeaveExamineActivity create, int opener, String name) {
        // The picker answers with a started intent rather than a result, so deliver passes that
        // intent back to the form.
        create.findViewById(opener).performClick();
        StudentSelectActivity select = follow(create, StudentSelectActivity.class);
        rowWithText(select.findViewById(R.id.recycler), name).performClick();
        shadowOf(select).clickMenuItem(R.id.action_done);
        deliver(select, create);
    }
}
