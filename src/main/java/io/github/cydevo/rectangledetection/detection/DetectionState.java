package io.github.cydevo.rectangledetection.detection;

import android.graphics.Path;
import android.graphics.Point;

import io.github.cydevo.rectangledetection.model.DetectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The last detection, kept across frames and screens: the preview path, the corners in the resized
 * frame (384 x 216, landscape) and the result they came from.
 */
public class DetectionState {
  public static Path path;
  public static List<Point> corners = new ArrayList<>();
  public static DetectionResult current;
}
