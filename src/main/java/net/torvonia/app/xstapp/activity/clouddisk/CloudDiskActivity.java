/*
 * Browses the signed-in user's cloud disk one folder at a time and, when started for a result,
 * lets the user tick files across folders. folderPath is the navigation stack: clicking a folder
 * pushes it, Back pops it, and each change calls loadFolder. The response then goes through
 * showDisk, which rebuilds items, the path label and the empty view. Ticked files live in
 * selected, keyed by guid, and are returned as a JSON array under result code 2. In browse mode,
 * long press offers move or delete, and the menu offers a new folder; every successful change
 * reloads the current folder.
 */
package net.torvonia.app.xstapp.activity.clouddisk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.FileDownloader;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.clouddisk.CloudDisk;
import net.torvonia.app.xstapp.model.clouddisk.CloudFile;
import net.torvonia.app.xstapp.model.clouddisk.CloudFolder;
import net.torvonia.app.xstapp.model.clouddisk.CloudIterm;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 我的云盘：逐级浏览文件夹，点文件下载并打开，长按移动或删除，可新建文件夹。
 * 选择模式下点文件勾选，完成时以结果码 2 返回 "select_clouddisk_file"（所选文件的 JSON 数组）。
 * 云盘按登录用户取，schoolId 不影响内容。
 */
public class CloudDiskActivity extends CenterTitleActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Result code sent with the selection; it is not RESULT_OK (-1), so callers must check for 2.
     */
    public static final int RESULT_SELECT = 2;

    /**
     * Set from the "select" extra; it switches the title, the menu, the check marks, what a file
     * click does, and whether long press is active.
     */
    private boolean selectMode;
    /**
     * Ticked files by guid in insertion order, so the returned array lists the preselected files
     * first and then files in the order they were ticked.
     */
    private final Map<String, CloudFile> selected = new LinkedHashMap<>();
    /**
     * The last entry is the folder being shown; it changes before the load for the new level has
     * finished.
     */
    private final List<CloudFolder> folderPath = new ArrayList<>(); // 当前所在的各级文件夹，空为根目录
    /**
     * Every folder seen in any listing while the screen is open, keyed by id; it is never cleared
     * and it supplies the move targets. A folder seen again keeps its first position but takes the
     * newer object.
     */
    private final Map<String, CloudFolder> knownFolders = new LinkedHashMap<>();
    /**
     * Rows shown by the list; showDisk clears and refills them on each load.
     */
    private final List<CloudIterm> items = new ArrayList<>();
    private ItemAdapter adapter;
    private TextView pathText;
    private View emptyView;

    /**
     * Browse mode: no select extra, so long press and the new-folder menu are active.
     */
    public static void start(Activity activity, String schoolId) {
        Intent intent = new Intent(activity, CloudDiskActivity.class);
        intent.putExtra("schoolid", schoolId);
        activity.startActivity(intent);
    }

    /**
     * 选择文件；selectedGuids 为已选文件，原样带回（除非取消勾选）
     */
    public static void start(Activity activity, String schoolId, ArrayList<String> selectedGuids, int requestCode) {
        Intent intent = new Intent(activity, CloudDiskActivity.class);
        intent.putExtra("schoolid", schoolId);
        intent.putExtra("select", true);
        intent.putStringArrayListExtra("selected", selectedGuids);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clouddisk);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        selectMode = getIntent().getBooleanExtra("select", false);
        setToolbarTitle(selectMode ? "选择云盘文件" : "我的云盘");

        // 已选文件在本地都有记录（rawJson 即云盘返回的 JSON），不在当前目录也能带回
        ArrayList<String> guids = getIntent().getStringArrayListExtra("selected");
        // Null in browse mode, where no selected list is passed.
        if (guids != null) {
            for (String guid : guids) {
                XSTFile file = XSTFile.findFile(guid);
                // A guid with no local record or an empty rawJson is dropped, so it is missing
                // from the returned array unless it is ticked again.
                if (file == null || TextUtils.isEmpty(file.rawJson)) {
                    continue;
                }
                try {
                    selected.put(guid, new CloudFile(new JSONObject(file.rawJson)));
                } catch (JSONException e) {
                    Timber.e(e, "selected file %s", guid);
                }
            }
        }

        pathText = (TextView) findViewById(R.id.clouddisk_path);
        emptyView = findViewById(R.id.clouddisk_empty);
        ListView listView = (ListView) findViewById(R.id.clouddisk_list);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Long press is not wired in select mode, so move and delete are unavailable there.
        if (!selectMode) {
            listView.setOnItemLongClickListener(this);
        }
        // The first load is the root, because folderPath starts empty.
        loadFolder();
    }

    private String currentFolderId() {
        // The string 0 is used for the root: as folderID when listing, as pid for a new folder,
        // and as the first move target.
        return folderPath.isEmpty() ? "0" : folderPath.get(folderPath.size() - 1).id;
    }

    /**
     * 根目录取整个云盘（只显示根目录下的），子文件夹取该目录的内容
     */
    private void loadFolder() {
        // Captured now, so showDisk handles the response by the level that was requested.
        final boolean root = folderPath.isEmpty();
        final Dialog loading = CommonUtils.showLoading(this);
        ApiClient.ToastCallback<JSONObject> callback = new ApiClient.ToastCallback<JSONObject>(this) {
            @Override
            public void onStart() {
                loading.dismiss();
            }

            @Override
            public void onSuccess(JSONObject json) {
                // A missing data object still reaches showDisk, which then shows an empty list.
                showDisk(json.optJSONObject("data"), root);
            }
        };
        // The root and a subfolder use different requests, and showDisk also builds their rows
        // differently.
        if (root) {
            XSTApp.instance.getRequestManager().fetchListData(callback);
        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("folderID", currentFolderId());
            XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.getMyPanDirUrl, params, callback);
        }
    }

    @SuppressWarnings("unchecked")
    private void showDisk(@Nullable JSONObject data, boolean root) {
        CloudDisk disk = new CloudDisk();
        disk.fileList = new ArrayList<>();
        disk.folderList = new ArrayList<>();
        // A null data object or a missing array gives zero loop runs, so the list becomes empty
        // rather than failing.
        JSONArray files = data == null ? null : data.optJSONArray("fileList");
        JSONArray folders = data == null ? null : data.optJSONArray("folderList");
        for (int i = 0; files != null && i < files.length(); i++) {
            disk.fileList.add(new CloudFile(files.optJSONObject(i)));
        }
        for (int i = 0; folders != null && i < folders.length(); i++) {
            CloudFolder folder = new CloudFolder(folders.optJSONObject(i));
            disk.folderList.add(folder);
            // Each listed folder is recorded so it can later be offered as a move target, even
            // after leaving this level.
            knownFolders.put(folder.id, folder);
        }
        items.clear();
        if (root) {
            // Unchecked cast: the result of getChildItemList is treated as CloudIterm rows.
            items.addAll((List<CloudIterm>) disk.getChildItemList());
        } else {
            // Subfolder rows come from cloudItermList after setupCloudIterm is called on the
            // freshly built disk.
            disk.setupCloudIterm();
            items.addAll(disk.cloudItermList);
        }
        // With folderPath [A, B] the label reads 我的云盘 / A / B; at the root it is just 我的云盘.
        StringBuilder path = new StringBuilder("我的云盘");
        for (CloudFolder folder : folderPath) {
            path.append(" / ").append(folder.folderName);
        }
        pathText.setText(path);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CloudIterm item = items.get(position);
        if (item instanceof CloudFolder) {
            // The folder is pushed before its contents load, and Back pops it again.
            folderPath.add((CloudFolder) item);
            loadFolder();
            return;
        }
        CloudFile file = (CloudFile) item;
        if (selectMode) {
            // remove returns null only when the guid was not ticked, so one click adds the file
            // and the next click removes it.
            if (selected.remove(file.guid) == null) {
                selected.put(file.guid, file);
            }
            adapter.notifyDataSetChanged();
        } else {
            openFile(file);
        }
    }

    /**
     * 已下载的直接打开，否则下载完再打开
     */
    private void openFile(CloudFile cloudFile) {
        // Finds or creates the local record from the cloud file's JSON; a file that has already
        // been downloaded opens without a new download.
        XSTFile file = XSTFile.findAndCreateByJson(cloudFile.getJSONObject());
        if (file.state == XSTFile.STATE_DLSUCCESSL) {
            XSTApp.instance.getNotifier().openFile(file, this);
            return;
        }
        final Dialog dialog = CommonUtils.showLoadingWithText(this, "下载中...");
        // download returns false when it does not start; in that case the dialog closes and a
        // downloading toast is shown instead.
        boolean started = FileDownloader.getInstance().download(file, new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(XSTFile file, long progress, long fileSize) {

            }

            @Override
            public void onComplete(boolean succeed, @NonNull XSTFile file, @Nullable Exception error) {
                dialog.dismiss();
                if (succeed) {
                    XSTApp.instance.getNotifier().openFile(file, CloudDiskActivity.this);
                } else {
                    Toast.makeText(CloudDiskActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (!started) {
            dialog.dismiss();
            Toast.makeText(this, "正在下载", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final CloudIterm item = items.get(position);
        final boolean isFile = item instanceof CloudFile;
        // For a file, index 0 moves and index 1 deletes. A folder has only delete at index 0,
        // which the isFile check sends to confirmDelete.
        String[] actions = isFile ? new String[]{"移动到...", "删除"} : new String[]{"删除"};
        CommonUtils.createAlertBuilder(this).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isFile && which == 0) {
                    chooseMoveTarget((CloudFile) item);
                } else {
                    confirmDelete(item);
                }
            }
        }).show();
        // Returning true consumes the long press, so the normal click does not also run.
        return true;
    }

    private void chooseMoveTarget(final CloudFile file) {
        // ids and names are parallel lists: index 0 is the root 0, followed by every known folder
        // in first-seen order, so which picks both the label and the id.
        final List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        ids.add("0");
        names.add("我的云盘");
        for (CloudFolder folder : knownFolders.values()) {
            ids.add(folder.id);
            names.add(folder.folderName);
        }
        CommonUtils.createAlertBuilder(this).setTitle("移动到").setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("fileGuid", file.guid);
                params.put("ownnerID", XSTApp.instance.currentAccount);
                params.put("ownnerType", "1");
                params.put("folderID", ids.get(which));
                // All values are sent as strings, with the current account as the owner.
                params.put("isMove", "true");
                // On success the current folder is loaded again.
                XSTApp.instance.getRequestManager().submitMapD(params, reloadCallback("已移动"));
            }
        }).show();
    }

    private void confirmDelete(final CloudIterm item) {
        CommonUtils.showConfirm(this, "确定删除吗?", null, null, new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                HashMap<String, Object> params = new HashMap<>();
                // Files are deleted by guid and folders by id, both through the same URL.
                if (item instanceof CloudFile) {
                    params.put("guid", ((CloudFile) item).guid);
                } else {
                    params.put("id", ((CloudFolder) item).id);
                }
                XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.deleteFileUrl, params, reloadCallback("已删除"));
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }
        });
    }

    private void createFolder() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_input, null, false);
        final EditText input = (EditText) view.findViewById(R.id.input);
        input.setHint("文件夹名称");
        AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);
        builder.setTitle("新建文件夹").setView(view).setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The builder's button closes the dialog either way, so blank input only shows the
                // toast and nothing is sent.
                if (CommonUtils.isBlank(input.getText().toString())) {
                    Toast.makeText(CloudDiskActivity.this, "不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                HashMap<String, Object> params = new HashMap<>();
                params.put("folderName", input.getText().toString().trim());
                // The new folder goes under the folder being shown, or under the root when
                // folderPath is empty.
                params.put("pid", currentFolderId());
                XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.postFileToUrl, params, reloadCallback("已新建"));
            }
        });
        builder.show();
    }

    private ApiClient.ToastCallback<JSONObject> reloadCallback(final String doneText) {
        // Shared by move, delete and new folder: it shows the given text and then reloads the
        // level currently shown; the request itself opens no loading dialog.
        return new ApiClient.ToastCallback<JSONObject>(this) {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(CloudDiskActivity.this, doneText, Toast.LENGTH_SHORT).show();
                loadFolder();
            }
        };
    }

    private void finishWithSelection() {
        // Built from selected in insertion order, including files from other folders; with nothing
        // ticked the extra is [].
        JSONArray array = new JSONArray();
        for (CloudFile file : selected.values()) {
            array.put(file.getJSONObject());
        }
        Intent data = new Intent();
        data.putExtra("select_clouddisk_file", array.toString());
        setResult(RESULT_SELECT, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(selectMode ? R.menu.menu_cs : R.menu.menu_create, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_done) {
            finishWithSelection();
            return true;
        }
        if (item.getItemId() == R.id.action_create) {
            createFolder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 在子文件夹里返回上一级
     */
    @Override
    public void onBackPressed() {
        // At the root, Back leaves the screen as usual; in select mode that returns no selection.
        if (folderPath.isEmpty()) {
            super.onBackPressed();
            return;
        }
        // Otherwise Back pops one level and reloads its parent, for example from A / B back to A.
        folderPath.remove(folderPath.size() - 1);
        loadFolder();
    }

    /**
     * Draws rows straight from the activity's items and selected, so notifyDataSetChanged after
     * changing either one refreshes the list.
     */
    class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clouddisk, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.clouddisk_icon);
            TextView name = (TextView) convertView.findViewById(R.id.clouddisk_name);
            TextView info = (TextView) convertView.findViewById(R.id.clouddisk_info);
            ImageView check = (ImageView) convertView.findViewById(R.id.clouddisk_check);
            CloudIterm item = items.get(position);
            if (item instanceof CloudFolder) {
                CloudFolder folder = (CloudFolder) item;
                icon.setImageResource(R.drawable.clouddisk_folder);
                name.setText(folder.folderName);
                // Folder rows show only a relative creation time and never a check mark.
                info.setText(CommonUtils.formatRelativeDateTime(CommonUtils.parseDate(folder.createTime).getTime()));
                check.setVisibility(View.GONE);
            } else {
                CloudFile file = (CloudFile) item;
                icon.setImageResource(FileHelper.getFileIconRes(file.fileName));
                name.setText(file.fileName);
                // fileSize 以 KB 计
                long bytes = TextUtils.isEmpty(file.fileSize) ? 0 : (long) (Double.parseDouble(file.fileSize) * 1024);
                info.setText(CommonUtils.formatFileSize(bytes) + "  "
                        + CommonUtils.formatRelativeDateTime(CommonUtils.parseDate(file.createTime).getTime()));
                // The check mark shows only in select mode and reflects whether the guid is in
                // selected.
                check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
                check.setImageResource(selected.containsKey(file.guid) ? R.drawable.cloudfile_checked : R.drawable.cloudfile_unchecked);
            }
            return convertView;
        }
    }
}
