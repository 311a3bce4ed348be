/*
 * Shows a session's image and file messages as a three-column grid grouped under month headers,
 * with a selection mode for forwarding, downloading or deleting them. onCreate finds the session
 * from the sid extra. loadFiles queries its file messages, and groupMessages splits them into
 * Section lists that FileAdapter presents through SectionedAdapter. The choose and cancel menu
 * items switch modes through setSelectionMode, which empties the shared selected set, swaps the
 * menu, shows or hides the action bar and rebinds the rows. Row checkboxes then add to or remove
 * from selected, and the three bar buttons act on that set.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.manager.FileDownloader;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.RxBus;
import net.torvonia.app.xstapp.utils.adapters.SectionedAdapter;

public class GroupFilesActivity extends CenterTitleActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private FileAdapter adapter;
    /**
     * Rebuilt by groupMessages on every load; FileAdapter takes all its counts and items from it.
     */
    private List<Section> sections;
    /**
     * Decides which menu is inflated and whether rows show their checkboxes.
     */
    private boolean selectionMode = false;
    private View bar;
    private ImageView resendButton;
    private ImageView downloadButton;
    private ImageView deleteButton;
    private XSTMessageSession session;
    /**
     * Messages picked in selection mode; emptied on every mode change and filled only by the row
     * checkboxes.
     */
    private Set<XSTMessage> selected = new HashSet<>();


    /**
     * The session id travels as the sid extra and is read back in onCreate; a missing extra is
     * read as -1.
     */
    public static void start(Activity activity, long sessionId) {
        Intent intent = new Intent(activity, GroupFilesActivity.class);
        intent.putExtra("sid", sessionId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load content
        setContentView(R.layout.activity_group_files);

        adapter = new FileAdapter();
        // Three cells per row, so with the lookup below three files fill a row.
        layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // section headers take the whole row
                if (adapter.getItemViewType(position) == 1) {
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });

        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("聊天文件");

        // Without a matching session the screen closes here, before the buttons, bar and list are
        // set up.
        session = XSTMessageSession.findById(getIntent().getLongExtra("sid", -1));
        if (session == null) {
            finish();
            return;
        }

        resendButton = (ImageView) findViewById(R.id.resend);
        downloadButton = (ImageView) findViewById(R.id.dl);
        deleteButton = (ImageView) findViewById(R.id.delete);
        resendButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        bar = findViewById(R.id.bar);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadFiles();
        // Run once at startup to hide the bar, pick the choose menu and tint the buttons for an
        // empty selection.
        setSelectionMode(false);
    }

    private void loadFiles() {
        // Replaces sections with a fresh grouping of this session's file messages as stored in the
        // database.
        List<XSTMessage> list = XSTMessage.findByFileMessage(session.getId());
        groupMessages(list);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                // With nothing selected, delete does nothing. Otherwise each selected message is
                // deleted, other screens are told through RxBus, selection mode ends and the grid
                // is reloaded without those messages.
                if (selected.size() <= 0) {
                    return;
                } else {
                    for (XSTMessage message : selected) {
                        message.delete();
                    }
                    // The event gets its own list copy because setSelectionMode on the next line
                    // empties selected.
                    RxBus.getInstance().post(new RxBus.MessageListEvent(new ArrayList<>(selected)));
                    setSelectionMode(false);
                    loadFiles();
                    Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.dl:
                for (XSTMessage message : selected) {
                    // Download acts only on received messages; messages this user sent are
                    // skipped.
                    if (!message.isReceive) {
                        continue;
                    }
                    // Images are saved to the gallery, and a toast reports either the saved path
                    // or the error.
                    if (message.messageType == XSTMessage.TYPE_IMAGE) {
                        XSTApp.instance.getNotifier().saveToGallery(message, new FileHelper.FileCallback() {
                            @Override
                            public void onFinished(boolean success, String path, Exception e) {
                                if (success) {
                                    Toast.makeText(GroupFilesActivity.this, "已下载到" + path, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(GroupFilesActivity.this, "下载失败:" + e.toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (message.messageType == XSTMessage.TYPE_FILE) {
                        XSTFile file = XSTFile.findFile(message.cloudFile);
                        // A file download starts only when the file was never fetched, or when an
                        // earlier download failed and is not already running again; files in other
                        // states are left alone.
                        if (file.state == XSTFile.STATE_GENERAL ||
                                (file.state == XSTFile.STATE_DLFAIL
                                        && !FileDownloader.getInstance().isDownloading(file))) {
                            FileDownloader.getInstance().download(file, null);
                            Toast.makeText(this, file.displayName + " 开始下载", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Selection mode ends right away, before any save or download has finished.
                setSelectionMode(false);
                break;
            case R.id.resend:
                // Forwarding needs exactly one selected image or file message; with any other
                // selection the button does nothing and selection mode stays on.
                if (selected.size() == 1) {
                    XSTMessage message = selected.iterator().next();
                    if (message.messageType == XSTMessage.TYPE_FILE ||
                            message.messageType == XSTMessage.TYPE_IMAGE) {
                        ContactSelectMainActivity.sendMessage(this, message);
                        setSelectionMode(false);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // invalidateOptionsMenu in setSelectionMode makes this run again, so the menu switches
        // between cancel while selecting and choose otherwise.
        if (selectionMode) {
            getMenuInflater().inflate(R.menu.menu_cancel, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_choose, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_cancel) {
            setSelectionMode(false);
            return true;
        } else if (item.getItemId() == R.id.action_choose) {
            setSelectionMode(true);
            return true;
        }
        return false;
    }

    private void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Every switch, into or out of the mode, starts from an empty selection.
        selected.clear();
        invalidateOptionsMenu();
        // Rebinds all rows so the checkboxes appear or vanish with the mode.
        adapter.notifyDataSetChanged();
        if (selectionMode) {
            bar.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.GONE);
        }
        updateBarButtons();
    }

    /**
     * Tints the bar icons by the selection size. With none selected all three are dimmed, with one
     * all three are white, and with two or more only delete is white.
     */
    private void updateBarButtons() {
        timber.log.Timber.d("invalidateBarButton %d", selected.size());
        if (selected.size() == 0) {
            resendButton.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_reply_white_36dp, R.color.standard_divide));
            downloadButton.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_file_download_white_36dp, R.color.standard_divide));
            deleteButton.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_delete_forever_white_36dp, R.color.standard_divide));
        } else if (selected.size() == 1) {
            resendButton.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_reply_white_36dp, R.color.white));
            downloadButton.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_file_download_white_36dp, R.color.white));
            deleteButton.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_delete_forever_white_36dp, R.color.white));
        } else {
            resendButton.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_reply_white_36dp, R.color.standard_divide));
            downloadButton.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_file_download_white_36dp, R.color.standard_divide));
            deleteButton.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_delete_forever_white_36dp, R.color.white));
        }
    }

    /**
     * One run of consecutive messages from the same month. Year and month come from Calendar, so
     * month is 0-based, and timestamp holds the date of the section's first message.
     */
    private class Section {
        public int year = -1;
        public int month = -1;
        public long timestamp;
        public List<XSTMessage> messages = new ArrayList<>();
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public SectionViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.textView);
        }
    }

    /**
     * Keeps the message currently bound to this row; both the checkbox listener and the click
     * handler act on that field.
     */
    private class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView thumbView;
        public final TextView nameView;
        public final CheckBox checkBox;
        public XSTMessage message;

        public ContentViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.imageView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            nameView = (TextView) itemView.findViewById(R.id.textView);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Fires on user taps and also on setChecked during binding. A set ignores
                    // adding an entry twice or removing one it lacks, so rebinding leaves selected
                    // as it was. The bar icons are retinted after each change.
                    if (isChecked) {
                        selected.add(message);
                    } else {
                        selected.remove(message);
                    }
                    updateBarButtons();
                }
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap opens the row in either mode: images go to the viewer by uuid, and files open
            // only once downloaded.
            if (message.messageType == XSTMessage.TYPE_IMAGE) {
                ImageViewActivity.start(GroupFilesActivity.this, message.uuid);
            }
            if (message.messageType == XSTMessage.TYPE_FILE) {
                XSTFile file = XSTFile.findFile(message.cloudFile);
                // A file never fetched, or whose failed download is not running again, only gets a
                // not-downloaded toast; other states except success do nothing.
                if (file.state == XSTFile.STATE_GENERAL ||
                        (file.state == XSTFile.STATE_DLFAIL
                                && !FileDownloader.getInstance().isDownloading(file))) {
                    Toast.makeText(GroupFilesActivity.this, "文件未下载", Toast.LENGTH_SHORT).show();
                }
                if (file.state == XSTFile.STATE_DLSUCCESSL) {
                    XSTApp.instance.getNotifier().openFile(file, GroupFilesActivity.this);
                }
            }

        }
    }

    /**
     * Connects SectionedAdapter's header and item callbacks to the holder factories and binders
     * below, using sections for every count.
     */
    private class FileAdapter extends SectionedAdapter {

        @Override
        public void onBindSectionHeader(RecyclerView.ViewHolder holder, int position) {
            bindSectionViewHolder((SectionViewHolder) holder, position);
        }

        @Override
        public void onBindItem(RecyclerView.ViewHolder holder, int section, int position) {
            bindContentViewHolder((ContentViewHolder) holder, section, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateSectionHeader(ViewGroup parent) {
            return createSectionViewHolder(parent);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
            return createContentViewHolder(parent);
        }

        public ContentViewHolder createContentViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_groupfiles_content, parent, false);
            return new ContentViewHolder(view);
        }

        public SectionViewHolder createSectionViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_groupfiles_section, parent, false);
            SectionViewHolder holder = new SectionViewHolder(view);
            return holder;
        }

        public void bindContentViewHolder(ContentViewHolder holder, int section, int position) {
            XSTMessage message = sections.get(section).messages.get(position);
            // The name is hidden by default and shown again only for files, since a recycled
            // holder may come from a file row.
            holder.nameView.setVisibility(View.GONE);
            // An image load is skipped when the holder already shows this same message id, so the
            // notifyDataSetChanged on mode switches does not restart image loads.
            if (message.messageType == XSTMessage.TYPE_IMAGE) {
                // image
                if (holder.message == null || holder.message.getId() != message.getId()) {
                    // The full image is used when a local file path is set, and the thumbnail
                    // otherwise; both are local paths loaded through the file: scheme.
                    if (CommonUtils.isBlank(message.filePath)) {
                        Picasso.with(GroupFilesActivity.this)
                                .load("file:" + message.thumbnail)
                                .fit()
                                .centerCrop()
                                .placeholder(R.drawable.load_default)
                                .into(holder.thumbView);
                    } else {
                        Picasso.with(GroupFilesActivity.this)
                                .load("file:" + message.filePath)
                                .fit()
                                .centerCrop()
                                .placeholder(R.drawable.load_default)
                                .into(holder.thumbView);
                    }
                }
            }
            if (message.messageType == XSTMessage.TYPE_FILE) {
                XSTFile file = XSTFile.findFile(message.cloudFile);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(file.displayName);
                // Cancels any image load still pending for this recycled view, so it cannot
                // replace the generic file icon set next.
                Picasso.with(GroupFilesActivity.this).cancelRequest(holder.thumbView);
                holder.thumbView.setImageResource(net.torvonia.app.xstapp.R.drawable.deffile);
            }
            // Assigned after the image check, which compares against the previous message, and
            // before setChecked, so the checkbox listener updates the right message.
            holder.message = message;
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (selected.contains(message)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        public void bindSectionViewHolder(SectionViewHolder holder, int position) {
            Section section = sections.get(position);
            // Calendar months start at 0, and the int addition runs before the string join, so
            // month 2 shows as 3 followed by the month suffix.
            holder.titleView.setText(section.month + 1 + "月");
        }

        @Override
        public int getSectionCount() {
            return sections.size();
        }

        @Override
        public int getItemCountInSection(int i) {
            return sections.get(i).messages.size();
        }
    }

    /**
     * Walks the list in its given order, turning each date into month and year in the device's
     * default time zone. A message joins the last section while month and year match; otherwise a
     * new section starts, so only consecutive messages are merged. Example: dates in March, March,
     * April, March give three sections: March with two messages, then April, then March again. The
     * first message creates a section in the null branch, so the mismatch check never adds a
     * second one for it.
     */
    public void groupMessages(List<XSTMessage> list) {
        Calendar c = Calendar.getInstance();
        sections = new ArrayList<>();
        for (XSTMessage message : list) {
            Section section;
            c.setTime(new Date(message.date));
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            if (sections.size() > 0) {
                section = sections.get(sections.size() - 1);
            } else {
                section = null;
            }
            if (section == null) {
                section = new Section();
                section.timestamp = message.date;
                section.year = year;
                section.month = month;
                sections.add(section);
            }
            if (section.month != month || section.year != year) {
                section = new Section();
                section.timestamp = message.date;
                section.year = year;
                section.month = month;
                sections.add(section);
            }
            section.messages.add(message);
        }
    }
}
