/*
 * Lets the user manage a per-account list of signature strings and pick one to return to the
 * caller. The list starts with the default signature from the "def" extra, followed by entries
 * stored as a JSON array in the app's preferences under a key that includes the current user id.
 * Adding or deleting rewrites the whole list under that key and refreshes the adapter. Tapping a
 * row only changes the in-memory selection, which the done menu item returns in the "data" extra.
 * Leaving through back or up finishes without setting a result.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;

public class MySignatureActivity extends CenterTitleActivity implements View.OnClickListener {

    private List<String> signatures = new ArrayList<>();
    private RecyclerView recyclerView;
    private SignatureAdapter adapter;
    private String selected;
    private String prefsKey;
    private String defaultSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Including the user id in the key keeps a separate list for each account.
        prefsKey = "_Signature_list" + XSTApp.instance.getCurrentUserId();
        setContentView(R.layout.activity_my_signature);
        setupToolbar();
        setToolbarTitle("我的签名");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The caller's current choice arrives in "data" and is shown checked until the user taps
        // another row.
        selected = getIntent().getStringExtra("data");
        defaultSignature = getIntent().getStringExtra("def");
        recyclerView = (RecyclerView) findViewById(R.id.list);
        findViewById(R.id.add).setOnClickListener(this);
        adapter = new SignatureAdapter();
        recyclerView.setAdapter(adapter);
        loadSignatures();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.add) {
            showAddDialog();
        }
        else if(v.getId() == R.id.del) {
            // The delete button's tag holds the signature string set while binding.
            deleteSignature((String) v.getTag());
        }
    }

    private void showAddDialog() {
        AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);
        builder.setTitle("添加");
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_input, null, false);
        final EditText input = (EditText) contentView.findViewById(R.id.input);
        input.setHint("请输入签名(不超过10个汉字)");
        InputFilter[] FilterArray = new InputFilter[1];
        // LengthFilter counts characters, so input stops at 10 characters whatever the script.
        FilterArray[0] = new InputFilter.LengthFilter(10);
        input.setFilters(FilterArray);
        builder.setView(contentView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Input is trimmed before checks. Duplicates get a toast, and empty text is
                // silently ignored.
                String text = input.getText().toString().trim();

                if(signatures.contains(text)) {
                    Toast.makeText(MySignatureActivity.this, "已存在的签名", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!TextUtils.isEmpty(text)){
                    saveSignature(text);
                    Toast.makeText(MySignatureActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        Dialog dlg = builder.create();
        // Asks for the soft keyboard to be shown as soon as the dialog opens.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    private void loadSignatures() {

        try {
            // The default goes first. Since saving writes the full list including the default, the
            // stored array usually repeats it, and the contains check drops the repeat.
            signatures.add(defaultSignature);
            // The "[]" fallback makes a first run parse to an empty array. Any parse failure is
            // caught, leaving whatever was added before it.
            JSONArray array = new JSONArray(XSTApp.instance.getPrefs().getString(prefsKey, "[]"));
            for(int i = 0; i < array.length(); i++) {
                String str = array.getString(i);
                if (!this.signatures.contains(str)) {
                    this.signatures.add(array.getString(i));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    private void saveSignature(String signature) {
        if(!this.signatures.contains(signature))
            this.signatures.add(signature);

        try {
            // The JSON array is built from the whole in-memory list, in display order, default
            // included.
            JSONArray array = new JSONArray(this.signatures);
            // commit writes the preference synchronously before the adapter refresh.
            XSTApp.instance.getPrefs().edit().putString(prefsKey, array.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    private void deleteSignature(String signature) {
        if(!this.signatures.contains(signature))
            return;

        // remove(Object) takes out the first string equal to the argument.
        this.signatures.remove(signature);

        try {
            JSONArray array = new JSONArray(this.signatures);
            XSTApp.instance.getPrefs().edit().putString(prefsKey, array.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up goes through onBackPressed, which finishes without a result; only action_done returns
        // the selection.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                returnSelected();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * If the user tapped nothing, this returns the value passed in through "data".
     */
    private void returnSelected() {
        Intent intent = new Intent();
        intent.putExtra("data", this.selected);
        setResult(RESULT_OK, intent);
        finish();
    }

    private class SignatureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final View deleteView;
        public final CheckBox checkBox;
        public String signature;

        public SignatureViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            deleteView = itemView.findViewById(R.id.del);
            deleteView.setOnClickListener(MySignatureActivity.this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A full refresh is needed so the previously checked row unchecks and the delete
            // buttons' visibility follows the new selection.
            MySignatureActivity.this.selected = this.signature;
            adapter.notifyDataSetChanged();
        }
    }

    private class SignatureAdapter extends RecyclerView.Adapter<SignatureViewHolder> {

        @Override
        public SignatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mysignature, parent, false);
            SignatureViewHolder holder = new SignatureViewHolder(root);
            return holder;
        }

        @Override
        public void onBindViewHolder(SignatureViewHolder holder, int position) {

            String signature = signatures.get(position);
            holder.deleteView.setTag(signature);
            holder.signature = signature;
            holder.checkBox.setText(signature);
            // The checkbox is set both ways because recycled holders keep their previous state.
            if(signature.equals(selected)) {
                holder.checkBox.setChecked(true);
            }
            else {
                holder.checkBox.setChecked(false);
            }
            // The selected and the default signature cannot be deleted
            if(signature.equals(selected) || signature.equals(defaultSignature))
                holder.deleteView.setVisibility(View.GONE);
            else
                holder.deleteView.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return signatures.size();
        }
    }
}
