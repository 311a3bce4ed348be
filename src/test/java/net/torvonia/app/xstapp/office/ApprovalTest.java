/*
 * Drives the office approval (审批) screens under Robolectric against the test server reached
 * through server(). Requests are filled and sent through the forms, or for setup posted straight
 * to /api/Examine/AddExamine and /api/Examine/PostExamineDetail. Outcomes are checked in
 * server().store.examines, in toasts, and in the notices HomeworkTest.noticeTo looks for. The
 * helpers at the bottom log in by mobile, open tile 906 and walk to the template form, the pending
 * list, the own-requests list or the attachment manager. At each step, follow takes the launching
 * activity and the class expected to start. Item text carries System.nanoTime, so examineWith can
 * find this run's request by its text.
 */
package net.torvonia.app.xstapp.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CompressActivity;
import net.torvonia.app.xstapp.activity.ContactSelectActivity;
import net.torvonia.app.xstapp.activity.ExamineSelectActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.MasterTeacherSelectActivity;
import net.torvonia.app.xstapp.activity.examine.CarbonActivity;
import net.torvonia.app.xstapp.activity.examine.ExamineDetailActivity;
import net.torvonia.app.xstapp.activity.examine.ExamineTomeActivity;
import net.torvonia.app.xstapp.interactive.examine.AttachmentManagerActivity;
import net.torvonia.app.xstapp.interactive.examine.ExamineMainActivity;
import net.torvonia.app.xstapp.interactive.examine.MyExamineActivity;
import net.torvonia.app.xstapp.interactive.examine.ExamineSubmitActivity;
import net.torvonia.app.xstapp.interactive.examine.view.EXInputView;
import net.torvonia.app.xstapp.interactive.examine.view.EXViewPhoto;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Json;
import server.Json.Obj;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ApprovalTest extends OfficeTestBase {

    /** 赵磊 fills the 物品领用 template (approver preset to 王芳), picks 陈静 under 抄送人 and submits: the server holds it and 王芳 gets the notice. */
    @Test
    public void teacherSubmitsARequestFromATemplate() {
        // The nanoTime suffix makes the text unique, so examineWith matches only this request.
        String item = "投影仪 " + System.nanoTime();
        // Mobile 13800000002 submits as user 10002, as the fromUserId check below confirms.
        ExamineSubmitActivity form = openItemForm("13800000002");
        // The template already names the approver before anything is picked.
        assertTrue(screenText(form).contains("王芳"));
        input(form, 0).editText.setText(item);
        input(form, 1).editText.setText("2");
        form.findViewById(R.id.ccselect).performClick();
        // The picker was opened by the form and its choice goes back to that same form.
        pickChenJing(form, form);
        form.findViewById(R.id.submit).performClick();

        // A successful submit finishes the form; the toast is read only after that.
        assertTrue(waitFor(form::isFinishing));
        assertEquals("审批提交成功", ShadowToast.getTextOfLatestToast());
        Obj e = examineWith(item);
        assertEquals("10002", e.s("fromUserId"));
        assertEquals("10001", e.s("toUserId"));
        // The one carbon is user 10003, the contact picked under 全体教师.
        assertEquals("10003", e.os("carbons").get(0).s("userId"));
        assertTrue(waitFor(() -> HomeworkTest.noticeTo("10001", "赵磊发起的物品领用审批")));
    }

    /** A second tap on 抄送人 clears the copy picked with the first: 陈静 leaves the list and the request goes without her. */
    @Test
    public void secondTapOnTheCopyRowClearsThePickedCopy() {
        String item = "投影幕 " + System.nanoTime();
        ExamineSubmitActivity form = openItemForm("13800000002");
        input(form, 0).editText.setText(item);
        input(form, 1).editText.setText("1");
        form.findViewById(R.id.ccselect).performClick();
        pickChenJing(form, form);
        assertTrue(screenText(form).contains("陈静"));
        // A second ccselect tap with no picker after it must clear the copy rather than open a new
        // choice.
        form.findViewById(R.id.ccselect).performClick();
        form.findViewById(R.id.submit).performClick();
        assertTrue(waitFor(form::isFinishing));
        // Zero carbons on the stored request proves the cleared copy was not sent.
        assertEquals(0, examineWith(item).os("carbons").size());
    }

    /** 王芳 opens 待我审批, the newest request from 赵磊, and agrees: the server closes it and 赵磊 is told. */
    @Test
    public void approverAgreesToARequestAddressedToHer() {
        String item = "白板笔 " + System.nanoTime();
        // Created over the API, so only the approver's side goes through the UI.
        String id = request("13800000002", item);
        ExamineDetailActivity detail = openPending();
        assertTrue(screenText(detail), screenText(detail).contains(item));
        detail.findViewById(R.id.agree_examine).performClick();
        // The agreement is only sent once the confirmation is accepted.
        confirmTip();
        // State 2 is what an agreed request holds; the request is looked up by id on every poll.
        assertTrue(waitFor(() -> Store.find(server().store.examines, "id", id).i("state") == 2));
        assertTrue(waitFor(() -> HomeworkTest.noticeTo("10002", "王芳同意该审批")));
        // The open detail screen updates in place to show the completed state.
        assertTrue(waitFor(() -> screenText(detail).contains("审批完成(同意)")));
    }

    /** 赵磊 finds his request under 我发起的 and withdraws it. */
    @Test
    public void initiatorWithdrawsHisOwnRequest() {
        String item = "订书机 " + System.nanoTime();
        String id = request("13800000002", item);
        ExamineDetailActivity detail = openMine();
        assertTrue(screenText(detail), screenText(detail).contains(item));
        detail.findViewById(R.id.cancle_examine).performClick();
        // The withdrawal waits on the alert; state 3 marks a withdrawn request.
        confirmAlert();
        assertTrue(waitFor(() -> Store.find(server().store.examines, "id", id).i("state") == 3));
        assertTrue(waitFor(() -> "已成功撤回这一条审批".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Once 王芳 agrees, 陈静 finds the copy under 抄送给我 and marks it received; 赵磊 is told. */
    @Test
    public void carbonCopyReceiverAcknowledgesIt() {
        String item = "打印纸 " + System.nanoTime();
        // Carbon 10003 is set at creation; it stays held until approval.
        String id = request("13800000002", item, "10003");
        // The approver agrees over the API (state 2) so the copy is released before the UI part
        // starts; status 1 means the call succeeded.
        assertEquals(1, api("13800000001", "/api/Examine/PostExamineDetail", form("examID", id, "state", "2", "notes", "同意")).i("status"));
        ExamineMainActivity home = openOffice("13800000003");
        home.findViewById(R.id.mycc).performClick();
        CarbonActivity cc = follow(home, CarbonActivity.class);
        rowWithText(cc.findViewById(R.id.list), "物品领用").performClick();
        // The copy opens in the same detail screen the approver uses.
        ExamineDetailActivity detail = follow(cc, ExamineDetailActivity.class);
        assertTrue(screenText(detail), screenText(detail).contains(item));
        detail.findViewById(R.id.accept_carbon).performClick();
        // Fetched once outside the wait, so the check only passes if the server changes this
        // carbon entry in place and does not replace it.
        Obj carbon = Store.find(server().store.examines, "id", id).os("carbons").get(0);
        // Carbon state 2 marks a copy the receiver has acknowledged.
        assertTrue(waitFor(() -> carbon.i("state") == 2));
        assertTrue(waitFor(() -> HomeworkTest.noticeTo("10002", "陈静已经抄送完成")));
    }

    /** 赵磊 adds 陈静 as a copy to his open request (补发抄送, through the full contact picker); she gets it once 王芳 agrees. */
    @Test
    public void initiatorAddsACopyLater() {
        String item = "话筒 " + System.nanoTime();
        String id = request("13800000002", item);
        ExamineDetailActivity detail = openMine();
        detail.findViewById(R.id.add_carbon).performClick();
        // add_carbon first shows a recent-contacts screen; the row holding csm_teacher leads on to
        // the full picker.
        ExamineSelectActivity recent = follow(detail, ExamineSelectActivity.class);
        row(recent.findViewById(R.id.list), v -> v.findViewById(R.id.csm_teacher) != null).findViewById(R.id.csm_teacher).performClick();
        // The picker is opened from the recent screen but its result goes to the detail screen,
        // which adds the copy.
        pickChenJing(recent, detail);
        Obj e = Store.find(server().store.examines, "id", id);
        // Polled, because the copy is added after the picker returns.
        assertTrue(waitFor(() -> e.os("carbons").size() == 1));
        assertEquals("10003", e.os("carbons").get(0).s("userId"));
        // Agreeing over the API releases the copy.
        assertEquals(1, api("13800000001", "/api/Examine/PostExamineDetail", form("examID", id, "state", "2", "notes", "")).i("status"));
        // The carbon state is checked at once after the API call returns, moving from held to 1.
        assertEquals(1, e.os("carbons").get(0).i("state"));
    }

    /** 赵磊 opens 附件管理 from the 移动办公 menu; the file attached to his request downloads and opens. */
    @Test
    public void attachmentOfARequestDownloadsAndOpens() {
        // The unique name lets the row be found and the opened file be matched.
        String name = "采购清单" + System.nanoTime() + ".txt";
        AttachmentManagerActivity files = openAttachments(name);
        rowWithText(files.findViewById(R.id.recycler), name).performClick();
        // The one-slot array lets the lambda keep the Intent it caught, and the wait ends only on
        // an ACTION_VIEW start.
        Intent[] view = new Intent[1];
        assertTrue(waitFor(() -> (view[0] = shadowOf(files).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction())));
        // The viewed file carries the attachment's original name.
        assertEquals(name, new File(view[0].getData().getPath()).getName());
    }

    /** A file that is not downloading yet shows the download's progress until it opens. */
    @Test
    public void attachmentDownloadShowsItsProgress() {
        String name = "课表" + System.nanoTime() + ".txt";
        AttachmentManagerActivity files = openAttachments(name);
        rowWithText(files.findViewById(R.id.recycler), name).performClick();
        // The dialog shown right after the tap must be the progress dialog holding pbar.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing() && progress.findViewById(R.id.pbar) != null);
        // The dialog closes when the download ends.
        assertTrue(waitFor(() -> !progress.isShowing()));
    }

    /** A photo picked from the gallery for the 照片 field is compressed, uploaded, and sent with the request. */
    @Test
    public void photoFieldUploadsThePicture() {
        String item = "损坏的椅子 " + System.nanoTime();
        ExamineSubmitActivity form = openItemForm("13800000002");
        input(form, 0).editText.setText(item);
        // The third child of the form's content is the photo field.
        EXViewPhoto photo = (EXViewPhoto) ((ViewGroup) form.findViewById(R.id.content)).getChildAt(2);
        photo.selectButton.performClick();
        // selectButton opens a popup; pick chooses the gallery.
        shadowOf(form.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pick).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        // The gallery request is answered with a picture file, and the form then asks for
        // compression.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(HomeworkTest.picture())));
        Intent compress = shadowOf(form).getNextStartedActivityForResult().intent;
        // Robolectric starts no activity on its own, so the compress screen is built from the
        // form's intent and its result is passed back by hand.
        CompressActivity compressing = Robolectric.buildActivity(CompressActivity.class, compress).setup().get();
        assertTrue(waitFor(compressing::isFinishing));
        shadowOf(form).receiveResult(compress, shadowOf(compressing).getResultCode(), shadowOf(compressing).getResultIntent());
        // Polled until the field holds exactly one image.
        assertTrue(waitFor(() -> photo.getSelectImageCount() == 1));
        form.findViewById(R.id.submit).performClick();
        assertTrue(waitFor(form::isFinishing));
        // The uploaded picture's URL is stored as the value of the first option of the third
        // control item.
        String url = examineWith(item).o("controls").os("items").get(2).os("options").get(0).s("value");
        // The URL's last path segment must be a key in the store's files.
        assertTrue(url, server().store.files.containsKey(url.substring(url.lastIndexOf('/') + 1)));
    }

    /** A required field left empty stops the form at the screen; the server refuses a request to oneself with its message. */
    @Test
    public void incompleteFormOrOwnRequestIsRefused() {
        // The approver's own account opens the form, and the template's preset approver is 10001,
        // so the submit targets its sender.
        ExamineSubmitActivity form = openItemForm("13800000001");
        int before = server().store.examines.size();
        form.findViewById(R.id.submit).performClick();
        // The empty check runs on the screen, so the toast is read without waiting.
        assertEquals("内容未填写完整", ShadowToast.getTextOfLatestToast());
        input(form, 0).editText.setText("粉笔");
        form.findViewById(R.id.submit).performClick();
        // With the field filled, the refusal comes back from the server, so it is polled.
        assertTrue(waitFor(() -> "不能提交给自己审批".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(!form.isFinishing());
        // No request was stored by either attempt.
        assertEquals(before, server().store.examines.size());
    }

    /** A rejected request keeps its copy unsent (only an agreed one releases copies) and 赵磊 is told of the refusal. */
    @Test
    public void rejectionClosesTheRequestWithoutReleasingCopies() {
        String item = "录音笔 " + System.nanoTime();
        // Created with copy 10003, so the test can show that rejection keeps the copy back.
        String id = request("13800000002", item, "10003");
        ExamineDetailActivity detail = openPending();
        assertTrue(screenText(detail).contains(item));
        detail.findViewById(R.id.reject_examine).performClick();
        confirmTip();
        Obj e = Store.find(server().store.examines, "id", id);
        // State 4 marks rejection, and the carbon stays at 0, never released.
        assertTrue(waitFor(() -> e.i("state") == 4));
        assertEquals(0, e.os("carbons").get(0).i("state"));
        assertTrue(waitFor(() -> HomeworkTest.noticeTo("10002", "王芳拒绝该审批")));
    }

    /** 王芳 hands a request over to 陈静, picked in the contact picker: 陈静 now holds it and is told. */
    @Test
    public void approverHandsARequestOver() {
        String item = "文件柜 " + System.nanoTime();
        String id = request("13800000002", item);
        ExamineDetailActivity detail = openPending();
        assertTrue(screenText(detail).contains(item));
        // submit_examine opens the contact picker whose choice becomes the new holder; the
        // confirmation follows the pick.
        detail.findViewById(R.id.submit_examine).performClick();
        pickChenJing(detail, detail);
        confirmTip();
        Obj e = Store.find(server().store.examines, "id", id);
        // State 5 marks a handed-over request, and toUserId moves to 10003.
        assertTrue(waitFor(() -> e.i("state") == 5));
        assertEquals("10003", e.s("toUserId"));
        // The new holder is told with the same subject line the first approver got.
        assertTrue(waitFor(() -> HomeworkTest.noticeTo("10003", "赵磊发起的物品领用审批")));
    }

    /** A parent's 学生请假 (tile 911) picks its approver from the school's teachers and reaches her. */
    @Test
    public void parentSendsStudentLeaveToAPickedTeacher() {
        String reason = "看牙医 " + System.nanoTime();
        MainActivity main = loginToMain("13900000001");
        // Tile 911 opens the same ExamineMainActivity, but for a parent.
        tapTile(main, 911);
        ExamineMainActivity home = follow(main, ExamineMainActivity.class);
        // A parent has no pending-approval entry.
        assertTrue(home.findViewById(R.id.tome).getVisibility() != android.view.View.VISIBLE);
        rowWithText(home.findViewById(R.id.list), "学生请假").performClick();
        ExamineSubmitActivity form = follow(home, ExamineSubmitActivity.class);
        form.findViewById(R.id.contacface).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The teacher picker is built from the form's intent, as Robolectric does not start it.
        MasterTeacherSelectActivity teachers = Robolectric.buildActivity(MasterTeacherSelectActivity.class, pick).setup().get();
        ListView list = (ListView) teachers.findViewById(R.id.list);
        // The teacher list loads after the screen opens, so it is polled for rows.
        assertTrue(waitFor(() -> list.getAdapter().getCount() > 0));
        int i = 0;
        while (!((JSONObject) list.getAdapter().getItem(i)).optString("name").equals("王芳")) i++;
        list.performItemClick(null, i, i);
        // The picker's result goes back to the form under the original request intent.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(teachers).getResultIntent());
        assertTrue(screenText(form), screenText(form).contains("王芳"));
        ((ViewGroup) ((ViewGroup) form.findViewById(R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        confirmAlert();
        input(form, 1).editText.setText(reason);
        form.findViewById(R.id.submit).performClick();
        assertTrue(waitFor(form::isFinishing));
        Obj e = examineWith(reason);
        // The request is from parent 10004 and goes to the picked teacher 10001.
        assertEquals("10004", e.s("fromUserId"));
        assertEquals("10001", e.s("toUserId"));
    }

    /** 赵磊's request with the file `name` attached, and his 附件管理 opened from the 移动办公 menu. */
    static AttachmentManagerActivity openAttachments(String name) {
        // The file is stored as owned by 10002 under the server's local host and port, and its
        // guid is attached below.
        Obj file = server().store.saveFile(name, "粉笔 10 盒".getBytes(StandardCharsets.UTF_8), "10002", "127.0.0.1:" + server().port());
        // The controls list is empty, so the request holds only the attachment.
        Obj r = api("13800000002", "/api/Examine/AddExamine", Json.write(Json.obj("modelId", 2, "toUserId", "10001",
                "attachFiles", Arrays.asList(file.s("guid")), "controls", Json.obj("items", Arrays.asList()))));
        assertEquals(1, r.i("status"));
        ExamineMainActivity home = openOffice("13800000002");
        // 附件管理 is a menu item of the office home, not a row.
        shadowOf(home).clickMenuItem(R.id.attachment);
        return follow(home, AttachmentManagerActivity.class);
    }

    static ExamineMainActivity openOffice(String mobile) {
        MainActivity main = loginToMain(mobile);
        // Tile 906 is the 移动办公 entry on the main grid.
        tapTile(main, 906);
        return follow(main, ExamineMainActivity.class);
    }

    /** The 物品领用 form, opened from the templates of 移动办公. */
    static ExamineSubmitActivity openItemForm(String mobile) {
        ExamineMainActivity home = openOffice(mobile);
        rowWithText(home.findViewById(R.id.list), "物品领用").performClick();
        return follow(home, ExamineSubmitActivity.class);
    }

    /** 赵磊's 我发起的 and his newest request. */
    static ExamineDetailActivity openMine() {
        ExamineMainActivity home = openOffice("13800000002");
        home.findViewById(R.id.fromme).performClick();
        MyExamineActivity mine = follow(home, MyExamineActivity.class);
        rowWithText(mine.findViewById(R.id.list), "物品领用").performClick();
        return follow(mine, ExamineDetailActivity.class);
    }

    /** 王芳's pending list, opened from 移动办公 (tile 906), and its newest request. */
    static ExamineDetailActivity openPending() {
        ExamineMainActivity home = openOffice("13800000001");
        home.findViewById(R.id.tome).performClick();
        ExamineTomeActivity tome = follow(home, ExamineTomeActivity.class);
        // Opens the first row whose text holds 物品领用.
        rowWithText(tome.findViewById(R.id.recy_examine), "物品领用").performClick();
        return follow(tome, ExamineDetailActivity.class);
    }

    /** A 物品领用 request to 王芳 over the API, with optional carbon copies; gives its id. */
    static String request(String mobile, String item, String... cc) {
        // chaoSong.toUserIds comes from the varargs and is empty when no copy is given; the one
        // control item holds the item text that examineWith searches for.
        Obj r = api(mobile, "/api/Examine/AddExamine", Json.write(Json.obj("modelId", 2, "toUserId", "10001",
                "chaoSong", Json.obj("toUserIds", Arrays.asList(cc)),
                "controls", Json.obj("items", Arrays.asList(Json.obj("id", "1", "type", 0, "title", "物品名称", "value", item))))));
        // On failure the whole reply is the message; on success data holds the new request's id.
        assertEquals(r.toString(), 1, r.i("status"));
        return r.s("data");
    }

    /** In the full contact picker that `from` opened, ticks 陈静 under 全体教师 and hands the choice back to `to`. */
    static void pickChenJing(Activity from, Activity to) {
        ContactSelectActivity picker = follow(from, ContactSelectActivity.class);
        rowWithText(picker.findViewById(R.id.list), "全体教师").performClick();
        rowWithText(picker.findViewById(R.id.list), "陈静").performClick();
        shadowOf(picker).clickMenuItem(R.id.action_done);
        // Hands the picker's result to `to`, which may differ from `from`, as it does when adding
        // a copy.
        deliver(picker, to);
    }

    static EXInputView input(ExamineSubmitActivity form, int index) {
        // Casts the content child at index; this fails for a child that is not an input field,
        // such as the photo field at index 2.
        return (EXInputView) ((ViewGroup) form.findViewById(R.id.content)).getChildAt(index);
    }

    static Obj examineWith(String text) {
        // Searches the written form of each request's controls and returns the first match; with
        // none, it throws so the test fails naming the text.
        for (Obj e : server().store.examines) if (server.Json.write(e.o("controls")).contains(text)) return e;
        throw new AssertionError("no approval holding " + text);
    }
}
