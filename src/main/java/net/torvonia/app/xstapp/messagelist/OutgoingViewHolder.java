/*
 * Renders a message the user sent. create inflates the outgoing layout. The constructor hides the
 * sender name, finds the read-count, comment-count, progress and error views, and loads the
 * right-facing playback drawables the base audio branch uses. bind runs the shared base bind
 * first, then sets the read and comment labels, the send-state indicator and the bubble
 * background, in that order.
 */
package net.torvonia.app.xstapp.messagelist;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.XSTMessage;

public class OutgoingViewHolder extends MessageViewHolder {
    /**
     * MessageViewHolder.create picks this class when it is given this number.
     */
    public static int viewType = 2;
    public final TextView readCountText;
    public final TextView commentCountText;
    public final ProgressBar progressBar;
    public final View errorView;

    public static OutgoingViewHolder create(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message_out, parent, false);
        return new OutgoingViewHolder(v);
    }

    public OutgoingViewHolder(View itemView) {
        super(itemView);

        fromText.setVisibility(View.GONE);
        readCountText = (TextView) itemView.findViewById(R.id.msg_readcount);
        commentCountText = (TextView) itemView.findViewById(R.id.msg_commentcount);
        progressBar = (ProgressBar) itemView.findViewById(R.id.msg_pb);

        animationDrawable = (AnimationDrawable) itemView.getResources().getDrawable(net.torvonia.app.xstapp.R.drawable.playback_right_animation);
        idleDrawable =itemView.getResources().getDrawable(R.drawable.playback_right_icon_01);
        errorView = itemView.findViewById(R.id.msg_error);
        // The error view and the read-count label share the base onClick, which maps msg_error to
        // onErrorClick.
        itemView.findViewById(R.id.msg_error).setOnClickListener(this);
        readCountText.setOnClickListener(this);
    }

    @Override
    public void bind(XSTMessage message) {
        super.bind(message);
        // With several receivers, the label counts who has not read: receiverCount - readCount -
        // 1. So 5 receivers and 2 reads give 2 unread, and zero or below shows the all-read label.
        // A single receiver gets a plain read or unread label.
        if (message.receiverCount > 1) {
            int readReceipts = message.receiverCount - message.readCount - 1;
            String unreadText = "";
            if (readReceipts > 0) {
                unreadText = readReceipts + "人未读";
                readCountText.setText(unreadText);
            } else {
                unreadText = "全部已读";
                readCountText.setText(unreadText);
            }
        } else {
            String readText = "";
            if (message.readCount > 0) {
                readText = "已读";
            } else {
                readText = "未读";
            }
            readCountText.setText(readText);
            // The enableFeedBack and commentCount blocks below run afterwards, and they decide the
            // final visibility and text of commentCountText.
            if (message.commentCount > 0) {
                commentCountText.setVisibility(View.VISIBLE);
                commentCountText.setText("已留言");
            } else {
                commentCountText.setVisibility(View.GONE);
                commentCountText.setText("未留言");
            }
        }

        // SEND_STATE_SEND shows progress, SEND_STATE_SUCCESS shows nothing, and any other value shows the error view,
        // whose click goes to onErrorClick.
        if (message.sendState == XSTMessage.SEND_STATE_SEND) {
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        } else if (message.sendState == XSTMessage.SEND_STATE_SUCCESS) {
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // Image messages and type 1 use the msg_out1 bubble; all other types use msg_out.
        if (message.messageType == XSTMessage.TYPE_IMAGE || message.messageType == 1) {
            contentLayout.setBackgroundResource(R.drawable.msg_out1);
        } else {
            contentLayout.setBackgroundResource(R.drawable.msg_out);
        }

        // The comment-count block runs after this one, so commentCountText ends visible whenever
        // commentCount is above zero.
        if (message.enableFeedBack) {
            readCountText.setVisibility(View.VISIBLE);
            commentCountText.setVisibility(View.VISIBLE);
        } else {
            readCountText.setVisibility(View.GONE);
            commentCountText.setVisibility(View.GONE);
        }

        // The label is the count followed by a suffix, so 3 comments show as "3人留言"; zero hides
        // it.
        if (message.commentCount > 0) {
            commentCountText.setVisibility(View.VISIBLE);
            commentCountText.setText(message.commentCount + "人留言");
        } else {
            commentCountText.setVisibility(View.GONE);
            commentCountText.setText("未留言");
        }
    }
}
