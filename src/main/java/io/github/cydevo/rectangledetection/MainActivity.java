/*
 * Runs a camera screen that feeds every preview frame through a detection pipeline and draws any
 * quadrilateral it finds over the preview. The camera callback pushes frames into a
 * PublishSubject, and an Rx chain detects edges, downscales to targetSize, records scale ratios
 * and runs the contour, quad filter and corner steps. Results arrive on the main thread, where
 * they update DrawView and the "no rectangle" prompt. Tapping capture takes a picture, stops the
 * preview, writes the JPEG to the cache path and returns both paths to the caller. clip uses the
 * shared DetectionState corners to crop and flatten a stored picture into imagePath.
 */
package io.github.cydevo.rectangledetection;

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
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.kagami.opencv.R;

import io.github.cydevo.rectangledetection.detection.DetectionPipeline;
import io.github.cydevo.rectangledetection.detection.DetectionState;
import io.github.cydevo.rectangledetection.model.DetectionResult;
import io.github.cydevo.rectangledetection.model.PreviewFrame;
import io.github.cydevo.rectangledetection.views.CameraPreview;
import io.github.cydevo.rectangledetection.views.DrawView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;

import rx.functions.Func1;
import rx.Observable;
import rx.subjects.PublishSubject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

  private static final String TAG = MainActivity.class.getSimpleName();

  /**
   * The "imagepath" extra is the output file that clip writes to, and finishWithResult echoes it
   * back to the caller.
   */
  public static void start(Activity activity, String imagePath, int requestCode) {
    Intent intent = new Intent(activity, MainActivity.class);
    intent.putExtra("imagepath", imagePath);
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Called only after the raw capture has been written and flushed, so cacheImagePath always names
   * a complete JPEG.
   */
  private void finishWithResult() {
    Intent intent = new Intent();
    intent.putExtra("imagepath", imagePath);
    intent.putExtra("cacheImagePath", cachePath);
    setResult(RESULT_OK, intent);
    finish();
  }

  private String cachePath;

  CameraPreview cameraPreview;
  private PublishSubject<PreviewFrame> frameSubject = PublishSubject.create();
  private boolean busy = false;
  /**
   * Width and height passed to DetectionPipeline.scale. clip divides picture width by y (384) and
   * height by x (216), so preview coordinates live in a 384 by 216 frame.
   */
  private Point targetSize = new Point(216, 384);
  private ImageView flashButton;
  private View backButton;
  private View promptLayout;
  private boolean flashOn = true;
  private String imagePath;
  private boolean rectangleDetected = false;
  /**
   * Stays 0 until the first detection, so the first frame without a rectangle shows the prompt at
   * once.
   */
  private long lastDetectionTime;


  static {
    // Loads the OpenCV native libraries once per class load. A failure is only logged, and later
    // OpenCV calls would then fail.
    if (!OpenCVLoader.initDebug()) {
      Log.v(TAG, "init OpenCV");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.opencv_activity_main);
    promptLayout = findViewById(R.id.promptlayout);
    // DetectionState is static and outlives the activity, so it is cleared here to stop an earlier
    // session's path or corners being drawn or cropped.
    DetectionState.path = null;
    DetectionState.corners.clear();
    DetectionState.current = null;
    findViewById(R.id.button).setOnClickListener(this);
    // Every capture overwrites this single cache file.
    cachePath = getExternalCacheDir().getPath() + "/dcimage.jpg";
    imagePath = getIntent().getStringExtra("imagepath");
    cameraPreview = (CameraPreview) findViewById(R.id.preview);
    flashButton = (ImageView) findViewById(R.id.flashSwitch);
    backButton = findViewById(R.id.back);
    flashButton.setOnClickListener(this);
    backButton.setOnClickListener(this);

    cameraPreview.setCallback(new Camera.PreviewCallback() {
      @Override
      public void onPreviewFrame(byte[] data, Camera camera) {
        PreviewFrame frame = new PreviewFrame();
        frame.data = data;
        frame.camera = camera;
        frameSubject.onNext(frame);

      }
    });


    final DrawView drawView = (DrawView) findViewById(R.id.draw_layout);

    // With a PublishSubject, subscribeOn only moves the subscription, so these operators run on
    // whichever thread delivers the camera callback. retry resubscribes after any error, so one
    // failed frame does not end detection for the rest of the session.
    frameSubject
        .flatMap(new Func1<PreviewFrame, Observable<DetectionResult>>() {
          @Override
          public Observable<DetectionResult> call(PreviewFrame frame) {
            return DetectionPipeline.detect(new DetectionResult(), frame.data, frame.camera);
          }
        })
        .flatMap(new Func1<DetectionResult, Observable<DetectionResult>>() {
          @Override
          public Observable<DetectionResult> call(DetectionResult result) {
            return DetectionPipeline.scale(result, targetSize.x, targetSize.y);
          }
        })
        .map(new Func1<DetectionResult, DetectionResult>() {
          @Override
          public DetectionResult call(DetectionResult result) {
            // Resized width over original width. For example, a 1280-column frame scaled to 384
            // columns gives 0.3.
            result.resizeRatio = result.resized.cols() / (float) result.image.cols();
            // Maps resized columns onto the preview view's height. For example, a 1920 px tall
            // view over 384 columns gives 5.
            result.previewRatio = (cameraPreview.getHeight() / (float) result.resized.cols());
            return result;
          }
        })
        .flatMap(new Func1<DetectionResult, Observable<DetectionResult>>() {
          @Override
          public Observable<DetectionResult> call(DetectionResult result) {
            return runDetection(result);
          }
        })
        .retry()
        .subscribeOn(rx.schedulers.Schedulers.newThread())
        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new rx.functions.Action1<DetectionResult>() {
          @Override
          public void call(DetectionResult result) {
            if (drawView != null) {
              // A null path means this frame had no quad. The view then falls back to whatever
              // path DetectionState holds.
              if (result.path != null) {
                drawView.setPath(result.path);
                rectangleDetected = true;
                lastDetectionTime = System.currentTimeMillis();
                promptLayout.setVisibility(View.GONE);
              } else {
                drawView.setPath(DetectionState.path);
                rectangleDetected = false;
                // The prompt appears only after 2000 ms with no detection, so brief misses do not
                // make it flicker.
                if (System.currentTimeMillis() - lastDetectionTime > 2 * 1000) {
                  promptLayout.setVisibility(View.VISIBLE);
                }
              }
              drawView.invalidate();
            }
          }
        });

  }

  @Override
  protected void onResume() {
    super.onResume();
    cameraPreview.startPreview();
    // Reapplies the current flashOn value to the camera and the icon each time the preview
    // restarts.
    updateFlashState();
  }

  private void updateFlashState() {
    flashButton.setImageResource(flashOn ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
    cameraPreview.setFlash(flashOn);
  }

  @Override
  public void onClick(View v) {
    if (v == backButton) {
      finish();
      return;
    }
    if (v == flashButton) {
      flashOn = !flashOn;
      updateFlashState();
      return;
    }
    // Any other clicked view is the capture button. It is disabled so a second takePicture cannot
    // start while one is pending.
    v.setEnabled(false);
    cameraPreview.takePicture(new Camera.PictureCallback() {
      @Override
      public void onPictureTaken(byte[] data, Camera camera) {
        // Stops the preview first so no more frames reach the detection chain while the file is
        // written.
        cameraPreview.stopPreview();
        saveCapturedImage(data);
      }
    });
  }


  /**
   * The activity finishes only if the write and flush succeed. On IOException the trace is printed
   * and the activity stays open.
   */
  public void saveCapturedImage(byte[] data) {
    FileOutputStream fos = null;
    try {
      File file = new File(cachePath);
      fos = new FileOutputStream(file);
      fos.write(data);
      fos.flush();
      finishWithResult();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Each step receives the previous step's output for the same frame, in the order contours,
   * quads, corners.
   */
  private Observable<DetectionResult> runDetection(DetectionResult result) {
    return Observable.just(result)
        .flatMap(new Func1<DetectionResult, Observable<DetectionResult>>() {
          @Override
          public Observable<DetectionResult> call(DetectionResult result) {
            return DetectionPipeline.findContours(result);
          }
        })
        .flatMap(new Func1<DetectionResult, Observable<DetectionResult>>() {
          @Override
          public Observable<DetectionResult> call(DetectionResult result) {
            return DetectionPipeline.filterQuads(result);
          }
        })
        .flatMap(new Func1<DetectionResult, Observable<DetectionResult>>() {
          @Override
          public Observable<DetectionResult> call(DetectionResult result) {
            return DetectionPipeline.locateCorners(result);
          }
        });
  }

  boolean clip(File file) {
    try {
      final Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
      final Matrix previewMatrix = new Matrix();
      // Maps preview coordinates to picture pixels. For example, a 3840 by 2160 picture gives a
      // scale of 10 on both axes.
      previewMatrix.postScale(1.f * originalBitmap.getWidth() / targetSize.y, 1.f * originalBitmap.getHeight() / targetSize.x, 0, 0);
      //corners are in preview image coordinates, scale them to the picture
      Path cropPath = new Path();
      // Traces corners 1, 0, 3, 2 and back to 1. With fewer than four corners, get throws, and the
      // catch below returns false.
      cropPath.moveTo(DetectionState.corners.get(1).x, DetectionState.corners.get(1).y);
      cropPath.lineTo(DetectionState.corners.get(0).x, DetectionState.corners.get(0).y);
      cropPath.lineTo(DetectionState.corners.get(3).x, DetectionState.corners.get(3).y);
      cropPath.lineTo(DetectionState.corners.get(2).x, DetectionState.corners.get(2).y);
      cropPath.lineTo(DetectionState.corners.get(1).x, DetectionState.corners.get(1).y);
      cropPath.transform(previewMatrix);

      final RectF bounds = getBoundingRect(DetectionState.corners);
      previewMatrix.mapRect(bounds);

      Matrix rotate90Matrix = new Matrix();
      rotate90Matrix.postRotate(90);
      // Rotates the picture 90 degrees, which swaps its width and height.
      Bitmap bitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), rotate90Matrix, true);
      originalBitmap.recycle();
      Canvas canvas2 = new Canvas(bitmap);
      Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);

      paint1.setColor(Color.WHITE);
      paint1.setStrokeWidth(5);
      // DIFFERENCE limits drawing to outside the quad, so drawPaint paints everything around the
      // document white.
      canvas2.clipPath(cropPath, Region.Op.DIFFERENCE);
      canvas2.drawPaint(paint1);
      // The float bounds are truncated to ints to cut the bounding rectangle out of the rotated
      // bitmap.
      Bitmap b2 = Bitmap.createBitmap(bitmap, (int) bounds.left, (int) bounds.top, (int) bounds.width(), (int) bounds.height());

      bitmap.recycle();
      List<Point> croppedCorners = new ArrayList<>();
      //We have to reorder the corners again
      DetectionState.corners = DetectionPipeline.
          orderCorners(DetectionState.corners);
      // Scales the reordered corners by the same factors as previewMatrix, so they match the
      // picture's pixel space.
      for (Point corner : DetectionState.corners) {
        croppedCorners.add(new Point((int) (originalBitmap.getWidth() * 1.f * corner
            .x / targetSize.y),
            (int) (originalBitmap.getHeight() * 1.f *
                corner.y / targetSize.x)));
      }
      Bitmap dstBitmap = DetectionPipeline.render(b2, bounds, croppedCorners);
      FileOutputStream out = new FileOutputStream(imagePath);
      try {
        // Writes JPEG quality 85. The finally block closes the stream even if compress throws.
        dstBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
      } finally {
        out.close();
      }
      b2.recycle();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }


  /**
   * Takes the min and max of x and y over all corners. For example, (10,20), (50,5) and (40,60)
   * give left 10, top 5, right 50, bottom 60. An empty list gives left and top of
   * Integer.MAX_VALUE with right and bottom 0.
   */
  public RectF getBoundingRect(List<Point> corners) {
    Point max = new Point(0, 0);
    Point min = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
    for (Point corner : corners) {
      max.x = corner.x > max.x ? corner.x : max.x;
      max.y = corner.y > max.y ? corner.y : max.y;
      min.x = corner.x < min.x ? corner.x : min.x;
      min.y = corner.y < min.y ? corner.y : min.y;
    }
    return new RectF(min.x, min.y, max.x, max.y);
  }
}
