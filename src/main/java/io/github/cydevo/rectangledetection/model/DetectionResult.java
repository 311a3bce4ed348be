package io.github.cydevo.rectangledetection.model;

import android.graphics.Path;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;

/**
 * What the pipeline knows about one frame: the grey frame, its resized copy, the two ratios, the
 * contours and the chosen quad, and the path drawn over the preview (null when nothing was found).
 */
public class DetectionResult {
  public Mat image;
  public Mat resized;
  public float resizeRatio;
  public float previewRatio;
  public List<MatOfPoint> contours;
  public MatOfPoint2f quad;
  public Path path;
}
