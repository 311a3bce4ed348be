/*
 * Robolectric tests of the cloud disk screen. Files are placed on a teacher's disk through the
 * server, the disk is opened from tile 908, and its list, dialogs and menu are driven directly.
 * Entries are found by position, which looks for the name in double quotes in each item's string
 * form. The pick test builds the disk screen from the intent the notice screen started for a
 * result, then hands the result back to it. Removals are checked by toast and, where it matters,
 * in the server's cloud store.
 */
package net.torvonia.app.xstapp.school;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.clouddisk.CloudDiskActivity;
import net.torvonia.app.xstapp.messagelist.NotificationActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import server.Json.Obj;

/** The cloud disk (browse, open, create a folder, move, delete, pick files for a notice). */
@RunWith(RobolectricTestRunner.class)
public class CloudDiskTest extends SchoolTestBase {

    /**
     * Tapping a file downloads it and starts a viewer on it.
     */
    @Test
    public void aTeacherOpensAFileFromTheDisk() throws Exception {
        // Content that begins like a PDF; the same bytes must come back through the viewer's Uri.
        byte[] plan = "%PDF-1.4 本学期教学计划".getBytes(StandardCharsets.UTF_8);
        putOnDisk("13800000002", "10002", "教学计划.pdf", plan);
        CloudDiskActivity disk = openDisk(loginToMain("13800000002"));
        assertEquals("我的云盘", ((TextView) disk.findViewById(R.id.clouddisk_path)).getText().toString());
        tapItem(disk, "教学计划.pdf");
        Intent[] started = new Intent[1];                       // the download ends in a viewer for the file
        // Started activities are drained one per check until one with ACTION_VIEW appears; any
        // others are dropped.
        assertTrue(waitFor(() -> {
            Intent i = shadowOf(disk).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) started[0] = i;
            return started[0] != null;
        }));
        Intent view = started[0];
        // The viewer gets the PDF MIME type, and reading its Uri through the content resolver
        // yields exactly the bytes placed on the disk.
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());        // a file:// Uri would leave the app (Android 7+)
        assertArrayEquals(plan, disk.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    /**
     * Creates a folder, moves a file into it, browses in and back out, then deletes the folder.
     */
    @Test
    public void foldersAreMadeBrowsedAndFilesMovedAndDeleted() throws Exception {
        putOnDisk("13800000003", "10003", "作业要求.docx", "要求".getBytes(StandardCharsets.UTF_8));
        CloudDiskActivity disk = openDisk(loginToMain("13800000003"));
        // The create menu item opens an input dialog, and confirming it makes the folder appear in
        // the root list.
        tapMenu(disk, R.id.action_create);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("资料");
        confirmLatestDialog();
        assertTrue(waitFor(() -> position(disk, "资料") >= 0));

        // A long press opens the item menu, where 移动到... lists target folders.
        longPress(disk, "作业要求.docx");
        chooseInDialog("移动到...");
        chooseInDialog("资料");
        assertTrue(waitFor(() -> "已移动".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(() -> position(disk, "作业要求.docx") < 0));   // no longer at the root
        assertTrue(position(disk, "资料") >= 0);

        // Opening the folder shows the moved file and adds " / 资料" to the path label; back
        // restores the root label.
        tapItem(disk, "资料");
        assertTrue(waitFor(() -> position(disk, "作业要求.docx") >= 0));
        assertEquals("我的云盘 / 资料", ((TextView) disk.findViewById(R.id.clouddisk_path)).getText().toString());
        disk.onBackPressed();
        assertTrue(waitFor(() -> "我的云盘".equals(((TextView) disk.findViewById(R.id.clouddisk_path)).getText().toString())));

        // Deleting asks for confirmation before the toast.
        longPress(disk, "资料");
        chooseInDialog("删除");
        confirmLatestDialog();
        assertTrue(waitFor(() -> "已删除".equals(ShadowToast.getTextOfLatestToast()) && position(disk, "资料") < 0));
        synchronized (server().store) {
            // No server entry owned by 10003 is still named 作业要求.docx, so deleting the folder also
            // removed the file inside it.
            for (Obj e : server().store.cloud) assertTrue(e.toString(), !e.s("ownnerID").equals("10003") || !e.s("fileName").equals("作业要求.docx"));
        }
    }

    /**
     * A disk file picked for a notice returns with RESULT_SELECT and shows up on the notice.
     */
    @Test
    public void filesPickedForANoticeComeBackToIt() throws Exception {
        putOnDisk("13800000001", "10001", "家长会议程.txt", "议程".getBytes(StandardCharsets.UTF_8));
        MainActivity main = loginToMain("13800000001");
        // Tile 901 opens the notice editor; its file button starts the disk for a result, and the
        // disk is built from that intent.
        tapTile(main, 901);
        NotificationActivity notice = follow(main, NotificationActivity.class);
        notice.findViewById(R.id.btb_file).performClick();
        Intent pick = shadowOf(notice).getNextStartedActivityForResult().intent;
        CloudDiskActivity disk = Robolectric.buildActivity(CloudDiskActivity.class, pick).setup().get();
        assertTrue(waitFor(() -> position(disk, "家长会议程.txt") >= 0));
        tapItem(disk, "家长会议程.txt");
        tapMenu(disk, R.id.action_done);
        assertEquals(CloudDiskActivity.RESULT_SELECT, shadowOf(disk).getResultCode());
        Intent picked = shadowOf(disk).getResultIntent();
        // The selection comes back as a JSON array string in "select_clouddisk_file", with the
        // chosen name in the first element.
        assertEquals("家长会议程.txt", new JSONArray(picked.getStringExtra("select_clouddisk_file")).getJSONObject(0).getString("fileName"));

        // Handing the result to the notice makes the file name appear on it.
        shadowOf(notice).receiveResult(pick, CloudDiskActivity.RESULT_SELECT, picked);
        assertNotNull(viewWithText(notice, "家长会议程.txt"));
    }

    /**
     * Deleting a file already removed on the server shows the server's message.
     */
    @Test
    public void deletingAFileAlreadyGoneShowsTheServersMessage() throws Exception {
        String guid = putOnDisk("13800000002", "10002", "旧课件.pptx", "课件".getBytes(StandardCharsets.UTF_8));
        CloudDiskActivity disk = openDisk(loginToMain("13800000002"));
        api("13800000002", "/api/YunPan/DeleteFile", null, "guid", guid);      // deleted on another device meanwhile
        longPress(disk, "旧课件.pptx");
        chooseInDialog("删除");
        confirmLatestDialog();
        // The toast carries the server's message for the missing file.
        assertTrue(waitFor(() -> "文件不存在".equals(ShadowToast.getTextOfLatestToast())));
    }

    // ---- helpers

    /** Puts a file on a teacher's disk as the chat's "save to my disk" does (FileMoveTo a stored upload); gives its guid. */
    private static String putOnDisk(String mobile, String userId, String name, byte[] bytes) throws Exception {
        Obj f;
        // Stores the upload in the server's file store while holding its monitor.
        synchronized (server().store) { f = server().store.saveFile(name, bytes, userId, "127.0.0.1:" + server().port()); }
        // FileMoveTo copies the upload onto the owner's disk (owner type "1", isMove "false"), and
        // the guid of the new disk entry is read from the first element of "data".
        return api(mobile, "/api/YunPan/FileMoveTo", null, "fileGuid", f.s("guid"), "ownnerID", userId, "ownnerType", "1", "isMove", "false")
                .getJSONArray("data").getJSONObject(0).getString("guid");
    }

    private static CloudDiskActivity openDisk(MainActivity main) {
        // Waits until the list shows at least one entry.
        tapTile(main, 908);
        CloudDiskActivity disk = follow(main, CloudDiskActivity.class);
        assertTrue(waitFor(() -> ((ListView) disk.findViewById(R.id.clouddisk_list)).getCount() > 0));
        return disk;
    }

    /** The list position of the file or folder of this name, -1 if not shown. */
    private static int position(Activity disk, String name) {
        ListView list = (ListView) disk.findViewById(R.id.clouddisk_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().contains("\"" + name + "\"")) return i;
        return -1;
    }

    private static void tapItem(Activity disk, String name) {
        // Clicks through the ListView shadow; the trivial waitFor then gives the main looper a
        // turn, as confirmAlert does.
        shadowOf((ListView) disk.findViewById(R.id.clouddisk_list)).performItemClick(position(disk, name));
        waitFor(() -> true);
    }

    private static void longPress(Activity disk, String name) {
        ListView list = (ListView) disk.findViewById(R.id.clouddisk_list);
        int p = position(disk, name);
        // Calls the long-click listener directly; the position serves as the child index and the
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(p), p, p);
    }

    /** Picks the entry with this text in the list dialog shown last. */
    private static void chooseInDialog(String text) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (text.equals(items.getItemAtPosition(i).toString())) items.performItemClick(null, i, i);
        waitFor(() -> true);
    }
}
