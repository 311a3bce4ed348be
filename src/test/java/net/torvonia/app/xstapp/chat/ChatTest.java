/*
 * Robolectric tests of one-to-one chat. The app's screens are driven through their views, and the
 * other party acts through relay calls made with ChatTestBase's im and sendText. Results are
 * checked by polling the relay's stored messages and event queues with sent and queued. Each test
 * logs in with one phone number, which the relay knows as account 10001, so peers address that id.
 * Relay delivery is asynchronous, so every cross-side check is wrapped in waitFor. Each next
 * screen comes from reach, which builds the activity from the intent the previous one started.
 */
package net.torvonia.app.xstapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Json;

/** One-to-one chat with another account at the relay, revoke, forward. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatTestBase {

    @Test
    public void chatOneToOneBothWays() {
        MainActivity main = loginToMain("13800000001");
        // The returned message is kept because its uuid is what the read receipt checked below
        // must carry.
        Json.Obj first = sendText("10002", "10001", false, "明天开会");
        // The message travels relay to app asynchronously, so the session list is polled until the
        // text appears.
        assertTrue(waitFor(() -> screenText(main).contains("明天开会")));
        // With a single incoming message the only session row is child 0, and its unread badge
        // must read "1".
        View badge = ((RecyclerView) main.findViewById(R.id.session_list)).getChildAt(0).findViewById(R.id.session_unread);
        assertEquals("1", ((TextView) badge).getText().toString());
        // openSession clicks the row that shows the text and builds the MessageListActivity it
        // started.
        MessageListActivity chat = openSession(main, "明天开会");
        // The chat shows the sender's display name taken from the directory, not the raw account
        // id.
        assertTrue(screenText(chat).contains("赵磊"));
        // showing the message sends its read receipt to the sender, and the session is no longer unread
        assertTrue(waitFor(() -> queued("10002", "notify").stream()
                .anyMatch(n -> Json.parseObj(n.s("content")).s("msgId").equals(first.s("uuid")))));
        // Reading the message clears the unread state, which hides the badge (GONE, not just
        // empty).
        assertTrue(waitFor(() -> ((RecyclerView) main.findViewById(R.id.session_list)).getChildAt(0)
                .findViewById(R.id.session_unread).getVisibility() == View.GONE));

        // type fills the input and presses send, and sent then polls the relay until that text is
        // stored from 10001 to 10002.
        type(chat, "好的");
        assertTrue(waitFor(() -> sent("10001", "10002", "好的") != null));

        // A reply that arrives while the chat is open is appended to its list.
        sendText("10002", "10001", false, "三点见");
        assertTrue(waitFor(() -> screenText(chat).contains("三点见")));
    }

    @Test
    public void revokeOwnMessageAndSeeTheOthersRevoke() {
        MainActivity main = loginToMain("13800000001");
        // Their message's uuid is kept so that account can revoke exactly this message later.
        Json.Obj theirs = sendText("10003", "10001", false, "发错了");
        MessageListActivity chat = openSession(main, "发错了");
        type(chat, "我也发错了");
        assertTrue(waitFor(() -> sent("10001", "10003", "我也发错了") != null));
        // Builds the row's context menu and fires its revoke item, as a long press would.
        contextMenu(row(chat, "我也发错了").findViewById(R.id.msg_text), R.id.msgmenu_revoke);
        // The relay keeps the revoked message and only flags it, so sent still finds it.
        assertTrue(waitFor(() -> sent("10001", "10003", "我也发错了").b("revoked")));
        // The screen text is passed as the failure message to show what stayed visible.
        assertTrue(screenText(chat), waitFor(() -> !screenText(chat).contains("我也发错了")));
        String mine = sent("10001", "10003", "我也发错了").s("uuid");
        // The revoke is queued as an event for the peer, carrying the uuid of our message.
        assertTrue(queued("10003", "revoke").stream().anyMatch(e -> e.s("uuid").equals(mine)));

        // The peer revokes its own message by uuid, and the chat replaces it with a notice naming
        // the peer.
        im("10003", "revoke", "uuid", theirs.s("uuid"));
        assertTrue(screenText(chat), waitFor(() -> screenText(chat).contains("'陈静'撤回了一条消息")));
    }

    @Test
    public void forwardAMessageToAnotherChat() {
        MainActivity main = loginToMain("13800000001");
        // A message from 10003 first gives the forward picker, which lists recent sessions, a row
        // for that account.
        sendText("10003", "10001", false, "你好");
        sendText("10002", "10001", false, "周五停课");
        MessageListActivity chat = openSession(main, "周五停课");
        // Forward on the row opens the contact picker, which reach then builds.
        contextMenu(row(chat, "周五停课").findViewById(R.id.msg_text), R.id.msgmenu_forward);
        ContactSelectMainActivity pick = reach(chat, ContactSelectMainActivity.class);
        ListView list = (ListView) pick.findViewById(R.id.list);
        int at = -1;
        // Takes the index of the last row that shows the target's name.
        for (int i = 0; i < list.getChildCount(); i++) if (screenText(list.getChildAt(i)).contains("陈静")) at = i;
        // Passes the row view, position and id as a real tap would, so the list's item-click
        // listener runs.
        list.performItemClick(list.getChildAt(at), at, list.getItemIdAtPosition(at));
        MessageListActivity other = reach(pick, MessageListActivity.class);
        // The forwarded copy reaches the relay as a new message in the 10003 session.
        assertTrue(waitFor(() -> sent("10001", "10003", "周五停课") != null));
        assertTrue(screenText(other).contains("周五停课"));
    }

    /** Text shared from another app goes to the chat picked from the recent sessions. */
    @Test
    public void shareTextFromAnotherApp() {
        MainActivity main = loginToMain("13800000001");
        // Seeds a recent session with 10003, which the share picker lists.
        sendText("10003", "10001", false, "有链接吗");
        assertTrue(waitFor(() -> screenText(main).contains("有链接吗")));
        ContactSelectMainActivity pick = Robolectric.buildActivity(ContactSelectMainActivity.class, shared("看看这个链接")).setup().get();
        ListView list = (ListView) pick.findViewById(R.id.list);
        // The second list child is clicked; the check below relies on it being the 10003 session.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        reach(pick, MessageListActivity.class);
        assertTrue(waitFor(() -> sent("10001", "10003", "看看这个链接") != null));
    }

    @Test
    public void sharingWithoutALoginIsRefused() {
        // Without a login the share target shows the toast and finishes at once.
        ContactSelectMainActivity pick = Robolectric.buildActivity(ContactSelectMainActivity.class, shared("看看这个链接")).setup().get();
        assertEquals("学事通未登录!", ShadowToast.getTextOfLatestToast());
        assertTrue(pick.isFinishing());
    }

    /** A text share as the system hands it to the app's share target. */
    static Intent shared(String text) {
        // setPackage keeps resolution inside this app so only its own share target can match.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setPackage(XSTApp.instance.getPackageName());
        // Resolves the activity that handles a text/plain ACTION_SEND, as declared in the app's
        // manifest.
        ResolveInfo target = XSTApp.instance.getPackageManager().resolveActivity(share, 0);
        // An explicit class is needed because Robolectric.buildActivity builds one specific
        // component.
        return share.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }
}
