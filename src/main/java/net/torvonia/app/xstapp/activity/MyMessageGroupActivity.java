/*
 * Lists the locally stored group and class sessions in a ListView and opens the chat screen for a
 * tapped row. The sessions field is the only source for both the adapter and the click handler.
 * onResume replaces it with a fresh query and notifies the adapter, so a clicked position always
 * indexes the list currently shown. onCreate builds the adapter before the first onResume uses it,
 * which the activity lifecycle guarantees.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.model.XSTMessageSession;

/**
 * 我的群组：本地的群聊和班级群会话，点击进入聊天
 */
public class MyMessageGroupActivity extends CenterTitleActivity {
    /**
     * Replaced, not cleared, on each resume; the adapter reads this field on every call, so it
     * sees the new list after notifyDataSetChanged.
     */
    private List<XSTMessageSession> sessions = new ArrayList<>();
    private GroupAdapter adapter;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MyMessageGroupActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message_group);
        setupToolbar();
        setToolbarTitle("我的群组");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(R.id.list);
        // With no group or class sessions, the empty view shows in place of the list.
        listView.setEmptyView(findViewById(R.id.empty));
        adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into sessions because the adapter serves the same
                // list in the same order.
                MessageListActivity.launch(MyMessageGroupActivity.this, sessions.get(position).getId());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从聊天返回时群可能已解散或退出
        sessions = XSTMessageSession.findGroupAndClass();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public Object getItem(int position) {
            return sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates only when there is no recycled row; reused rows are fully rebound
                // below.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_class_list, parent, false);
            }
            // Class sessions get the class icon and every other session type, such as a plain
            // group, gets the contact icon.
            XSTMessageSession session = sessions.get(position);
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(
                    session.sessionType == XSTMessageSession.TYPE_CLASS ? R.drawable.ic_classico : R.drawable.ic_contact);
            ((TextView) convertView.findViewById(R.id.name)).setText(session.fromTitle);
            return convertView;
        }
    }
}
