/*
 * Lists saved scanned documents and drives the scan flow. The scan button opens the
 * rectangle-detection scanner on a fresh timestamped file, its result goes to ScanPreviewActivity,
 * and an accepted preview is stored as an XSTScanDoc and inserted at the top of the list. The
 * activity and its inner ScanAdapter share the scanDocs list, which is loaded from
 * XSTScanDoc.findAll and reloaded from the store after each delete. Row taps come back to this
 * activity, to forward a document to a contact or view it full screen, and the long-press menu
 * deletes a document or copies it to the public Pictures folder on a background thread.
 */
package net.torvonia.app.xstapp.activity.scandoc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.github.cydevo.rectangledetection.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTScanDoc;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.FileHashUtils;
import net.torvonia.app.xstapp.utils.ImageUtils;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

public class ScanListActivity extends CenterTitleActivity implements View.OnClickListener, View.OnCreateContextMenuListener {

    /**
     * Backing list shared with ScanAdapter; it is assigned only in onCreate, and the delete
     * handler refills this same instance rather than replacing it, so the adapter keeps reading
     * current data.
     */
    private List<XSTScanDoc> scanDocs;

    ScanAdapter adapter;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ScanListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Distinct request codes that onActivityResult uses to tell the scanner's result from the
     * preview's.
     */
    final int requestScan = 1023;
    final int requestPreview = 1024;

    private RecyclerView recyclerView;
    private View scanButton;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_list);
        setupToolbar();
        setToolbarTitle("文档扫描");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // findAll may yield null; substituting an empty list lets the later add, clear and size
        // calls run without null checks.
        scanDocs = XSTScanDoc.findAll();
        if (scanDocs == null) {
            scanDocs = new ArrayList<>();
        }
        refreshVisibility();
        adapter = new ScanAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the empty-state view instead of the list whenever there are no documents; it is called
     * after every change to scanDocs.
     */
    private void refreshVisibility() {
        if (scanDocs == null || scanDocs.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        scanButton = findViewById(R.id.startScan);
        emptyView = findViewById(R.id.no_scan_doc);
        scanButton.setOnClickListener(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onClick(View v) {
        // The scan button is matched by identity, while row views are matched by id and carry
        // their document in the tag set by onBindViewHolder; a tag of any other type is ignored.
        if (v == scanButton) {
            startScan();
        } else if (v.getId() == R.id.translate) {
            Object object = v.getTag();
            if (object instanceof XSTScanDoc) {
                XSTScanDoc doc = (XSTScanDoc) object;
                // Hands the scanned image to contact selection as an image message for the current
                // account.
                Intent intent = new Intent(this, ContactSelectMainActivity.class);
                intent.putExtra("filepath", doc.filePath);
                intent.putExtra("msgtype", XSTMessage.TYPE_IMAGE);
                intent.putExtra("schoolid", XSTApp.instance.account);
                startActivity(intent);
                ActionTracker.getInstance().track(ActionTracker.ActionType.文档扫描_转发);
            }
        } else if (v.getId() == R.id.itemView) {
            Object object = v.getTag();
            if (object instanceof XSTScanDoc) {
                XSTScanDoc doc = (XSTScanDoc) object;
                ImageViewActivity.start(this, doc.filePath, new Point(doc.width, doc.height));
            }
        }
    }

    private void startScan() {
        // Scanner output goes to a timestamped file at the notifier's file path; the parent
        // directories and an empty file are created first, and an IOException is only logged, so
        // the scanner starts either way.
        String path = XSTApp.instance.getNotifier().getFilePath("学事通扫描" + System.currentTimeMillis());
        File file = new File(path);

        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        MainActivity.start(this, path, requestScan);
        ActionTracker.getInstance().track(ActionTracker.ActionType.点击文档扫描);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Object tag = v.getTag();
        if (tag instanceof XSTScanDoc) {
            // Final local so the anonymous menu listeners below can capture it.
            final XSTScanDoc doc = (XSTScanDoc) tag;
            menu.add(0, 1, 0, "删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Removes the stored record and the image file, then reloads everything from
                    // the store into the same list instance rather than removing one entry, so
                    // list and store stay equal.
                    doc.delete();
                    new File(doc.filePath).delete();
                    List<XSTScanDoc> tempList = XSTScanDoc.findAll();
                    scanDocs.clear();
                    if (tempList != null) {
                        scanDocs.addAll(tempList);
                    }
                    refreshVisibility();
                    adapter.notifyDataSetChanged();
                    return true;
                }
            });
            menu.add(0, 2, 0, "保存到系统相册").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    saveToAlbum(doc);
                    return true;
                }
            });
        }
    }

    private void saveToAlbum(XSTScanDoc doc) {
        // observeOn(io) placed before map makes copyToPictures run on an IO thread, and the second
        // observeOn brings the result back to the main thread for the toast; an empty string from
        // the copy counts as failure.
        Observable.just(doc).observeOn(rx.schedulers.Schedulers.io()).map(new Func1<XSTScanDoc, String>() {
            @Override
            public String call(XSTScanDoc doc) {
                return copyToPictures(doc);
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onNext(String path) {
                if (!TextUtils.isEmpty(path)) {
                    Toast.makeText(ScanListActivity.this, "已保存到:" + path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ScanListActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCompleted() {
            }

            // A Throwable delivered here shows the failure toast.
            @Override
            public void onError(Throwable e) {
                Toast.makeText(ScanListActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private String copyToPictures(XSTScanDoc doc) {
        // The copy keeps the document's file name in the public Pictures directory; if a file of
        // that name already exists, its path is returned without copying again.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + doc.fileName;
        File file = new File(filePath);
        if (file.exists()) {
            return filePath;
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fis = new FileInputStream(doc.filePath);
            fos = new FileOutputStream(file);
            // Copies in 1 KB chunks until read returns -1 at end of file, writing only the len
            // bytes actually read each time.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                fos.flush();
            }
            FileHashUtils.insertImage(filePath, "学事通文档扫描");
            return filePath;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException, since the try block returns on success; the partial
        // copy is removed and the empty string signals failure to saveToAlbum.
        file.delete();
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanner result: the detected image path goes on to the preview screen together with the
        // scanner's cache path, and a missing path shows a not-found toast instead.
        if (requestCode == requestScan && resultCode == RESULT_OK) {
            String imagePath = data.getStringExtra("imagepath");
            String temp = data.getStringExtra("cacheImagePath");
            if (!TextUtils.isEmpty(imagePath)) {
                ScanPreviewActivity.startForResult(this, imagePath, temp, requestPreview);
            } else {
                Toast.makeText(this, "未找到文件", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == requestPreview) {
            if (resultCode == RESULT_OK) {
                String outImagePath = data.getStringExtra("outimagepath");
                // A zero width or height from getImageSize is treated as no document detected, and
                // nothing is saved.
                int[] size = ImageUtils.getImageSize(outImagePath);
                if (size[0] == 0 || size[1] == 0) {
                    Toast.makeText(this, "未检测到文档", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dimensions come from the output image, not from the scanner; both branches below
                // put the document at index 0, the newest-first position that scrollTo(0) then
                // shows.
                XSTScanDoc doc = XSTScanDoc.findAndCreateDoc(outImagePath, null);
                if (doc != null) {
                    doc.width = size[0];
                    doc.height = size[1];
                    doc.save();
                    if (scanDocs.size() == 0) {
                        scanDocs.add(doc);
                    } else {
                        scanDocs.add(0, doc);
                    }
                    refreshVisibility();
                    adapter.notifyDataSetChanged();
                    adapter.scrollTo(0);
                    ActionTracker.getInstance().track(ActionTracker.ActionType.文档_扫描完成);
                }
            } else {
                // Any non-OK preview result reopens the scanner for another attempt.
                startScan();
            }
        }
    }

    class ScanAdapter extends RecyclerView.Adapter<ScanViewHolder> {
        /**
         * Row timestamps are shown to minute precision in year-month-day order.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        Context context;
        RecyclerView.LayoutManager layoutManager;

        public ScanAdapter(Context context) {
            this.context = context;
        }

        /**
         * Relies on layoutManager, which exists only after the adapter is attached to a
         * RecyclerView, so this must be called only after setAdapter in onCreate.
         */
        void scrollTo(int position) {
            layoutManager.scrollToPosition(position);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // The adapter installs its own vertical LinearLayoutManager on attach and keeps it for
            // scrollTo.
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
        }

        public ScanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_sladapter, parent, false);
            ScanViewHolder holder = new ScanViewHolder(view);

            return holder;
        }

        public void onBindViewHolder(ScanViewHolder holder, int position) {
            XSTScanDoc doc = scanDocs.get(position);
            // The same document is tagged on the button, thumbnail and row so the shared click and
            // context-menu handlers can recover it.
            holder.translateButton.setTag(doc);
            holder.thumbnail.setTag(doc);
            holder.itemView.setTag(doc);
            holder.timeText.setText(dateFormat.format(new Date(doc.createTime)));
            int w = doc.width;
            int h = doc.height;
            // shrink the thumbnail until it stays within 400 * 960 pixels
            while (w * h > 400 * 960) {
                // Each pass scales both sides by 0.8 and truncates to int; for a 2000 x 3000 scan
                // the loop runs seven times and ends at 419 x 628 (263,132 pixels), under the
                // 384,000 limit.
                w *= 0.8;
                h *= 0.8;
            }
            Picasso.with(context).load("file://" + doc.filePath).resize(w, h).into(holder.thumbnail);
            holder.nameText.setText(doc.fileName);
            holder.sizeText.setText(CommonUtils.formatBytes(doc.fileSize));
        }

        public int getItemCount() {
            // Treats a null list as empty.
            return scanDocs == null ? 0 : scanDocs.size();
        }
    }

    class ScanViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;

        TextView sizeText;

        TextView timeText;

        ImageView thumbnail;

        TextView translateButton;

        /**
         * Every row routes its long-press menu, forward taps and row taps to the activity, which
         * tells them apart by view and tag.
         */
        ScanViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.scanedName);
            translateButton = (TextView) itemView.findViewById(R.id.translate);
            timeText = (TextView) itemView.findViewById(R.id.scanTime);
            sizeText = (TextView) itemView.findViewById(R.id.scanSize);
            thumbnail = (ImageView) itemView.findViewById(R.id.imgScan);
            itemView.setOnCreateContextMenuListener(ScanListActivity.this);
            translateButton.setOnClickListener(ScanListActivity.this);
            itemView.setOnClickListener(ScanListActivity.this);
        }
    }

}
