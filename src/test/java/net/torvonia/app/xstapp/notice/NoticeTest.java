/*
 * Drives the notice (通知) screens end to end under Robolectric, from the teacher who sends a notice
 * through to the parents who get it. Senders compose through the app grid, and notices or receipts
 * from other users are pushed with Views.notify before or during a test. Results are checked on
 * screen, in the per-user notices lists, and in the server store's messages and sms lists.
 * sendNotice is the shared path: it logs in, opens tile 901, picks recipients, types, optionally
 * runs extra steps and sends, then returns the inbox that opens. Message ids carry
 * System.nanoTime, so each run's receipts match only its own notice.
 */
package net.torvonia.app.xstapp.notice;

import static net.torvonia.app.xstapp.contact.Views.next;
import static net.torvonia.app.xstapp.contact.Views.notices;
import static net.torvonia.app.xstapp.contact.Views.tap;
import static net.torvonia.app.xstapp.contact.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CompressActivity;
import net.torvonia.app.xstapp.activity.ContactSelectActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.contact.Views;
import net.torvonia.app.xstapp.interactive.InteractiveAdapter;
import net.torvonia.app.xstapp.messagelist.MessageDetailActivity;
import net.torvonia.app.xstapp.messagelist.NoticeListActivity;
import net.torvonia.app.xstapp.messagelist.NotificationActivity;
import net.torvonia.app.xstapp.model.XSTContact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Json;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends AppTestBase {

    @Before
    public void markEvents() { Views.markEvents(); }

    /** Leaves no notice or call of this test waiting in the relay for a later test's login. */
    @After
    public void dropEvents() { Views.dropNewEvents(); }

    /** From the main screen: the 发通知 tile, the parents of 一年级(1)班 as recipients, the text, send; the inbox it opens. */
    static NoticeListActivity sendNotice(MainActivity main, String text, boolean sms) {
        // The empty consumer lets plain sends share the one compose path with tests that need an
        // extra step before sending.
        return sendNotice(main, text, sms, c -> { });
    }

    /**
     * Flow: tile 901, then the contact row, then 家长 in ContactSelectMainActivity, then the class
     * row in ContactSelectActivity, then done, and back to a fresh NotificationActivity, which is
     * the screen filled and sent.
     */
    static NoticeListActivity sendNotice(MainActivity main, String text, boolean sms, java.util.function.Consumer<NotificationActivity> more) {
        // Polls until class group "101" has at least two contacts, since the picker rows ticked
        // below come from them.
        assertTrue(waitFor(() -> XSTContact.findContacts("101", XSTContact.Type_ClassGroup).size() >= 2));
        NotificationActivity compose = openCompose(main);
        compose.findViewById(R.id.contact_layout).performClick();
        next(ContactSelectMainActivity.class).findViewById(R.id.csm_parents).performClick();
        ContactSelectActivity select = next(ContactSelectActivity.class);
        // Ticks the checkbox inside the class row, not the row itself.
        Views.row(text("一年级(1)班")).findViewById(R.id.cs_checkbox).performClick();
        shadowOf(select).clickMenuItem(R.id.action_done);
        // The compose screen is taken again from next, because after the picker the screen shown
        // is a new NotificationActivity instance.
        NotificationActivity ready = next(NotificationActivity.class);
        // The SMS box is only ever unchecked here; with sms true its current state is kept, which
        // the "短信2人" check relies on.
        if (!sms) ((CheckBox) ready.findViewById(R.id.sendsms)).setChecked(false);
        ((EditText) ready.findViewById(R.id.msginfoContent)).setText(text);
        // Runs after the text is set and before send, so a hook can attach a photo to the same
        // notice.
        more.accept(ready);
        shadowOf(ready).clickMenuItem(R.id.action_send);
        return next(NoticeListActivity.class);
    }

    static NotificationActivity openCompose(MainActivity main) {
        // button3 opens the app grid; the tile is polled for below rather than looked up once
        // right after the click.
        main.findViewById(R.id.button3).performClick();
        assertTrue(waitFor(() -> tile(main, 901) != null));
        tile(main, 901).performClick();
        return next(NotificationActivity.class);
    }

    /**
     * Matches the first view whose tag is an InteractiveAdapter.ItemData with this appId; callers
     * poll it until it is non-null.
     */
    static android.view.View tile(MainActivity main, int appId) {
        return Views.find(main.getWindow().getDecorView(), v -> v.getTag() instanceof InteractiveAdapter.ItemData
                && ((InteractiveAdapter.ItemData) v.getTag()).appId == appId);
    }

    /** The notice as the server stored it. */
    static Json.Obj stored(String text) {
        // The scan holds the store's monitor, the same one smsTo and the photo test take, so the
        // list is not iterated while another holder of that lock changes it.
        synchronized (server().store) {
            // A prefix match, because the stored content may carry more after the typed text.
            for (Json.Obj m : server().store.messages) if (m.s("content").startsWith(text)) return m;
        }
        // Null when nothing matches; the caller chains straight onto the result, so a missing
        // notice ends the test there.
        return null;
    }

    /**
     * True only when one stored SMS goes to exactly this mobile and its content contains part
     * anywhere.
     */
    static boolean smsTo(String mobile, String part) {
        synchronized (server().store) {
            for (Json.Obj m : server().store.sms) if (m.s("mobile").equals(mobile) && m.s("content").contains(part)) return true;
        }
        return false;
    }

    @Test
    public void teacherSendsANoticeToAClassFromTheAppGrid() {
        NoticeListActivity inbox = sendNotice(loginToMain("13800000001"), "周三下午家长会", true);
        // screenText doubles as the failure message so a mismatch prints the whole inbox; the line
        // joins the text, " －－ " and the sender's name with 老师.
        assertTrue(screenText(inbox), screenText(inbox).contains("周三下午家长会 －－ 王芳 老师"));
        // Two SMS recipients, matching the two parents 10004 and 10005 checked next.
        assertTrue(screenText(inbox).contains("短信2人"));
        for (String parent : new String[]{"10004", "10005"})
            assertTrue(notices(parent).stream().anyMatch(c -> c.s("type").equals("attach") && c.s("content").startsWith("周三下午家长会")));
        assertTrue(smsTo("13900000001", "周三下午家长会"));
    }

    @Test
    public void parentOpensANoticeFromTheSessionList() {
        // A per-run msgId keeps the read receipt below from matching a notice left by an earlier
        // run.
        String msgId = "10001_" + System.nanoTime();
        // The notice is pushed before the parent logs in, so it must already be in the session
        // list when the main screen opens.
        Views.notify("10001", "10004", "type", "attach", "content", "周五春游请带午餐", "files", "", "msgId", msgId);
        MainActivity main = loginToMain("13900000001");
        tap("群发通知");
        NoticeListActivity inbox = next(NoticeListActivity.class);
        assertTrue(screenText(inbox).contains("周五春游请带午餐"));
        tap("周五春游请带午餐");
        next(MessageDetailActivity.class);
        // opening the notice tells the sender it was read
        assertTrue(waitFor(() -> notices("10001").stream().anyMatch(c -> c.s("type").equals("read") && c.s("msgId").equals(msgId))));
    }

    @Test
    public void attendanceOpensFromTheAppGridAndItsEntriesOpenNothing() {
        // An attend-type notice is keyed by its title, not its content.
        Views.notify("10001", "10004", "type", "attend", "title", "李小明 07:45 到校", "image", "");
        MainActivity main = loginToMain("13900000001");
        // Waits until the entry shows on the main screen before the grid is opened.
        assertTrue(waitFor(() -> text("李小明 07:45 到校") != null));
        main.findViewById(R.id.button3).performClick();
        assertTrue(waitFor(() -> tile(main, 902) != null));
        tile(main, 902).performClick();
        NoticeListActivity inbox = next(NoticeListActivity.class);
        assertTrue(screenText(inbox).contains("考勤通知\n") && screenText(inbox).contains("李小明 07:45 到校"));
        // The attendance inbox hides the sent/received filter.
        assertEquals(android.view.View.GONE, inbox.findViewById(R.id.filter).getVisibility());
        // The same Intent reference before and after the tap proves the tap started no activity.
        Intent before = Views.started();
        tap("李小明 07:45 到校");
        assertTrue(Views.started() == before);
    }

    @Test
    public void senderSeesReadersAndRemindsTheOthersByAppAndSms() {
        // SMS is off here, so the only SMS checked later comes from the reminder.
        NoticeListActivity inbox = sendNotice(loginToMain("13800000001"), "下周一交春游费", false);
        // The msgId is read from the store, since the compose screen does not expose it.
        String msgId = stored("下周一交春游费").s("msgId");
        // User 10004 reads and comments, so 10004 counts as read and 10005 stays unread.
        Views.notify("10004", "10001", "type", "read", "msgId", msgId);
        Views.notify("10004", "10001", "type", "comment", "msgId", msgId, "comment", "已收到");
        // "APP留言\n1人" counts the one commenter; it is polled because the receipts arrive after the
        // inbox is open.
        assertTrue(waitFor(() -> screenText(inbox).contains("APP留言\n1人")));
        tap("下周一交春游费");
        MessageDetailActivity detail = next(MessageDetailActivity.class);
        assertEquals("1", ((TextView) detail.findViewById(R.id.readcount)).getText().toString());
        assertEquals("1", ((TextView) detail.findViewById(R.id.unreadcount)).getText().toString());
        assertTrue(screenText(detail).contains("刘洋妈妈"));

        detail.findViewById(R.id.not1).performClick();
        assertTrue(waitFor(() -> "提醒成功".equals(ShadowToast.getTextOfLatestToast())));
        // The app reminder (not1) reaches the unread parent 10005 and skips 10004, who has read
        // the notice.
        assertTrue(notices("10005").stream().anyMatch(c -> c.s("type").equals("remain") && c.s("msgId").equals(msgId)));
        assertTrue(!notices("10004").stream().anyMatch(c -> c.s("type").equals("remain") && c.s("msgId").equals(msgId)));

        // Cleared so the wait below sees a new toast and not the identical one from not1.
        ShadowToast.reset();
        detail.findViewById(R.id.not2).performClick();
        assertTrue(waitFor(() -> "提醒成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(smsTo("13900000002", "未读通知"));
        // a second text within 30 minutes is refused
        detail.findViewById(R.id.not2).performClick();
        // Checked without waiting, so the refusal must show during the click itself.
        assertEquals("提醒间隔不能小于30分钟", ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.readlayout).performClick();
        // The result is ignored; the call stands between opening the readers and reading the
        // screen.
        waitFor(() -> true);
        assertTrue(screenText(detail), screenText(detail).contains("李小明爸爸\n") && screenText(detail).contains("已收到"));
    }

    @Test
    public void filtersSplitSentAndReceivedNotices() {
        // A received notice from 10002 is pushed before login so both kinds are in the inbox.
        Views.notify("10002", "10001", "type", "attach", "content", "教研组周四开会", "files", "", "msgId", "10002_" + System.nanoTime());
        NoticeListActivity inbox = sendNotice(loginToMain("13800000001"), "周四停课一天", false);
        assertTrue(waitFor(() -> screenText(inbox).contains("教研组周四开会") && screenText(inbox).contains("周四停课一天")));
        inbox.findViewById(R.id.filter).performClick();
        // filter_1 keeps only received notices under the header 我收到的.
        inbox.findViewById(R.id.filter_1).performClick();
        waitFor(() -> true);
        assertTrue(screenText(inbox).contains("我收到的\n"));
        assertTrue(screenText(inbox).contains("教研组周四开会") && !screenText(inbox).contains("周四停课一天"));
        inbox.findViewById(R.id.filter).performClick();
        // filter_2 keeps only sent ones under 我发送的.
        inbox.findViewById(R.id.filter_2).performClick();
        waitFor(() -> true);
        assertTrue(screenText(inbox).contains("我发送的\n"));
        assertTrue(!screenText(inbox).contains("教研组周四开会") && screenText(inbox).contains("周四停课一天"));
        // 发起 starts a new notice for the teacher's one school
        shadowOf(inbox).clickMenuItem(R.id.notice_start);
        // The compose screen opens straight away, with no school choice in between.
        next(NotificationActivity.class);
    }

    @Test
    public void aNoticeNeedsRecipientsAndAPhotoIsUploadedWithIt() throws Exception {
        MainActivity main = loginToMain("13800000001");
        NotificationActivity empty = openCompose(main);
        ((EditText) empty.findViewById(R.id.msginfoContent)).setText("没有接收人");
        // With no recipient picked, send stops at a dialog; it is dismissed so the same main
        // screen can go on to the full send.
        shadowOf(empty).clickMenuItem(R.id.action_send);
        assertTrue(Views.allText().contains("请选择接收人"));
        Views.dialog().dismiss();

        java.io.File png = java.io.File.createTempFile("photo", ".png");
        // A real 40×30 PNG on disk gives the compress step an image it can decode.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        sendNotice(main, "春游合影", false, ready -> {
            ready.findViewById(R.id.btb_image).performClick();
            // The button starts a picker for a result; the test answers it with the file's Uri,
            // since Robolectric starts no activity.
            shadowOf(ready).receiveResult(shadowOf(ready).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(png)));
            // The compress screen is reached through next, and its result is handed back to the
            // compose screen by hand.
            CompressActivity compress = next(CompressActivity.class);
            assertTrue(waitFor(compress::isFinishing));
            shadowOf(ready).receiveResult(shadowOf(ready).getNextStartedActivityForResult().intent,
                    shadowOf(compress).getResultCode(), shadowOf(compress).getResultIntent());
            // The image area only shows once a compressed picture has come back.
            assertEquals(android.view.View.VISIBLE, ready.findViewById(R.id.imagelayout).getVisibility());
        });
        // get() fails the test if parent 10004 received no such notice.
        Json.Obj sent = notices("10004").stream().filter(c -> c.s("content").startsWith("春游合影")).findFirst().get();
        synchronized (server().store) {
            // The files value is a path whose last segment must be a guid the store knows; the
            // full value is the failure message.
            assertTrue(sent.s("files"), server().store.fileByGuid(sent.s("files").substring(sent.s("files").lastIndexOf('/') + 1)) != null);
        }
    }

    @Test
    public void parentLeavesOneCommentThatReachesTheSender() {
        // Per-run msgId so the comment check below matches only this notice.
        String msgId = "10001_" + System.nanoTime();
        Views.notify("10001", "10004", "type", "attach", "content", "请回复是否参加运动会", "files", "", "msgId", msgId);
        loginToMain("13900000001");
        tap("群发通知");
        next(NoticeListActivity.class);
        tap("请回复是否参加运动会");
        MessageDetailActivity detail = next(MessageDetailActivity.class);
        ((EditText) detail.findViewById(R.id.editText)).setText("参加");
        detail.findViewById(R.id.submit_comment).performClick();
        assertTrue(waitFor(() -> "留言成功".equals(ShadowToast.getTextOfLatestToast())));
        // The comment reaches sender 10001 with the same msgId and text.
        assertTrue(notices("10001").stream().anyMatch(c -> c.s("type").equals("comment") && c.s("msgId").equals(msgId) && c.s("comment").equals("参加")));
        assertTrue(screenText(detail).contains("留言:参加"));
        // The comment bar hides once a comment is sent, leaving one comment per notice.
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.bottom).getVisibility());
    }
}
