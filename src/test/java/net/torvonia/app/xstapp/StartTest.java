/*
 * Two end-to-end login checks driven through the screens. A teacher's account reaches the main
 * screen with its pages, school name and own name, and a wrong password leaves the login screen
 * open with the server's refusal shown as a toast.
 */
package net.torvonia.app.xstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import net.torvonia.app.xstapp.activity.LoginActivity;
import net.torvonia.app.xstapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void teacherLogsInAndReachesTheMainScreen() {
        MainActivity main = loginToMain("13800000001");
        ViewPager pages = (ViewPager) main.findViewById(R.id.container);
        assertEquals(5, pages.getAdapter().getCount());

        main.findViewById(R.id.button3).performClick();     // the 学事通 tab shows the school
        // The message argument is the current screen text, so a failure shows what was visible;
        // waitFor retries because the school name arrives after the tab switch.
        assertTrue(screenText(main), waitFor(() -> screenText(main).contains("青禾实验小学")));
        main.findViewById(R.id.photo).performClick();       // the avatar opens the drawer with the name
        assertEquals("王芳", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void wrongPasswordStaysOnLoginWithTheServersMessage() {
        LoginActivity login = openLogin();
        typeLogin(login, "13800000001", "wrong");
        // The toast only appears once the login reply comes back, so wait for any toast first,
        // then check its text.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("用户名或密码错误"));
        assertTrue(!login.isFinishing());
    }
}
