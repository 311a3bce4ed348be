package io.github.cydevo.rectangledetection.model;

import android.hardware.Camera;

/**
 * One preview frame as the camera delivers it (NV21 bytes) and the camera that took it.
 */
public class PreviewFrame {
  public byte[] data;
  public Camera camera;
}
