/*
 * Shows a four-column grid of tool tiles for a message session and passes taps on them to the
 * hosting MessageListActivity. newInstance packs the session id into the arguments. onAttach takes
 * the host's toolBar listener. onCreateView loads the session and builds the tile list that
 * ToolAdapter binds. Each bound tile gets its item's view id, so the one shared listener can tell
 * the tiles apart by id.
 */
package net.torvonia.app.xstapp.messagelist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.XSTMessageSession;

public class BTBAppFragment extends Fragment {
    private RecyclerView recyclerView;
    private ToolAdapter adapter;
    private GridLayoutManager layoutManager;

    /**
     * Rebuilt in each onCreateView; ToolAdapter reads it directly for both the count and the
     * binding.
     */
    private List<ToolItem> items = new ArrayList<>();
    private XSTMessageSession session;
    /**
     * Taken from the host in onAttach and attached to every tile view the adapter creates, so all
     * tiles report to the same listener.
     */
    private View.OnClickListener clickListener;

    /**
     * The session id stored here is read back in onCreateView to load the session whose tools are
     * shown.
     */
    public static BTBAppFragment newInstance(int sectionNumber, long sessionId) {
        BTBAppFragment fragment = new BTBAppFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putLong("ARG_SESSION_ID", sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MessageListActivity; any other context fails at attach time with an
        // AssertionError.
        if (context instanceof MessageListActivity) {
            clickListener = ((MessageListActivity) context).toolBar;
        } else {
            throw new AssertionError("not a MessageListActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_btbapps, container, false);
        session = XSTMessageSession.findById(getArguments().getLong("ARG_SESSION_ID"));
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        adapter = new ToolAdapter();
        layoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // Cleared first because this list lives on the fragment instance, not the view, so a
        // second onCreateView on the same fragment would otherwise append the tiles again.
        items.clear();
        items.add(new ToolItem("图文", R.drawable.btb_imagetext, R.id.btb_imagetext));
        items.add(new ToolItem("文件", R.drawable.file_icon, R.id.btb_localfile));
        items.add(new ToolItem("云盘", R.drawable.noti_file_, R.id.btb_file));
        // Only single-type sessions can get the audio-chat and whiteboard tiles, and each of those
        // also needs its own flag from the database helper; any other session shows just the first
        // three tiles.
        if (session.sessionType == XSTMessageSession.TYPE_SINGLE) {
            if (XSTApp.instance.getDbHelper().isAudioChatEnabled()) {
                items.add(new ToolItem("语音通话", R.drawable.btb_audiochat, R.id.btb_audiochat));
            }
            if (XSTApp.instance.getDbHelper().isRtsEnabled()) {
                items.add(new ToolItem("白板", R.drawable.btb_rts, R.id.btb_rts));
            }
        }
        return rootView;
    }

    private class ToolItem {
        public final String title;
        public final int iconRes;
        public final int viewId;

        public ToolItem(String title, int iconRes, int viewId) {
            this.title = title;
            this.iconRes = iconRes;
            this.viewId = viewId;
        }
    }

    private class ToolViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView iconView;

        public ToolViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text);
            iconView = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    private class ToolAdapter extends RecyclerView.Adapter<ToolViewHolder> {

        @Override
        public ToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_toolbarapp, parent, false);
            itemView.setOnClickListener(clickListener);
            return new ToolViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ToolViewHolder holder, int position) {
            ToolItem item = items.get(position);
            holder.iconView.setImageResource(item.iconRes);
            holder.titleView.setText(item.title);
            // The shared click listener receives only the tapped view, so this id is what tells
            // the tools apart.
            holder.itemView.setId(item.viewId);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
