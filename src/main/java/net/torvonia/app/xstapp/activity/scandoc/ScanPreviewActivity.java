/*
 * Previews a captured photo, finds the document in it, crops and enhances it, and returns a chosen
 * image path to the caller. onCreate reads two paths from the intent, binds views and loads the
 * cached photo through Picasso. When that load succeeds, the scan-line animation starts and
 * processImage runs clip on a worker thread. clip rotates the photo, detects four corners or falls
 * back to the static DetectionState corners, then crops and renders the page over imagePath; back
 * on the main thread the crop is enhanced, saved to outputPath and shown. The two buttons switch
 * between the enhanced file and the plain crop, the done action returns one of them, and back or
 * up deletes both.
 */
package net.torvonia.app.xstapp.activity.scandoc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.github.cydevo.rectangledetection.detection.DetectionPipeline;
import io.github.cydevo.rectangledetection.detection.DetectionState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

public class ScanPreviewActivity extends CenterTitleActivity implements View.OnClickListener{
    private ImageView previewImage;
    private String imagePath;
    private String cacheImagePath;
    private View scanDivider;
    private final int sobelMode = 3;
    private final int sourceMode = 4;
    /**
     * Starts in sobel mode because the first image shown after processing is the enhanced one;
     * onClick returns early when the requested mode is already current.
     */
    private int currentMode = sobelMode;
    /**
     * Empty until saveBitmap runs, so the buttons and the done action use an empty value here to
     * mean processing has not finished.
     */
    private String outputPath; //processed image file
    /**
     * In clip, image width is divided by y and image height by x, so stored corners are scaled
     * from a 384-by-216 space; a 1920x1080 photo gives a factor of 5 on both axes.
     */
    private Point previewSize = new Point(216,384);

    /**
     * The int passed in is used as the request code, which comes back to the caller's
     * onActivityResult; imagepath is where the processed crop is written, and cacheImagePath is
     * the photo that is shown and scanned.
     */
    public static void startForResult(Activity activity, String path, String cache, int resultCode) {
        Intent intent = new Intent(activity, ScanPreviewActivity.class);
        intent.putExtra("imagepath", path);
        intent.putExtra("cacheImagePath", cache);
        activity.startActivityForResult(intent, resultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_preview);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("预览");

        imagePath = getIntent().getStringExtra("imagepath");
        cacheImagePath = getIntent().getStringExtra("cacheImagePath");
        bindViews();
        loadPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the image view's height, so it must run after layout; it is called from Picasso's
     * success callback for that reason. The divider then moves from the top to the bottom in 1200
     * ms and reverses forever until clearAnimation is called.
     */
    private void startScanAnimation() {
        scanDivider.setVisibility(View.VISIBLE);
        float top = previewImage.getHeight();
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, top);
        animation.setDuration(1200);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(true);
        scanDivider.setAnimation(animation);
        scanDivider.startAnimation(animation);
    }

    private void processImage(String path) {
        // just emits the path, and observeOn a new thread makes the decoding and detection in map
        // run off the main thread; the second observeOn returns delivery to the main thread so
        // views can be touched.
        Observable.just(path).observeOn(rx.schedulers.Schedulers.newThread()).map(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                // Empty path or missing file yields false, which is handled the same as a failed
                // detection.
                if (TextUtils.isEmpty(s)) {
                    return false;
                }
                File file = new File(s);
                if (file.exists()) {
                    return clip(file);
                }
                return false;
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                scanDivider.clearAnimation();
                scanDivider.setVisibility(View.GONE);

            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean) {
                    // clip has just overwritten imagePath with the cropped page, so this decodes
                    // the crop, not the original photo. The source bitmap is recycled only after
                    // enhance has returned its result.
                    Bitmap img = BitmapFactory.decodeFile(imagePath);
                    Bitmap result = DetectionPipeline.enhance(img);
                    img.recycle();
                    saveBitmap(result);
                    previewImage.setImageBitmap(result);
                } else {
                    // Detection failed: the activity closes with RESULT_CANCELED and no output
                    // file is created.
                    Toast.makeText(ScanPreviewActivity.this, "未检测到文档", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    ScanPreviewActivity.this.finish();
                }
                scanDivider.clearAnimation();
                scanDivider.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns true only when the crop was written to imagePath; any exception along the way,
     * including a decode failure, is caught and turns into false.
     */
    boolean clip(File file) {
        try {
            Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
            Matrix matrix = new Matrix();
            // Rotates by 90 degrees to match the preview, which Picasso also shows rotated by 90.
            matrix.postRotate(90);
            Bitmap rotate = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            image.recycle();
            Mat mat = new Mat(rotate.getWidth(), rotate.getHeight(), org.opencv.core.CvType.CV_8UC4);
            Utils.bitmapToMat(rotate, mat);
            RectF rect;
            // Tries detection at scale 1, then 0.5, then 0.25, each only when the previous try
            // returned no corners.
            List<Point> corners = DetectionPipeline.findCorners(mat, 1);
            if (corners.size() == 0) {
                corners = DetectionPipeline.findCorners(mat, 0.5f);
            }
            if (corners.size() == 0) {
                corners = DetectionPipeline.findCorners(mat, 0.25f);
            }
            // Exactly four corners are used directly; any other count, including one left over
            // from the scaled tries, falls through to the stored corners.
            if (corners.size() == 4) {
                rect = boundingRect(corners);
            } else {
                // no rectangle detected: use the stored preview corners, scaled to the image
                Matrix scale2img = new Matrix();
                scale2img.postScale(image.getWidth()*1.0f/previewSize.y, image.getHeight()*1.0f/previewSize.x,0, 0);
                Path cornersPath = new Path();
                // Traces the stored quad in the order 1, 0, 3, 2 and back to 1, so the path closes
                // on itself before it is scaled into image pixels.
                cornersPath.moveTo(DetectionState.corners.get(1).x, DetectionState.corners.get(1).y);
                cornersPath.lineTo(DetectionState.corners.get(0).x, DetectionState.corners.get(0).y);
                cornersPath.lineTo(DetectionState.corners.get(3).x, DetectionState.corners.get(3).y);
                cornersPath.lineTo(DetectionState.corners.get(2).x, DetectionState.corners.get(2).y);
                cornersPath.lineTo(DetectionState.corners.get(1).x, DetectionState.corners.get(1).y);
                cornersPath.transform(scale2img);
                rect = boundingRect(DetectionState.corners);
                scale2img.mapRect(rect);
                Canvas canvas = new Canvas(rotate);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(5);
                // DIFFERENCE limits drawing to everything outside the quad, so drawPaint whitens
                // the area around the page and leaves the page untouched.
                canvas.clipPath(cornersPath, Region.Op.DIFFERENCE);
                canvas.drawPaint(paint);
                corners = new ArrayList<>();
                // Writes the sorted order back into the shared DetectionState list, so later
                // readers see top-left, top-right, bottom-right, bottom-left.
                DetectionState.corners = sortCorners(DetectionState.corners);
                for (Point p: DetectionState.corners) {
                    // Scales each point the same way as scale2img: with factor 5, a preview point
                    // (100, 50) becomes (500, 250).
                    corners.add( new Point((int)(p.x*image.getWidth()*1.0f/previewSize.y), (int)(p.y*image.getHeight()*1.0f/previewSize.x)));
                }
            }
            // Crops to the bounding rect. render then receives that rect together with the
            // corners, which are still in full-image coordinates.
            Bitmap clip_bp = Bitmap.createBitmap(rotate, (int)rect.left, (int)rect.top, (int)rect.width(), (int)rect.height());
            rotate.recycle();
            FileOutputStream clipOut = new FileOutputStream(imagePath);
            try {
                // The stream is closed in finally even if render or compress throws; the exception
                // still reaches the outer catch.
                DetectionPipeline.render(clip_bp, rect, corners).compress(Bitmap.CompressFormat.JPEG, 85, clipOut);
            } finally {
                clipOut.close();
            }
            clip_bp.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the axis-aligned box around the points. For example, (10,20), (50,5), (40,60) and
     * (5,30) give left 5, top 5, right 50, bottom 60. An empty list leaves left and top at
     * Integer.MAX_VALUE and right and bottom at 0.
     */
    public RectF boundingRect (List<Point> corners) {
        Point small = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        Point max = new Point(0, 0);
        for (Point p: corners) {
            if (p.x > max.x) {
                max.x = p.x;
            }
            if (p.y > max.y) {
                max.y = p.y;
            }
            if (p.x < small.x) {
                small.x = p.x;
            }
            if (p.y < small.y) {
                small.y = p.y;
            }
        }
        return new RectF(small.x, small.y, max.x, max.y);
    }

    private void loadPreview() {
        File file = new File(cacheImagePath);
        // Evicts the file from Picasso's memory cache so that a reused cache path shows the new
        // capture and not an earlier one.
        Picasso.with(this)
                .invalidate(file);
        Picasso.with(this)
                .load(file)
                .fit().rotate(90).centerCrop().into(previewImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // Posting with zero delay defers the work to a later main-thread message, after
                // the bitmap has been set on the view.
                scanDivider.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScanAnimation();
                        processImage(cacheImagePath);
                    }
                },0);
            }

            @Override
            public void onError() {

            }
        });
    }

    private void bindViews() {
        previewImage = (ImageView)findViewById(R.id.scanImg);
        scanDivider = findViewById(R.id.scan_devider);
        findViewById(R.id.sobel).setOnClickListener(this);
        findViewById(R.id.source).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sobel) {
            // Both buttons are ignored until saveBitmap has set outputPath, so neither can show a
            // file that has not been written yet.
            if (TextUtils.isEmpty(outputPath)) {
                Toast.makeText(this, "正在检测文档,请稍等。。。", Toast.LENGTH_SHORT).show();
                return;
            }
            if (currentMode == sobelMode) {
                return;
            }
            currentMode = sobelMode;
            if (TextUtils.isEmpty(outputPath)) {
                Bitmap img = BitmapFactory.decodeFile(imagePath);
                Bitmap result = DetectionPipeline.enhance(img);
                img.recycle();
                previewImage.setImageBitmap(result);
                saveBitmap(result);
            } else {
                // Sobel mode reloads the enhanced JPEG from disk instead of enhancing the crop
                // again.
                Picasso.with(this).load(new File(outputPath)).fit().centerInside().placeholder(R.drawable.load_default).into(previewImage);
            }
        } else if (v.getId() == R.id.source) {
            if (TextUtils.isEmpty(outputPath)) {
                Toast.makeText(this, "正在检测文档,请稍等。。。", Toast.LENGTH_SHORT).show();
                return;
            }
            if (currentMode == sourceMode) {
                return;
            }
            // Source mode shows the unenhanced crop that clip wrote to imagePath.
            File img = new File(imagePath);
            if (!img.exists()) {
                Toast.makeText(this, "请稍等", Toast.LENGTH_SHORT).show();
                return;
            }
            currentMode = sourceMode;
            Picasso.with(this).load(img).fit().centerInside().into(previewImage);
        }
    }

    private void saveBitmap(Bitmap result) {
        FileOutputStream outputStream = null;
        try {
            // The file name includes the current time in milliseconds, so each save makes a new
            // file. outputPath is assigned before the write, so it stays set even if the compress
            // below throws.
            String dir = XSTApp.instance.getNotifier().getFilePath("学事通扫描"+System.currentTimeMillis());
            outputPath = dir;
            File f = new File(outputPath);
            if(!f.exists()){
                f.createNewFile();
            }
            outputStream = new FileOutputStream(f);
            result.compress(Bitmap.CompressFormat.JPEG, 65, outputStream);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            discardScan();
            return true;
        }
        if (item.getItemId() == R.id.action_done) {
            Intent i = new Intent();
            if (TextUtils.isEmpty(outputPath)) {
                Toast.makeText(this, "正在检测文档,请稍等。。。", Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            // Source mode returns the plain crop and keeps it. Sobel mode returns the enhanced
            // file and deletes the plain crop, because only one of them is handed back.
            if (currentMode == sourceMode) {
                i.putExtra("outimagepath", imagePath);
            } else {
                i.putExtra("outimagepath", outputPath);
                File img = new File(imagePath);
                img.delete();
            }
            setResult(RESULT_OK, i);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts; repeats from a held key fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            discardScan();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void discardScan() {
        try {
            // imagePath is deleted first. If outputPath is still null, new File throws
            // NullPointerException, which is caught, and finish still runs.
            File file = new File(imagePath);
            file.delete();
            file = new File(outputPath);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Anything other than exactly four points yields an empty list. For example, (0,0), (10,0),
     * (10,10), (0,10) give top-left (0,0), the smallest squared distance from the origin, and
     * bottom-right (10,10), the largest.
     */
    public List<Point> sortCorners(List<Point> corners) {
        if (corners.size() != 4) {
            return new ArrayList<>();
        }
        List<Point> result = new ArrayList<>();
        Point tl = corners.get(0);
        Point br = corners.get(0);
        for (Point c: corners) {
            // Strict comparisons keep the earlier point when two points lie at the same distance
            // from the origin.
            if (c.x*c.x+c.y*c.y < tl.y*tl.y+tl.x*tl.x) tl = c;
            if (c.x*c.x+c.y*c.y > br.y*br.y+br.x*br.x) br = c;
        }

        Point tr = null;
        Point bl = null;
        for (Point c: corners) {
            // Point.equals compares coordinates. The two remaining points are taken in list order,
            // with the first becoming tr and the second bl.
            if (!c.equals(tl) && !c.equals(br)) {
                if (tr == null) {
                    tr = c;
                } else {
                    bl = c;
                }
            }
        }

        // The swap gives tr the larger x: in the example, tr (10,0) and bl (0,10) stay as they
        // are. The returned order is top-left, top-right, bottom-right, bottom-left.
        if (tr.x < bl.x) {
            Point t = tr;
            tr = bl;
            bl = t;
        }
        result.add(tl);
        result.add(tr);
        result.add(br);
        result.add(bl);
        return result;
    }
}
