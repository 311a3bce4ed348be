/*
 * Shows one attachment row and redraws it from the XSTFile it holds whenever setup or setMode is
 * called. refresh derives every widget's visibility and text from the display mode and the file's
 * download state. Taps are sent to the listener, split by whether the action label or the rest of
 * the row was hit. The page calls refresh again as download progress changes.
 */
package net.torvonia.app.xstapp.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.utils.CommonUtils;

/**
 * 附件条目：图标、文件名、大小。
 * Detail 显示下载状态和进度，点条目和右侧按钮（下载/打开）分别回调 onFileClick、onActionClick；
 * Edit 右侧是删除按钮（onActionClick）；Display 只显示。
 */
public class FileItemView extends LinearLayout implements View.OnClickListener {

    public enum DisplayMode {
        Detail, Edit, Display
    }

    public interface FileItemListener {
        void onFileClick(FileItemView view);

        void onActionClick(FileItemView view);
    }

    public XSTFile file;
    /**
     * Starts in Display, so a view with no mode set shows no action and ignores clicks.
     */
    private DisplayMode mode = DisplayMode.Display;
    private FileItemListener listener;
    private ImageView iconView;
    private TextView nameText;
    private TextView sizeText;
    private TextView stateText;
    private TextView actionText;
    private ProgressBar progressBar;

    public FileItemView(Context context) {
        super(context);
        inflate(context, R.layout.view_file_item, this);
        iconView = (ImageView) findViewById(R.id.file_icon);
        nameText = (TextView) findViewById(R.id.file_name);
        sizeText = (TextView) findViewById(R.id.file_size);
        stateText = (TextView) findViewById(R.id.file_state);
        actionText = (TextView) findViewById(R.id.file_action);
        progressBar = (ProgressBar) findViewById(R.id.file_pb);
        setOnClickListener(this);
        actionText.setOnClickListener(this);
    }

    public void setup(XSTFile file) {
        this.file = file;
        refresh();
    }

    /**
     * 通知和消息里的附件只存文件 id；本地没有记录时建一条，之后可以照常下载
     */
    public void setup(String fileId) {
        XSTFile f = XSTFile.findFile(fileId);
        // An existing local record is preferred; otherwise one is created from the id alone, so
        // the row can still be drawn and downloaded.
        setup(f != null ? f : XSTFile.findAndCreateByFileId(fileId));
    }

    public void setMode(DisplayMode mode) {
        this.mode = mode;
        refresh();
    }

    public void setListener(FileItemListener listener) {
        this.listener = listener;
    }

    /**
     * 按文件的当前状态重画（下载进度由页面的下载监听触发）
     */
    public void refresh() {
        // Until setup has given a file there is nothing to draw, so the widgets keep their layout
        // defaults.
        if (file == null) {
            return;
        }
        iconView.setImageResource(FileHelper.getFileIconRes(file.fileName));
        nameText.setText(file.displayName != null ? file.displayName : file.fileName);
        sizeText.setText(CommonUtils.formatFileSize(file.fileSize));
        // Progress is hidden and the state and action visibility are reset on every call, so a
        // reused row does not keep the look of an earlier state or mode.
        progressBar.setVisibility(View.GONE);
        stateText.setVisibility(mode == DisplayMode.Detail ? View.VISIBLE : View.GONE);
        actionText.setVisibility(mode == DisplayMode.Display ? View.GONE : View.VISIBLE);
        if (mode == DisplayMode.Edit) {
            actionText.setText(R.string.view_file_item_delete);
        } else if (mode == DisplayMode.Detail) {
            // The action reads open only after a successful download; failed, pending and unknown
            // states all offer download.
            actionText.setText(file.state == XSTFile.STATE_DLSUCCESSL ? R.string.view_file_item_open : R.string.view_file_item_download);
            // While downloading, the action is hidden so it cannot be pressed. The bar uses
            // fileSize as its maximum and fileProgress as its value, both in the same unit; for
            // example, 512 of 2048 fills a quarter.
            if (file.state == XSTFile.STATE_DOWNLOADING) {
                stateText.setText("下载中");
                actionText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax((int) file.fileSize);
                progressBar.setProgress((int) file.fileProgress);
            } else if (file.state == XSTFile.STATE_DLFAIL) {
                stateText.setText("下载失败");
            } else if (file.state == XSTFile.STATE_DLSUCCESSL) {
                stateText.setText("已下载");
            } else {
                stateText.setText("未下载");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing without a listener or in Display mode.
        if (listener == null || mode == DisplayMode.Display) {
            return;
        }
        // The action label has its own click listener, so a tap on it reports onActionClick and a
        // tap anywhere else on the row reports onFileClick.
        if (v == actionText) {
            listener.onActionClick(this);
        } else {
            listener.onFileClick(this);
        }
    }
}
