/*
 * Shows every stored message session except dissolved groups in a RecyclerView. It rebuilds the
 * whole list whenever the message manager reports an added message, a session update or removal,
 * or an unread count change. Each rebuild sums the unread counts of the listed sessions and passes
 * the total to the host activity if it implements the nested UnreadCountListener. The four manager
 * listeners are added when the view is created and removed when it is destroyed. A tap routes a
 * session to the chat screen or to the notice list by its type.
 */
package net.torvonia.app.xstapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.messagelist.NoticeListActivity;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.BadgeView;
import net.torvonia.app.xstapp.utils.CommonUtils;

/**
 * 消息页（主界面第 0 页）：本地的会话列表，随消息管理器的通知刷新，未读总数报给主界面的角标
 */
public class MessageSessionFragment extends Fragment implements
        MessageManager.MessageAddListener,
        MessageManager.SessionUpdateListener,
        MessageManager.SessionRemoveListener,
        MessageManager.UnreadCountListener {

    /**
     * Implemented by the host activity to receive the total unread count after each reload; it is
     * separate from MessageManager's per-session callback of the same name.
     */
    public interface UnreadCountListener {
        void onUnreadCountChanged(int unreadCount);
    }

    /**
     * Reused across reloads: it is cleared and refilled in place, so the adapter always reads this
     * instance.
     */
    private List<XSTMessageSession> sessions = new ArrayList<>();
    private SessionAdapter adapter;

    public static MessageSessionFragment newInstance() {
        return new MessageSessionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_session, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.session_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = new SessionAdapter();
        recyclerView.setAdapter(adapter);

        // 整个主界面期间都登记着，MainActivity.onResume 里的 getStore().refresh() 也会通知到这里
        MessageManager store = XSTApp.instance.getStore();
        store.messageAddListeners.add(this);
        store.sessionUpdateListeners.add(this);
        store.sessionRemoveListeners.add(this);
        store.unreadCountListeners.add(this);
        // The adapter must exist before this first reload, which notifies it.
        reload();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MessageManager store = XSTApp.instance.getStore();
        // Removing here pairs with adding in onCreateView. A view recreated later registers only
        // once, and the manager keeps no listener for a destroyed view.
        store.messageAddListeners.remove(this);
        store.sessionUpdateListeners.remove(this);
        store.sessionRemoveListeners.remove(this);
        store.unreadCountListeners.remove(this);
    }

    /**
     * 重新读出会话（置顶在前，新的在前），群被解散的（sessionId 为 "-1"）不再列出
     */
    private void reload() {
        sessions.clear();
        int unread = 0;
        for (XSTMessageSession session : XSTMessageSession.findAll()) {
            if (!"-1".equals(session.sessionId)) {
                sessions.add(session);
                // Only listed sessions count: with unread counts 3 and 5 plus a dissolved group
                // holding 2, the reported total is 8.
                unread += session.newmsgCount;
            }
        }
        adapter.notifyDataSetChanged();
        // A host that does not implement the interface, or no host at all, simply gets no count.
        if (getActivity() instanceof UnreadCountListener) {
            ((UnreadCountListener) getActivity()).onUnreadCountChanged(unread);
        }
    }

    @Override
    public void onMessageAdded(XSTMessage message) {
        reload();
    }

    @Override
    public void onSessionUpdated(XSTMessageSession session) {
        reload();
    }

    @Override
    public void onSessionRemoved(XSTMessageSession session) {
        reload();
    }

    @Override
    public void onUnreadCountChanged(long sessionId, int counts) {
        // Every callback ignores its arguments and does a full reload, so order and totals are
        // always recomputed from findAll().
        reload();
    }

    /**
     * 群、班级群和单聊进聊天页，其余（考勤、通知、协作、系统、成绩、作业、表单、审批、请假）进通知列表
     */
    private void openSession(XSTMessageSession session) {
        if (session.sessionType == XSTMessageSession.TYPE_GROUP
                || session.sessionType == XSTMessageSession.TYPE_CLASS
                || session.sessionType == XSTMessageSession.TYPE_SINGLE) {
            MessageListActivity.launch(getActivity(), session.getId());
        } else {
            NoticeListActivity.openSession(getActivity(), session.getId());
        }
    }

    private class SessionViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final BadgeView unreadView;
        final TextView titleView;
        final TextView timeView;
        final TextView textView;

        SessionViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.session_avatar);
            unreadView = (BadgeView) itemView.findViewById(R.id.session_unread);
            titleView = (TextView) itemView.findViewById(R.id.session_title);
            timeView = (TextView) itemView.findViewById(R.id.session_time);
            textView = (TextView) itemView.findViewById(R.id.session_text);
        }
    }

    private class SessionAdapter extends RecyclerView.Adapter<SessionViewHolder> {

        @Override
        public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with the parent for layout params but not attached; RecyclerView
            // attaches them.
            return new SessionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_session, parent, false));
        }

        @Override
        public void onBindViewHolder(SessionViewHolder holder, int position) {
            final XSTMessageSession session = sessions.get(position);
            holder.titleView.setText(session.fromTitle);
            holder.textView.setText(session.messageText);
            holder.timeView.setText(CommonUtils.formatRelativeDate(session.date, false));
            // The badge is hidden at zero, and counts over 99 read "99+": for example, 150 shows
            // "99+" and 42 shows "42".
            holder.unreadView.setVisibility(session.newmsgCount > 0 ? View.VISIBLE : View.GONE);
            holder.unreadView.setText(session.newmsgCount > 99 ? "99+" : "" + session.newmsgCount);

            // 单聊的 images 是对方头像地址，群是头像数组，取第一张
            List<String> images = session.optImages();
            // A group with no images yields "", which falls through to the default picture below.
            String image = session.sessionType == XSTMessageSession.TYPE_SINGLE ? session.images
                    : (images.isEmpty() ? "" : images.get(0));
            if (CommonUtils.isBlank(image)) {
                // Cancels any pending load for this recycled holder, so an earlier session's
                // avatar cannot replace the default image.
                Picasso.with(getActivity()).cancelRequest(holder.avatarView);
                holder.avatarView.setImageResource(R.drawable.defphoto);
            } else {
                Picasso.with(getActivity()).load(image).placeholder(R.drawable.defphoto).into(holder.avatarView);
            }

            // The listener is rebound on each bind, so it captures this position's session.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSession(session);
                }
            });
        }

        @Override
        public int getItemCount() {
            return sessions.size();
        }
    }
}
