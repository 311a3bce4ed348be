/*
 * Composes an image with a piece of text and hands both back to the caller instead of sending
 * them. The image comes from the gallery (request 1025) or the camera (request 1026). It is then
 * passed to CompressActivity (request 1027), and the compressed file path that comes back is shown
 * and kept in imagePath. The send action returns the text and the path with RESULT_OK, and only
 * when both are present.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.CompressActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class SendImageAndTextActivity extends CenterTitleActivity implements View.OnClickListener {
    /**
     * Path of the compressed image. Null means no image, which blocks sending and hides the
     * preview.
     */
    private String imagePath = null;
    private ImageView imageView;
    private View imageLayout;
    private EditText contentEditor;
    private Uri photoUri;// 照相机拍好的图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_image_and_text);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("图文");
        findViewById(R.id.btb_image).setOnClickListener(this);
        findViewById(R.id.btb_takephoto).setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.imageView);
        contentEditor = (EditText) findViewById(R.id.msginfoContent);
        imageView.setOnClickListener(this);
        imageLayout = findViewById(R.id.imagelayout);
        imageLayout.setVisibility(View.GONE);
        findViewById(R.id.delete).setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        // Returning true is what makes the menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_send) {
            // Each check shows an alert and keeps the screen open. Only the length is checked, so
            // text made only of spaces passes.
            if (imagePath == null) {
                CommonUtils.showAlert(this, "请选择图片");
                return true;
            }
            if (contentEditor.getText().length() == 0) {
                CommonUtils.showAlert(this, "请输入内容");
                return true;
            }
            Intent result = new Intent();
            result.putExtra("text", contentEditor.getText().toString());
            result.putExtra("path", imagePath);
            this.setResult(Activity.RESULT_OK, result);
            this.finish();
            return true;
        }

        // Other items are neither handled here nor passed to the superclass.
        return false;

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btb_image) {
            pickImage();
        } else if (v.getId() == R.id.btb_takephoto) {
            takePhoto();
        } else if (v.getId() == R.id.imageView) {
            // Tapping the preview opens it full-screen, but only when a path is set.
            if (!CommonUtils.isBlank(imagePath)) {
                Intent intent = new Intent(this, ImageViewActivity.class);
                intent.putExtra("path", imagePath);
                this.startActivity(intent);
            }
        } else if (v.getId() == R.id.delete) {
            // Deleting only forgets the path and hides the preview; the file itself is left as it
            // is.
            imagePath = null;
            imageLayout.setVisibility(View.GONE);
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1025);
    }

    /**
     * Creates an empty MediaStore entry first and keeps its URI in photoUri so the camera writes
     * there. onActivityResult then finds the photo from this field instead of from the returned
     * intent.
     */
    private void takePhoto() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "image");
        photoUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraIntent = CommonUtils.createCameraIntent(photoUri);
        startActivityForResult(cameraIntent, 1026);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery and camera results both go through compression: the gallery URI comes from
        // data.getData, and the camera uses the stored photoUri.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 1025|| requestCode == 1026) {
                // This local shadows the field so that both sources can share one launch of
                // CompressActivity.
                Uri photoUri;

                if (requestCode == 1026) {
                    photoUri = this.photoUri;
                } else {
                    photoUri = data.getData();
                }
                Intent intent = new Intent(this, CompressActivity.class);
                intent.setData(photoUri);
                startActivityForResult(intent, 1027);
            }
        }
        // 2016: result code of a successful compression
        if (requestCode == 1027 && resultCode == 2016) {
            String path = data.getStringExtra("path");
            try {
                // A null path is turned into an exception, so a missing path and a failure in
                // showImage both end in the same not-found toast.
                if (path == null) {
                    throw new Exception("file not found");
                }
                showImage(path);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "文件未找到", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * The "file:" prefix makes Picasso load the string as a local file URI; for example,
     * "/sdcard/x.jpg" becomes "file:/sdcard/x.jpg".
     */
    private void showImage(String path) {
        imagePath = path;
        imageLayout.setVisibility(View.VISIBLE);
        Picasso.with(this)
                .load("file:" + path)
                .into(imageView);
    }
}
