/*
 * Robolectric tests of group chats: creating them through the contact pickers, changing their
 * settings and members, receiving notices and notifications, and browsing their files. startGroup
 * walks the create-session menu, the list choice, the group checkbox and the name dialog into the
 * new chat. settings opens the group's member and settings screen from that chat. Relay state is
 * read through tid, team and members, always under the server store's lock. Other accounts act on
 * the relay through im, send and team from ChatTestBase. Dialogs are answered by confirm, which
 * handles both the app's TipDialog and a standard AlertDialog.
 */
package net.torvonia.app.xstapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.ContactSelectActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.messagelist.AllGroupMemberActivity;
import net.torvonia.app.xstapp.messagelist.GroupCardActivity;
import net.torvonia.app.xstapp.messagelist.GroupFilesActivity;
import net.torvonia.app.xstapp.messagelist.GroupMemberSelectActivity;
import net.torvonia.app.xstapp.messagelist.GroupMembersActivity;
import net.torvonia.app.xstapp.messagelist.GroupYunpanFilesActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.messagelist.SendGroupnoticeActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.ui.TipDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Json;

/** Start a group chat, manage it, browse its files. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest extends ChatTestBase {

    /** Menu "发起群聊": checks the whole group `group` on the teacher or parent list and names the chat `name`. */
    static MessageListActivity startGroup(MainActivity main, int list, String group, String name) {
        // The picker lists need directory rows, so this waits until a teacher and a parent account
        // are stored locally; the wait's result is not checked.
        waitFor(() -> XSTContact.findAllContact("10002").size() > 0 && XSTContact.findAllContact("10004").size() > 0);
        shadowOf(main).clickMenuItem(R.id.action_createsession);
        ContactSelectMainActivity csm = follow(main, ContactSelectMainActivity.class);
        csm.findViewById(list).performClick();
        ContactSelectActivity cs = follow(csm, ContactSelectActivity.class);
        // Ticks the checkbox of the row showing the group name, which selects that whole group.
        check(cs, group);
        shadowOf(cs).clickMenuItem(R.id.action_done);
        // The done menu asks for the group name in a dialog, and confirm types it in and accepts.
        confirm(name);
        // reach also waits for the chat's sessionReady, so the members are loaded before anything
        // is sent.
        return reach(cs, MessageListActivity.class);
    }

    static void check(ContactSelectActivity cs, String group) {
        RecyclerView rows = (RecyclerView) cs.findViewById(R.id.list);
        // Only rows currently attached to the RecyclerView are searched, and every match is
        // clicked.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (screenText(rows.getChildAt(i)).contains(group)) rows.getChildAt(i).findViewById(R.id.cs_checkbox).performClick();
    }

    /** Types into the latest dialog's input (if given) and presses its positive button. */
    static void confirm(String input) {
        // The TipDialog has no input field, so any input text is ignored there.
        if (ShadowDialog.getLatestDialog() instanceof TipDialog) {
            ShadowDialog.getLatestDialog().findViewById(R.id.positiveview).performClick();
            return;
        }
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null the dialog's field is left as it is and only the positive button is pressed.
        if (input != null) ((EditText) d.findViewById(R.id.input)).setText(input);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static GroupMembersActivity settings(MessageListActivity chat) {
        shadowOf(chat).clickMenuItem(R.id.action_member);
        GroupMembersActivity settings = reach(chat, GroupMembersActivity.class);
        // Waits until the all-members header is on screen before the caller reads the settings.
        assertTrue(waitFor(() -> screenText(settings).contains("全部成员(")));
        return settings;
    }

    static String tid(String name) {
        synchronized (server().store) {
            // Returns the first team with this name, so each test gives its group a unique name.
            for (Json.Obj t : server().relay.teams.values()) if (t.s("name").equals(name)) return t.s("tid");
        }
        throw new AssertionError("no team " + name);
    }

    static Json.Obj team(String tid) {
        synchronized (server().store) {
            return server().relay.teams.get(tid);
        }
    }

    static Map<String, Json.Obj> members(String tid) {
        synchronized (server().store) {
            // Copies the member map under the lock so callers can read it after the lock is
            // released.
            return new java.util.HashMap<>(server().relay.members.get(tid));
        }
    }

    /** The tile of a member grid tagged `key` ("+" or "-") or showing `key`. */
    static View tile(Activity a, String key) {
        ViewGroup grid = (ViewGroup) a.findViewById(R.id.grid);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (key.equals(grid.getChildAt(i).getTag()) || screenText(grid.getChildAt(i)).contains(key)) return grid.getChildAt(i);
        throw new AssertionError("no tile " + key);
    }

    @Test
    public void startGroupChatWithTheTeachers() {
        MessageListActivity chat = startGroup(loginToMain("13800000001"), R.id.csm_teacher, "全体教师", "教研组");
        String tid = tid("教研组");
        // The creator is recorded at the relay with member type Owner.
        assertEquals("Owner", members(tid).get("10001").s("type"));
        // Checking the whole teacher group added both other teachers.
        assertTrue(members(tid).containsKey("10002") && members(tid).containsKey("10003"));
        assertTrue(screenText(chat).contains("教研组"));
        type(chat, "大家好");
        assertTrue(waitFor(() -> sent("10001", tid, "大家好") != null));
        // team=true sends to the team id as a Team session, and the message shows in the open
        // chat.
        sendText("10002", tid, true, "你好王老师");
        assertTrue(waitFor(() -> screenText(chat).contains("你好王老师")));
    }

    /** An @ typed before text already written: the picked member's name goes behind that @, and the member is sent along. */
    @Test
    public void mentionTypedBeforeTheTextReachesTheMember() {
        MessageListActivity chat = startGroup(loginToMain("13800000001"), R.id.csm_teacher, "全体教师", "听课组");
        String tid = tid("听课组");
        EditText input = (EditText) chat.findViewById(R.id.btb_text);
        // The text is set first and the cursor moved to 0, so the @ is typed before existing text.
        input.setText("明天听课");
        input.setSelection(0);
        // Inserting "@" makes the chat open the member picker, which reach builds.
        input.getText().insert(0, "@");
        GroupMemberSelectActivity pick = reach(chat, GroupMemberSelectActivity.class);
        RecyclerView rows = (RecyclerView) pick.findViewById(R.id.recycler_view_list);
        assertTrue(waitFor(() -> screenText(pick).contains("赵磊")));
        for (int i = 0; i < rows.getChildCount(); i++)
            if (screenText(rows.getChildAt(i)).contains("赵磊")) rows.getChildAt(i).performClick();
        // Hands the picker's result back to the chat, as onActivityResult would.
        returnResult(chat, pick);
        // The picked name and title are inserted right after the @, followed by a space and then
        // the earlier text.
        assertEquals("@赵磊 老师 明天听课", input.getText().toString());
        chat.findViewById(R.id.btb_send).performClick();
        assertTrue(waitFor(() -> sent("10001", tid, "@赵磊 老师 明天听课") != null));
        // The message's remoteExt careAry lists the mentioned account ids, here just 10002.
        assertEquals(java.util.List.of("10002"), sent("10001", tid, "@赵磊 老师 明天听课").o("remoteExt").ss("careAry"));
    }

    @Test
    public void classGroupChatKeepsTheRepliesInItsChat() {
        // Uses the parent list and a class group, so a parent account becomes a member.
        MessageListActivity chat = startGroup(loginToMain("13800000001"), R.id.csm_parents, "一年级(1)班", "一班家长群");
        String tid = tid("一班家长群");
        assertTrue(members(tid).containsKey("10004"));
        sendText("10004", tid, true, "老师好");
        // A parent's reply shows in the group's own chat.
        assertTrue(screenText(chat), waitFor(() -> screenText(chat).contains("老师好")));
    }

    @Test
    public void groupSettingsNameCardAnnouncementAndMute() {
        MessageListActivity chat = startGroup(loginToMain("13800000001"), R.id.csm_teacher, "全体教师", "备课组");
        String tid = tid("备课组");
        GroupMembersActivity settings = settings(chat);
        // Three members: the owner plus the two other teachers.
        assertTrue(screenText(settings).contains("全部成员(3人)"));

        settings.findViewById(R.id.group_name_layout).performClick();
        // Renaming goes through the input dialog; both the relay team and the settings screen must
        // show the new name.
        confirm("备课二组");
        assertTrue(waitFor(() -> team(tid).s("name").equals("备课二组") && screenText(settings).contains("备课二组")));

        settings.findViewById(R.id.mycard_layout).performClick();
        GroupCardActivity card = reach(settings, GroupCardActivity.class);
        ((RecyclerView) card.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.checkBtn).performClick();
        shadowOf(card).clickMenuItem(R.id.action_done);
        returnResult(settings, card);
        assertTrue(waitFor(() -> members(tid).get("10001").s("nick").equals("王芳 老师")));

        settings.findViewById(R.id.groupnotice_layout).performClick();
        SendGroupnoticeActivity notice = reach(settings, SendGroupnoticeActivity.class);
        ((EditText) notice.findViewById(R.id.edit_groupnotice)).setText("周三教研");
        shadowOf(notice).clickMenuItem(R.id.action_sgn_send);
        // Sending asks for confirmation in a dialog with no input.
        confirm(null);
        assertTrue(waitFor(() -> team(tid).s("announcement").equals("周三教研")));
        // An announcement is also posted as a team message, with the announcement text under a
        // mention-all line.
        assertTrue(waitFor(() -> sent("10001", tid, "@所有人\n周三教研") != null));

        settings.findViewById(R.id.switch_interrupt).performClick();
        // Mute is read back through team.get as 10001, so it is stored for that account.
        assertTrue(waitFor(() -> ((Json.Obj) im("10001", "team.get", "tid", tid)).b("mute")));
    }

    @Test
    public void ownerRemovesAndAddsMembers() {
        AllGroupMemberActivity all = allMembersInDeleteMode("成员组");
        String tid = tid("成员组");
        // In delete mode, tapping a member tile asks for confirmation before the member is
        // removed.
        tile(all, "陈静").performClick();
        confirm(null);
        assertTrue(waitFor(() -> !members(tid).containsKey("10003") && !screenText(all).contains("陈静")));

        tile(all, "+").performClick();
        ContactSelectMainActivity csm = reach(all, ContactSelectMainActivity.class);
        csm.findViewById(R.id.csm_teacher).performClick();
        ContactSelectActivity cs = reach(csm, ContactSelectActivity.class);
        check(cs, "全体教师");
        shadowOf(cs).clickMenuItem(R.id.action_done);
        // The grid is already open, so the picker's intent is delivered through newIntent rather
        // than by building a new activity.
        newIntent(cs, all);
        // Checking the whole teacher group again adds back the removed member.
        assertTrue(waitFor(() -> members(tid).containsKey("10003") && screenText(all).contains("陈静")));
    }

    /** 王芳 makes group {@code name} of 全体教师 and opens its member grid in delete mode. */
    private AllGroupMemberActivity allMembersInDeleteMode(String name) {
        GroupMembersActivity settings = settings(startGroup(loginToMain("13800000001"), R.id.csm_teacher, "全体教师", name));
        settings.findViewById(R.id.allmember).performClick();
        AllGroupMemberActivity all = reach(settings, AllGroupMemberActivity.class);
        assertTrue(waitFor(() -> screenText(all).contains("陈静")));
        // The "-" tile switches the grid into delete mode.
        tile(all, "-").performClick();
        return all;
    }

    /** In delete mode the owner's own tile, which shows no badge, asks for no removal when tapped. */
    @Test
    public void ownersOwnTileOffersNoRemoval() {
        AllGroupMemberActivity all = allMembersInDeleteMode("值日组");
        String tid = tid("值日组");
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        tile(all, "王芳").performClick();
        // Same dialog object as before the tap, so no confirmation dialog was opened.
        assertTrue(before == ShadowDialog.getLatestDialog());
        assertTrue(members(tid).containsKey("10001"));
    }

    @Test
    public void ownerDismissesAndMemberQuits() {
        MainActivity main = loginToMain("13800000001");
        GroupMembersActivity mine = settings(startGroup(main, R.id.csm_teacher, "全体教师", "临时组"));
        // For the owner the bottom button offers to quit and dismiss the group.
        assertEquals("退出并解散群组", ((TextView) mine.findViewById(R.id.delgroup)).getText().toString());
        mine.findViewById(R.id.bottom).performClick();
        confirm(null);
        // The relay keeps the dismissed team with a flag set.
        assertTrue(waitFor(() -> team(tid("临时组")).b("dismissed")));
        // After dismissal the app returns to the main screen, whose session list no longer shows
        // the group.
        assertTrue(!screenText(reach(mine, MainActivity.class)).contains("临时组"));

        // A group owned by 10002, so 10001 is only a member; the welcome message opens its session
        // on the main screen.
        String theirs = team("10002", "赵老师的群", "10001", "10003");
        sendText("10002", theirs, true, "欢迎加入");
        GroupMembersActivity other = settings(openSession(main, "欢迎加入"));
        // A plain member gets the quit-only label.
        assertEquals("退出群组", ((TextView) other.findViewById(R.id.delgroup)).getText().toString());
        other.findViewById(R.id.bottom).performClick();
        confirm(null);
        assertTrue(waitFor(() -> !members(theirs).containsKey("10001")));
        // Quitting removes only 10001; the other member stays and the team is not dismissed.
        assertTrue(members(theirs).containsKey("10003") && !team(theirs).b("dismissed"));
    }

    /** 消息免打扰 on a group: its messages raise no status-bar notification, another group's still do. */
    @Test
    public void mutedGroupRaisesNoNotification() {
        MainActivity main = loginToMain("13800000001");
        String quiet = team("10002", "静音群", "10001"), loud = team("10002", "热闹群", "10001");
        sendText("10002", quiet, true, "静音群开会");
        settings(openSession(main, "静音群开会")).findViewById(R.id.switch_interrupt).performClick();
        assertTrue(waitFor(() -> ((Json.Obj) im("10001", "team.get", "tid", quiet)).b("mute")));
        sendText("10003", "10001", false, "陈静问好");
        // Opening another chat leaves the muted group's chat, so no notification comes only
        // because of the mute.
        openSession(main, "陈静问好");                                 // away from the muted group's chat
        sendText("10002", quiet, true, "静音群再开会");
        // The message is still stored on the session even though it raises no notification.
        assertTrue(waitFor(() -> String.valueOf(XSTMessageSession.findByGroupId(quiet).messageText).contains("静音群再开会")));
        // waitFor with a 1500 ms limit must return false, meaning no notification appeared in that
        // time.
        assertTrue(!waitFor(() -> !notifications("静音群再开会").isEmpty(), 1500));
        sendText("10002", loud, true, "热闹群聚餐");
        // The unmuted group raises exactly one notification.
        assertTrue(waitFor(() -> notifications("热闹群聚餐").size() == 1));
    }

    /** Being removed from a group and a group dismissed by its owner come as system notices. */
    @Test
    public void removalAndDismissalComeAsSystemNotices() {
        MainActivity main = loginToMain("13800000001");
        String a = team("10002", "甲群", "10001"), b = team("10002", "乙群", "10001");
        sendText("10002", a, true, "甲群消息");
        sendText("10002", b, true, "乙群消息");
        assertTrue(waitFor(() -> screenText(main).contains("乙群消息")));
        im("10002", "team.remove", "tid", a, "target", "10001");
        // Removal comes as a system notice quoting the owner and the group.
        assertTrue(screenText(main), waitFor(() -> screenText(main).contains("您被群主赵磊请离\"甲群\"群")));
        im("10002", "team.dismiss", "tid", b);
        assertTrue(screenText(main), waitFor(() -> screenText(main).contains("群主赵磊解散了群\"乙群\"群")));
        // After dismissal the group's last message is gone from the main list.
        assertTrue(!screenText(main).contains("乙群消息"));
        // Both notices together leave one system-notice notification, matched by its title or
        // text.
        assertEquals(1, notifications("您有一条新的系统通知").size());
    }

    /** A member's picture and cloud file show under chat files and group files; a group file downloads. */
    @Test
    public void browseChatFilesAndGroupFiles() throws Exception {
        MessageListActivity chat = startGroup(loginToMain("13800000001"), R.id.csm_teacher, "全体教师", "资料组");
        String tid = tid("资料组");
        Json.Obj doc;
        synchronized (server().store) {
            // Stores a 3000-byte file in the server store as uploaded by 10002, with the test
            // server as host.
            doc = server().store.saveFile("教案.docx", new byte[3000], "10002", "127.0.0.1:" + server().port());
        }
        // A custom message whose attachment has type TYPE_FILE carries the stored file's JSON.
        send("10002", tid, true, "custom", "", Json.obj("type", XSTMessage.TYPE_FILE, "data", doc));
        // The uploaded picture's JSON gets its 30×20 size added before it is sent as an image
        // message.
        Json.Obj picture = send("10002", tid, true, "image", "", upload("10002", "g.png", png(30, 20)).with("w", 30, "h", 20));
        // Waits until the file shows in the chat and the picture message is stored locally.
        assertTrue(waitFor(() -> screenText(chat).contains("教案.docx") && XSTMessage.findByUUID(picture.s("uuid")) != null));

        GroupMembersActivity settings = settings(chat);
        settings.findViewById(R.id.message_image).performClick();
        GroupFilesActivity files = reach(settings, GroupFilesActivity.class);
        assertEquals(3, ((RecyclerView) files.findViewById(R.id.list)).getAdapter().getItemCount());   // month, picture, file
        assertTrue(screenText(files).contains("教案.docx"));

        settings.findViewById(R.id.yunpanfiles).performClick();
        GroupYunpanFilesActivity cloud = reach(settings, GroupYunpanFilesActivity.class);
        // The cloud file list shows the file name and its uploader.
        assertTrue(screenText(cloud).contains("教案.docx") && screenText(cloud).contains("来自 赵磊"));
        ((RecyclerView) cloud.findViewById(R.id.list)).getChildAt(0).performClick();
        assertTrue(waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
        // The downloaded local file has the 3000 bytes that were stored on the server.
        assertEquals(3000, new File(XSTFile.findFile(doc.s("guid")).filePath).length());
    }
}
