package net.torvonia.app.xstapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import server.Json;

/** Jobs 21-23 and the picture/video kinds of job 14: view, edit and pick pictures, watch a video. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends ChatTestBase {

    static byte[] png(int w, int h) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Json.Obj sendImage(String from, String to, int w, int h) {
        return send(from, to, false, "image", "", upload(from, "p" + w + ".png", png(w, h)).with("w", w, "h", h));
    }

    /** Hands `child`'s result back to `parent`, which started it for a result. */
    static void returnResult(Activity parent, Activity child) {
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Image messages 10001 has sent to `to`, oldest first. */
    static List<Json.Obj> images(String to) {
        List<Json.Obj> out = relayed("10001", to);
        out.removeIf(m -> !m.s("msgType").equals("image"));
        return out;
    }

    /** The next image message 10001 sends to `to` after `before` of them, once the relay has it. */
    static Json.Obj sentImage(String to, int before) {
        assertTrue(waitFor(() -> images(to).size() > before));
        return images(to).get(before);
    }

    @Test
    public void viewReceivedImages() {
        MainActivity main = loginToMain("13800000001");
        sendImage("10002", "10001", 40, 30);
        sendImage("10002", "10001", 60, 20);
        MessageListActivity chat = openSession(main, "[图片]");
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        list.getChildAt(1).findViewById(R.id.msg_image).performClick();
        ImageViewActivity viewer = reach(chat, ImageViewActivity.class);
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void watchReceivedVideo() {
        MainActivity main = loginToMain("13800000001");
        byte[] video = new byte[150000];
        send("10002", "10001", false, "video", "", upload("10002", "v.mp4", video).with("ext", "mp4", "dur", 12000, "w", 320, "h", 240));
        MessageListActivity chat = openSession(main, "[视频]");
        row(chat, "").findViewById(R.id.msg_image).performClick();
        WatchVideoActivity watch = reach(chat, WatchVideoActivity.class);
        assertTrue(screenText(watch).contains("时长：12.0秒"));
        assertTrue(waitFor(() -> watch.findViewById(R.id.layoutDownload).getVisibility() == View.GONE));
    }

    /** A video the relay refused (sender no longer in the group) stays in the chat; tapping it opens nothing. */
    @Test
    public void videoThatFailedToSendDoesNotOpen() throws Exception {
        MainActivity main = loginToMain("13800000001");
        String tid = ((Json.Obj) im("10002", "team.create", "name", "视频群", "members", java.util.Arrays.asList("10001"), "fields", Json.obj())).s("tid");
        sendText("10002", tid, true, "来个视频");
        MessageListActivity chat = openSession(main, "来个视频");
        im("10002", "team.remove", "tid", tid, "target", "10001");
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[2048]);
        chat.findViewById(R.id.toolbar_video).performClick();
        Intent recorder = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("filepath", video.getPath())
                .putExtra("duration", 3000L).putExtra("w", 320).putExtra("h", 240));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list);
        assertTrue(waitFor(() -> list.getChildCount() == 2
                && list.getChildAt(1).findViewById(R.id.msg_error).getVisibility() == View.VISIBLE));
        list.getChildAt(1).findViewById(R.id.msg_image).performClick();
        Intent i;
        while ((i = shadowOf(chat).getNextStartedActivity()) != null)
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().equals(WatchVideoActivity.class.getName()));
    }

    /** Taps the image editor's tool labelled with `label`. */
    static void tool(ImageEditActivity edit, int label) {
        ViewGroup tools = (ViewGroup) edit.findViewById(R.id.toolbar);
        for (int i = 0; i < tools.getChildCount(); i++)
            if (screenText(tools.getChildAt(i)).contains(edit.getString(label))) tools.getChildAt(i).performClick();
    }

    @Test
    public void editAPhotoBeforeSending() throws Exception {
        MainActivity main = loginToMain("13800000001");
        sendText("10003", "10001", false, "拍张照片");
        MessageListActivity chat = openSession(main, "拍张照片");
        int before = images("10003").size();
        chat.findViewById(R.id.toolbar_takephoto).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(chat.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png(80, 60)));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());

        ImageEditActivity edit = reach(chat, ImageEditActivity.class);
        View image = edit.findViewById(R.id.imaged);
        image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
        tool(edit, R.string.activity_imageedit_emoji);
        ExpressionActivity stickers = reach(edit, ExpressionActivity.class);
        RecyclerView grid = (RecyclerView) stickers.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> grid.getChildCount() == 3));
        grid.getChildAt(1).performClick();
        assertEquals("file:///android_asset/xst_emoji/2.png", shadowOf(stickers).getResultIntent().getData().toString());
        returnResult(edit, stickers);
        tool(edit, R.string.activity_imageedit_done);
        assertTrue(waitFor(edit::isFinishing));
        returnResult(chat, edit);
        Json.Obj sent = sentImage("10003", before);
        assertTrue(server().store.bytes(server().store.fileByGuid(sent.o("attach").s("url").replaceAll(".*/", ""))).length > 0);
    }

    /** The device's media store with one picture. */
    public static class Album extends ContentProvider {
        static File pic;
        static java.util.concurrent.CountDownLatch shown;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // the album screen's scan (off the main thread) finishes once the screen is laid out, as on a device
            if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                try { shown.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "width", "height", "_display_name"});
            c.addRow(new Object[]{7L, pic.getPath(), 64, 48, pic.getName()});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(pic, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void pickPhotosFromTheAlbum() throws Exception {
        File pic = File.createTempFile("album", ".png");
        Files.write(pic.toPath(), png(64, 48));
        Album.pic = pic;
        Album.shown = new java.util.concurrent.CountDownLatch(1);
        Robolectric.buildContentProvider(Album.class).create("media");
        MainActivity main = loginToMain("13800000001");
        sendText("10002", "10001", false, "发几张照片");
        MessageListActivity chat = openSession(main, "发几张照片");
        int before = images("10002").size();
        chat.findViewById(R.id.toolbar_pickphoto).performClick();
        chat.findViewById(R.id.photo_album).performClick();
        NewAlbumActivity album = reach(chat, NewAlbumActivity.class);
        Album.shown.countDown();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> grid.getChildCount() == 1));
        grid.getChildAt(0).findViewById(R.id.photo_checkstate).performClick();
        grid.getChildAt(0).findViewById(R.id.photoView).performClick();   // a checked photo opens compression
        CompressActivity compress = reach(album, CompressActivity.class);
        assertTrue(waitFor(compress::isFinishing));
        assertEquals(2016, shadowOf(compress).getResultCode());
        returnResult(album, compress);
        shadowOf(album).clickMenuItem(R.id.action_done);
        returnResult(chat, album);
        sentImage("10002", before);
    }
}
