/*
 * Robolectric tests of the main screen's app grid and service tabs and of WapActivity, the in-app
 * web screen. Grid tests look up a tile by title in the adapter of InteractiveListFragment, scroll
 * it into view and tap it, then check which screen starts, what toast shows or which URL loads.
 * Web tests build WapActivity straight on a URL of the local test server. They then play the web
 * view's part by hand through ShadowWebView, calling its client's callbacks and the methods of its
 * JavaScript interface. Tests that add apps to the store, swap the default uncaught-exception
 * handler or start their own HTTP server undo that in a finally block.
 */
package net.torvonia.app.xstapp.main;

import static net.torvonia.app.xstapp.main.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.WapActivity;
import net.torvonia.app.xstapp.activity.caipu.CaipuActivity;
import net.torvonia.app.xstapp.fragment.ServiceFragment;
import net.torvonia.app.xstapp.interactive.InteractiveAdapter;
import net.torvonia.app.xstapp.interactive.InteractiveListFragment;
import net.torvonia.app.xstapp.interactive.examine.ExamineMainActivity;
import net.torvonia.app.xstapp.model.XSTMessageSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import server.Json;

/** The 学事通 app grid, the 视窗 services and the in-app web view. */
@RunWith(RobolectricTestRunner.class)
public class AppGridTest extends AppTestBase {

    /**
     * Returns the first fragment of the main screen that is an instance of type, and fails the
     * test when none is attached.
     */
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The cell of a tile in the 学事通 grid, scrolled into view; null while the grid lacks it. */
    static View tile(MainActivity main, String title) {
        RecyclerView list = (RecyclerView) page(main, InteractiveListFragment.class).getView().findViewById(R.id.list);
        List<InteractiveAdapter.ItemData> items = ((InteractiveAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isHeader || !title.equals(items.get(i).title)) continue;
            // The code treats adapter item i as sitting at list position i + 1, so that position
            // is both scrolled to and looked up; for example the third item, i = 2, is fetched at
            // position 3.
            list.scrollToPosition(i + 1);
            waitFor(() -> true);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i + 1);
            // A holder not yet bound after the scroll gives null, and callers that wait on tile
            // retry until the cell exists.
            return h == null ? null : h.itemView;
        }
        return null;
    }

    static MainActivity openGrid(String mobile) {
        MainActivity main = loginToMain(mobile);
        // button3 opens the grid tab; a bound 菜谱 cell is the sign that the grid has its items and
        // cells.
        tap(main.findViewById(R.id.button3));
        assertTrue(waitFor(() -> tile(main, "菜谱") != null));
        return main;
    }

    @Test
    public void tilesOpenTheirScreenByAppId() {
        // Two extra apps for this test, each given as an id, a title and a third value: 950 has no
        // native screen in the app, and 2001 opens as a web page; both are removed in finally.
        List<Object> live = Arrays.asList(950, "校园直播", "*"), shop = Arrays.asList(2001, "校园商城", "*");
        server().store.apps.add(live);
        server().store.apps.add(shop);
        try {
            MainActivity main = openGrid("13800000001");
            String grid = screenText(main);
            assertTrue(grid, grid.indexOf("教学管理") < grid.indexOf("发通知") && grid.contains("校园服务"));
            tap(main.findViewById(R.id.centertitle));                      // the school picker
            assertEquals("1001", XSTApp.instance.account);
            tap(tile(main, "菜谱"));
            follow(main, CaipuActivity.class);

            MainScreenTest.drain(main);
            tap(tile(main, "校园直播"));                                   // a native app this version lacks
            assertEquals("此版本暂不支持", ShadowToast.getTextOfLatestToast());
            // An unsupported app shows the toast and starts nothing, so no activity start is
            // waiting.
            assertNull(shadowOf(main).getNextStartedActivity());

            tap(tile(main, "校园商城"));                                   // any other app is a web page
            WapActivity wap = follow(main, WapActivity.class);
            String url = shadowOf((WebView) wap.findViewById(R.id.webView)).getLastLoadedUrl();
            // The web page URL carries the logged-in user id and the chosen school id as query
            // parameters.
            assertEquals("http://127.0.0.1:" + server().port() + "/app/2001?user=10001&schoolid=1001", url);
            long until = System.currentTimeMillis() + 1500;               // the page is a page: it stays in the app
            // waitFor returns once its condition holds, so this is a fixed pause of about 1.5 s of
            // wall time, in which the screen would have a chance to close itself.
            waitFor(() -> System.currentTimeMillis() > until);
            assertFalse(wap.isFinishing());
        } finally {
            server().store.apps.remove(live);
            server().store.apps.remove(shop);
        }
    }

    @Test
    public void anApprovalMarksTheOfficeTileUntilItIsOpened() {
        MainActivity main = openGrid("13800000001");
        // Pushes an examine notice straight into the relay from 10002 to 10001; the nanoTime
        // suffix gives each run its own msgId.
        server().relay.pushNotify("10002", "10001", Json.write(Json.obj("type", "examine", "msgId", "ex" + System.nanoTime(), "content", "赵磊的请假待审批")));
        // The tile is looked up again on each check because a redraw may bind a new cell for it.
        assertTrue(waitFor(() -> tile(main, "移动办公").findViewById(R.id.has_new_content).isShown()));
        tap(tile(main, "移动办公"));
        follow(main, ExamineMainActivity.class);
        // Opening the approval screen must clear the unread count of the examine session stored on
        // the device.
        assertEquals(0, XSTMessageSession.findExamineSession(false).newmsgCount);
        server().relay.pushNotify("10002", "10001", Json.write(Json.obj("type", "attend", "title", "李小明已到校")));  // the grid redraws
        // The mark is expected to be gone once the redraw reads the cleared count.
        assertTrue(waitFor(() -> !tile(main, "移动办公").findViewById(R.id.has_new_content).isShown()));
    }

    @Test
    public void aServiceOpensItsPageWithTheToken() {
        MainActivity main = loginToMain("13900000001");
        tap(main.findViewById(R.id.button4));
        RecyclerView grid = (RecyclerView) page(main, ServiceFragment.class).getView().findViewById(R.id.recyclerView);
        // The service grid fills after the tab opens; its first cell must be the 校园服务 entry.
        assertTrue(waitFor(() -> grid.getChildCount() > 0));
        View service = grid.getChildAt(0);
        assertEquals("校园服务", ((TextView) service.findViewById(R.id.textView)).getText().toString());
        tap(service);
        WapActivity wap = follow(main, WapActivity.class);
        String url = shadowOf((WebView) wap.findViewById(R.id.webView)).getLastLoadedUrl();
        // The service page gets the app's current token as a query parameter, rather than the user
        // and school ids that grid apps get.
        assertEquals("http://127.0.0.1:" + server().port() + "/web/service/1?token=" + XSTApp.instance.getToken(), url);
    }

    // ---- the web view

    static WapActivity openPage(String path) {
        // Builds WapActivity directly, with its url extra pointing at the local server, without
        // passing through the main screen.
        Intent i = new Intent(XSTApp.instance, WapActivity.class).putExtra("url", "http://127.0.0.1:" + server().port() + path);
        return Robolectric.buildActivity(WapActivity.class, i).setup().get();
    }

    /**
     * Calls the first declared method of the bridge with that name by reflection; overloads are
     * not told apart, the arguments must fit its parameters, and a failure inside it comes out
     * wrapped in InvocationTargetException.
     */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(bridge, args); }
        throw new AssertionError(name);
    }

    @Test
    public void aTokenPageGetsTheTokenAndItsScriptAddsMenuItems() throws Exception {
        loginToMain("13800000001");
        WapActivity wap = openPage("/web/gettoken");
        WebView web = (WebView) wap.findViewById(R.id.webView);
        ShadowWebView sw = shadowOf(web);
        sw.getWebViewClient().onPageFinished(web, "http://pages.example/gettoken");    // another host's page is not told it
        assertFalse(sw.getLastLoadedUrl().startsWith("javascript:onTokenSetup"));
        // Finishing the page the activity really loaded, on the local server, must load a
        // javascript: URL that hands the page the token.
        sw.getWebViewClient().onPageFinished(web, sw.getLastLoadedUrl());
        assertEquals("javascript:onTokenSetup('" + XSTApp.instance.getToken() + "');", sw.getLastLoadedUrl());

        // The interface is fetched by the name under which the activity registered it, and its
        // methods are then called as a page script would call them.
        Object bridge = sw.getJavascriptInterface("JSBridge");
        assertEquals("10001", call(bridge, "getUserId"));
        assertEquals("王芳", call(bridge, "getUserName"));
        call(bridge, "showToast", "签到成功");
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        call(bridge, "addMenu", "签到", "checkIn()");
        waitFor(() -> true);
        Menu menu = ((Toolbar) wap.findViewById(R.id.toolbar)).getMenu();
        assertEquals("签到", menu.getItem(0).getTitle().toString());
        // Selecting the page's item must run its action in the page as a javascript: URL.
        wap.onOptionsItemSelected(menu.getItem(0));
        assertEquals("javascript:checkIn()", sw.getLastLoadedUrl());
        call(bridge, "setMenu", "[{\"title\":\"分享\",\"action\":\"share()\"},{\"title\":\"收藏\",\"action\":\"fav()\"}]");
        waitFor(() -> true);
        assertEquals(3, menu.size());                                       // two from the page, and 关闭
        call(bridge, "clearMenu");
        waitFor(() -> true);
        // clearMenu removes the page's items and leaves only the close item, which finishes the
        // screen.
        assertEquals(1, menu.size());
        wap.onOptionsItemSelected(menu.findItem(R.id.action_close));
        assertTrue(wap.isFinishing());
    }

    @Test
    public void aPhoneLinkDialsAndADownloadLeavesTheApp() {
        loginToMain("13900000001");
        WapActivity wap = openPage("/web/about");
        WebView web = (WebView) wap.findViewById(R.id.webView);
        // Feeds the client a tel: link as though the page had followed it; it must start a view
        // intent for the number and keep the page loaded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:13800000001");
        Intent dial = shadowOf(wap).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/web/about"));     // the page stays

        String file = server().store.saveFile("课表.pdf", new byte[]{37, 80, 68, 70}, "10001", "127.0.0.1:" + server().port()).s("guid");
        WapActivity download = openPage("/files/" + file);
        // A file URL is not shown in the web view: the screen finishes itself and hands the same
        // URL on in a started intent.
        assertTrue(waitFor(download::isFinishing));
        assertEquals("http://127.0.0.1:" + server().port() + "/files/" + file, shadowOf(download).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPageServedWithoutAContentTypeStaysInTheWebView() throws Exception {
        // Port 0 takes a free port; the handler answers 200 with length -1, meaning no body, and
        // sets no Content-Type header.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        plain.start();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on a background thread would not fail the test by itself, so the default handler
        // is swapped for one that stores the throwable.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            Intent i = new Intent(XSTApp.instance, WapActivity.class).putExtra("url", "http://127.0.0.1:" + plain.getAddress().getPort() + "/notes");
            WapActivity wap = Robolectric.buildActivity(WapActivity.class, i).setup().get();
            // Waits up to 1500 ms for a crash and returns early if one comes; no crash and a
            // screen still open mean the page stayed in the web view.
            waitFor(() -> crash[0] != null, 1500);
            assertNull(crash[0]);
            assertFalse(wap.isFinishing());
        } finally {
            // Restores the previous handler and stops the server even when an assertion failed.
            Thread.setDefaultUncaughtExceptionHandler(before);
            plain.stop(0);
        }
    }

    @Test
    public void theAppLinkOpensItsPageInTheWebView() {
        // The app's own scheme carries host, port and path; the manifest must route it to
        // WapActivity, which loads the same host, port and path over http.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("net.torvonia.app.xstapp://127.0.0.1:" + server().port() + "/web/about"));
        assertEquals(WapActivity.class.getName(), XSTApp.instance.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        WapActivity wap = Robolectric.buildActivity(WapActivity.class, link).setup().get();
        assertEquals("http://127.0.0.1:" + server().port() + "/web/about", shadowOf((WebView) wap.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
