package net.torvonia.app.xstapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.ContactSelectActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.messagelist.AllGroupMemberActivity;
import net.torvonia.app.xstapp.messagelist.GroupCardActivity;
import net.torvonia.app.xstapp.messagelist.GroupFilesActivity;
import net.torvonia.app.xstapp.messagelist.GroupYunpanFilesActivity;
import net.torvonia.app.xstapp.messagelist.GroupMembersActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.messagelist.SendGroupnoticeActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.ui.TipDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Json;

/** Jobs 15 and 17: start a group chat and manage it. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest extends ChatTestBase {

    /** Menu "发起群聊": picks the whole group named `group` on the teacher or parent tab and names the chat. */
    static MessageListActivity startGroup(MainActivity main, int tab, String group, String name) {
        waitFor(() -> XSTContact.findAllContact("10002").size() > 0 && XSTContact.findAllContact("10004").size() > 0);
        shadowOf(main).clickMenuItem(R.id.action_createsession);
        ContactSelectMainActivity csm = follow(main, ContactSelectMainActivity.class);
        csm.findViewById(tab).performClick();
        ContactSelectActivity cs = follow(csm, ContactSelectActivity.class);
        RecyclerView list = (RecyclerView) cs.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (screenText(list.getChildAt(i)).contains(group)) list.getChildAt(i).findViewById(R.id.cs_checkbox).performClick();
        shadowOf(cs).clickMenuItem(R.id.action_done);
        confirm(name);
        return reach(cs, MessageListActivity.class);
    }

    /** Types into the latest dialog's input (if given) and presses its positive button. */
    static void confirm(String input) {
        if (ShadowDialog.getLatestDialog() instanceof TipDialog) {
            ShadowDialog.getLatestDialog().findViewById(R.id.positiveview).performClick();
            return;
        }
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) ((EditText) d.findViewById(R.id.input)).setText(input);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String tid(String name) {
        synchronized (server().store) {
            for (Json.Obj t : server().relay.teams.values()) if (t.s("name").equals(name)) return t.s("tid");
        }
        throw new AssertionError("no team " + name);
    }

    static Map<String, Json.Obj> members(String tid) {
        synchronized (server().store) {
            return new java.util.HashMap<>(server().relay.members.get(tid));
        }
    }

    @Test
    public void startGroupChatWithTheTeachers() {
        MainActivity main = loginToMain("13800000001");
        MessageListActivity chat = startGroup(main, R.id.csm_teacher, "全体教师", "教研组");
        String tid = tid("教研组");
        assertEquals("Owner", members(tid).get("10001").s("type"));
        assertTrue(members(tid).keySet().containsAll(java.util.Arrays.asList("10002", "10003")));
        assertTrue(screenText(chat).contains("教研组"));

        type(chat, "大家好");
        assertTrue(waitFor(() -> sent("10001", tid, "大家好") != null));
        sendText("10002", tid, true, "你好王老师");
        assertTrue(waitFor(() -> screenText(chat).contains("你好王老师")));
    }

    @Test
    public void classGroupChatKeepsTheRepliesInItsChat() {
        MainActivity main = loginToMain("13800000001");
        MessageListActivity chat = startGroup(main, R.id.csm_parents, "一年级(1)班", "一班家长群");
        String tid = tid("一班家长群");
        assertTrue(members(tid).containsKey("10004"));
        sendText("10004", tid, true, "老师好");
        assertTrue(screenText(chat), waitFor(() -> screenText(chat).contains("老师好")));
    }

    @Test
    public void groupSettingsRenameCardAndAnnouncement() {
        MainActivity main = loginToMain("13800000001");
        MessageListActivity chat = startGroup(main, R.id.csm_teacher, "全体教师", "备课组");
        String tid = tid("备课组");
        shadowOf(chat).clickMenuItem(R.id.action_member);
        GroupMembersActivity settings = reach(chat, GroupMembersActivity.class);
        assertTrue(waitFor(() -> screenText(settings).contains("全部成员(3人)")));

        settings.findViewById(R.id.group_name_layout).performClick();
        confirm("备课二组");
        assertTrue(waitFor(() -> server().relay.teams.get(tid).s("name").equals("备课二组")));
        assertTrue(screenText(settings).contains("备课二组"));

        settings.findViewById(R.id.mycard_layout).performClick();
        GroupCardActivity card = reach(settings, GroupCardActivity.class);
        RecyclerView cards = (RecyclerView) card.findViewById(R.id.recycler);
        cards.getChildAt(0).findViewById(R.id.checkBtn).performClick();
        shadowOf(card).clickMenuItem(R.id.action_done);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertTrue(waitFor(() -> members(tid).get("10001").s("nick").equals("王芳 老师")));

        settings.findViewById(R.id.groupnotice_layout).performClick();
        SendGroupnoticeActivity notice = reach(settings, SendGroupnoticeActivity.class);
        ((EditText) notice.findViewById(R.id.edit_groupnotice)).setText("周三教研");
        shadowOf(notice).clickMenuItem(R.id.action_sgn_send);
        confirm(null);
        assertTrue(waitFor(() -> server().relay.teams.get(tid).s("announcement").equals("周三教研")));
        assertTrue(waitFor(() -> sent("10001", tid, "@所有人\n周三教研") != null));
    }

    @Test
    public void muteSwitchMutesTheGroupForMe() {
        MainActivity main = loginToMain("13800000001");
        MessageListActivity chat = startGroup(main, R.id.csm_teacher, "全体教师", "免打扰组");
        String tid = tid("免打扰组");
        shadowOf(chat).clickMenuItem(R.id.action_member);
        GroupMembersActivity settings = reach(chat, GroupMembersActivity.class);
        assertTrue(waitFor(() -> screenText(settings).contains("全部成员")));
        settings.findViewById(R.id.switch_interrupt).performClick();
        assertTrue(waitFor(() -> ((Json.Obj) im("10001", "team.get", "tid", tid)).b("mute")));
    }

    /** The tile on a member grid whose tag is `key` ("+" / "-") or that shows `key`. */
    static android.view.View tile(Activity a, String key) {
        android.view.ViewGroup grid = (android.view.ViewGroup) a.findViewById(R.id.grid);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (key.equals(grid.getChildAt(i).getTag()) || screenText(grid.getChildAt(i)).contains(key)) return grid.getChildAt(i);
        throw new AssertionError("no tile " + key);
    }

    static GroupMembersActivity settings(MessageListActivity chat) {
        shadowOf(chat).clickMenuItem(R.id.action_member);
        GroupMembersActivity settings = reach(chat, GroupMembersActivity.class);
        assertTrue(waitFor(() -> screenText(settings).contains("全部成员(")));
        return settings;
    }

    @Test
    public void ownerRemovesAndAddsMembers() {
        MainActivity main = loginToMain("13800000001");
        MessageListActivity chat = startGroup(main, R.id.csm_teacher, "全体教师", "成员组");
        String tid = tid("成员组");
        GroupMembersActivity settings = settings(chat);
        settings.findViewById(R.id.allmember).performClick();
        AllGroupMemberActivity all = reach(settings, AllGroupMemberActivity.class);
        assertTrue(waitFor(() -> screenText(all).contains("陈静")));
        tile(all, "-").performClick();
        tile(all, "陈静").performClick();
        confirm(null);
        assertTrue(waitFor(() -> !members(tid).containsKey("10003")));
        assertTrue(waitFor(() -> !screenText(all).contains("陈静")));

        tile(all, "+").performClick();
        ContactSelectMainActivity csm = reach(all, ContactSelectMainActivity.class);
        csm.findViewById(R.id.csm_teacher).performClick();
        ContactSelectActivity cs = reach(csm, ContactSelectActivity.class);
        RecyclerView list = (RecyclerView) cs.findViewById(R.id.list);
        list.getChildAt(0).findViewById(R.id.cs_checkbox).performClick();
        shadowOf(cs).clickMenuItem(R.id.action_done);
        newIntent(cs, all);
        assertTrue(waitFor(() -> members(tid).containsKey("10003")));
        assertTrue(waitFor(() -> screenText(all).contains("陈静")));
    }

    @Test
    public void ownerDismissesTheGroup() {
        MainActivity main = loginToMain("13800000001");
        MessageListActivity chat = startGroup(main, R.id.csm_teacher, "全体教师", "临时组");
        String tid = tid("临时组");
        GroupMembersActivity settings = settings(chat);
        assertEquals("退出并解散群组", ((TextView) settings.findViewById(R.id.delgroup)).getText().toString());
        settings.findViewById(R.id.bottom).performClick();
        confirm(null);
        assertTrue(waitFor(() -> server().relay.teams.get(tid).b("dismissed")));
        MainActivity back = reach(settings, MainActivity.class);
        assertTrue(!screenText(back).contains("临时组"));
    }

    @Test
    public void memberQuitsAGroup() {
        MainActivity main = loginToMain("13800000001");
        String tid = ((Json.Obj) im("10002", "team.create", "name", "赵老师的群", "members", java.util.Arrays.asList("10001", "10003"),
                "fields", Json.obj())).s("tid");
        sendText("10002", tid, true, "欢迎加入");
        MessageListActivity chat = openSession(main, "欢迎加入");
        GroupMembersActivity settings = settings(chat);
        assertEquals("退出群组", ((TextView) settings.findViewById(R.id.delgroup)).getText().toString());
        settings.findViewById(R.id.bottom).performClick();
        confirm(null);
        assertTrue(waitFor(() -> !members(tid).containsKey("10001")));
        assertTrue(members(tid).containsKey("10003"));
    }

    /** Job 19: removal from a group and a dismissed group come as system notices with a system notification. */
    @Test
    public void removalAndDismissalComeAsSystemNotices() {
        MainActivity main = loginToMain("13800000001");
        String a = ((Json.Obj) im("10002", "team.create", "name", "甲群", "members", java.util.Arrays.asList("10001"), "fields", Json.obj())).s("tid");
        String b = ((Json.Obj) im("10002", "team.create", "name", "乙群", "members", java.util.Arrays.asList("10001"), "fields", Json.obj())).s("tid");
        sendText("10002", a, true, "甲群消息");
        sendText("10002", b, true, "乙群消息");
        assertTrue(waitFor(() -> screenText(main).contains("乙群消息")));
        im("10002", "team.remove", "tid", a, "target", "10001");
        assertTrue(screenText(main), waitFor(() -> screenText(main).contains("您被群主赵磊请离\"甲群\"群")));
        im("10002", "team.dismiss", "tid", b);
        assertTrue(screenText(main), waitFor(() -> screenText(main).contains("群主赵磊解散了群\"乙群\"群")));
        assertTrue(!screenText(main).contains("乙群消息"));
        assertEquals(1, NoticeTest.notifications("您有一条新的系统通知").size());
    }

    /** Job 18: a member's picture and shared cloud file show under chat files and group files; a group file downloads. */
    @Test
    public void browseChatFilesAndGroupFiles() {
        MainActivity main = loginToMain("13800000001");
        MessageListActivity chat = startGroup(main, R.id.csm_teacher, "全体教师", "资料组");
        String tid = tid("资料组");
        Json.Obj doc;
        synchronized (server().store) {
            doc = server().store.saveFile("教案.docx", new byte[3000], "10002", "127.0.0.1:" + server().port());
        }
        send("10002", tid, true, "custom", "", Json.obj("type", 1000000004, "data", doc));
        send("10002", tid, true, "image", "", upload("10002", "g.png", MediaTest.png(30, 20)).with("w", 30, "h", 20));
        assertTrue(waitFor(() -> screenText(chat).contains("教案.docx")));

        GroupMembersActivity settings = settings(chat);
        settings.findViewById(R.id.message_image).performClick();
        GroupFilesActivity files = reach(settings, GroupFilesActivity.class);
        RecyclerView grid = (RecyclerView) files.findViewById(R.id.list);
        assertEquals(3, grid.getAdapter().getItemCount());   // a month header, the picture and the file
        assertTrue(screenText(files).contains("教案.docx"));

        settings.findViewById(R.id.yunpanfiles).performClick();
        GroupYunpanFilesActivity cloud = reach(settings, GroupYunpanFilesActivity.class);
        assertTrue(screenText(cloud).contains("教案.docx"));
        assertTrue(screenText(cloud).contains("来自 赵磊"));
        RecyclerView list = (RecyclerView) cloud.findViewById(R.id.list);
        list.getChildAt(0).performClick();
        assertTrue(waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(3000, new java.io.File(XSTFile.findFile(doc.s("guid")).filePath).length());
    }
}
