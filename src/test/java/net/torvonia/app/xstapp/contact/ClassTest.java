/*
 * Robolectric tests of the class screens, driven through the app's own views and checked against
 * the server's store. They cover taking a teaching post in a class and leaving it, adding a
 * parent, install reminders for one parent or for the whole class, and the parent delete mode.
 * Each test logs in through AppTestBase and moves between screens with the Views helpers: next
 * builds the activity the app just started, and tap and row find what to click. Store reads and
 * edits hold the store's monitor, and tests that change the store undo it in a finally block, so a
 * failed assertion leaves no change for later tests.
 */
package net.torvonia.app.xstapp.contact;

import static net.torvonia.app.xstapp.contact.Views.next;
import static net.torvonia.app.xstapp.contact.Views.tap;
import static net.torvonia.app.xstapp.contact.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.ClassAddParentActivity;
import net.torvonia.app.xstapp.activity.ClassAddTeacherActivity;
import net.torvonia.app.xstapp.activity.ClassListActivity;
import net.torvonia.app.xstapp.activity.ClassPeopleActivity;
import net.torvonia.app.xstapp.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.Json;

@RunWith(RobolectricTestRunner.class)
public class ClassTest extends AppTestBase {

    /**
     * Records how far each account's relay queue reaches before the test, so dropEvents afterwards
     * removes only what this test queued.
     */
    @Before
    public void markEvents() { Views.markEvents(); }

    /** Leaves no notice or call of this test waiting in the relay for a later test's login. */
    @After
    public void dropEvents() { Views.dropNewEvents(); }

    /** Whether the user teaches in the class, as the server stores it. */
    static boolean teaches(String userId, long classId) {
        // Holds the store's monitor while walking the list, as every store access in these tests
        // does, so the read does not interleave with the server changing the same list.
        synchronized (server().store) {
            // Each teach entry is a list whose first element is a class id; Json.num turns it into
            // a number for the comparison, so an entry beginning with 201 makes teaches(userId,
            // 201) true.
            for (Object e : server().store.user(userId).a("teach")) if (Json.num(((List<?>) e).get(0)) == classId) return true;
        }
        return false;
    }

    // Taking a post
    @Test
    public void teacherJoinsAClassWithASubjectAndLeavesIt() {
        // The finally block takes the class-201 teach entry of user 10002 out again even when an
        // assertion fails before the leave step, so no later test finds that user already teaching
        // there.
        try {
            MainActivity main = loginToMain("13800000002");
            main.findViewById(R.id.photo).performClick();
            main.findViewById(R.id.layoutMyClass).performClick();
            next(ClassAddTeacherActivity.class);
            tap("二年级");
            // row climbs to the list row that holds the class title, so the button clicked is the
            // one in that class's row and not one in another row of the same list.
            Views.row(text("二年级(1)班")).findViewById(R.id.c_addteacher_renke).performClick();
            assertTrue(waitFor(() -> text("选择所教的学科") != null));
            tap("体育");
            tap("确定");
            assertTrue(waitFor(() -> "任职成功".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(teaches("10002", 201));

            tap("已加入");
            assertTrue(text("确认退出班级吗？") != null);
            tap("确定");
            assertTrue(waitFor(() -> "已退出二年级(1)班".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(!teaches("10002", 201));
        } finally {
            synchronized (server().store) {
                server().store.user("10002").a("teach").removeIf(e -> Json.num(((List<?>) e).get(0)) == 201);
            }
        }
    }

    /** Contacts tab, 班级, 一年级(2)班 as its head teacher 赵磊. */
    static ClassPeopleActivity classTwo() {
        ContactTest.contactsTab("13800000002");
        tap("班级");
        next(ClassListActivity.class);
        tap("一年级(2)班");
        // Returns the built member screen, so callers can click its views directly rather than
        // only through tap.
        return next(ClassPeopleActivity.class);
    }

    /** Adds a parent through the popup's 添加家长; on success the member list gets the result as the app would. */
    static void addParent(ClassPeopleActivity people, String student, String mobile) {
        people.findViewById(R.id.imgRightBtn).performClick();
        tap("添加家长");
        ClassAddParentActivity add = next(ClassAddParentActivity.class);
        ((EditText) add.findViewById(R.id.studentName)).setText(student);
        ((EditText) add.findViewById(R.id.mobile)).setText(mobile);
        ((EditText) add.findViewById(R.id.callName)).setText("妈妈");
        // Clears the last toast so the wait below ends only on the toast of this submit; without
        // it an earlier 添加成功 would end the wait at once and the result would be read too soon.
        ShadowToast.reset();
        add.findViewById(R.id.submit).performClick();
        // The wait's outcome is not checked here, because both success and refusal end in a toast
        // that callers assert themselves.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Activities built with Robolectric pass no results to each other, so when the add screen
        // finishes, its result code and intent are handed to the member screen by hand, matched to
        // the start recorded for it; a refused add leaves the screen open and nothing is
        // delivered.
        if (add.isFinishing()) shadowOf(people).receiveResult(shadowOf(people).getNextStartedActivityForResult().intent,
                shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    /** Takes a parent and student that a test added out of the server's school again. */
    static void remove(String mobile, String student) {
        synchronized (server().store) {
            // Matches by mobile and by student name, so every user or student with that value is
            // removed, including duplicates a failed run may have left.
            server().store.users.removeIf(u -> u.s("mobile").equals(mobile));
            server().store.students.removeIf(s -> s.s("name").equals(student));
        }
    }

    static boolean smsTo(String mobile, String part) {
        synchronized (server().store) {
            for (Json.Obj m : server().store.sms) if (m.s("mobile").equals(mobile) && m.s("content").contains(part)) return true;
        }
        return false;
    }

    /**
     * Counts activation texts to all recipients; the tests compare counts taken before and after a
     * reminder rather than absolute numbers.
     */
    static long activationTexts() {
        synchronized (server().store) {
            return server().store.sms.stream().filter(m -> m.s("content").contains("激活")).count();
        }
    }

    // Class members
    @Test
    public void headTeacherAddsAParentAndRemindsThemToInstall() {
        try {
            ClassPeopleActivity people = classTwo();
            addParent(people, "王小虎", "13912340001");
            assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
            assertTrue(waitFor(() -> text("王小虎妈妈") != null));
            assertTrue(smsTo("13912340001", "一年级(2)班"));

            // the same parent again: the server's refusal shows
            addParent(people, "王小虎", "13912340001");
            // The second add is refused, so the add screen stays open and addParent delivers no
            // result to the member list.
            assertEquals("该家长已在本班", ShadowToast.getTextOfLatestToast());

            // txtNoActive in this parent's row starts the single-parent reminder; once the server
            // accepts it, the same view is expected to be disabled.
            Views.row(text("王小虎妈妈")).findViewById(R.id.txtNoActive).performClick();
            tap("确定");
            assertTrue(waitFor(() -> "提醒安装成功".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(smsTo("13912340001", "激活"));
            assertTrue(!Views.row(text("王小虎妈妈")).findViewById(R.id.txtNoActive).isEnabled());
        } finally {
            remove("13912340001", "王小虎");
        }
    }

    @Test
    public void classWideInstallReminderGoesOutOnceADay() {
        try {
            ClassPeopleActivity people = classTwo();
            addParent(people, "张小草", "13912340002");
            assertTrue(waitFor(() -> text("张小草妈妈") != null));
            // The count taken before the reminder lets the toast's number be checked: if before is
            // 3 and the class reminder texts two parents, the toast must read 已提醒2位成员安装.
            long before = activationTexts();
            // a cancelled reminder sends nothing and starts no day
            shadowOf(people).clickMenuItem(R.id.active_destination);
            tap("取消");
            // The second open is confirmed, and only this one should send texts and start the
            // one-day limit.
            shadowOf(people).clickMenuItem(R.id.active_destination);
            tap("确定");
            assertTrue(waitFor(() -> smsTo("13912340002", "激活")));
            // Passing the latest toast as the message shows what did appear if the wait runs out.
            assertTrue(ShadowToast.getTextOfLatestToast(), waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("已提醒")));
            assertEquals("已提醒" + (activationTexts() - before) + "位成员安装", ShadowToast.getTextOfLatestToast());
            // A third request straight after is refused; the toast is read without a wait, so the
            // refusal has to show before clickMenuItem returns.
            shadowOf(people).clickMenuItem(R.id.active_destination);
            assertEquals("一天内只能提醒一次，请稍后再试", ShadowToast.getTextOfLatestToast());
        } finally {
            remove("13912340002", "张小草");
        }
    }

    @Test
    public void headTeacherLeavesParentDeleteModeAndTheDeleteIconsGo() {
        ClassPeopleActivity people = classTwo();
        people.findViewById(R.id.imgRightBtn).performClick();
        tap("删除家长");
        assertEquals(View.VISIBLE, Views.row(text("刘佳妈妈")).findViewById(R.id.c_people_delete).getVisibility());
        // Leaving delete mode must hide the row's delete icon; the row is found again inside the
        // wait because the list may rebuild its rows.
        people.findViewById(R.id.c_completedel).performClick();
        assertTrue(waitFor(() -> Views.row(text("刘佳妈妈")).findViewById(R.id.c_people_delete).getVisibility() == View.GONE));
    }

    @Test
    public void headTeacherOfAClassWithoutParentsIsToldThereIsNoneToDelete() {
        // Makes user 10002 a head of class 201 for this test only, so its member screen offers
        // 删除家长 while the class has no parent to delete; the finally block removes the entry again.
        synchronized (server().store) { server().store.cls("201").a("head").add("10002"); }
        try {
            ContactTest.contactsTab("13800000002");
            tap("班级");
            next(ClassListActivity.class);
            tap("二年级(1)班");
            next(ClassPeopleActivity.class).findViewById(R.id.imgRightBtn).performClick();
            tap("删除家长");
            assertEquals("没有家长信息,无法删除!", ShadowToast.getTextOfLatestToast());
        } finally {
            synchronized (server().store) { server().store.cls("201").a("head").remove("10002"); }
        }
    }
}
