/*
 * Lists the file messages that XSTMessage.findYunpanFileMessage returns for one message session,
 * with open, forward and delete actions on each row. onCreate resolves the session from the "sid"
 * extra and loads those messages into the messages list, which the adapter and deleteMessage
 * share. Each FileViewHolder remembers the message it was last bound to and routes its clicks. A
 * row tap goes to openFile, forward goes to the contact picker, and delete removes the message and
 * posts an RxBus event so other listeners can update.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.manager.FileDownloader;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.NameResolver;
import net.torvonia.app.xstapp.utils.RxBus;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class GroupYunpanFilesActivity extends CenterTitleActivity {

    private XSTMessageSession session;
    private FileAdapter adapter;
    private List<XSTMessage> messages;
    private RecyclerView recyclerView;
    private NameResolver nameResolver = new NameResolver();

    public static void start(Activity activity, long sessionId) {
        Intent intent = new Intent(activity, GroupYunpanFilesActivity.class);
        intent.putExtra("sid", sessionId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_yunpan_files);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("群文件");

        // A missing extra gives -1. If no session is found, onCreate stops here and no adapter is
        // attached, leaving an empty screen.
        long sessionId = getIntent().getLongExtra("sid", -1);
        session = XSTMessageSession.findById(sessionId);
        if(session == null)
            return;

        recyclerView = (RecyclerView) findViewById(R.id.list);
        messages = XSTMessage.findYunpanFileMessage(session.getId());
        adapter = new FileAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void openContactSelect(XSTMessage message) {
        ContactSelectMainActivity.sendMessage(this, message);
    }

    /**
     * The order is: delete from storage, notify bus listeners, then drop the row from this
     * screen's list.
     */
    private void deleteMessage(XSTMessage message) {
        message.delete();

        List<XSTMessage> impacted = new ArrayList<>();
        impacted.add(message);
        // Listeners of MessageListEvent receive the deleted message in a one-item list.
        RxBus.getInstance().post(new RxBus.MessageListEvent(impacted));

        // The position is looked up in the list, not taken from the holder, and notifyItemRemoved
        // then animates just that row.
        int position = messages.indexOf(message);
        messages.remove(position);
        adapter.notifyItemRemoved(position);
    }

    /**
     * Starts a download when the file is in the general state, or in the failed state and not
     * already downloading. A loading dialog stays up until onComplete, which only dismisses it and
     * shows a toast.
     */
    public void openFile(XSTMessage message) {

        XSTFile file = XSTFile.findFile(message.cloudFile);
        if (file.state == XSTFile.STATE_GENERAL || file.state == XSTFile.STATE_DLFAIL && !FileDownloader.getInstance().isDownloading(file)) {
            final Dialog dialog = CommonUtils.showLoadingWithText(this, "下载中...");
            FileDownloader.getInstance().download(file, new FileDownloader.DownloadListener() {

                @Override
                public void onProgress(XSTFile file, long current, long total) {

                }

                @Override
                public void onComplete(boolean success, @NonNull XSTFile file, @Nullable Exception exception) {
                    dialog.dismiss();
                    if (success) {
                        Toast.makeText(GroupYunpanFilesActivity.this, "下载完成", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GroupYunpanFilesActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // The file is opened only when its state already reads downloaded at this check.
        if (file.state == XSTFile.STATE_DLSUCCESSL) {
            XSTApp.instance.getNotifier().openFile(file, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen; any other item returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final ImageView iconView;
        public final TextView nameView;
        public final TextView infoView;
        public final TextView dateView;
        /**
         * Set on every bind, so the click handlers of a recycled row act on the message it
         * currently shows.
         */
        private XSTMessage message;

        public FileViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            // The row and both buttons share this listener; onClick checks the row first, then the
            // button id.
            view.findViewById(R.id.forward).setOnClickListener(this);
            view.findViewById(R.id.delete).setOnClickListener(this);
            iconView = (ImageView) view.findViewById(R.id.fficonview);
            nameView = (TextView) view.findViewById(R.id.ffnametext);
            infoView = (TextView) view.findViewById(R.id.ffinfotext);
            dateView = (TextView) view.findViewById(R.id.date);
        }

        public void bind(XSTMessage message) {

            this.message = message;
            XSTFile file = XSTFile.findFile(message.cloudFile);

            nameView.setText(file.displayName);
            dateView.setText(CommonUtils.formatRelativeDateTime(this.message.date));

            // Received messages name the sender through the NameResolver; sent ones use the
            // "myself" string resource.
            if(message.isReceive)
                infoView.setText(String.format("来自 %s", nameResolver.resolveName(this.message.fromUser)));
            else
                infoView.setText(String.format("来自 %s", getResources().getString(R.string.myself)));

            // A non-empty fileType is parsed as an integer type code for the icon; otherwise the
            // icon is chosen from the file name.
            if(!TextUtils.isEmpty(file.fileType))
                iconView.setImageResource(FileHelper.getTypeIconRes(Integer.parseInt(file.fileType)));
            else
                iconView.setImageResource(FileHelper.getFileIconRes(file.fileName));
        }

        @Override
        public void onClick(View v) {
            if(v == itemView) {
                openFile(message);
                return;
            }
            switch (v.getId()) {
                case R.id.forward:
                    openContactSelect(message);
                    break;
                case R.id.delete:
                    deleteMessage(message);
                    break;
            }
        }
    }

    class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groupyunpanfiles, parent, false);
            return new FileViewHolder(root);
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            holder.bind(messages.get(position));
        }

        @Override
        public int getItemCount() {
            // Besides returning the count, this hides the list when it is empty, so visibility
            // follows every count query, including the one after the last delete.
            int count = messages.size();
            if(count == 0)
                recyclerView.setVisibility(View.GONE);
            else
                recyclerView.setVisibility(View.VISIBLE);
            return count;
        }
    }
}
