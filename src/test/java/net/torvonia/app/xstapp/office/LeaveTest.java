package net.torvonia.app.xstapp.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.StudentSelectActivity;
import net.torvonia.app.xstapp.interactive.leave.CreateLeaveExamineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Json.Obj;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class LeaveTest extends OfficeTestBase {

    /** 王芳 (tile 发起请假) asks leave for 李小明 of her class 一年级(1)班, with 赵磊 as approver: stored with source 1, 赵磊 notified. */
    @Test
    public void teacherAsksLeaveForAStudent() {
        String reason = "发烧去医院 " + System.nanoTime();
        MainActivity main = loginToMain("13800000001");
        tapTile(main, 393902);
        CreateLeaveExamineActivity create = follow(main, CreateLeaveExamineActivity.class);
        assertEquals("一年级(1)班", ((TextView) create.findViewById(R.id.className)).getText().toString());
        pick(create, R.id.studentName, "李小明");
        ((android.view.View) create.findViewById(R.id.time).getParent()).performClick();
        confirmAlert();
        ((EditText) create.findViewById(R.id.leaveReason)).setText(reason);
        pick(create, R.id.contactFace, "赵磊");
        viewWithText(create.getWindow().getDecorView(), "提交").performClick();

        assertTrue(waitFor(create::isFinishing));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Obj leave = Store.find(server().store.leaves, "leaveReason", reason);
        assertEquals("501", leave.s("studentId"));
        assertEquals(1, leave.i("applySource"));
        assertEquals("10002", leave.s("toUserId"));
        assertTrue(HomeworkTest.noticeTo("10002", "王芳发起的请假申请"));
    }

    /** Taps the view that opens the class member picker, picks the named person and brings the answer back. */
    static void pick(CreateLeaveExamineActivity create, int opener, String name) {
        create.findViewById(opener).performClick();
        StudentSelectActivity select = follow(create, StudentSelectActivity.class);
        rowWithText(select.findViewById(R.id.recycler), name).performClick();
        shadowOf(select).clickMenuItem(R.id.action_done);
        deliver(select, create);
    }
}
