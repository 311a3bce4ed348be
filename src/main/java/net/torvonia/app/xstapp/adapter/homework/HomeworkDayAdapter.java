/*
 * Renders a teacher's homework items for one day. Each item shows a subject title, content, image
 * and file attachments, and one row per class that opens the submission statistics screen.
 * ViewHolder and addFiles are shared with the student subject adapter, so both lists build rows
 * the same way. File attachments go through openFile, which either opens a downloaded file at once
 * or downloads it first and refreshes the row as progress arrives.
 */
package net.torvonia.app.xstapp.adapter.homework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.NewSubmitActivity;
import net.torvonia.app.xstapp.manager.FileDownloader;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.homework.HomeworkDayForTeacher;
import net.torvonia.app.xstapp.model.homework.HomeworkFile;
import net.torvonia.app.xstapp.model.homework.PublishHomeworkClass;
import net.torvonia.app.xstapp.ui.FileItemView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师某天布置的作业列表：学科、内容、图片、文件，以及每个班级的“提交统计”（打开作业反馈页）
 */
public class HomeworkDayAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HomeworkDayForTeacher> homeworks;

    public HomeworkDayAdapter(Context context, ArrayList<HomeworkDayForTeacher> homeworks) {
        this.context = context;
        this.homeworks = homeworks;
    }

    @Override
    public int getCount() {
        return homeworks.size();
    }

    @Override
    public Object getItem(int position) {
        return homeworks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows come back with their holder from the tag, and everything shown is rebound
        // below.
        ViewHolder holder = ViewHolder.of(context, convertView);
        final HomeworkDayForTeacher item = homeworks.get(position);
        // An empty subject name clears the title; otherwise, for example, "数学" becomes "数学作业".
        holder.nameView.setText(TextUtils.isEmpty(item.subjectName) ? null : item.subjectName + "作业");
        holder.contentView.setText(item.content);
        addFiles(context, holder, item.files);
        // Recycled rows still hold the previous item's class rows, so they are removed before this
        // item's rows are added.
        holder.classLayout.removeAllViews();
        if (item.classes != null) {
            for (final PublishHomeworkClass homeworkClass : item.classes) {
                View view = View.inflate(context, R.layout.groupitem_contact, null);
                TextView nameView = (TextView) view.findViewById(R.id.contact_schoolname);
                nameView.setText("  " + homeworkClass.className + "提交统计");
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, NewSubmitActivity.class);
                        intent.putExtra("classid", homeworkClass.classId);
                        intent.putExtra("subject_name", item.subjectName);
                        intent.putExtra("workId", item.workId);
                        intent.putExtra("timestamp", item.dateTimestamp);
                        // Each class row captures its own homeworkClass along with the shared
                        // item, so every row opens the statistics for its own class within this
                        // homework.
                        intent.putExtra("content", item.toString());
                        context.startActivity(intent);
                    }
                });
                holder.classLayout.addView(view);
            }
        }
        // Returns the holder's root, which is the recycled view when one was given.
        return holder.root;
    }

    /**
     * item_hdadapter 一行的各个 View
     */
    static class ViewHolder {
        View root;
        TextView nameView, submitButton, contentView;
        LinearLayout imageLayout, fileLayout, classLayout;

        /**
         * Returns the holder stored on a recycled view, or else inflates item_hdadapter, looks up
         * its views once and tags the root. convertView must come from this method so that its tag
         * is a ViewHolder.
         */
        static ViewHolder of(Context context, View convertView) {
            if (convertView != null) {
                return (ViewHolder) convertView.getTag();
            }
            ViewHolder holder = new ViewHolder();
            holder.root = View.inflate(context, R.layout.item_hdadapter, null);
            holder.nameView = (TextView) holder.root.findViewById(R.id.txt_hw_subjectname);
            holder.submitButton = (TextView) holder.root.findViewById(R.id.txt_submit);
            holder.contentView = (TextView) holder.root.findViewById(R.id.txt_hw_content);
            holder.imageLayout = (LinearLayout) holder.root.findViewById(R.id.ll_img);
            holder.fileLayout = (LinearLayout) holder.root.findViewById(R.id.ll_cf);
            holder.classLayout = (LinearLayout) holder.root.findViewById(R.id.ll_submitclass);
            holder.root.setTag(holder);
            return holder;
        }
    }

    /**
     * fileType 1 是图片（缩略图，点开看大图），2 是文件（点击下载后打开），其他类型不显示
     */
    static void addFiles(Context context, ViewHolder holder, ArrayList<HomeworkFile> files) {
        // Both containers are emptied first, so a recycled row never keeps earlier attachments,
        // and a null list leaves them empty.
        holder.imageLayout.removeAllViews();
        holder.fileLayout.removeAllViews();
        if (files == null) {
            return;
        }
        for (final HomeworkFile file : files) {
            if ("1".equals(file.fileType)) {
                View itemView = View.inflate(context, R.layout.item_imageselect, null);
                ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
                itemView.findViewById(R.id.del).setVisibility(View.GONE);
                // Thumbnails are 300 by 300 pixels with a 10 pixel left margin, and the delete
                // badge of the shared image layout is hidden.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(300, 300);
                lp.leftMargin = 10;
                imageView.setLayoutParams(lp);
                if (!TextUtils.isEmpty(file.fileUrl)) {
                    // Without a URL, the image view is left as inflated and no request is made.
                    Picasso.with(context).load(file.fileUrl).fit().centerCrop().into(imageView);
                }
                // Requires an Activity context; with any other context, the cast throws once an
                // image file is shown.
                final Activity activity = (Activity) context;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageViewActivity.start(activity, file.fileUrl, new Point());
                    }
                });
                holder.imageLayout.addView(itemView);
            } else if ("2".equals(file.fileType)) {
                try {
                    FileItemView fileView = new FileItemView(context);
                    // If fileContent is not valid JSON, the stack trace is printed and only that
                    // file is left out; the loop goes on with the rest.
                    fileView.setup(XSTFile.findAndCreateByJson(new JSONObject(file.fileContent)));
                    fileView.setMode(FileItemView.DisplayMode.Detail);
                    fileView.setListener(fileListener);
                    holder.fileLayout.addView(fileView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One stateless listener shared by every file row; both the row tap and its action button go
     * to openFile.
     */
    static final FileItemView.FileItemListener fileListener = new FileItemView.FileItemListener() {
        @Override
        public void onFileClick(FileItemView view) {
            openFile(view);
        }

        @Override
        public void onActionClick(FileItemView view) {
            openFile(view);
        }
    };

    /**
     * 已下载的直接打开；否则先下载，下载中刷新进度，下载成功后打开
     */
    static void openFile(final FileItemView view) {
        // A file already in the downloaded state opens at once, without another download.
        if (view.file.state == XSTFile.STATE_DLSUCCESSL) {
            XSTApp.instance.getNotifier().openFile(view.file, view.getContext());
            return;
        }
        FileDownloader.getInstance().download(view.file, new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(XSTFile file, long progress, long fileSize) {
                // Each progress callback redraws the row so it reflects the latest download state.
                view.refresh();
            }

            @Override
            public void onComplete(boolean succeed, @NonNull XSTFile file, @Nullable Exception error) {
                // The row is refreshed whether or not the download worked, and only a successful
                // download opens the file.
                view.refresh();
                if (succeed) {
                    XSTApp.instance.getNotifier().openFile(view.file, view.getContext());
                }
            }
        });
    }
}
