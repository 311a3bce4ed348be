/*
 * Shows a timeline of score-entry records: the local test sessions returned by findUnSave,
 * followed by the records fetched from the server. The server result is cached in remoteItems, and
 * refreshList rebuilds timelineItems, the adapter's data, from fresh local sessions plus that
 * cache; it runs on every resume and after each server load. Tapping a row opens a local session
 * in ScoreInputActivity or hands a server record's JSON to ScoreListActivity. Tapping a row's
 * image asks for confirmation, then either deletes the local session or calls fetchScoreDetail
 * with the record's scoreId, and reloads the server list afterwards.
 */
package net.torvonia.app.xstapp.interactive.scoreinput;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.XSTTestSession;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreInputHistoryActivity extends CenterTitleActivity
        implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TimelineAdapter adapter;
    /**
     * Rebuilt in full by refreshList; the adapter indexes into it by position.
     */
    private List<HistoryItem> timelineItems = new ArrayList<>();
    /**
     * Holds the last successful server result, so local-only redraws can reuse it without a new
     * request.
     */
    private List<HistoryItem> remoteItems = new ArrayList<>();
    /**
     * Formats timestamps in milliseconds as year-month-day, using the device's default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_input_history);
        setupToolbar();
        setToolbarTitle("历史成绩");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        adapter = new TimelineAdapter();
        recyclerView.setAdapter(adapter);
        loadRemoteHistory();
        ActionTracker.report(ActionTracker.ActionType.查看历史成绩);
    }

    @Override
    public void onClick(View v) {
        // bindTimelineHolder tags each row view with its HistoryItem, and views without such a tag
        // are ignored.
        if(v.getTag() instanceof HistoryItem) {
            HistoryItem item = (HistoryItem) v.getTag();
            // Local items carry only a session and server items only remoteData, so exactly one
            // branch applies.
            if(item.session != null) {
                ScoreInputActivity.start(item.session.getId(),this);
            } else if(item.remoteData != null) {
                Intent intent = new Intent(this, ScoreListActivity.class);
                intent.putExtra("json",item.remoteData.toString());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first draw shows local sessions only
        // until the server reply arrives. Returning from ScoreInputActivity redraws with the
        // updated local data.
        refreshList();
    }

    // Local unsaved sessions first, followed by the records loaded from the server
    private void refreshList() {
        List<XSTTestSession> unSaves = XSTTestSession.findUnSave();
        timelineItems.clear();
        HistoryItem item;
        for(XSTTestSession ts : unSaves) {
            item = new HistoryItem();
            item.className = ts.className;
            // Both branches build the same text, the subject name joined to the test type name
            // with no separator.
            item.title = ts.scoreTime != 0 ? String.format("%s%s", ts.subjectName, ts.testTypeName) : String.format("%s%s", ts.subjectName, ts.testTypeName);
            item.session = ts;
            item.timestamp = ts.testDate;
            item.finished = ts.isSave;
            // The percentage is truncated toward zero: 7 of 30 students completed gives 23.33,
            // shown as 23.
            item.progress = (int) (100f * ts.completeCount / ts.studentCount);
            timelineItems.add(item);
        }
        // Server records always come after the local sessions, in the order the server sent them.
        timelineItems.addAll(remoteItems);
        adapter.notifyDataSetChanged();
        // The list and the empty layout are toggled together, so exactly one of them is visible.
        if(timelineItems.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.emptylayout).setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.emptylayout).setVisibility(View.GONE);
        }
    }

    private void loadRemoteHistory() {
        final Dialog loading = CommonUtils.showLoading(this);
        XSTApp.instance.getRequestManager().fetchSchoolPage("0", "0", "0", new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean isFlag, String msg, JSONObject obj, int count) {
                // The loading dialog is closed on every reply; a reply with isFlag false changes
                // nothing and shows no message.
                loading.dismiss();
                if (isFlag) {
                    try {
                        // Cleared only on success, so a failed request keeps the previous records.
                        // If parsing throws partway, the remote records are dropped and the list
                        // is redrawn with the local sessions only.
                        remoteItems.clear();
                        // The reply must hold a "scores" array under "data"; a missing key throws
                        // into the catch below.
                        JSONArray ss = obj.getJSONObject("data").getJSONArray("scores");
                        for (int i = 0; i < ss.length(); i++) {
                            JSONObject s = ss.getJSONObject(i);
                            HistoryItem item = new HistoryItem();
                            item.className = s.getString("className");
                            item.title = s.getString("subjectName") + s.getString("scoreTypeName");
                            // Server records are always drawn as finished with full progress.
                            item.progress = 100;
                            item.finished = true;
                            item.remoteData = s;
                            // Any exception here, including one from the date parsing, goes to the
                            // catch.
                            item.timestamp = CommonUtils.parseDate(s.getString("scoreDate")).getTime();
                            remoteItems.add(item);
                        }
                        refreshList();
                    } catch (Exception e) {
                        e.printStackTrace();
                        remoteItems.clear();
                        refreshList();
                        Toast.makeText(ScoreInputHistoryActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Built by refreshList and loadRemoteHistory; the session or remoteData field tells the click
     * handlers which kind of record it is.
     */
    class HistoryItem {
        public long timestamp;
        public String title;
        public String className;
        public boolean finished;
        public int progress;
        public XSTTestSession session;
        public JSONObject remoteData;

        public HistoryItem() {}
    }

    /**
     * A raw adapter; the cast in onBindViewHolder holds because createTimelineHolder always
     * returns a TimelineHolder.
     */
    private class TimelineAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTimelineHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTimelineHolder((TimelineHolder)holder,position);
        }

        @Override
        public int getItemCount() {
            return timelineItems.size();
        }

        public TimelineHolder createTimelineHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scoretimeline,parent,false);
            return new TimelineHolder(root);
        }

        public void bindTimelineHolder(TimelineHolder holder,int pos) {
            HistoryItem item = timelineItems.get(pos);
            holder.item = item;
            // The tag is what the activity's onClick reads to find the record behind a tapped row.
            holder.itemView.setTag(item);
            holder.titleView.setText(String.format("%s %s",item.className,item.title));
            holder.dateView.setText(dateFormat.format(new Date(item.timestamp)));
            // Finished rows hide the progress area. Unfinished rows show the bar and its text, so
            // a progress of 23 reads "23%". Each branch sets the state text, its colour and the
            // image, so recycled holders never keep the previous row's state.
            if(item.finished) {
                holder.stateView.setTextColor(0xFF4CCBFE);
                holder.stateView.setText("完成");
                holder.progressLayout.setVisibility(View.GONE);
                holder.imageView.setImageResource(R.drawable.ljt2);
            } else {
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.stateView.setTextColor(0xFFFF794C);
                holder.stateView.setText("未完成");
                holder.progressBar.setProgress(item.progress);
                holder.progressText.setTextColor(0xFFFF794C);
                holder.progressText.setText(item.progress+"%");
                holder.imageView.setImageResource(R.drawable.ljt1);
            }
        }
    }

    class TimelineHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView titleView;
        public final TextView stateView;
        public final TextView dateView;
        public final ProgressBar progressBar;
        public final TextView progressText;
        public final ImageView imageView;
        public final View progressLayout;
        /**
         * Reassigned on each bind, so an image tap acts on the record currently shown in this
         * holder.
         */
        public HistoryItem item;
        public TimelineHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            stateView = (TextView) itemView.findViewById(R.id.tv_state);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            progressLayout = itemView.findViewById(R.id.layout_pb);
            progressText = (TextView) itemView.findViewById(R.id.tv_pb);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
            // Tints the bar's progress drawable with the same colour used for the unfinished state
            // text.
            progressBar.getProgressDrawable().setColorFilter(0xFFFF794C, PorterDuff.Mode.SRC_IN);
            // Row taps go to the activity's handler. The image has its own listener, so a tap on
            // the image is consumed there and does not open the record.
            itemView.setOnClickListener(ScoreInputHistoryActivity.this);
            this.imageView.setOnClickListener(this);
        }

        // The image acts as a delete button for the record
        @Override
        public void onClick(View v) {
            if(v == imageView) {
                CommonUtils.createConfirmDialog(ScoreInputHistoryActivity.this, "确定", "取消", new CommonUtils.DialogCallback() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        if(item.remoteData != null) {
                            // optInt gives 0 when the record has no "scoreId".
                            int scoreId = item.remoteData.optInt("scoreId");
                            final Dialog loading = CommonUtils.showLoading(ScoreInputHistoryActivity.this);
                            // On success the server list is fetched again; on failure the server's
                            // message is shown and the timeline stays as it was.
                            XSTApp.instance.getRequestManager().fetchScoreDetail(scoreId + "", new ApiClient.ResponseCallback<JSONObject>() {
                                @Override
                                public void onResult(boolean isFlag, String msg, JSONObject obj, int count) {
                                    loading.dismiss();
                                    if (isFlag) {
                                        loadRemoteHistory();
                                    } else {
                                        Toast.makeText(ScoreInputHistoryActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else if(item.session != null){
                            item.session.delete();
                            // After a local delete, the timeline is redrawn at once and again
                            // when the server reload succeeds.
                            refreshList();
                            loadRemoteHistory();
                        }
                    }

                    // Cancelling does nothing beyond closing the dialog.
                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {

                    }
                }).setTitle("确认").setMessage("确定要删除此次录入吗？").show();
            }
        }
    }
}
