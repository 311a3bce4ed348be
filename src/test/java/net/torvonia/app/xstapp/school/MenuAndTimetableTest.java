/*
 * Drives the school menu and timetable screens under Robolectric against the test backend reached
 * through server(). Each menu test logs in with loginToMain, taps a 学事通 tile and follows the
 * activity it starts. For a managing account, CaipuActivity passes on to PostcaipuActivity, and
 * those tests read or seed the backend's caipu list while holding the lock on server().store. Some
 * tests first set the cached menu in XSTApp.instance, so the screen opens over a known state. The
 * timetable tests wait for the column layouts to fill, then compare cell texts joined by cells.
 */
package net.torvonia.app.xstapp.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.caipu.CaipuActivity;
import net.torvonia.app.xstapp.activity.caipu.PostcaipuActivity;
import net.torvonia.app.xstapp.activity.schedule.StudentScheduleActivity;
import net.torvonia.app.xstapp.activity.schedule.TeacherScheduleActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import server.Json.Obj;

/** The weekly school menu, and the child's and the teacher's timetable. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndTimetableTest extends SchoolTestBase {

    @Test
    public void theSchoolManagerPostsThisWeeksMenu() {
        PostcaipuActivity post = openMenuEditor();
        tapMenu(post, R.id.action_done);                       // 编辑
        cook(post, 0).setText("米饭 红烧肉");
        cook(post, 2).setText("阳春面");
        // Publishing shows a confirmation first, so the dialog's positive button has to be pressed
        // before the request is sent.
        post.findViewById(R.id.tv_post_caipu).performClick();
        confirmLatestDialog();
        assertTrue(waitFor(() -> "发布菜谱成功".equals(ShadowToast.getTextOfLatestToast())));
        // After a successful publish the rows leave edit mode and their fields are disabled.
        assertFalse(cook(post, 0).isEnabled());
        // weekStartDate is parsed and reformatted as yyyy-MM-dd. Matching with startsWith below
        // lets the stored date carry a time after the day.
        String monday = new SimpleDateFormat("yyyy-MM-dd").format(net.torvonia.app.xstapp.utils.CommonUtils.parseDate(
                net.torvonia.app.xstapp.utils.CommonUtils.weekStartDate()));
        // The store is read under its own monitor. The loop keeps the last entry dated on this
        // week's Monday, and a missing entry leaves day null, so the next line fails. Row 0 of the
        // editor therefore maps to the week's first day.
        synchronized (server().store) {
            Obj day = null;
            for (Obj c : server().store.caipu) if (c.s("date").startsWith(monday)) day = c;
            assertEquals("米饭 红烧肉", day.s("cook"));
        }
    }

    @Test
    public void theEditorKeepsItsRules() {
        PostcaipuActivity post = openMenuEditor();
        tapMenu(post, R.id.action_done);                       // 编辑
        tapMenu(post, R.id.action_done);                       // 清空
        // With every row cleared, publishing is refused after the confirmation, with the toast
        // asking for at least one day's content.
        post.findViewById(R.id.tv_post_caipu).performClick();
        confirmLatestDialog();
        assertEquals("至少有一天的菜谱内容不为空", ShadowToast.getTextOfLatestToast());
        // Switching weeks is refused while the editor is in edit mode.
        post.findViewById(R.id.next_week).performClick();
        assertEquals("编辑状态不可切换", ShadowToast.getTextOfLatestToast());

        // Filling one day is enough to pass the at-least-one-day rule.
        cook(post, 1).setText("饺子");
        post.findViewById(R.id.tv_post_caipu).performClick();
        confirmLatestDialog();
        assertTrue(waitFor(() -> "发布菜谱成功".equals(ShadowToast.getTextOfLatestToast())));
        // Publishing has taken the editor out of edit mode, so the week switch is now accepted.
        post.findViewById(R.id.next_week).performClick();
        tapMenu(post, R.id.action_done);                       // next week starts from this week's dishes
        // Next week's row 1 starts as a copy of this week's row 1 and can be edited.
        assertEquals("饺子", cook(post, 1).getText().toString());
        assertTrue(cook(post, 1).isEnabled());
    }

    /** The editor opens on a cached menu without next week, then the server's next week arrives: 编辑 keeps its dishes. */
    @Test
    public void nextWeeksMenuFromTheServerIsNotOverwrittenOnEdit() throws Exception {
        // nanoTime makes the dish unique, so the waits below and the cleanup in finally match only
        // this test's entry.
        String dish = "馄饨 " + System.nanoTime();
        // Seven days after this week's start is next week's Monday. It is posted to the backend as
        // the managing account before any screen opens.
        String nextMonday = net.torvonia.app.xstapp.utils.CommonUtils.addDays(net.torvonia.app.xstapp.utils.CommonUtils.weekStartDate(), 7);
        api("13800000001", "/api/CaiPu/PostCaiPu", new JSONObject().put("weekCaiPu",
                new JSONArray().put(new JSONObject().put("date", nextMonday).put("cook", dish))).toString());
        try {
            MainActivity main = loginToMain("13800000001");
            tapTile(main, 907);
            CaipuActivity menu = follow(main, CaipuActivity.class);
            // Opening the menu fetches the server's list, which now holds next week's dish, into
            // XSTApp's cache.
            assertTrue(waitFor(() -> XSTApp.instance.getSchoolCaipu().contains(dish)));
            XSTApp.instance.setSchoolCaipu("[]");                    // as cached before next week's menu was posted
            PostcaipuActivity post = follow(menu, PostcaipuActivity.class);
            // The editor fetches again on its own, so the cache is refilled over the emptied one.
            assertTrue(waitFor(() -> XSTApp.instance.getSchoolCaipu().contains(dish)));
            post.findViewById(R.id.next_week).performClick();
            tapMenu(post, R.id.action_done);                       // 编辑
            // Row 0 of next week, once in edit mode, must show the server's dish, not a copy of
            // this week's rows.
            assertEquals(dish, cook(post, 0).getText().toString());
        } finally {
            // Runs even when an assertion fails, so the seeded entry never stays in the shared
            // store for other tests.
            synchronized (server().store) { server().store.caipu.removeIf(c -> dish.equals(c.s("cook"))); }
        }
    }

    @Test
    public void aParentSeesThisWeeksMenu() throws Exception {
        // Today's date with a time of day falls inside the current week, so the parent's weekly
        // view lists it.
        String today = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        api("13800000001", "/api/CaiPu/PostCaiPu", new JSONObject().put("weekCaiPu",
                new JSONArray().put(new JSONObject().put("date", today).put("cook", "番茄炒蛋 青菜"))).toString());
        MainActivity main = loginToMain("13900000001");
        tapTile(main, 907);
        CaipuActivity menu = follow(main, CaipuActivity.class);
        assertTrue(waitFor(() -> viewWithText(menu, "番茄炒蛋 青菜") != null));
        // A parent can only read the menu, so the view holding the dish is disabled.
        assertFalse(viewWithText(menu, "番茄炒蛋 青菜").isEnabled());
    }

    /** 李强's cached menu is an empty list, as the server answered before any school had a menu: the menu still opens and takes the server's answer. */
    @Test
    public void aParentOpensTheMenuOverAnEmptyCachedList() {
        MainActivity main = loginToMain("13900000001");
        XSTApp.instance.setSchoolCaipu("[]");
        tapTile(main, 907);
        CaipuActivity menu = follow(main, CaipuActivity.class);
        // Once the server answers, the cache holds entries with a schoolID key. The screen must
        // not have closed itself over the empty list.
        assertTrue(waitFor(() -> XSTApp.instance.getSchoolCaipu().contains("schoolID")));
        assertFalse(menu.isFinishing());
    }

    /** 王芳 manages the school: the menu hands her on to the editor without showing a loading dialog of its own. */
    @Test
    public void theManagersMenuLeavesNoLoadingDialog() {
        MainActivity main = loginToMain("13800000001");
        // This time the cache is an empty string, not an empty JSON list.
        XSTApp.instance.setSchoolCaipu("");
        tapTile(main, 907);
        CaipuActivity menu = follow(main, CaipuActivity.class);
        // For a managing account the menu finishes itself as soon as it has started the editor.
        assertTrue(menu.isFinishing());
        // A dialog's context wraps the activity it was built on. Unwrapping it names the owner,
        // and no shown dialog may belong to the finishing menu.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertNotSame(menu, ((ContextWrapper) d.getContext()).getBaseContext());
    }

    @Test
    public void aParentSeesTheChildsTimetable() {
        MainActivity main = loginToMain("13900000001");
        tapTile(main, 909);
        StudentScheduleActivity schedule = follow(main, StudentScheduleActivity.class);
        ViewGroup columns = (ViewGroup) schedule.findViewById(R.id.layout_schedule);
        // Eight child columns appear once the timetable has loaded. Column 1 opens with Monday's
        // header and column 5 with Friday's, so each weekday sits at its own number.
        assertTrue(waitFor(() -> columns.getChildCount() == 8));
        assertTrue(screenText(schedule).contains("李小明"));
        // Each expected string is the day's header cell followed by its four lessons, which is why
        // cells takes a count of 5.
        assertEquals("周一 语文 数学 英语 体育", cells((ViewGroup) columns.getChildAt(1), 5));
        assertEquals("周五 数学 英语 语文 体育", cells((ViewGroup) columns.getChildAt(5), 5));
    }

    @Test
    public void aTeacherSeesTheirLessonsWithTheClasses() {
        MainActivity main = loginToMain("13800000002");
        tapTile(main, 910);
        TeacherScheduleActivity schedule = follow(main, TeacherScheduleActivity.class);
        ViewGroup columns = (ViewGroup) schedule.findViewById(R.id.layout_content);
        // The column count alone is not enough, because columns can exist holding only their
        // header. The wait also needs Monday's first three cells to read as more than 周一.
        assertTrue(waitFor(() -> columns.getChildCount() == 8 && !cells((ViewGroup) columns.getChildAt(1), 3).trim().equals("周一")));
        // A teacher's cell gives the class, then the subject on a new line.
        assertEquals("周一 一年级(2)班:\n数学 一年级(1)班:\n数学", cells((ViewGroup) columns.getChildAt(1), 3));
        // An empty second cell leaves two spaces after 周四, because the join puts a space before
        // each cell, empty ones included.
        assertEquals("周四  一年级(1)班:\n数学\n一年级(2)班:\n数学", cells((ViewGroup) columns.getChildAt(4), 3));   // two classes in one period
    }

    /** 王芳 manages the school: the 菜谱 tile leads her on to the editor. */
    private static PostcaipuActivity openMenuEditor() {
        MainActivity main = loginToMain("13800000001");
        tapTile(main, 907);
        PostcaipuActivity post = follow(follow(main, CaipuActivity.class), PostcaipuActivity.class);
        // The editor is ready once its seven day rows are inflated; cook indexes into these rows.
        assertTrue(waitFor(() -> ((LinearLayout) post.findViewById(R.id.caipu_item_root)).getChildCount() == 7));
        return post;
    }

    private static EditText cook(PostcaipuActivity post, int day) {
        // day is a zero-based index into the seven rows of caipu_item_root. The EditText is looked
        // up inside that row.
        return (EditText) ((ViewGroup) post.findViewById(R.id.caipu_item_root)).getChildAt(day).findViewById(R.id.caipu_item_cook);
    }

    /** The texts of a timetable column's first cells, joined by spaces. */
    private static String cells(ViewGroup column, int count) {
        StringBuilder sb = new StringBuilder();
        // The loop stops at the column's real length, so a short column gives a shorter string
        // instead of an exception.
        for (int i = 0; i < count && i < column.getChildCount(); i++)
            sb.append(i > 0 ? " " : "").append(((TextView) column.getChildAt(i).findViewById(R.id.courseName)).getText());
        return sb.toString();
    }
}
