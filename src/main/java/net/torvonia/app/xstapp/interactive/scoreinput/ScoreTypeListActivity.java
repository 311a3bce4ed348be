/*
 * Shows the score (exam) types the current user can pick from and lets them add or delete their
 * own. The list starts from a fixed resource array, and custom entries are merged in from a JSON
 * array kept in preferences under a per-user key. The add and delete handlers both write the whole
 * list back to preferences and refresh the adapter. Built-in types get no delete button. Leaving
 * the screen always returns RESULT_OK so the caller can reload the list.
 */
package net.torvonia.app.xstapp.interactive.scoreinput;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;

public class ScoreTypeListActivity extends CenterTitleActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TypeAdapter adapter;
    /**
     * Backing list for the adapter: built-in types come first, then stored custom types in
     * insertion order, with no duplicates kept.
     */
    private List<String> types = new ArrayList<>();
    /**
     * Fixed list read once from resources; bindItem uses it to hide the delete button, so these
     * entries can't be removed from the UI.
     */
    private List<String> defaultTypes;
    private String cacheKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_type_list);
        defaultTypes = Arrays.asList(getResources().getStringArray(R.array.def_scoretype));
        // The key includes the user id, so each account on the device keeps its own custom list.
        cacheKey = "_scoretype_list" + XSTApp.instance.getCurrentUserId();
        setupToolbar();
        setToolbarTitle("考试类型");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        findViewById(R.id.add).setOnClickListener(this);
        adapter = new TypeAdapter();
        recyclerView.setAdapter(adapter);
        loadTypes();
    }

    @Override
    public void onClick(final View view) {
        // This listener serves both the add button and every row's delete button; bindItem sets
        // the delete button's tag to that row's type string, which is read back here.
        if (view.getId() == R.id.add) {
            showAddDialog();
        } else if (view.getId() == R.id.del) {
            CommonUtils.createConfirmDialog(this, "确定", "取消", new CommonUtils.DialogCallback() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    removeType((String) view.getTag());
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                }
            }).setMessage("确定要删除吗？").setTitle("确认").show();
        }

    }

    private void showAddDialog() {
        Dialog dialog;
        AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);
        builder.setTitle("添加");
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_input, null, false);
        final EditText input = (EditText) content.findViewById(R.id.input);
        input.setHint("请输入考试类型(不超过10个汉字)");
        // LengthFilter counts characters, not bytes, so at most 10 characters of any script can be
        // typed.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        builder.setView(content);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString().trim();
                // The duplicate check runs on the trimmed text before the blank check. Blank input
                // returns with no message, and the dialog still closes because AlertDialog buttons
                // dismiss on click.
                if (types.contains(text)) {
                    Toast.makeText(ScoreTypeListActivity.this, "已存在的类型", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtils.isEmpty(text)) {
                    addType(text);
                    Toast.makeText(ScoreTypeListActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog = builder.create();
        // Opens the soft keyboard together with the dialog so the user can type at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void loadTypes() {
        try {
            // Built-in types are added first and stored entries are merged after them, skipping
            // duplicates, so defaults saved by addType don't appear twice. If the stored JSON
            // fails to parse, the defaults and any entries read before the error stay.
            types.addAll(defaultTypes);
            JSONArray olds = new JSONArray(XSTApp.instance.getPrefs().getString(cacheKey, "[]"));
            for (int i = 0; i < olds.length(); i++) {
                String s = olds.getString(i);
                if (!types.contains(s)) types.add(olds.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    private void addType(String s) {
        if (!types.contains(s)) types.add(s);
        try {
            // The whole list, defaults included, is serialized. For example, defaults A,B plus
            // custom C is stored as ["A","B","C"], and loadTypes later drops the repeated A and B.
            JSONArray arr = new JSONArray(types);
            XSTApp.instance.getPrefs().edit().putString(cacheKey, arr.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    private void removeType(String s) {
        // A string that isn't in the list is ignored and nothing is written to preferences.
        if (!types.contains(s)) return;
        types.remove(s);
        try {
            JSONArray arr = new JSONArray(types);
            XSTApp.instance.getPrefs().edit().putString(cacheKey, arr.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed so the caller also gets RESULT_OK.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result intent carries no data and only tells the caller to reload.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private class TypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView nameView;
        public final View deleteView;
        public String type;

        public TypeViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            deleteView = itemView.findViewById(R.id.del);
            deleteView.setOnClickListener(ScoreTypeListActivity.this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping a row just rebinds every row; no selection state is kept.
            adapter.notifyDataSetChanged();
        }
    }

    private class TypeAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((TypeViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public TypeViewHolder createItemHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scoretypelist, parent, false);
            return new TypeViewHolder(view);
        }

        public void bindItem(TypeViewHolder holder, int position) {
            String type = types.get(position);
            // onClick reads this tag to know which type to delete.
            holder.deleteView.setTag(type);
            holder.type = type;
            holder.nameView.setText(type);
            // built-in types cannot be deleted
            if (defaultTypes.contains(type)) {
                holder.deleteView.setVisibility(View.GONE);
            } else {
                holder.deleteView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return types.size();
        }
    }
}
