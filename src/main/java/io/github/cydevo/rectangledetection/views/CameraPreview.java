package io.github.cydevo.rectangledetection.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * The back camera's preview in portrait. The camera opens on startPreview and is released when the
 * surface goes away; preview frames go to the callback set with setCallback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

  private static final String TAG = CameraPreview.class.getSimpleName();

  private Camera camera;
  private Camera.PreviewCallback callback;
  private boolean surfaceReady = false;

  public CameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    getHolder().addCallback(this);
  }

  public void setCallback(Camera.PreviewCallback callback) {
    this.callback = callback;
  }

  /** Before the surface exists this only opens the camera; surfaceChanged then starts the preview. */
  public void startPreview() {
    try {
      if (camera == null) {
        camera = Camera.open();
        camera.setDisplayOrientation(90);
      }
      if (!surfaceReady) {
        return;
      }
      camera.setPreviewDisplay(getHolder());
      camera.setPreviewCallback(callback);
      camera.startPreview();
    } catch (Exception e) {
      Log.e(TAG, "camera preview failed", e);
    }
  }

  public void stopPreview() {
    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.stopPreview();
    }
  }

  /** Torch on or off, when the camera has that mode. */
  public void setFlash(boolean on) {
    if (camera == null) {
      return;
    }
    Camera.Parameters parameters = camera.getParameters();
    List<String> modes = parameters.getSupportedFlashModes();
    String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
    if (modes != null && modes.contains(mode)) {
      parameters.setFlashMode(mode);
      camera.setParameters(parameters);
    }
  }

  public void takePicture(Camera.PictureCallback pictureCallback) {
    if (camera != null) {
      camera.takePicture(null, null, pictureCallback);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceReady = true;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (camera != null) {
      stopPreview();
      startPreview();
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
    if (camera != null) {
      stopPreview();
      camera.release();
      camera = null;
    }
  }
}
