package io.github.cydevo.rectangledetection.detection;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;

import io.github.cydevo.rectangledetection.model.DetectionResult;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import rx.Observable;

/**
 * Finds a document (the largest convex quad) in camera frames and photos, and flattens it.
 * The preview steps run in order: detect, scale, findContours, filterQuads, locateCorners.
 */
public class DetectionPipeline {

  /** Turns the NV21 preview bytes into a grey Mat; the frame keeps the camera's landscape size. */
  public static Observable<DetectionResult> detect(DetectionResult result, byte[] data, Camera camera) {
    Camera.Size size = camera.getParameters().getPreviewSize();
    Mat yuv = new Mat(size.height + size.height / 2, size.width, CvType.CV_8UC1);
    yuv.put(0, 0, data);
    result.image = new Mat();
    Imgproc.cvtColor(yuv, result.image, Imgproc.COLOR_YUV2GRAY_NV21);
    yuv.release();
    return Observable.just(result);
  }

  /** width and height are the portrait target; the landscape frame becomes height wide, width high. */
  public static Observable<DetectionResult> scale(DetectionResult result, int width, int height) {
    result.resized = new Mat();
    Imgproc.resize(result.image, result.resized, new Size(height, width));
    return Observable.just(result);
  }

  public static Observable<DetectionResult> findContours(DetectionResult result) {
    result.contours = contoursOf(result.resized);
    return Observable.just(result);
  }

  public static Observable<DetectionResult> filterQuads(DetectionResult result) {
    result.quad = largestQuad(result.contours, result.resized.total() / 20.0);
    return Observable.just(result);
  }

  /**
   * Stores the quad's corners (resized frame coordinates) and builds the preview path. The preview
   * shows the frame turned 90 degrees clockwise, so frame point (x, y) is drawn at (rows - y, x).
   */
  public static Observable<DetectionResult> locateCorners(DetectionResult result) {
    if (result.quad == null) {
      return Observable.just(result);
    }
    List<Point> corners = new ArrayList<>();
    for (org.opencv.core.Point p : result.quad.toArray()) {
      corners.add(new Point((int) p.x, (int) p.y));
    }
    corners = orderCorners(corners);
    Path path = new Path();
    int rows = result.resized.rows();
    for (int i = 0; i < corners.size(); i++) {
      float x = (rows - corners.get(i).y) * result.previewRatio;
      float y = corners.get(i).x * result.previewRatio;
      if (i == 0) {
        path.moveTo(x, y);
      } else {
        path.lineTo(x, y);
      }
    }
    path.close();
    result.path = path;
    DetectionState.path = path;
    DetectionState.corners = corners;
    DetectionState.current = result;
    return Observable.just(result);
  }

  /** Orders four corners top-left, top-right, bottom-right, bottom-left; other lists come back as they are. */
  public static List<Point> orderCorners(List<Point> corners) {
    if (corners.size() != 4) {
      return corners;
    }
    Point tl = corners.get(0), tr = tl, br = tl, bl = tl;
    for (Point p : corners) {
      if (p.x + p.y < tl.x + tl.y) tl = p;
      if (p.x + p.y > br.x + br.y) br = p;
      if (p.y - p.x < tr.y - tr.x) tr = p;
      if (p.y - p.x > bl.y - bl.x) bl = p;
    }
    List<Point> ordered = new ArrayList<>();
    ordered.add(tl);
    ordered.add(tr);
    ordered.add(br);
    ordered.add(bl);
    return ordered;
  }

  /**
   * Warps the quad to a flat rectangle. bitmap is the image already cropped to bounds, corners are
   * in the uncropped image and ordered as orderCorners does. Without four corners the bitmap is
   * returned as it is.
   */
  public static Bitmap render(Bitmap bitmap, RectF bounds, List<Point> corners) {
    if (corners.size() != 4) {
      return bitmap;
    }
    org.opencv.core.Point[] src = new org.opencv.core.Point[4];
    for (int i = 0; i < 4; i++) {
      src[i] = new org.opencv.core.Point(corners.get(i).x - bounds.left, corners.get(i).y - bounds.top);
    }
    double w = Math.max(distance(src[0], src[1]), distance(src[3], src[2]));
    double h = Math.max(distance(src[0], src[3]), distance(src[1], src[2]));
    MatOfPoint2f dst = new MatOfPoint2f(new org.opencv.core.Point(0, 0), new org.opencv.core.Point(w, 0),
        new org.opencv.core.Point(w, h), new org.opencv.core.Point(0, h));
    Mat in = new Mat();
    Utils.bitmapToMat(bitmap, in);
    Mat out = new Mat();
    Imgproc.warpPerspective(in, out, Imgproc.getPerspectiveTransform(new MatOfPoint2f(src), dst), new Size(w, h));
    Bitmap result = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
    Utils.matToBitmap(out, result);
    in.release();
    out.release();
    return result;
  }

  /**
   * Finds the document corners in an RGBA photo, searched at the given scale and returned in the
   * photo's own coordinates, ordered; an empty list when there is no quad.
   */
  public static List<Point> findCorners(Mat rgba, float scale) {
    Mat gray = new Mat();
    Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
    Imgproc.resize(gray, gray, new Size(), scale, scale, Imgproc.INTER_AREA);
    MatOfPoint2f quad = largestQuad(contoursOf(gray), gray.total() / 20.0);
    gray.release();
    List<Point> corners = new ArrayList<>();
    if (quad != null) {
      for (org.opencv.core.Point p : quad.toArray()) {
        corners.add(new Point((int) (p.x / scale), (int) (p.y / scale)));
      }
    }
    return orderCorners(corners);
  }

  /** The scanned look: a grey image thresholded locally, so text stays black on a white page. */
  public static Bitmap enhance(Bitmap bitmap) {
    Mat mat = new Mat();
    Utils.bitmapToMat(bitmap, mat);
    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);
    Imgproc.adaptiveThreshold(mat, mat, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 15, 10);
    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_GRAY2RGBA);
    Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Utils.matToBitmap(mat, result);
    mat.release();
    return result;
  }

  private static List<MatOfPoint> contoursOf(Mat gray) {
    Mat edges = new Mat();
    Imgproc.GaussianBlur(gray, edges, new Size(5, 5), 0);
    Imgproc.Canny(edges, edges, 50, 150);
    Imgproc.dilate(edges, edges, new Mat());
    List<MatOfPoint> contours = new ArrayList<>();
    Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
    edges.release();
    return contours;
  }

  /** The convex four-cornered outline with the largest area above minArea, or null. */
  private static MatOfPoint2f largestQuad(List<MatOfPoint> contours, double minArea) {
    MatOfPoint2f best = null;
    double bestArea = minArea;
    for (MatOfPoint contour : contours) {
      MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
      MatOfPoint2f approx = new MatOfPoint2f();
      Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
      double area = Math.abs(Imgproc.contourArea(approx));
      if (approx.total() == 4 && area > bestArea && Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) {
        best = approx;
        bestArea = area;
      }
    }
    return best;
  }

  private static double distance(org.opencv.core.Point a, org.opencv.core.Point b) {
    return Math.hypot(a.x - b.x, a.y - b.y);
  }
}
