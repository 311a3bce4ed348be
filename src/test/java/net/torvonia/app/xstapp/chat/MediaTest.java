/*
 * Drives the chat screen through picture and video messages under Robolectric. Another account
 * sends media through the test relay, then the test opens the session, taps the rows and checks
 * each activity that a tap starts. For the camera, video and album paths, the test hands each
 * started activity's result back by hand, one screen at a time. Outgoing pictures are checked at
 * the relay through images(). The nested Album provider serves a one-row media store; its static
 * file and latch must be set before the provider is built.
 */
package net.torvonia.app.xstapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CompressActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.WatchVideoActivity;
import net.torvonia.app.xstapp.activity.photoalbum.NewAlbumActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.messagelist.imageedit.ImageEditActivity;
import net.torvonia.app.xstapp.messagelist.imageedit.express.ExpressionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Json;

/** Picture and video chat messages: view, edit and pick pictures, watch a video. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends ChatTestBase {

    /** Image messages 10001 has sent to `to`, oldest first. */
    static List<Json.Obj> images(String to) {
        // removeIf edits the returned list in place and keeps the order of the messages it leaves.
        // Because of that, a count taken earlier can serve as the index of the first image sent
        // after it.
        List<Json.Obj> out = relayed("10001", to);
        out.removeIf(m -> !m.s("msgType").equals("image"));
        return out;
    }

    /** Taps the image editor's tool labelled `label`. */
    static void tool(ImageEditActivity edit, int label) {
        ViewGroup tools = (ViewGroup) edit.findViewById(R.id.toolbar);
        // Every child whose text contains the label is clicked, not just the first. The label is
        // looked up from its string resource on each pass.
        for (int i = 0; i < tools.getChildCount(); i++)
            if (screenText(tools.getChildAt(i)).contains(edit.getString(label))) tools.getChildAt(i).performClick();
    }

    /**
     * Two pictures of different sizes arrive. Tapping the second row opens the viewer on the
     * second of two pictures, which shows as "2/2".
     */
    @Test
    public void viewReceivedImages() throws Exception {
        MainActivity main = loginToMain("13800000001");
        send("10002", "10001", false, "image", "", upload("10002", "a.png", png(40, 30)).with("w", 40, "h", 30));
        send("10002", "10001", false, "image", "", upload("10002", "b.png", png(60, 20)).with("w", 60, "h", 20));
        // The session is picked by the preview text that an image message leaves in the session
        // list.
        MessageListActivity chat = openSession(main, "[图片]");
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list);
        // Waiting for both rows to be bound makes getChildAt(1) the second picture's row.
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        list.getChildAt(1).findViewById(R.id.msg_image).performClick();
        assertEquals("2/2", ((TextView) reach(chat, ImageViewActivity.class).findViewById(R.id.count)).getText().toString());
    }

    /** After a chat picture was viewed, a picture opened by its path (a scanned page) offers no menu of chat-message actions. */
    @Test
    public void pictureOpenedByPathAfterAChatPictureHasNoMessageMenu() throws Exception {
        MainActivity main = loginToMain("13800000001");
        send("10002", "10001", false, "image", "", upload("10002", "a.png", png(40, 30)).with("w", 40, "h", 30));
        MessageListActivity chat = openSession(main, "[图片]");
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        // A chat picture is opened and closed first, so the path-opened viewer starts after a chat
        // viewing has happened.
        list.getChildAt(0).findViewById(R.id.msg_image).performClick();
        reach(chat, ImageViewActivity.class).finish();
        File page = File.createTempFile("page", ".png");
        Files.write(page.toPath(), png(40, 30));
        // The intent carries only a file path and its size, with no message behind it.
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class,
                new Intent().putExtra("path", page.getPath()).putExtra("w", 40).putExtra("h", 30)).setup().get();
        // The dialog count is recorded first. An unchanged count after the long press shows that
        // no menu dialog appeared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        viewer.openContextMenu(((ViewGroup) viewer.findViewById(R.id.pager)).getChildAt(0));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void watchReceivedVideo() {
        MainActivity main = loginToMain("13800000001");
        // The file is 150000 zero bytes, and its duration is given in milliseconds.
        send("10002", "10001", false, "video", "", upload("10002", "v.mp4", new byte[150000]).with("ext", "mp4", "dur", 12000, "w", 320, "h", 240));
        MessageListActivity chat = openSession(main, "[视频]");
        row(chat, "").findViewById(R.id.msg_image).performClick();
        WatchVideoActivity watch = reach(chat, WatchVideoActivity.class);
        // 12000 ms divided by 1000 gives the 12.0 seconds shown.
        assertTrue(screenText(watch).contains("时长：12.0秒"));
        // The download panel is expected to go away once the video file has been fetched.
        assertTrue(waitFor(() -> watch.findViewById(R.id.layoutDownload).getVisibility() == View.GONE));
    }

    /** A video the relay refused (the sender was removed from the group) stays in the chat; tapping it opens nothing. */
    @Test
    public void videoThatFailedToSendDoesNotOpen() throws Exception {
        MainActivity main = loginToMain("13800000001");
        // 10001 starts as a member of the new group.
        String tid = team("10002", "视频群", "10001");
        // The text message gives the session a preview to find it by.
        sendText("10002", tid, true, "来个视频");
        MessageListActivity chat = openSession(main, "来个视频");
        // Removing 10001 before it sends is what makes the relay refuse the video.
        im("10002", "team.remove", "tid", tid, "target", "10001");
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[2048]);
        // The video tool starts an activity for a result. The test answers it with a 2048-byte
        // file lasting 3000 ms at 320 by 240.
        chat.findViewById(R.id.toolbar_video).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("filepath", video.getPath()).putExtra("duration", 3000L).putExtra("w", 320).putExtra("h", 240));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list);
        // The failed video is the second row, after the text message. Its error marker has to be
        // visible before the tap.
        assertTrue(waitFor(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.msg_error).getVisibility() == View.VISIBLE));
        list.getChildAt(1).findViewById(R.id.msg_image).performClick();
        // Every activity started since then is drained. Intents with no component are allowed, but
        // none may open the video screen.
        for (Intent i; (i = shadowOf(chat).getNextStartedActivity()) != null; )
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().equals(WatchVideoActivity.class.getName()));
    }

    @Test
    public void editAPhotoWithAStickerBeforeSending() throws Exception {
        MainActivity main = loginToMain("13800000001");
        sendText("10003", "10001", false, "拍张照片");
        MessageListActivity chat = openSession(main, "拍张照片");
        // The count taken before sending is later used as the index of the new picture.
        int before = images("10003").size();
        chat.findViewById(R.id.toolbar_takephoto).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The camera is told where to write the photo through EXTRA_OUTPUT. Registering a stream
        // for that URI makes reading it return an 80 by 60 PNG.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(chat.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png(80, 60)));
        // The result intent is empty because the photo is read from the output URI, not from the
        // result.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());

        ImageEditActivity edit = reach(chat, ImageEditActivity.class);
        View image = edit.findViewById(R.id.imaged);   // the editor places things once it has drawn the photo
        // createBitmap rejects a zero width or height, so the view must already be laid out.
        image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
        tool(edit, R.string.activity_imageedit_emoji);
        ExpressionActivity stickers = reach(edit, ExpressionActivity.class);
        RecyclerView grid = (RecyclerView) stickers.findViewById(R.id.recyclerView);
        // The sticker grid holds three entries.
        assertTrue(waitFor(() -> grid.getChildCount() == 3));
        grid.getChildAt(1).performClick();
        // The second cell (index 1) answers with the asset 2.png.
        assertEquals("file:///android_asset/xst_emoji/2.png", shadowOf(stickers).getResultIntent().getData().toString());
        // The sticker result is handed back to the editor by hand, just as the editor's own result
        // goes to the chat below.
        returnResult(edit, stickers);
        tool(edit, R.string.activity_imageedit_done);
        assertTrue(waitFor(edit::isFinishing));
        returnResult(chat, edit);
        assertTrue(waitFor(() -> images("10003").size() > before));
        // The new picture sits at the old count: with 2 images before, it is get(2).
        String url = images("10003").get(before).o("attach").s("url");
        // The greedy pattern removes everything up to the last slash, leaving the file's guid. For
        // example, "…/files/abc" becomes "abc". The stored file it names must not be empty.
        assertTrue(server().store.bytes(server().store.fileByGuid(url.replaceAll(".*/", ""))).length > 0);
    }

    /** The device's media store with one picture; its scan off the main thread ends once the album screen is up. */
    public static class Album extends ContentProvider {
        /**
         * The file every row and every openFile call points at.
         */
        static File pic;
        /**
         * Counted down by the test once the album screen is up.
         */
        static CountDownLatch shown;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            try {
                // Only queries off the main thread wait. The countdown itself runs on the main
                // thread, so a main-thread wait would never end. The wait has no timeout, so a
                // latch that is never released blocks the scan for good.
                if (Looper.myLooper() != Looper.getMainLooper()) shown.await();
            } catch (InterruptedException e) {
                // An interrupted wait becomes an unchecked exception, because query cannot throw
                // checked ones.
                throw new RuntimeException(e);
            }
            // A single row, with id 7. Its width and height of 64 by 48 match the PNG the test
            // writes.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "width", "height", "_display_name"});
            c.addRow(new Object[]{7L, pic.getPath(), 64, 48, pic.getName()});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        /**
         * The requested mode is ignored; the file is always opened read-only.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(pic, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void pickAndCompressAPhotoFromTheAlbum() throws Exception {
        // Both statics must be set before the provider is built, because query reads them.
        Album.pic = File.createTempFile("album", ".png");
        Files.write(Album.pic.toPath(), png(64, 48));
        Album.shown = new CountDownLatch(1);
        // "media" is the authority of MediaStore URIs, so the app's media queries reach Album.
        Robolectric.buildContentProvider(Album.class).create("media");
        MainActivity main = loginToMain("13800000001");
        sendText("10002", "10001", false, "发几张照片");
        MessageListActivity chat = openSession(main, "发几张照片");
        int before = images("10002").size();
        chat.findViewById(R.id.toolbar_pickphoto).performClick();
        chat.findViewById(R.id.photo_album).performClick();
        NewAlbumActivity album = reach(chat, NewAlbumActivity.class);
        // The scan is released only after the album screen exists. This makes its one photo arrive
        // after the screen is already up.
        Album.shown.countDown();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> grid.getChildCount() == 1));
        // The photo is checked first, so the tap that follows opens compression rather than a
        // plain preview.
        grid.getChildAt(0).findViewById(R.id.photo_checkstate).performClick();
        grid.getChildAt(0).findViewById(R.id.photoView).performClick();   // a checked photo opens compression
        CompressActivity compress = reach(album, CompressActivity.class);
        assertTrue(waitFor(compress::isFinishing));
        // The test expects exactly this result code from the compression screen.
        assertEquals(2016, shadowOf(compress).getResultCode());
        returnResult(album, compress);
        // Done on the album hands the chosen photo back, and the test then passes that result to
        // the chat.
        shadowOf(album).clickMenuItem(R.id.action_done);
        returnResult(chat, album);
        assertTrue(waitFor(() -> images("10002").size() > before));
    }
}
