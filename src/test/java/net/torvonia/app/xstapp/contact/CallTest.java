/*
 * Exercises free phone calls and in-app voice calls against the test server, with a second account
 * acting through av.* RPCs and the relay's event list. Before each test, the relay's event
 * position is marked and a default ringtone is registered with ShadowMediaPlayer. After each test,
 * newer events are dropped. Tests that change server().store take its lock while editing and
 * restore it in a finally block, so later tests see the original minutes, calls and class members.
 * backTo replays the lifecycle a covered screen goes through, and the tests use it before checking
 * a screen that is expected to refresh.
 */
package net.torvonia.app.xstapp.contact;

import static net.torvonia.app.xstapp.contact.Views.allText;
import static net.torvonia.app.xstapp.contact.Views.next;
import static net.torvonia.app.xstapp.contact.Views.tap;
import static net.torvonia.app.xstapp.contact.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.ClassPeopleActivity;
import net.torvonia.app.xstapp.activity.ContactInfoActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.WaittingCallActivity;
import net.torvonia.app.xstapp.avchat.AudioCallActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTMessageSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.Json;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends AppTestBase {

    @Before
    public void markEvents() { Views.markEvents(); }

    /** Leaves no notice or call of this test waiting in the relay for a later test's login. */
    @After
    public void dropEvents() { Views.dropNewEvents(); }

    /** The device has a default ringtone, as a phone does (Robolectric's media player knows no sound until told). */
    @Before
    public void ringtone() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** Logs in and opens the phone page (the 电话 half of the message tab title). */
    static MainActivity phonePage(String mobile) {
        MainActivity main = loginToMain(mobile);
        // Contacts must be loaded before the phone page can find anyone by search.
        assertTrue(waitFor(() -> XSTContact.findAllWithSingle().size() > 0));
        main.findViewById(R.id.centertitle_phone).performClick();
        return main;
    }

    static EditText phoneSearch(MainActivity main) {
        // The instanceof check together with the id picks the search field itself, not some other
        // view with the same id.
        return (EditText) Views.find(main.getWindow().getDecorView(), v -> v instanceof EditText && v.getId() == R.id.search);
    }

    static boolean called(String from, String to) {
        // Reads the call list under the store's lock, the same lock the tests take when they
        // change it.
        synchronized (server().store) {
            // Both from and to must match exactly; the first match returns true.
            for (Json.Obj c : server().store.calls) if (c.s("from").equals(from) && c.s("to").equals(to)) return true;
        }
        return false;
    }

    /** A screen comes back to the front after another screen covered it. */
    static void backTo(android.app.Activity main) {
        android.app.Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        // This is the order Android calls for a stopped activity coming back: pause and stop, then
        // restart, start and resume.
        inst.callActivityOnPause(main);
        inst.callActivityOnStop(main);
        inst.callActivityOnRestart(main);
        inst.callActivityOnStart(main);
        inst.callActivityOnResume(main);
    }

    @Test
    public void freeCallFromThePhonePageIsPlacedAndListedInRecentCalls() {
        MainActivity main = phonePage("13800000001");
        // A new account shows 100 minutes and 0 seconds left, and no recent calls.
        assertTrue(waitFor(() -> screenText(main).contains("剩余\n100分0秒")));
        assertTrue(screenText(main).contains("无通话记录"));
        phoneSearch(main).setText("李小明");
        assertTrue(waitFor(() -> text("李小明爸爸") != null));
        Views.row(text("李小明爸爸")).findViewById(R.id.call).performClick();
        // A confirmation dialog states the free minutes before the call is placed.
        assertTrue(allText().contains("剩余100分钟免费通话时间"));
        tap("确定");
        WaittingCallActivity call = next(WaittingCallActivity.class);
        assertTrue(waitFor(() -> screenText(call).contains("您还剩100分钟的免费通话时长")));
        // The server has recorded the call from 10001 to the parent's number.
        assertTrue(called("10001", "13900000001"));

        backTo(main);   // the phone page lists the call
        assertTrue(waitFor(() -> screenText(main).contains("李小明爸爸\n")));
        assertTrue(!screenText(main).contains("无通话记录"));
    }

    @Test
    public void usedUpMinutesRefuseTheCallOnThePhonePageAndAtTheServer() {
        Json.Obj used;
        synchronized (server().store) {
            // The one record's duration equals the school's callSeconds allowance. Used time
            // therefore equals the allowance, and the page shows 0分0秒.
            used = Json.obj("from", "10003", "to", "0", "time", 0L, "duration", server().store.school.l("callSeconds"));
            server().store.calls.add(used);
        }
        try {
            MainActivity main = phonePage("13800000003");
            assertTrue(waitFor(() -> screenText(main).contains("剩余\n0分0秒")));
            phoneSearch(main).setText("李小明");
            assertTrue(waitFor(() -> text("李小明爸爸") != null));
            Views.row(text("李小明爸爸")).findViewById(R.id.call).performClick();
            // The phone page refuses locally with a toast and places no call.
            assertEquals("免费通话时间不足,请使用SIM卡拨打电话", ShadowToast.getTextOfLatestToast());

            tap("李小明爸爸");
            ContactInfoActivity info = next(ContactInfoActivity.class);
            // The contact detail path goes on to the server, which refuses the call there.
            info.findViewById(R.id.dialphone_free).performClick();
            tap("呼叫");
            WaittingCallActivity call = next(WaittingCallActivity.class);
            assertTrue(waitFor(() -> screenText(call).contains("发起呼叫失败")));
            assertEquals("通话时长已用完", ShadowToast.getTextOfLatestToast());
            // Neither path left a call record at the server.
            assertTrue(!called("10003", "13900000001"));
        } finally {
            // The very object added above is removed, so later tests see the full allowance.
            synchronized (server().store) { server().store.calls.remove(used); }
        }
    }

    /** Contacts tab, 组织架构, 全体教师, 赵磊, 发消息: the chat with 赵磊. */
    static MessageListActivity chatWithZhao() {
        ContactTest.contactsTab("13800000001");
        tap("组织架构");
        next(net.torvonia.app.xstapp.activity.ClassListActivity.class);
        tap("全体教师");
        next(net.torvonia.app.xstapp.activity.ClassPeopleActivity.class);
        tap("赵磊");
        // Starting a chat from the contact's detail page leaves the chat screen as the next
        // activity.
        next(ContactInfoActivity.class).findViewById(R.id.btn_startIM).performClick();
        return next(MessageListActivity.class);
    }

    @Test
    public void voiceCallFromTheChatRingsTheOtherSideAndHangsUp() {
        MessageListActivity chat = chatWithZhao();
        chat.findViewById(R.id.toolbar_add).performClick();
        tap("语音通话");
        AudioCallActivity call = next(AudioCallActivity.class);
        assertTrue(screenText(call).contains("等待对方接听..."));
        // The callee's side sees the call as an av.incoming event, which carries the chatId it
        // must answer with.
        assertTrue(waitFor(() -> Views.events("10002", "av.incoming").size() > 0));
        long chatId = Views.events("10002", "av.incoming").get(0).l("chatId");
        // The callee agrees, which should show a toast and reveal the mute button.
        Views.rpc("10002", "av.ack", "chatId", chatId, "event", "CALLEE_ACK_AGREE");
        assertTrue(waitFor(() -> "对方同意接听".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, call.findViewById(R.id.mute).getVisibility());
        call.findViewById(R.id.handup).performClick();
        assertTrue(waitFor(call::isFinishing));
        // Hanging up on the caller's side must reach the callee as an av.hangup event.
        assertTrue(waitFor(() -> Views.events("10002", "av.hangup").size() > 0));
        backTo(chat);
        chat.findViewById(R.id.toolbar_add).performClick();   // the tool panel closes, the messages show
        assertTrue(waitFor(() -> screenText(chat).contains("通话结束:")));
    }

    @Test
    public void anUnansweredVoiceCallTimesOutWithoutAMissedCallForTheCaller() {
        MessageListActivity chat = chatWithZhao();
        chat.findViewById(R.id.toolbar_add).performClick();
        tap("语音通话");
        AudioCallActivity call = next(AudioCallActivity.class);
        assertTrue(waitFor(() -> Views.events("10002", "av.incoming").size() > 0));
        // nobody answers; the ring timer starts only when the caller has the server's answer
        assertTrue(waitFor(() -> {
            // Each poll moves the main looper 61 seconds of fake time forward. Because the ring
            // timer starts late, one jump might run before it exists, so the jump repeats until
            // the screen finishes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            return call.isFinishing();
        }));
        assertEquals("超时", ShadowToast.getTextOfLatestToast());
        backTo(chat);
        chat.findViewById(R.id.toolbar_add).performClick();   // the tool panel closes, the messages show
        assertTrue(waitFor(() -> screenText(chat).contains("发起语音通话")));
        // The caller's chat shows the outgoing call and no missed-call entry.
        assertTrue(!screenText(chat).contains("未接来电"));
    }

    @Test
    public void aMissedCallsNotificationOpensTheChatWithTheCaller() {
        chatWithZhao();
        // The single session with 10002 exists from opening the chat, and its id is what the
        // notification must carry.
        long sessionId = XSTMessageSession.findBySessionId("10002", XSTMessageSession.TYPE_SINGLE).getId();
        // 10002 rings 10001, and the returned chatId is used to hang up.
        long chatId = Views.rpc("10002", "av.call", "to", "10001", "type", "AUDIO", "extra", "{\"name\":\"赵磊\",\"image\":\"\"}").l("chatId");
        AudioCallActivity call = next(AudioCallActivity.class);
        Views.rpc("10002", "av.hangup", "chatId", chatId);   // 赵磊 hangs up before it is answered
        assertTrue(waitFor(call::isFinishing));
        NotificationManager tray = (NotificationManager) XSTApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification missed = null;
        // Every tray entry is scanned, and the last one with the missed-call title is kept.
        for (Notification n : shadowOf(tray).getAllNotifications())
            if ("您有一个未接来电".equals(n.extras.getString(Notification.EXTRA_TITLE))) missed = n;
        assertEquals(sessionId, shadowOf(missed.contentIntent).getSavedIntent().getLongExtra("sid", -1));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(missed.contentIntent).getSavedIntent()).setup().get();
        // The replayed intent should lead on to the chat with the caller.
        assertTrue(screenText(follow(opened, MessageListActivity.class)).contains("赵磊"));
    }

    @Test
    public void incomingCallOpensTheCallScreenAndAnAnsweredCallIsNotMissed() {
        MainActivity main = loginToMain("13800000001");
        assertTrue(waitFor(() -> XSTContact.findAllWithSingle().size() > 0));
        long chatId = Views.rpc("10002", "av.call", "to", "10001", "type", "AUDIO", "extra", "{\"name\":\"赵磊\",\"image\":\"\"}").l("chatId");
        AudioCallActivity call = next(AudioCallActivity.class);
        assertTrue(screenText(call).contains("赵磊\n") && screenText(call).contains("请求通话"));
        // 10001 accepts the call, and the test waits for the ack event carrying this call's
        // chatId.
        call.findViewById(R.id.yes).performClick();
        assertTrue(waitFor(() -> Views.events("10002", "av.ack").stream().anyMatch(e -> e.l("chatId") == chatId)));
        Views.rpc("10002", "av.hangup", "chatId", chatId);
        assertTrue(waitFor(call::isFinishing));
        backTo(main);
        assertTrue(waitFor(() -> screenText(main).contains("通话结束:")));
        // A call that was answered ends with a call-ended entry and no missed-call entry.
        assertTrue(!screenText(main).contains("未接来电"));
    }

    @Test
    public void aRecentCallToAParentTakenOutOfTheClassSinceOpensNoDetail() {
        Json.Obj child;
        // The second child entry (index 1) of 10005 is saved so the finally block can put it back
        // after the removal.
        synchronized (server().store) { child = server().store.user("10005").os("children").get(1); }
        try {
            MainActivity main = phonePage("13800000002");
            phoneSearch(main).setText("刘佳");
            assertTrue(waitFor(() -> text("刘佳妈妈") != null));
            Views.row(text("刘佳妈妈")).findViewById(R.id.call).performClick();
            tap("确定");
            WaittingCallActivity call = next(WaittingCallActivity.class);
            assertTrue(waitFor(() -> screenText(call).contains("您还剩")));
            // The search is cleared so the phone page lists recent calls again.
            phoneSearch(main).setText("");

            // the head teacher then takes 刘佳妈妈 out of 一年级(2)班
            backTo(main);
            main.findViewById(R.id.button2).performClick();
            // Up to five tries, each waiting 1000 for the "班级" row. If the school row shows
            // instead, it is tapped to get there.
            for (int i = 0; i < 5 && !waitFor(() -> text("班级") != null, 1000); i++)
                if (text("青禾实验小学") != null) tap("青禾实验小学");
            tap("班级");
            next(net.torvonia.app.xstapp.activity.ClassListActivity.class);
            tap("一年级(2)班");
            next(ClassPeopleActivity.class).findViewById(R.id.imgRightBtn).performClick();
            tap("删除家长");
            Views.row(text("刘佳妈妈")).findViewById(R.id.c_people_delete).performClick();
            tap("确定");
            // The toast confirms that the parent was removed from the class.
            assertTrue(waitFor(() -> "刘佳妈妈 删除成功".equals(ShadowToast.getTextOfLatestToast())));

            backTo(main);
            main.findViewById(R.id.button).performClick();
            main.findViewById(R.id.centertitle_phone).performClick();
            // The recent call still lists the removed parent, but opening it finds no contact.
            tap("刘佳妈妈");   // the call is still listed
            assertEquals("找不到联系人", ShadowToast.getTextOfLatestToast());
        } finally {
            synchronized (server().store) {
                // The child is re-added only if it is missing, and the calls this test made to
                // that number are removed, so that later tests start from the original data.
                if (!server().store.user("10005").a("children").contains(child)) server().store.user("10005").a("children").add(child);
                server().store.calls.removeIf(c -> c.s("from").equals("10002") && c.s("to").equals("13900000002"));
            }
        }
    }
}
