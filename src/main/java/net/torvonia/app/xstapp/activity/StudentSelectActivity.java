/*
 * Lists the members of one class, either teachers or students depending on the type extra, sorted
 * by pinyin with an alphabetical side index. The user picks one member, and the choice is sent to
 * an activity named by the caller. start packs the group id, title, type and target class into the
 * intent; onCreate reads them, builds the views, and then loadStudents fetches the members through
 * the app's request manager. showStudents turns the JSON into SortModel entries, sorts them and
 * records the first position of each letter in letterPositions, then builds both the index column
 * and the list adapter, which read that map. Tapping a row toggles a single selection, and the
 * done menu item packs the chosen member into JSON and launches the target activity.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.SortModel;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class StudentSelectActivity extends CenterTitleActivity {
    private RecyclerView recyclerView;
    private StudentAdapter adapter;
    private List<SortModel> sortModels;
    private LinearLayoutManager layoutManager;
    /**
     * Sent as classId in the member request.
     */
    private String groupId;
    // 0:老师
    // 1:学生
    private int type;
    /**
     * The single checked row, or null when none is checked; the adapter's click handler keeps it
     * in step with isChecked.
     */
    private SortModel selectedModel;
    ViewGroup indexContainer;
    ViewGroup rootLayout;
    private TextView letterHint;
    /**
     * Maps each sort letter to the index of its first row in the sorted list; the index column
     * scrolls to these positions, and the adapter uses them to decide which rows show a letter
     * header.
     */
    Map<String, Integer> letterPositions = new ArrayMap<>();
    private String title;

    /**
     * clazz is stored as a Serializable extra and later becomes the target of the result intent,
     * so the caller decides which activity receives the selection.
     */
    public static void start(Context context, String groupId, String title, int type,
                             Class<? extends Activity> clazz) {
        Intent starter = new Intent(context, StudentSelectActivity.class);
        starter.putExtra("type", type);
        starter.putExtra("groupId", groupId);
        starter.putExtra("serializable", clazz);
        starter.putExtra("title", title);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_select);
        setupToolbar();
        title = getIntent().getStringExtra("title");
        // A missing or empty title falls back to a default; title is also reused in the prompt
        // shown when nothing is selected.
        if (TextUtils.isEmpty(title)) {
            setToolbarTitle("学生列表");
        } else {
            setToolbarTitle(title.trim());
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        groupId = getIntent().getStringExtra("groupId");
        Timber.d("groupId:%s", groupId);
        type = getIntent().getIntExtra("type", -1);
        // The views must exist before loading, since showStudents sets the adapter on
        // recyclerView.
        initViews();
        loadStudents();
    }

    private void loadStudents() {
        final LoadingDialog dialog = new LoadingDialog(this);
        HashMap<String, Object> map = new HashMap<>();
        map.put("classId", groupId);
        // The flags are sent as the strings "true" or "false": type 0 asks only for teachers, type
        // 1 only for students, and parents are never requested.
        map.put("showTeacher", String.valueOf(type == 0));
        map.put("showParent", String.valueOf(false));
        map.put("showStudent", String.valueOf(type == 1));
        dialog.show();
        XSTApp.instance
                .getRequestManager()
                .sendRawRequest(map, ApiUrls.classRoomMembersUrl, new ApiClient.ToastCallback<JSONObject>(XSTApp.instance) {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The members arrive as the data array of the response and are passed on
                        // whole.
                        JSONArray array = data.optJSONArray("data");
                        showStudents(array);
                    }

                    @Override
                    public void onResult(boolean success, String message, JSONObject response, int errorCode) {
                        super.onResult(success, message, response, errorCode);
                        Timber.d("result:%s", response);
                        Timber.d("failInfo:%s", message);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        dialog.dismiss();
                    }
                });
    }

    private void showStudents(JSONArray array) {
        List<XSTContact> data = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            XSTContact xstContact = new XSTContact();
            xstContact.name = jsonObject.optString("name");
            xstContact.customerId = jsonObject.optString("customerId");
            xstContact.userId = jsonObject.optString("id");
            // Students carry both a head image and a photo (kept as exInfo), while teachers carry
            // only a head image; these later become face and studentPhoto in the sort models.
            if (type == 1) {
                xstContact.imageUrl = jsonObject.optString("headImage");
                xstContact.exInfo = jsonObject.optString("photo");
            } else if (type == 0) {
                xstContact.imageUrl = jsonObject.optString("headImage");
            }
            data.add(xstContact);
        }
        if (sortModels == null) {
            sortModels = new ArrayList<>();
        }
        // Entries already in sortModels, as judged by SortModel.equals, are not added again.
        for (SortModel sm : toSortModels(data)) {
            if (!sortModels.contains(sm)) {
                sortModels.add(sm);
            }
        }
        // Sorting must finish before letter positions are recorded, because those positions are
        // list indexes.
        sortModels = CommonUtils.sortByPinyin(sortModels);
        for (int i = 0; i < sortModels.size(); i++) {
            SortModel sortModel = sortModels.get(i);
            // Only the first index of each letter is kept: for sorted letters A, A, B the map gets
            // A→0 and B→2.
            if (letterPositions.get(sortModel.getSortLetters()) == null) {
                letterPositions.put(sortModel.getSortLetters(), i);
            }
        }
        buildLetterIndex();
        Timber.e("%s", sortModels.size());
        // A new adapter is set only once the data and the letter map are ready, since binding
        // reads both.
        adapter = new StudentAdapter();
        recyclerView.setAdapter(adapter);
    }

    void buildLetterIndex() {
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < sortModels.size(); i++) {
            SortModel sortModel = sortModels.get(i);
            // Because the list is sorted, this keeps each letter once, in order of first
            // appearance, matching the list's section order.
            if (letters.lastIndexOf(sortModel.getSortLetters()) == -1) {
                letters.add(sortModel.getSortLetters());
            }
        }
        for (int i = 0; i < letters.size(); i++) {
            TextView textView = new TextView(this);
            textView.setPadding(10, 0, 10, 10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(params);
            textView.setTextColor(getResources().getColor(R.color.colorAccent));
            textView.setText(letters.get(i));
            // The tag holds the row index to jump to when this letter is touched.
            textView.setTag(letterPositions.get(letters.get(i)));
            indexContainer.addView(textView);
        }
        // A large centered overlay shows the letter under the finger while the index is dragged;
        // it starts hidden.
        letterHint = new TextView(this);
        letterHint.setTextSize(30);
        letterHint.setTextColor(getResources().getColor(R.color.colorAccent));
        letterHint.setBackgroundColor(0x25000000);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                (getResources().getDimensionPixelSize(R.dimen.FixedTitleWidth),
                        getResources().getDimensionPixelSize(R.dimen.FixedTitleWidth));
        params.gravity = Gravity.CENTER;
        letterHint.setGravity(Gravity.CENTER);
        letterHint.setLayoutParams(params);
        letterHint.setVisibility(View.GONE);
        rootLayout.addView(letterHint);
        indexContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                boolean inBounds = false;
                // Finds the index letter whose hit rectangle contains the touch point, scrolls
                // that letter's first row to the top and shows the overlay.
                for (int i = 0; i < indexContainer.getChildCount(); i++) {
                    TextView childTV = (TextView) indexContainer.getChildAt(i);
                    Rect childRect = new Rect();
                    childTV.getHitRect(childRect);
                    if (!childRect.contains((int) x, (int) y)) continue;
                    Timber.d("in:%s", childTV.getText());
                    inBounds = true;
                    // The tags were set from letterPositions, so each one unboxes to a row index.
                    int childPosition = (int) childTV.getTag();
                    layoutManager.scrollToPositionWithOffset(childPosition, 0);
                    letterHint.setText(childTV.getText());
                    letterHint.setVisibility(View.VISIBLE);
                    break;
                }
                // Hides the overlay when the finger is off every letter or lifts; returning true
                // keeps the rest of the gesture coming to this listener.
                if (!inBounds || event.getAction() == MotionEvent.ACTION_UP) {
                    letterHint.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }

    private List<SortModel> toSortModels(List<XSTContact> contacts) {
        List<SortModel> data = new ArrayList<>();
        PinyinHelper helper = PinyinHelper.getInstance();
        for (XSTContact xstContact : contacts) {
            SortModel sortModel = new SortModel();
            sortModel.userId = xstContact.userId;
            sortModel.setName(xstContact.name);
            sortModel.setMobile(xstContact.phone);
            // customerId is parsed as an integer here; submitSelection sends it as the id for
            // students.
            sortModel.customerId = Integer.parseInt(xstContact.customerId);
            sortModel.loginCount = xstContact.loginCount;
            sortModel.groupId = xstContact.groupId;
            sortModel.contactType = xstContact.contactType + "";
            sortModel.studentId = xstContact.parentStudent;
            sortModel.face = xstContact.imageUrl;
            sortModel.studentPhoto = xstContact.exInfo;
            sortModel.virtual_num = xstContact.virtualNum;
            sortModel.school_name = xstContact.schoolName;
            sortModel.roleName = xstContact.roleName;
            sortModel.orderId = xstContact.orderId;
            // 汉字转换成拼音
            String pinyin = helper.toPinyin(sortModel.getName());
            sortModel.pinyin = pinyin;
            String sortString;
            // When the pinyin is empty, substring throws, and that contact is skipped and never
            // listed.
            try {
                sortString = pinyin.substring(0, 1).toUpperCase();
            } catch (Exception e) {
                continue;
            }

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }
            data.add(sortModel);
        }
        return data;
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        indexContainer = (ViewGroup) findViewById(R.id.indexContainer);
        rootLayout = (ViewGroup) findViewById(R.id.root);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_done) {
            // The done item submits the selection, and submitSelection itself handles the case
            // where nothing is chosen.
            submitSelection();
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitSelection() {
        if (selectedModel == null) {
            Toast.makeText(this, "请" + title, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // The target class comes from the extra set by start; CLEAR_TOP with SINGLE_TOP returns to
        // an existing instance of it in the back stack instead of stacking a new one.
        Intent starter = new Intent(this, (Class) getIntent().getSerializableExtra("serializable"));
        starter.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        JSONObject data = new JSONObject();
        try {
            // Students are identified by customerId and send both avatar and photo; teachers are
            // identified by userId and send their avatar under key_photo.
            if (type == 1) {
                data.put("key_id", selectedModel.customerId);
                data.put("key_face", selectedModel.face);
                data.put("key_photo", selectedModel.studentPhoto);
            } else if (type == 0) {
                data.put("key_id", selectedModel.userId);
                data.put("key_photo", selectedModel.face);
            }
            data.put("key_type", type);
            data.put("key_name", selectedModel.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The selection travels as a single JSON string extra, in which key_type tells which of
        // the id and photo fields above were filled.
        starter.putExtra("key_jsonData", data.toString());
        startActivity(starter);
        // Closing the picker after launching keeps it from remaining in the back stack.
        finish();
    }

    private class StudentAdapter extends RecyclerView.Adapter
            implements View.OnClickListener {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContactViewHolder viewHolder = (ContactViewHolder) holder;
            bindHolder(viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
            ContactViewHolder myHolder;
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_memberselect, parent, false);
            myHolder = new ContactViewHolder(view);
            return myHolder;
        }


        public void bindHolder(ContactViewHolder holder, int position) {
            final SortModel sortModel = sortModels.get(position);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setTag(sortModel);
            // Detached before setChecked so that any listener left on a recycled view does not
            // react to the state set while binding.
            holder.checkBox.setOnCheckedChangeListener(null);
            // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
            if (position == letterPositions.get(sortModel.getSortLetters())) {
                holder.topView.setVisibility(View.VISIBLE);
                holder.indexText.setText(sortModel.getSortLetters());
            } else {
                holder.topView.setVisibility(View.GONE);
            }
            holder.checkBox.setChecked(sortModel.isChecked);
            holder.checkBox.setTag(sortModel);
            holder.nameText.setText(sortModel.getName());
            // Rows without an avatar URL cancel any pending Picasso load for the recycled view, so
            // a late image cannot overwrite the placeholder.
            if (!TextUtils.isEmpty(sortModel.face)) {
                Picasso.with(StudentSelectActivity.this)
                        .load(sortModel.face)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.with(StudentSelectActivity.this).cancelRequest(holder.avatar);
                holder.avatar.setImageResource(R.drawable.ic_avater2);
            }
        }

        @Override
        public int getItemCount() {
            if (sortModels == null) {
                return 0;
            }
            return sortModels.size();
        }

        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj instanceof SortModel) {
                SortModel sm = (SortModel) obj;
                // Selecting a new row first unchecks every row, so at most one is checked; tapping
                // the checked row just unchecks it and clears selectedModel.
                if (!sm.isChecked) {
                    Iterator<SortModel> ite = sortModels.iterator();
                    while (ite.hasNext()) {
                        ite.next().isChecked = false;
                    }
                }
                sm.isChecked = !sm.isChecked;
                if (sm.isChecked) {
                    selectedModel = sm;
                } else {
                    selectedModel = null;
                }
                // A full refresh is needed because the reset can change the checkbox on any row.
                notifyDataSetChanged();
            }
        }
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        ImageView avatar;
        TextView nameText;
        TextView indexText;
        View topView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            topView = itemView.findViewById(R.id.top);
            checkBox.setVisibility(View.VISIBLE);
            indexText = (TextView) itemView.findViewById(R.id.index);
            avatar = (ImageView) itemView.findViewById(R.id.image);
            nameText = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
