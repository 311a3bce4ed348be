/*
 * Base RecyclerView holder that draws one chat message and turns user actions on it into calls on
 * a MessageActionListener. create picks the incoming or outgoing subclass by view type. The
 * constructor finds the shared views, wires click, long-click and context-menu handlers, and sizes
 * the text from the app's scale. bind resets the parts a reused row may still show, then shows
 * only the views for the message's type; subclasses call it first and add their own parts.
 * onCreateContextMenu builds per-message actions, and the inner FileViewHolder fills the file card
 * from the outer holder's current message.
 */
package net.torvonia.app.xstapp.messagelist;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.regex.Pattern;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.manager.InteractiveAppManager;
import net.torvonia.app.xstapp.model.AppInfo;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.LinkPatterns;

import org.json.JSONObject;

public class MessageViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener,
        View.OnLongClickListener {

    /**
     * Receives every action. setListener must run before the row can be clicked or a menu item
     * chosen, because the handlers call it with no null check.
     */
    private MessageActionListener listener;
    /**
     * Set by bind and read by all click, menu and file-card code, so they act on the message
     * currently shown in this row.
     */
    public XSTMessage message;
    public XSTMessageSession session;

    /**
     * Callbacks the screen implements. The holder only reports which message was acted on and
     * leaves the work to the listener.
     */
    public interface MessageActionListener {
        void onItemClick(XSTMessage message);

        void onCommentRequested(XSTMessage message);

        void onAudioClick(XSTMessage message);

        void onImageClick(XSTMessage message);

        void onAppClick(XSTMessage message);

        void onForward(XSTMessage message);

        void onDownloadImage(XSTMessage message);

        void onShareImage(XSTMessage message);

        void onShareText(XSTMessage message);

        void onFaceClick(XSTMessage message);

        void onItemLongPress(XSTMessage message);

        /**
         * deletePosition is read with getAdapterPosition at the moment the menu item is chosen.
         */
        void onDeleteRequested(XSTMessage message, int deletePosition);

        void onRevoke(XSTMessage message);

        void onErrorClick(XSTMessage message);

        void onCopy(XSTMessage message);

        void onFileClick(XSTMessage message);

    }

    /**
     * The caller sets this through setPlaying before bind. bind reads it only for audio messages,
     * to choose between the animated icon and the idle icon.
     */
    private boolean playing = false;


    /**
     * The subclass constructors fill these with left- or right-facing playback images; this class
     * alone never assigns them.
     */
    protected AnimationDrawable animationDrawable;
    protected Drawable idleDrawable;

    public static MessageViewHolder create(ViewGroup parent, int viewType) {
        if (viewType == IncomingViewHolder.viewType) {
            return IncomingViewHolder.create(parent);

        } else if (viewType == OutgoingViewHolder.viewType) {
            return OutgoingViewHolder.create(parent);
        }

        // Any other number, including SystemViewHolder.viewType, yields null, since a system row
        // is not a MessageViewHolder.
        return null;
    }

    public final View imageLayout;//图片消息
    public final TextView messageText;//文字消息
    public final TextView dateText;
    public final View dateLayout;
    public final TextView fromText;
    public final TextView appNameText;
    public final TextView appTitleText;
    public final ImageView faceImage;
    public final ImageView msgImage;
    public final ImageView videoTag;
    public final ImageView audioImage;
    public final TextView audioText;
    public final LinearLayout appLayout;//应用消息
    public final FrameLayout fileLayout;
    public final FileViewHolder fileHolder;
    public final LinearLayout audioLayout;//音频消息
    /**
     * Marks text cut short by the 140-character limit. bind hides it, and setTextWithLimit shows
     * it again when it truncates.
     */
    public final View dotView;
    /**
     * The bubble around the content. OutgoingViewHolder changes its background by message type,
     * and a long press on it opens the context menu.
     */
    public final View contentLayout;

    public MessageViewHolder(View itemView) {
        super(itemView);

        imageLayout = itemView.findViewById(R.id.imagelayout);
        messageText = (TextView) itemView.findViewById(R.id.msg_text);
        dateText = (TextView) itemView.findViewById(R.id.msg_date);
        dateLayout = itemView.findViewById(R.id.msg_datelayout);
        fromText = (TextView) itemView.findViewById(R.id.msg_from);
        appNameText = (TextView) itemView.findViewById(R.id.msg_appname);
        appTitleText = (TextView) itemView.findViewById(R.id.msg_apptitle);
        faceImage = (ImageView) itemView.findViewById(R.id.face);
        msgImage = (ImageView) itemView.findViewById(R.id.msg_image);
        videoTag = (ImageView) itemView.findViewById(R.id.videotag);
        audioImage = (ImageView) itemView.findViewById(R.id.msg_audioimage);
        audioText = (TextView) itemView.findViewById(R.id.msg_audiotext);
        appLayout = (LinearLayout) itemView.findViewById(R.id.msg_applayout);
        fileLayout = (FrameLayout) itemView.findViewById(R.id.msg_file);
        // The inner holder looks up its views inside fileLayout and reads this holder's message
        // when bound, so it is only meaningful after bind has set message.
        fileHolder = new FileViewHolder(fileLayout);
        audioLayout = (LinearLayout) itemView.findViewById(R.id.msg_audio);
        dotView = itemView.findViewById(R.id.dot);
        contentLayout = itemView.findViewById(R.id.contentLayout);

        // The single onClick below tells these views apart by id. faceImage alone also gets
        // onLongClick, which reports onItemLongPress.
        audioLayout.setOnClickListener(this);
        appLayout.setOnClickListener(this);
        msgImage.setOnClickListener(this);
        faceImage.setOnClickListener(this);
        faceImage.setOnLongClickListener(this);
        // When registered views are nested, Android asks each listener, from the pressed view up
        // through its parents, to add to the same menu. onCreateContextMenu returns early once
        // items exist, so only the innermost call fills the menu.
        msgImage.setOnCreateContextMenuListener(this);
        audioLayout.setOnCreateContextMenuListener(this);
        fileLayout.setOnCreateContextMenuListener(this);
        fileLayout.setOnClickListener(this);
        contentLayout.setOnCreateContextMenuListener(this);
        // A tap anywhere on the row, or on the message text, reports onItemClick for the current
        // message.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(message);
            }
        });

        // Consumes long presses on the row itself so they do nothing there. Context menus come
        // only from the inner views registered above.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(message);
            }
        });
        messageText.setOnCreateContextMenuListener(this);
        // The app card is 70% of the screen width, for example 756 px on a 1080 px wide screen.
        appLayout.getLayoutParams().width = (int) (XSTApp.instance.displayMetrics.widthPixels * 0.7);

        // The dimension resource in pixels is multiplied by the app's text scale, so the result is
        // set in COMPLEX_UNIT_PX and is not scaled a second time. A scale of 1.2 on a 40 px
        // dimension gives 48 px.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, XSTApp.instance.getTextSizeScale() * itemView.getResources().getDimensionPixelSize(R.dimen.textsize_detail));

        fromText.setTextSize(TypedValue.COMPLEX_UNIT_PX, XSTApp.instance.getTextSizeScale() * itemView.getResources().getDimensionPixelSize(R.dimen.fontsize12));
        // Links in message text open only on a quick tap, which leaves a long press free to bring
        // up the context menu.
        messageText.setMovementMethod(new LinkTouchMovement());
    }

    public void setListener(MessageActionListener listener) {
        this.listener = listener;
    }


    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * Rows are reused, so the parts only some types turn on are switched off here first. Each
     * branch then sets messageText, imageLayout and audioLayout explicitly.
     */
    public void bind(XSTMessage message) {
        this.message = message;
        appLayout.setVisibility(View.GONE);
        fileLayout.setVisibility(View.GONE);
        dotView.setVisibility(View.GONE);
        videoTag.setVisibility(View.GONE);

        if (this.message.messageType == XSTMessage.TYPE_TEXT) {
            setTextWithLimit(messageText, this.message.messageText);
            messageText.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
            audioLayout.setVisibility(View.GONE);
        } else if (this.message.messageType == XSTMessage.TYPE_VIDEO) {
            setTextWithLimit(messageText, "视频");
            // With no stored size, the image view is 1x1 px. Otherwise the width is half the
            // screen and the height keeps the aspect ratio: a 1080 px screen gives 540, and an
            // 800x600 video gives 540 / 800 * 600 = 405.
            int width = 1;
            int height = 1;
            if (this.message.imageWidth != 0 && this.message.imageHeight != 0) {
                width = XSTApp.instance.displayMetrics.widthPixels / 2;
                height = (int) (width / (1.0f * this.message.imageWidth) * this.message.imageHeight);
            }
            msgImage.getLayoutParams().width = width;
            msgImage.getLayoutParams().height = height;
            messageText.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
            videoTag.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            // Only the local thumbnail is loaded. Picasso resizes it to the same box as the view.
            Picasso.with(itemView.getContext()).load("file:" + message.thumbnail).resize(width, height).into(msgImage);
        } else if (this.message.messageType == XSTMessage.TYPE_FILE) {
            fileLayout.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);
            audioLayout.setVisibility(View.GONE);
            // The file is looked up by its cloud file reference. FileViewHolder.bind hides the
            // card again when no file is found.
            fileHolder.bind(XSTFile.findFile(message.cloudFile));
        } else if (this.message.messageType == XSTMessage.TYPE_IMAGE) {
            int width = 1;
            int height = 1;
            if (this.message.imageWidth != 0 && this.message.imageHeight != 0) {
                width = XSTApp.instance.displayMetrics.widthPixels / 2;
                height = (int) (width / (1.0f * this.message.imageWidth) * this.message.imageHeight);
            }

            msgImage.getLayoutParams().width = width;
            msgImage.getLayoutParams().height = height;
            // A blank thumbnail falls back to the full local file, decoded at the view's size.
            if (CommonUtils.isBlank(message.thumbnail)) {
                Picasso.with(itemView.getContext()).load("file:" +  message.filePath).resize(width, height).into(msgImage);
            } else {
                Picasso.with(itemView.getContext()).load("file:" + message.thumbnail).resize(width, height).into(msgImage);
            }

            // An image may carry a caption, which is shown under the same length limit as plain
            // text.
            if (!CommonUtils.isBlank(this.message.messageText)) {
                messageText.setVisibility(View.VISIBLE);
                setTextWithLimit(messageText, this.message.messageText);
            } else {
                messageText.setVisibility(View.GONE);
            }

            imageLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
        } else if (this.message.messageType == XSTMessage.TYPE_AUDIO) {
            audioText.setText(CommonUtils.formatVoiceDuration(this.message.audioLength));
            // The animation is started in a posted Runnable, so it runs on a later turn of the UI
            // thread. selectDrawable(0) restarts it from its first frame on each bind.
            if (playing) {
                audioImage.post(new Runnable() {
                    @Override
                    public void run() {
                        audioImage.setImageDrawable(animationDrawable);
                        animationDrawable.selectDrawable(0);
                        animationDrawable.start();
                    }
                });
            } else {
                audioImage.setImageDrawable(idleDrawable);
            }
            messageText.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);
            audioLayout.setVisibility(View.VISIBLE);
        } else if (this.message.messageType == 1) {
            setTextWithLimit(messageText, this.message.messageText);
            messageText.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
            audioLayout.setVisibility(View.GONE);
            // The app details come from InteractiveAppManager for the fixed id 1. Without them the
            // card stays hidden and only the text shows.
            AppInfo appInfo = InteractiveAppManager.getInstance().getAppInfo(1);
            if (appInfo != null) {
                appNameText.setText(appInfo.appName);
                appTitleText.setText(appInfo.appTitle);
                appLayout.setVisibility(View.VISIBLE);
            }
        } else if (this.message.messageType == XSTMessage.TYPE_LOCAL_FILE) {
            fileLayout.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);
            audioLayout.setVisibility(View.GONE);
            fileHolder.bind(XSTFile.findFile(message.cloudFile));
        } else {
            // Types not handled above show none of the content views.
            messageText.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);
            audioLayout.setVisibility(View.GONE);
        }

        dateText.setText(CommonUtils.formatRelativeDateTime(this.message.date));
        Pattern pattern = LinkPatterns.pattern;
        // Linkify runs on messageText for every type, even when the view is hidden. It turns
        // matches of LinkPatterns.pattern into links that carry the given scheme prefix.
        Linkify.addLinks(messageText, pattern, "net.torvonia.app.xstapp://");
    }


    /**
     * The 140-character cap applies only when feedback is enabled. A 200-character text then shows
     * its first 140 characters and the dot marker. Otherwise an empty filter array removes any cap
     * a previous message left on the reused view.
     */
    private void setTextWithLimit(final TextView textView, final String text) {
        if (text.length() > 140 && this.message.enableFeedBack) {
            InputFilter[] filter = {new InputFilter.LengthFilter(140)};
            textView.setFilters(filter);
            textView.setText(text);
            dotView.setVisibility(View.VISIBLE);
        } else {
            InputFilter[] filter = {};
            textView.setFilters(filter);
            textView.setText(text);
        }
    }


    // Context Menu
    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A non-empty menu was already filled by a nested view's listener, and adding again would
        // duplicate every item.
        if (menu.size() > 0) return;
        if (message.messageType == XSTMessage.TYPE_TEXT) {
            menu.add(0, R.id.msgmenu_copy, 0, "复制").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    listener.onCopy(message);
                    return true;
                }
            });
        }

        // Offered only for received messages that have no comment yet.
        if (message.isReceive && CommonUtils.isBlank(message.commentText)) {
            // only while the session still exists and feedback is enabled
            if (XSTMessageSession.findById(message.xstSessionId) != null && message.enableFeedBack) {
                menu.add(0, R.id.msgmenu_comment, 0, "留言").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        listener.onCommentRequested(message);
                        return true;
                    }
                });
            }
        }

        if (message.isReceive && message.messageType == XSTMessage.TYPE_FILE) {
            // The move to the personal cloud goes through the request manager. Its callback only
            // reports the outcome in a toast, using the server's error text on failure.
            menu.add(0, R.id.msgmenu_mycloud, 0, "转入个人云盘").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    XSTApp.instance.getRequestManager().moveFile(XSTApp.instance.currentAccount, message.cloudFile, new ApiClient.ResponseCallback<JSONObject>() {
                        @Override
                        public void onResult(boolean success, String errstr, JSONObject info, int stateCode) {
                            if (success) {
                                Toast.makeText(XSTApp.instance, "保存成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(XSTApp.instance, String.format("%s", errstr), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    return true;
                }
            });
        }

        // Delete appears only when isSendReadNotification is set.
        if (message.isSendReadNotification) {
            menu.add(0, R.id.msgmenu_delete, 0, "删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int deletePosition = getAdapterPosition();
                    listener.onDeleteRequested(message, deletePosition);
                    return true;
                }
            });
        }

        // Text messages are shared through the listener; image sharing is handled separately
        // below.
        if (message.messageType == XSTMessage.TYPE_TEXT) {
            menu.add(0, R.id.msgmenu_sharetext, 0, "分享").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    listener.onShareText(message);
                    return true;
                }
            });
        }

        // Share and download need a local path or a remote URL. Share is added only for
        // XSTMessage.TYPE_IMAGE; download is added only for received messages.
        if ((message.messageType == XSTMessage.TYPE_IMAGE || message.messageType == XSTMessage.TYPE_LOCAL_FILE) && (!CommonUtils.isBlank(message.filePath) || !CommonUtils.isBlank(message.fileUrl))) {
            if (message.messageType == XSTMessage.TYPE_IMAGE) {
                menu.add(0, R.id.msgmenu_shareimage, 0, "分享").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        listener.onShareImage(message);
                        return true;
                    }
                });
            }
            if (message.isReceive) {
                menu.add(0, R.id.msgmenu_downloadimage, 0, "下载").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        listener.onDownloadImage(message);
                        return true;
                    }
                });
            }
        }

        // Forward is offered for every type except video and local files.
        if (!(message.messageType == XSTMessage.TYPE_VIDEO || message.messageType == XSTMessage.TYPE_LOCAL_FILE)) {
            menu.add(0, R.id.msgmenu_forward, 0, "转发").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    listener.onForward(message);
                    return true;
                }
            });
        }

        // Revoke is offered only for sent text or image messages less than 120 * 1000 ms (two
        // minutes) old, measured from message.date when the menu opens.
        if (!message.isReceive && System.currentTimeMillis() - message.date < 120 * 1000 && (message.messageType == XSTMessage.TYPE_IMAGE || message.messageType == XSTMessage.TYPE_TEXT)) {
            menu.add(0, R.id.msgmenu_revoke, 0, "撤回").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    listener.onRevoke(message);
                    return true;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // msg_error is registered only by OutgoingViewHolder, so that branch is reached only from
        // outgoing rows.
        if (v.getId() == R.id.msg_audio) {
            this.listener.onAudioClick(message);
        } else if (v.getId() == R.id.msg_image) {
            this.listener.onImageClick(message);
        } else if (v.getId() == R.id.msg_applayout) {
            this.listener.onAppClick(message);
        } else if (v.getId() == R.id.face) {
            this.listener.onFaceClick(message);
        } else if (v.getId() == R.id.msg_error) {
            this.listener.onErrorClick(message);
        } else if (v.getId() == R.id.msg_file) {
            this.listener.onFileClick(message);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        this.listener.onItemLongPress(message);
        // Returning true consumes the long press, so no further long-press handling runs for the
        // avatar.
        return true;
    }

    /**
     * A non-static inner class, so bind can read the outer holder's message to choose between
     * receive states and send states.
     */
    public class FileViewHolder {
        public final TextView nameText;
        public final TextView sizeText;
        public final TextView stateText;
        public final ImageView iconView;
        public final ProgressBar progressBar;
        private final View root;

        public FileViewHolder(View root) {
            this.root = root;

            nameText = (TextView) root.findViewById(R.id.file_name);
            sizeText = (TextView) root.findViewById(R.id.file_size);
            stateText = (TextView) root.findViewById(R.id.file_state);
            iconView = (ImageView) root.findViewById(R.id.file_icon);
            progressBar = (ProgressBar) root.findViewById(R.id.file_pb);
        }

        public void bind(XSTFile file) {
            // The outer bind has just made fileLayout visible; a missing file hides the whole card
            // again.
            if (file == null) {
                root.setVisibility(View.GONE);
                return;
            }
            nameText.setText(file.displayName);
            sizeText.setText(CommonUtils.formatFileSize(file.fileSize));
            progressBar.setVisibility(View.GONE);
            // When fileType is present it is parsed as an integer type code for the icon;
            // otherwise the icon is chosen from the file name.
            if (!TextUtils.isEmpty(file.fileType)) {
                iconView.setImageResource(FileHelper.getTypeIconRes(Integer.parseInt(file.fileType)));
            } else {
                iconView.setImageResource(FileHelper.getFileIconRes(file.fileName));
            }
            // Received files show their download state, and a downloading file also gets a
            // progress bar. A state not listed here leaves stateText as it was.
            if (message.isReceive) {
                if (file.state == XSTFile.STATE_DOWNLOADING) {
                    stateText.setText("下载中");
                    progressBar.setVisibility(View.VISIBLE);
                    // Progress and maximum are both in the file's size units, cast to int.
                    progressBar.setProgress((int) file.fileProgress);
                    progressBar.setMax((int) file.fileSize);
                } else if (file.state == XSTFile.STATE_DLFAIL) {
                    stateText.setText("下载失败");
                } else if (file.state == XSTFile.STATE_GENERAL) {
                    stateText.setText("未下载");
                } else if (file.state == XSTFile.STATE_DLSUCCESSL) {
                    stateText.setText("已下载");
                }
            } else {
                // Sent files show their send state, which a running download then replaces with
                // the downloading label and progress.
                if (message.sendState == XSTMessage.SEND_STATE_SUCCESS) {
                    stateText.setText("已发送");
                } else {
                    stateText.setText("未发送");
                }
                if (file.state == XSTFile.STATE_DOWNLOADING) {
                    stateText.setText("下载中");
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress((int) file.fileProgress);
                    progressBar.setMax((int) file.fileSize);
                }
            }
        }
    }

}
