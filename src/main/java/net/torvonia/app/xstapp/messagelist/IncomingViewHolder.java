/*
 * Renders a received chat message. The static create inflates the incoming layout and builds the
 * holder. The constructor finds the comment and tag views and loads the left-facing playback
 * drawables that the base class's audio branch displays. bind first lets MessageViewHolder lay out
 * the message body, then adds the parts only incoming rows have: the comment strip and the tag.
 */
package net.torvonia.app.xstapp.messagelist;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class IncomingViewHolder extends MessageViewHolder {
    /**
     * MessageViewHolder.create picks this class when it is given this number.
     */
    public static int viewType = 1;
    public final View commentLayout;
    public final View commentLine;
    public final TextView commentText;
    public final View newTag;
    public final View tagView;

    public static IncomingViewHolder create(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message_in, parent, false);
        return new IncomingViewHolder(v);
    }

    public IncomingViewHolder(View itemView) {
        super(itemView);

        commentLayout = itemView.findViewById(R.id.msg_commentlayout);
        commentLine = itemView.findViewById(R.id.msg_commentline);
        commentText = (TextView) itemView.findViewById(R.id.msg_comment);
        newTag = itemView.findViewById(R.id.layout_new);
        tagView = itemView.findViewById(R.id.msg_tag);

        // These fill the base class's protected drawables, so audio rows in this holder use the
        // left-facing icon and animation.
        animationDrawable = (AnimationDrawable) itemView.getResources().getDrawable(net.torvonia.app.xstapp.R.drawable.playback_left_animation);
        idleDrawable =itemView.getResources().getDrawable(R.drawable.playback_left_icon_01);
    }

    @Override
    public void bind(XSTMessage message) {
        super.bind(message);
        // The comment strip and its divider show only when feedback is enabled and the comment is
        // not blank. Every other path sets both to GONE, so a reused row never keeps an earlier
        // message's comment.
        if (message.enableFeedBack) {
            if (CommonUtils.isBlank(message.commentText)) {
                commentLayout.setVisibility(View.GONE);
                commentLine.setVisibility(View.GONE);
            } else {
                commentLine.setVisibility(View.VISIBLE);
                commentLayout.setVisibility(View.VISIBLE);
                commentText.setText("留言:" + message.commentText);
            }
        } else {
            commentLayout.setVisibility(View.GONE);
            commentLine.setVisibility(View.GONE);
        }

        if (message.isSendReadNotification) {
            // INVISIBLE rather than GONE keeps the tag's space, so the row does not shift between
            // messages with and without it.
            tagView.setVisibility(View.INVISIBLE);
        } else {
            tagView.setVisibility(View.VISIBLE);
        }
    }
}
