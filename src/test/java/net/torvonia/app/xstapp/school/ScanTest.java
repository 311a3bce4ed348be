/*
 * Drives the document-scanning flow from the scan list through the camera and preview screens
 * under Robolectric. Screens started for a result are read from the list's shadow and built by
 * hand from their intents. Their results are fed back with receiveResult, so each hop runs step by
 * step. Without OpenCV's detection, the second test uses scan to hand the list a JPEG written to
 * the external cache as the finished page.
 */
package net.torvonia.app.xstapp.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.scandoc.ScanListActivity;
import net.torvonia.app.xstapp.activity.scandoc.ScanPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Scanning a paper document. OpenCV has no native library on the JVM, so its detection cannot run here. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends SchoolTestBase {

    @Test
    public void theCameraRunsWithoutOpenCvAndHandsItsShotToThePreview() {
        // The teacher's account opens a scan list that has no saved documents.
        ScanListActivity scans = openScans(loginToMain("13800000002"));
        assertTrue(screenText(scans).contains("暂无扫描文档"));
        scans.findViewById(R.id.startScan).performClick();
        // The list starts the camera for a result. Its intent carries the imagepath where the shot
        // is to be stored.
        ShadowActivity.IntentForResult shot = shadowOf(scans).getNextStartedActivityForResult();
        io.github.cydevo.rectangledetection.MainActivity camera =
                Robolectric.buildActivity(io.github.cydevo.rectangledetection.MainActivity.class, shot.intent).setup().get();
        assertTrue(screenText(camera).contains("请将文档放入取景框内"));   // OpenCV did not load: the screen still opens
        // The capture button works without detection and finishes with RESULT_OK.
        camera.findViewById(R.id.button).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent photo = shadowOf(camera).getResultIntent();
        // The camera answers with the imagepath it was given, plus a cacheImagePath pointing to a
        // file it has written.
        assertEquals(shot.intent.getStringExtra("imagepath"), photo.getStringExtra("imagepath"));
        assertTrue(new File(photo.getStringExtra("cacheImagePath")).exists());

        // Handing the camera's answer back to the list makes the list start the preview for a
        // result.
        shadowOf(scans).receiveResult(shot.intent, Activity.RESULT_OK, photo);
        ShadowActivity.IntentForResult previewIntent = shadowOf(scans).getNextStartedActivityForResult();
        assertEquals(ScanPreviewActivity.class.getName(), previewIntent.intent.getComponent().getClassName());
        ScanPreviewActivity preview = Robolectric.buildActivity(ScanPreviewActivity.class, previewIntent.intent).setup().get();
        // Tapping the source image before detection has finished only shows a wait toast.
        preview.findViewById(R.id.source).performClick();
        assertEquals("正在检测文档,请稍等。。。", ShadowToast.getTextOfLatestToast());   // nothing detected yet, nothing to keep
        shadowOf(preview).clickMenuItem(android.R.id.home);    // back: the shot is dropped
        assertTrue(preview.isFinishing());
        // Leaving through home deletes the shot file at the imagepath the list chose.
        assertFalse(new File(shot.intent.getStringExtra("imagepath")).exists());

        shadowOf(scans).receiveResult(previewIntent.intent, Activity.RESULT_CANCELED, null);   // a dropped scan: scan again
        // A cancelled preview makes the list start the camera again straight away.
        assertEquals(io.github.cydevo.rectangledetection.MainActivity.class.getName(),
                shadowOf(scans).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aScannedDocumentIsListedViewedSharedAndDeleted() throws Exception {
        ScanListActivity scans = openScans(loginToMain("13800000002"));
        // The file name is the text the list row is expected to show; the page itself is a plain
        // 60 by 80 white JPEG.
        File page = new File(scans.getExternalCacheDir(), "学事通扫描page");
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(page)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out); }
        // scan bypasses the camera and preview, handing this file to the list as the preview's
        // outimagepath.
        scan(scans, page.getPath());
        RecyclerView list = (RecyclerView) scans.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        View item = list.getChildAt(0);
        assertTrue(screenText(scans).contains("学事通扫描page"));

        item.performClick();
        Intent image = shadowOf(scans).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(page.getPath(), image.getStringExtra("path"));
        // The viewer intent carries the path, and the page's width of 60 pixels travels in the w
        // extra.
        assertEquals(60, image.getIntExtra("w", 0));

        // The translate button passes the file path on to the contact picker for sharing.
        item.findViewById(R.id.translate).performClick();
        Intent share = shadowOf(scans).getNextStartedActivity();
        assertEquals(ContactSelectMainActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(page.getPath(), share.getStringExtra("filepath"));

        item.performLongClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        // The long-press menu's first item deletes the scan, which removes both the row and the
        // file on disk.
        menu.getListView().performItemClick(null, 0, 0);            // 删除
        waitFor(() -> true);
        assertTrue(screenText(scans).contains("暂无扫描文档"));
        assertFalse(page.exists());
    }

    /**
     * One scan as far as the JVM lets it run: the camera's shot goes to the preview, and the preview hands back
     * outImage, as its 完成 does once OpenCV has processed the page.
     */
    private static void scan(ScanListActivity scans, String outImage) {
        scans.findViewById(R.id.startScan).performClick();
        Intent camera = shadowOf(scans).getNextStartedActivityForResult().intent;
        String shot = camera.getStringExtra("imagepath");
        // Both camera extras are set to the path the list asked for, as the camera's own answer
        // does in the first test.
        shadowOf(scans).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("imagepath", shot).putExtra("cacheImagePath", shot));
        Intent preview = shadowOf(scans).getNextStartedActivityForResult().intent;
        // The preview's result names outImage, which the list then adds to its entries.
        shadowOf(scans).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("outimagepath", outImage));
        waitFor(() -> true);
    }

    /**
     * Tile 912 leads to ScanListActivity.
     */
    private static ScanListActivity openScans(MainActivity main) {
        tapTile(main, 912);
        return follow(main, ScanListActivity.class);
    }
}
