/*
 * Pushes custom notifications into the logged-in app through the relay's notify command, then
 * checks the session list, the tray and the message rows. The notices cover several cases: the
 * same notice twice is kept once, and a notice gets its own session whose system notification
 * opens that session. Notifications can be switched off while notices still arrive. Read and
 * comment receipts update a group message's counters, and chat messages reach the status bar only
 * when their chat is not open.
 */
package net.torvonia.app.xstapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.NIMConfigActivity;
import net.torvonia.app.xstapp.activity.SystemSetActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.model.XSTMessageSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Json;

/** Custom notifications from the server and other accounts, IM messages, and the system notifications they raise. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends ChatTestBase {

    static void notify(String from, String to, Object content) {
        // The content object is written to a JSON string, so the relay carries it as text inside
        // the command.
        im(from, "notify", "to", to, "content", Json.write(content));
    }

    @Test
    public void noticeMakesASessionAndASystemNotificationOnce() {
        MainActivity main = loginToMain("13800000001");
        // A nanoTime-based msgId gives each run's notice an id that has not been seen before. The
        // repeat further down reuses the same object, and so the same id.
        Json.Obj notice = Json.obj("type", "attach", "msgId", "n-" + System.nanoTime(), "content", "周五下午家长会", "files", "");
        notify("10002", "10001", notice);
        // On failure, the current screen text is printed with the assertion.
        assertTrue(screenText(main), waitFor(() -> screenText(main).contains("赵磊:周五下午家长会")));
        assertTrue(screenText(main).contains("群发通知"));
        assertEquals(1, notifications("您有一条新通知").size());
        // The tray notification should open MainActivity with the notice session's id in the "sid"
        // extra.
        Intent open = shadowOf(notifications("您有一条新通知").get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((long) XSTMessageSession.findNoticeSession(false).getId(), open.getLongExtra("sid", -1));

        notify("10002", "10001", notice);   // the same notice again is not a second one
        notify("10003", "10001", Json.obj("type", "system", "content", "系统维护"));
        assertTrue(waitFor(() -> screenText(main).contains("系统维护")));
        // An attendance notice raises a notification with its own title, separate from the notice
        // one.
        notify("10003", "10001", Json.obj("type", "attend", "title", "已到校"));
        assertTrue(waitFor(() -> notifications("您有一条新的考勤通知").size() == 1));
        // This is looked up again after the later notices, to show they did not redirect the first
        // notification to another session.
        open = shadowOf(notifications("您有一条新通知").get(0).contentIntent).getSavedIntent();   // still its own session
        assertEquals((long) XSTMessageSession.findNoticeSession(false).getId(), open.getLongExtra("sid", -1));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.session_list);
        // The notice row's unread badge must read "1" even after the repeat. If the row is not on
        // screen, the loop checks nothing.
        for (int i = 0; i < list.getChildCount(); i++)
            if (screenText(list.getChildAt(i)).contains("群发通知"))
                assertEquals("1", ((TextView) list.getChildAt(i).findViewById(R.id.session_unread)).getText().toString());
    }

    @Test
    public void noticesSwitchedOffStillArriveWithoutASystemNotification() {
        MainActivity main = loginToMain("13800000001");
        main.findViewById(R.id.photo).performClick();
        main.findViewById(R.id.layoutSetup).performClick();
        SystemSetActivity set = reach(main, SystemSetActivity.class);
        // The first switch opens a second settings screen, and it is that screen's switch that
        // turns notifications off.
        set.findViewById(R.id.switch_notify).performClick();
        reach(set, NIMConfigActivity.class).findViewById(R.id.switch_notify).performClick();
        // Clearing the tray first means that the zero count below reflects only what arrived after
        // the switch.
        tray().cancelAll();
        notify("10002", "10001", Json.obj("type", "system", "content", "今晚停电"));
        assertTrue(waitFor(() -> screenText(main).contains("今晚停电")));
        assertEquals(0, shadowOf(tray()).getAllNotifications().size());
    }

    /** In a group with receipts on, a sent message counts the members who read it and who commented. */
    @Test
    public void readAndCommentReceiptsOnAGroupMessage() {
        MessageListActivity chat = GroupTest.startGroup(loginToMain("13800000001"), R.id.csm_teacher, "全体教师", "回执组");
        String tid = GroupTest.tid("回执组");
        GroupTest.settings(chat).findViewById(R.id.switch_efc).performClick();
        // Receipts are enabled only once the stored session carries the flag, so the test waits
        // for the flag before typing.
        assertTrue(waitFor(() -> XSTMessageSession.findByGroupId(tid).enableFeedBack));
        type(chat, "请查收课表");
        assertTrue(waitFor(() -> sent("10001", tid, "请查收课表") != null));
        // Before any receipt, two members have not read the message.
        assertTrue(screenText(chat), screenText(row(chat, "请查收课表")).contains("2人未读"));
        String uuid = sent("10001", tid, "请查收课表").s("uuid");
        notify("10002", "10001", Json.obj("type", "read", "msgId", uuid));
        notify("10002", "10001", Json.obj("type", "read", "msgId", uuid));   // a repeated receipt counts once
        notify("10003", "10001", Json.obj("type", "comment", "msgId", uuid, "comment", "收到"));
        assertTrue(screenText(chat), waitFor(() -> screenText(row(chat, "请查收课表")).contains("1人留言")));
        // Two minus one distinct reader leaves "1人未读". This shows that the repeated receipt
        // counted once, and that 10003's comment alone did not count as a read.
        assertTrue(screenText(row(chat, "请查收课表")).contains("1人未读"));
    }

    /** Chat messages show in the status bar only away from their chat and the main screen; a tap opens the chat. */
    @Test
    public void messagesAwayFromTheirChatShowInTheStatusBar() {
        MainActivity main = loginToMain("13800000001");
        sendText("10002", "10001", false, "在吗");
        // With this chat open, messages from 10002 should show in it and not in the tray.
        MessageListActivity chat = openSession(main, "在吗");
        sendText("10002", "10001", false, "这条在聊天里");
        assertTrue(waitFor(() -> screenText(chat).contains("这条在聊天里")));
        sendText("10003", "10001", false, "陈静的消息");
        // A message from another account while this chat is open raises one notification.
        assertTrue(waitFor(() -> notifications("陈静").size() == 1));
        Notification n = notifications("陈静").get(0);
        assertEquals("陈静的消息", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notifications("这条在聊天里").isEmpty() && notifications("在吗").isEmpty());

        // The notification's saved intent is replayed into a fresh MainActivity, which should move
        // on into the chat holding that message.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertTrue(screenText(reach(opened, MessageListActivity.class)).contains("陈静的消息"));
    }
}
