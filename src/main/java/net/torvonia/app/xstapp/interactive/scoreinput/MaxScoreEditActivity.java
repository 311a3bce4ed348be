/*
 * Lets the user confirm or change a test session's maximum score, and lists the students whose
 * entered total is above it. onCreate loads the session from the "testid" extra, fills the input
 * with its current maximum and fills the shared scores list through loadOverMaxScores; the adapter
 * reads that list directly. The done button saves a value in the range 1 to 1000, rebuilds the
 * list against it, and moves on to ScoreListActivity only when no student is left over the
 * maximum.
 */
package net.torvonia.app.xstapp.interactive.scoreinput;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.model.XSTStudentScore;
import net.torvonia.app.xstapp.model.XSTTestSession;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class MaxScoreEditActivity extends CenterTitleActivity
        implements View.OnClickListener {
    private RecyclerView recyclerView;
    private ScoreAdapter adapter;
    private XSTTestSession testSession;
    private List<XSTStudentScore> scores = new ArrayList<>();
    private EditText scoreInput;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_max_score_edit);
        setupToolbar();
        setToolbarTitle("总分确认");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        findViewById(R.id.done).setOnClickListener(this);
        // A missing extra gives the id -1; the session must exist, since the next lines read its
        // fields.
        testSession = XSTTestSession.findById(getIntent().getLongExtra("testid",-1));
        recyclerView = (RecyclerView) findViewById(R.id.list);
        scoreInput = (EditText) findViewById(R.id.editText);
        scoreInput.setText(testSession.maxScore+"");
        // The adapter has to exist before loadOverMaxScores runs, because that method calls
        // notifyDataSetChanged on it.
        adapter = new ScoreAdapter();
        recyclerView.setAdapter(adapter);
        loadOverMaxScores();
    }

    // Collects the entered scores whose sum exceeds the session's maximum score
    private void loadOverMaxScores() {
        scores.clear();
        List<XSTStudentScore> ss = XSTStudentScore.findBySession(testSession.getId());
        for(XSTStudentScore s : ss) {
            // A score equal to the maximum is not listed: with maxScore 100, a sum of 100 stays
            // out and 100.5 goes in. Scores whose isInput flag is false are skipped whatever their
            // sum.
            if(s.sumScore() > testSession.maxScore && s.isInput) {
                scores.add(s);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The -1 sentinel stays when parsing fails (empty text, non-digits or an int overflow), so
        // the range check below rejects it.
        int tmax = -1;
        try {
            tmax = Integer.parseInt(scoreInput.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(tmax >= 1 && tmax <= 1000) {
            testSession.maxScore = tmax;
            // The new maximum is saved before the check, so it stays stored even when the activity
            // remains open to show the students over it.
            testSession.save();
            // The list is rebuilt against the new maximum, so it shows exactly the students who
            // block leaving.
            loadOverMaxScores();
            if(scores.size() > 0) {
                Toast.makeText(this,"有分数超过总分的学生",Toast.LENGTH_SHORT).show();
                return;
            } else {
                Intent intent = new Intent(this, ScoreListActivity.class);
                intent.putExtra("testid",testSession.getId());
                startActivity(intent);
                finish();
            }
        } else {
            Toast.makeText(this,"请输入正确的分数",Toast.LENGTH_SHORT).show();
        }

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
     * Reads the activity's scores list directly, so item count and rows follow whatever
     * loadOverMaxScores last built.
     */
    private class ScoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scorelist,parent,false);
            return new ScoreHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ScoreHolder)holder).bind(scores.get(position),position);
        }

        @Override
        public int getItemCount() {
            return scores.size();
        }
    }

    private class ScoreHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView numberView;
        public final TextView scoreView;
        public final TextView subScoreView;
        public final View rowLayout;
        public final View subScoreLayout;
        public ScoreHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            numberView = (TextView) itemView.findViewById(R.id.tv_id);
            scoreView = (TextView) itemView.findViewById(R.id.tv_score);
            subScoreView = (TextView) itemView.findViewById(R.id.tv_subscore);
            rowLayout = itemView.findViewById(R.id.layout);
            subScoreLayout = itemView.findViewById(R.id.layout_subscore);
            // Both score fields are underlined by adding the flag to the existing paint flags.
            scoreView.setPaintFlags(scoreView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            subScoreView.setPaintFlags(subScoreView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        public void bind(XSTStudentScore ss,int i) {
            // Even positions, starting with row 0, get the tinted background and odd ones white;
            // both branches set a colour, so recycled rows never keep an old one.
            if(i %2 == 0) {
                rowLayout.setBackgroundColor(0xFFFEECD8);
            } else {
                rowLayout.setBackgroundColor(Color.WHITE);
            }
            nameView.setText(ss.studentName);
            numberView.setText(ss.studentNumber);
            // The sub-score area is hidden, so each row shows only the summed total.
            subScoreLayout.setVisibility(View.GONE);
            scoreView.setText(CommonUtils.formatNumber(ss.sumScore()));
        }
    }
}
