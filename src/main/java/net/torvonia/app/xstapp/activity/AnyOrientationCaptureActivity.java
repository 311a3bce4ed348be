/*
 * Runs a barcode scanner screen built on the zxing-android-embedded CaptureManager and
 * DecoratedBarcodeView, and also lets the user pick a gallery image to decode instead. The capture
 * manager is created in onCreate and then driven through the activity's lifecycle callbacks. The
 * scanner view reports torch changes back through TorchListener, so flashOn and the button icon
 * stay in step with the real torch. A light sensor is read once at start and turns the torch on in
 * the dark. Gallery picks come back through onActivityResult and are decoded off the main thread
 * by decodeQrFromUri; a found code goes back to the caller in the result-intent format
 * CaptureManager uses.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.IOException;
import java.io.InputStream;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.CommonUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AnyOrientationCaptureActivity extends Activity implements SensorEventListener, DecoratedBarcodeView.TorchListener {
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeView;
    private ImageView flashButton;
    /**
     * Mirrors the torch state only as reported through onTorchOn and onTorchOff; switchFlashlight
     * and the light sensor read it to choose what to do next.
     */
    private boolean flashOn=false;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private LoadingDialog progressDialog;
    /**
     * Runs on the thread that created the activity. A message whose what is 1 shows the no-QR-code
     * toast, and any other what is ignored.
     */
    Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                Toast.makeText(AnyOrientationCaptureActivity.this,"该图没有二维码",Toast.LENGTH_SHORT).show();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_scanner);

        progressDialog=new LoadingDialog(this);
        barcodeView = (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
        // Registering this activity as the torch listener routes every torch change to onTorchOn
        // and onTorchOff.
        barcodeView.setTorchListener(this);
        flashButton=(ImageView)findViewById(R.id.flashSwitch);

        // if the device does not have flashlight in its camera,
        // then remove the switch flashlight button...
        if (!hasFlash()) {
            flashButton.setVisibility(View.GONE);
        }

        // The manager reads its scan settings from the launching intent and any saved state before
        // decode() starts decoding camera frames.
        capture = new CaptureManager(this, barcodeView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
        sensorManager= (SensorManager) getSystemService(SENSOR_SERVICE);
        lightSensor=sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // The listener is removed after the first reading in onSensorChanged, and again in
        // onDestroy.
        sensorManager.registerListener(this,lightSensor,SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each lifecycle callback is forwarded to the capture manager so that the camera follows
        // the activity's lifecycle.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        capture.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        capture.onDestroy();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the capture manager keep its state across recreation, because onCreate hands the
        // same bundle back to initializeFromIntent.
        capture.onSaveInstanceState(outState);
    }
 //通知摄像头捕获动作
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The scanner view gets the key first, and the default activity handling runs only if the
        // view does not consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Check if the device's camera has a Flashlight.
     * @return true if there is Flashlight, otherwise false.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    //从相册获取
    public void selectImg(View view){
        // 选择图片
        Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Request code 1024 is the value onActivityResult checks to recognise the gallery pick.
        startActivityForResult(intent,1024);
    }
    //处理从相册选择的图片
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, so the live scanner simply stays
        // open.
        if(requestCode==1024&&resultCode==RESULT_OK){
//                解析要用子线程 --解析二维码是耗时操作，直接转Observation
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            // subscribeOn runs the decode on a fresh thread, and observeOn moves the callbacks
            // back to the main thread, where the dialog, the toasts and finish must run.
            Observable.just(data.getData()).subscribeOn(Schedulers.newThread())
                    .map(new Func1<Uri, Result>(){
                        @Override
                        public Result call(Uri uri) {
                            return decodeQrFromUri(uri);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Result>() {
                @Override
                public void onCompleted() {
                    // onCompleted follows onNext, so the dialog is dismissed both after a found
                    // code and after a null result.
                    progressDialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    progressDialog.dismiss();
                    Toast.makeText(AnyOrientationCaptureActivity.this,"该图没有二维码",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNext(Result result) {
                    if (result != null) {
                        // Wraps the decoded Result in the same result intent the live scanner
                        // produces, so callers read a gallery scan the same way as a camera scan.
                        Intent resultIntent = CaptureManager.resultIntent(new BarcodeResult(result, null), "");
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        Toast.makeText(AnyOrientationCaptureActivity.this, "该图没有二维码", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
        /**扫描相册图片的二维码
     */
    private Result decodeQrFromUri(Uri uri){
        // Returns null when no stream can be opened or an IOException occurs; otherwise returns
        // whatever CommonUtils.decodeQrCode finds in the bitmap.
        try {
            InputStream inputStream=getContentResolver().openInputStream(uri);
            if(inputStream==null) {
                return null;
            }
            BitmapFactory.Options options=new BitmapFactory.Options();
            // This first pass reads only the image size, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream,null,options);
            inputStream.close();
            // Each pass raises inSampleSize by one, starting at 2, and re-reads the bounds with
            // that sampling until both reported sides are at most 4096. For example, an image
            // first reported as 9000 wide enters with sample 2, then tries 3, 4 and so on until it
            // fits. The stream is reopened each time because a decode consumes it.
            int widthScale=2;
            while (options.outWidth>4096||options.outHeight>4096){
                options.inSampleSize=widthScale;
                widthScale++;
                InputStream loopStream=getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(loopStream,null,options);
                if(loopStream!=null) {
                    loopStream.close();
                }
            }
            // A fresh stream for the real decode, which keeps the last inSampleSize chosen above;
            // an image already within 4096 on both sides is decoded at full size.
            InputStream inputStream2=getContentResolver().openInputStream(uri);
            options.inJustDecodeBounds = false;
            Bitmap bm2=BitmapFactory.decodeStream(inputStream2,null,options);
            if(inputStream2!=null) {
                inputStream2.close();
            }
            return CommonUtils.decodeQrCode(bm2);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Only requests the change. flashOn and the icon are updated later, when the scanner view
     * calls onTorchOn or onTorchOff.
     */
    public void switchFlashlight(View view) {

        if (!flashOn) {
            barcodeView.setTorchOn();//打开手电筒
        } else {
            barcodeView.setTorchOff();//关闭手电筒
        }
    }

    @Override
    public void onTorchOn() {
        flashOn = true;
        flashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);

    }
    @Override
    public void onTorchOff() {
        flashOn = false;
        flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        // A light reading of 10 lux or less turns the torch on, unless it is already on. The
        // listener is removed after this first reading whatever its value.
        if(event.values[0]<=10.0f&&!flashOn){
            switchFlashlight(flashButton);
        }
        //  只检测一次光线，然后注销监听程序
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
