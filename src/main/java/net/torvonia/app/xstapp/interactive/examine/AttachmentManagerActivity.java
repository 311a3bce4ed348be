/*
 * Fetches class records from the server, keeps those whose schoolId matches the account, and lists
 * their files, filtered by class through a popup menu. loadAttachments starts the request.
 * parseAttachments fills classNames and filesByClass, stores a combined list under allClassId and
 * selects it. selectClass points currentFiles at one list and refreshes the single
 * AttachmentAdapter. Tapping a row toggles its checked flag when selection mode is on; otherwise
 * it downloads the file behind a progress dialog and opens it on success.
 */
package net.torvonia.app.xstapp.interactive.examine;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.FileDownloader;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.clouddisk.CloudFile;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 类描述：附件管理
 */
public class AttachmentManagerActivity extends CenterTitleActivity {

    private RecyclerView recyclerView;
    private AttachmentAdapter adapter;
    private TextView selectedClassNameView;
    private View classSelectView;
    /**
     * Class id to its title. parseAttachments fills it, and the popup menu reads it when it is
     * first built.
     */
    private ArrayMap<Integer, String> classNames = new ArrayMap<>();
    private List<CloudFile> currentFiles = new ArrayList<>();
    /**
     * Shown for ids that have no entry; no code adds to it.
     */
    private final List<CloudFile> emptyFiles = new ArrayList<>();//避免重复实例化
    /**
     * Class id to its files, plus one extra key, allClassId, that holds the files of all kept
     * classes together.
     */
    private ArrayMap<Integer, List<CloudFile>> filesByClass = new ArrayMap<>();
    /**
     * Key of the combined list: 1 plus the sum of every kept class id.
     */
    private int allClassId;
    private ImageView arrowView;
    /**
     * Built on the first selector tap and reused afterwards.
     */
    private PopupMenu classMenu;

    /**
     * Copies the objects in order into a JSONArray and starts the activity with it.
     */
    public static void startWithJsonList(Activity activity, List<JSONObject> list) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            jsonArray.put(list.get(i));
        }
        launch(activity, jsonArray);
    }

    /**
     * Concatenating with "" stores the array's JSON text under the "classArray" extra.
     */
    public static void launch(Activity activity, JSONArray jsonArray) {
        Intent intent = new Intent(activity, AttachmentManagerActivity.class);
        intent.putExtra("classArray", jsonArray + "");
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_manager);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("附件管理");
        selectedClassNameView = (TextView) findViewById(R.id.selectedClassName);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        classSelectView = findViewById(R.id.classSelect);
        arrowView = (ImageView) findViewById(R.id.arrow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // true draws the downward arrow, which stays while the class menu is closed.
        setArrowExpanded(true);
        loadAttachments();
    }

    /**
     * Creates and attaches the adapter on the first call. Later calls only notify it, since the
     * adapter reads currentFiles directly.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new AttachmentAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * mutate gives this view its own drawable state, so the accent tint does not spread to other
     * views using the same resource.
     */
    private void setArrowExpanded(boolean expanded) {
        if (expanded) {
            arrowView.setImageResource(R.drawable.ic_arrow_gray_bottom);
        } else {
            arrowView.setImageResource(R.drawable.ic_arrow_gray_top);
        }
        Drawable drawable = arrowView.getDrawable();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Asks for records with month "3" and makes the class selector unclickable. The callback's
     * onStart makes it clickable again and closes the loading dialog. Parsing runs only in
     * onSuccess.
     */
    private void loadAttachments() {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("month", "3");
        final Dialog loadingDialog = CommonUtils.showLoading(this);
        classSelectView.setClickable(false);

        XSTApp.instance.getRequestManager().queryRecords(params, new ApiClient.ToastCallback<JSONObject>(XSTApp.instance) {
            @Override
            public void onSuccess(JSONObject data) {
                JSONArray jsonArray = data.optJSONArray("data");
                parseAttachments(jsonArray);
            }

            @Override
            public void onResult(boolean success, String what, JSONObject data, int code) {
                super.onResult(success, what, data, code);
            }

            @Override
            public void onStart() {
                classSelectView.setClickable(true);
                super.onStart();
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Example: kept classes with ids 3 and 5 give allClassId 1 + 3 + 5 = 9, so filesByClass holds
     * keys 3, 5 and 9, and 9 maps to both classes' files in array order. Entries whose schoolId
     * differs from the account are skipped and add nothing.
     */
    private void parseAttachments(JSONArray array) {
        allClassId = 1;
        List<CloudFile> cacheList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject classItemJson = array.optJSONObject(i);
            if (!classItemJson.optString("schoolId", "").equals(XSTApp.instance.account))
                continue;
            int classId = classItemJson.optInt("id");
            classNames.put(classId, classItemJson.optString("title"));
            // The anonymous TypeToken subclass keeps the List<CloudFile> element type, which
            // erasure would otherwise drop, so Gson builds CloudFile objects.
            Type fileListType = new TypeToken<List<CloudFile>>() {
            }.getType();
            List<CloudFile> cloudFiles = new Gson().fromJson(classItemJson.optString("fileList"), fileListType);
            allClassId += classId;
            filesByClass.put(classId, cloudFiles);
            cacheList.addAll(cloudFiles);
        }
        Timber.i("parseData allClassId:%s", allClassId);
        // Stored after the loop, so its key already includes every kept id.
        filesByClass.put(allClassId, cacheList);
        refreshAdapter();
        // The combined list is the first one shown.
        selectClass(allClassId);
    }

    /**
     * Builds the menu on first use, shows it and points the arrow up. The dismiss listener points
     * it down again.
     */
    public void onClassSelectBtnClick(View view) {
        showClassMenu(view);
        classMenu.show();
        setArrowExpanded(false);
    }

    /**
     * Class entries get order 2 and "全部" gets order 1, so the combined entry sorts above every
     * class whatever the insertion order.
     */
    private void showClassMenu(View view) {
        if (classMenu != null) return;
        classMenu = new PopupMenu(this, view);
        Menu menu = classMenu.getMenu();
        for (int i : classNames.keySet()) {
            menu.add(0, i, 2, classNames.get(i));
        }
        menu.add(0, allClassId, 1, "全部");
        classMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                setArrowExpanded(true);
            }
        });
        classMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Copies the chosen entry's title into the selector label before switching lists.
                selectedClassNameView.setText(item.getTitle());
                selectClass(item.getItemId());
                return false;
            }
        });
    }

    /**
     * An unknown id shows the shared empty list. refreshAdapter also creates the adapter when no
     * list has been parsed, as after a failed request, whose result still enables the selector.
     */
    private void selectClass(int classId) {
        currentFiles = filesByClass.get(classId);
        if (currentFiles == null) {
            currentFiles = emptyFiles;
        }
        refreshAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Choose turns selection mode on and delete turns it off. invalidateOptionsMenu asks the
     * activity to rebuild its options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_choose:
                adapter.setSelectable(true);
                invalidateOptionsMenu();
                break;
            case R.id.action_delete:
                adapter.setSelectable(false);
                invalidateOptionsMenu();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads currentFiles on every call, so replacing that field and notifying is enough to switch
     * classes.
     */
    private class AttachmentAdapter extends RecyclerView.Adapter {

        private boolean selectable = false;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            bindItem((AttachmentViewHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            return currentFiles.size();
        }

        /**
         * XOR is true only when the two values differ, so all rows rebind to show or hide their
         * checkboxes only on a real change.
         */
        public void setSelectable(boolean newSelectable) {
            if (selectable ^ newSelectable) {
                selectable = newSelectable;
                notifyDataSetChanged();
            }
        }

        public AttachmentViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachment, parent, false);
            return new AttachmentViewHolder(view);
        }

        /**
         * Tags the row with its CloudFile, so the holder's click handler acts on the file bound
         * now rather than the one bound when the holder was created. The checkbox mirrors
         * isChecked only in selection mode.
         */
        public void bindItem(AttachmentViewHolder holder, int position) {
            final CloudFile item = currentFiles.get(position);
            holder.itemView.setTag(item);
            holder.nameView.setText(item.fileName);
            holder.itemView.setOnClickListener(holder);
            if (selectable) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(item.isChecked);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            // fileType is a string. A non-numeric value is printed, and the icon keeps whatever
            // image the view already had.
            try {
                holder.iconView.setImageResource(FileHelper.getTypeIconRes(Integer.valueOf(item.fileType)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One holder per row view; it also serves as that row's click listener.
     */
    class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;

        public AttachmentViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.file_icon);
            nameView = (TextView) itemView.findViewById(R.id.file_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            // The checkbox does not take clicks itself, so taps reach the row and go through
            // onClick below.
            checkBox.setClickable(false);
        }

        @Override
        public void onClick(View v) {
            final Object tag = v.getTag();
            if (tag instanceof CloudFile) {
                final CloudFile cloudFile = (CloudFile) tag;
                // Flips the flag on the CloudFile itself, so the state survives rebinding and any
                // list switch that reuses the same objects.
                if (adapter.selectable) {
                    cloudFile.isChecked = !cloudFile.isChecked;
                    checkBox.setChecked(cloudFile.isChecked);
                } else {
                    downloadAndOpen(cloudFile);
                }
            }
        }
    }

    /**
     * Builds the progress dialog first, so the listener can update and close it, then asks the
     * downloader for a task.
     */
    private void downloadAndOpen(CloudFile cloudFile) {
        final XSTFile xstFile = XSTFile.findAndCreateByJson(cloudFile.getJSONObject());
        AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);
        builder.setTitle("更新中");
        View view = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbar);
        final TextView waitText = (TextView) view.findViewById(R.id.txt_wait);
        builder.setView(view);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final Dialog progressDialog = builder.create();
        // Only the cancel button closes the dialog. Closing it does not stop the download, whose
        // listener later opens the file or shows an error.
        progressDialog.setCanceledOnTouchOutside(false);

        boolean newTaskCreated = FileDownloader.getInstance().download(xstFile, new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(XSTFile file, long downloadedTotal, long toBeDownload) {
                // Example: 512 of 2048 bytes gives 0.25, so the bar moves to 25 and the text reads
                // 已下载25%. The percent sign is appended after formatting so String.format does not
                // read it as a specifier.
                final double percent = (double) downloadedTotal / toBeDownload;
                int percentInt = (int) (percent * 100);
                progressBar.setProgress(percentInt);
                waitText.setText(String.format(Locale.getDefault(), "已下载%s", percentInt) + "%");
            }

            @Override
            public void onComplete(boolean success, @NonNull XSTFile file, @Nullable Exception exception) {
                progressDialog.dismiss();
                if (success) {
                    // Opens the XSTFile built at the start of the method.
                    XSTApp.instance.getNotifier().openFile(xstFile, AttachmentManagerActivity.this);
                } else {
                    Toast.makeText(AttachmentManagerActivity.this, exception == null ? "下载失败" : exception.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A file already downloading shows only a toast, as its listener is dropped. A new task
        // shows the progress dialog, and the listener dismisses it when the download completes.
        if (!newTaskCreated) {
            Toast.makeText(this, "正在下载中", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.show();
        }
    }
}
