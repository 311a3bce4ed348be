/*
 * Hosts the image editor: it decodes the passed image into an ImageEditView, lets the user draw,
 * add text or stickers and crop, then saves the result as a JPEG and returns its path. onCreate
 * binds the layout's views and wires them together: the color bar sets both the drawing color and
 * the text input's color, the text toolbar writes into the edit view's text item, and the crop
 * view swaps visibility with the editing content. The public methods that take a View switch
 * editing modes, open the crop view, undo and save, and stickers come back through
 * onActivityResult.
 */
package net.torvonia.app.xstapp.messagelist.imageedit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.messagelist.imageedit.express.ExpressionActivity;
import net.torvonia.app.xstapp.utils.CommonUtils;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;

public class ImageEditActivity extends AppCompatActivity {
    ImageEditView editView;
    HSLColorBar colorBar;
    ImageView pathButton;
    View backButton;
    ImageView textButton;
    File tempFile;
    ImageClipView clipView;
    ImageView imageView;
    TextInputToolBar inputToolBar;

    /**
     * Launches with request code 5 and the Uri under "image"; the result comes back as a file path
     * string under the same key.
     */
    public static void start(Activity activity, Uri image) {
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra("image", image);
        activity.startActivityForResult(intent, 5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去掉Activity上面的状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_imageedit);
        editView = (ImageEditView) findViewById(R.id.imaged);
        toolbar = findViewById(R.id.toolbar);
        editContent = findViewById(R.id.editcontent);
        colorBar = (HSLColorBar) findViewById(R.id.bar);
        pathButton = (ImageView) findViewById(R.id.addpath);
        backButton = findViewById(R.id.back);
        textButton = (ImageView) findViewById(R.id.addtext);
        // One fixed cache file is reused, so each save overwrites the previous one.
        tempFile = new File(getExternalCacheDir(), "edittmp.jpg");
        clipView = (ImageClipView) findViewById(R.id.imageClipView);
        clipView.setVisibility(View.GONE);
        findViewById(R.id.activity_main).setBackgroundColor(Color.WHITE);
        imageView = (ImageView) findViewById(R.id.imageView);
        // The bar starts on its first table color, so drawing and text begin in the color the bar
        // shows.
        editView.setColor(colorBar.getColor());
        inputToolBar = (TextInputToolBar) findViewById(R.id.input);
        inputToolBar.setup((FrameLayout) findViewById(R.id.activity_main));
        inputToolBar.getEditText().setTextColor(colorBar.getColor());
        findViewById(R.id.activity_main).setBackgroundColor(Color.BLACK);
        // A decode failure only prints the stack trace, leaving the edit view without an image.
        try {
            Uri uri = getIntent().getParcelableExtra("image");
            Bitmap bitmap = CommonUtils.decodeSampledBitmap(this, uri, 1024);
            editView.setImage(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        colorBar.setColorPickedListener(new HSLColorBar.ColorPickedListener() {
            @Override
            public void onColorPicked(int color) {
                inputToolBar.getEditText().setTextColor(color);
                editView.setColor(color);


            }
        });
        inputToolBar.setTextInputListener(new TextInputToolBar.TextInputListener() {
            @Override
            public void onTextEntered(String text) {
                // Stores the entered text in the edit view's text item and reapplies the current
                // bar color before redrawing.
                editView.getTextItem().text = text;
                editView.setColor(colorBar.getColor());
                editView.invalidate();
            }
        });
        // Both paths hide the crop view and show the editing content again; only onClip replaces
        // the image with the cropped bitmap.
        clipView.setOnImageClipClickListener(new ImageClipView.ImageClipListener() {
            @Override
            public void onCancel() {
                clipView.setVisibility(View.GONE);
                editContent.setVisibility(View.VISIBLE);

            }

            @Override
            public void onClip(Bitmap bitmap) {
                clipView.setVisibility(View.GONE);
                editContent.setVisibility(View.VISIBLE);
                editView.setImage(bitmap);
            }
        });

        editView.setImageEditListener(new ImageEditView.ImageEditListener() {
            @Override
            public void onTouchStateChanged(boolean isTouching) {
                // Hides the color bar, toolbar and back button while a finger is on the image, and
                // restores them on release.
                if (isTouching) {
                    colorBar.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                } else {
                    colorBar.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onTextItemTapped(ImageEditView.TextItem item) {
                // Tapping an existing text item reopens the input with that item's current text.
                input(editView);
            }
        });
        // Tints the path button with the accent color at start, the same tint addPathItem applies.
        pathButton.getDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    View editContent;
    View toolbar;
    private Target stickerTarget;

    /**
     * Gives the crop view the edit view's bitmap at this moment and hides the editor until
     * onCancel or onClip shows it again.
     */
    public void clip(View v) {
        clipView.setVisibility(View.VISIBLE);
        clipView.setBitmap(editView.getBitmap());
        editContent.setVisibility(View.GONE);
    }

    /**
     * Mode 1 goes with a visible undo button; the sticker and text actions use mode 2 and hide it.
     */
    public void addPathItem(View v) {
        findViewById(R.id.undo).setVisibility(View.VISIBLE);
        pathButton.getDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        textButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        editView.setMode(1);
    }

    public void addemoji(View v) {
        findViewById(R.id.undo).setVisibility(View.INVISIBLE);
        pathButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        editView.setMode(2);
        // Request code 6 is the one onActivityResult checks before adding the chosen sticker.
        ExpressionActivity.start(this, 6);
    }

    public void undoPath(View v) {
        editView.undoPath();
    }

    public void input(View v) {
        findViewById(R.id.undo).setVisibility(View.INVISIBLE);
        pathButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        editView.setMode(2);
        inputToolBar.showInput(editView.getTextItem().text);
    }

    public void perview(View v) {
        saveAndReturn();
    }

    private void saveAndReturn() {
        // getBitmap runs on the calling thread when just() is built; only the compression and file
        // write move to the io scheduler, and the result is delivered back on the main thread for
        // setResult and finish.
        Observable.just(editView.getBitmap())
                .observeOn(rx.schedulers.Schedulers.io())
                .map(new Func1<Bitmap, String>() {
                    @Override
                    public String call(Bitmap bitmap) {
                        try {
                            FileOutputStream fos = new FileOutputStream(tempFile, false);
                            // JPEG at quality 85; the stream was opened with append false, so the
                            // file is truncated first.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An empty path signals failure to the subscriber, which then finishes
                            // with RESULT_CANCELED.
                            return "";
                        }
                        return tempFile.getPath();
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String path) {
                        // Only a non-empty path counts as success and is returned under "image".
                        if (!TextUtils.isEmpty(path)) {
                            Intent intent = new Intent();
                            intent.putExtra("image", path);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Intent intent = new Intent();
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6 && resultCode == RESULT_OK) {
            Log.d("imagelog", data.getData().toString());
            // The Target is kept in a field because Picasso holds targets only weakly; without it
            // the callback could be collected before the load finishes.
            Picasso.with(this)
                    .load(data.getData())
                    .into(stickerTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            editView.addImage(bitmap);
                        }

                        // Load failures and placeholders are ignored; only a loaded bitmap is
                        // added to the edit view.
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
        }
    }
}
