/*
 * Lets the user pick which group card name to show. The choices are one parent card per distinct
 * student name, plus a teacher card when the user teaches classes. startWithName passes the
 * current name so the matching card starts checked. loadCards builds the list from the stored
 * user-info JSON, and CardAdapter shows it with radio buttons while keeping at most one card
 * selected. The done action returns the chosen name as the activity result.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;

public class GroupCardActivity extends CenterTitleActivity {

    /**
     * Filled once by loadCards before the adapter is attached; the selection state lives in each
     * CardItem, not in the row views.
     */
    private List<CardItem> cards = new ArrayList<>();
    private String cardName;

    /**
     * Passes an empty current name, and every built card name carries a suffix, so no card begins
     * checked.
     */
    public static void startForResult(Activity activity, int requestCode) {
        startWithName(activity, "", requestCode);
    }

    public static void startWithName(Activity activity, String cardName, int requestCode) {
        Intent intent = new Intent(activity, GroupCardActivity.class);
        intent.putExtra("cardName", cardName);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_card);
        setupToolbar();

        setToolbarTitle("我的群名片");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cardName = getIntent().getStringExtra("cardName");

        loadCards();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        CardAdapter adapter = new CardAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns the first selected card's name. With none selected, the screen closes without
        // calling setResult, so the caller receives the default canceled result.
        if (item.getItemId() == R.id.action_done) {
            for (CardItem card : cards) {
                if (card.selected) {
                    Intent intent = new Intent();
                    intent.putExtra("cardName", card.name);
                    setResult(Activity.RESULT_OK, intent);
                    break;
                }
            }
            finish();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadCards() {
        String json = XSTApp.instance.getUserInfoJson();
        // The whole user-info JSON is parsed into CurrentInfo; only its student and teaching class
        // lists are used here.
        CurrentInfo currentInfo = new Gson().fromJson(json, new TypeToken<CurrentInfo>() {}.getType());
        // Each class with a non-empty student name yields a card named after the student plus a
        // parent suffix. Repeated names collapse into one card because contains compares cards by
        // name through CardItem.equals. Example: classes for students A, A and B give two parent
        // cards.
        if (currentInfo.studentClass != null) {
            for (CurrentInfo_StudentClassInfo classInfo : currentInfo.studentClass) {
                if (TextUtils.isEmpty(classInfo.studentName)) {
                    continue;
                }
                String name = String.format("%s 家长", classInfo.studentName);
                CardItem item = new CardItem(name, name.equals(cardName));
                if (cards.contains(item)) {
                    continue;
                }
                cards.add(item);
            }
        }
        // The teacher card comes after the parent cards, only when teachClass is non-empty, and
        // uses the app's user name; it is added without the duplicate check.
        if (currentInfo.teachClass != null && currentInfo.teachClass.size() > 0) {
            String name = String.format("%s 老师", XSTApp.instance.getName());
            CardItem item = new CardItem(name, name.equals(cardName));
            cards.add(item);
        }
    }

    class CardViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        RadioButton checkBox;

        public CardViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.cardName);
            checkBox = (RadioButton) itemView.findViewById(R.id.checkBtn);
        }
    }

    /**
     * Two cards are equal when their names match, whatever their selected flags; the duplicate
     * check in loadCards depends on this.
     */
    static class CardItem {

        public CardItem(String name, boolean selected) {
            this.name = name;
            this.selected = selected;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof CardItem) {
                return ((CardItem) o).name.equals(this.name);
            }
            return false;
        }

        public String name;
        public boolean selected;
    }

    class CardAdapter extends RecyclerView.Adapter<CardViewHolder>
            implements CompoundButton.OnCheckedChangeListener {

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(GroupCardActivity.this)
                    .inflate(R.layout.item_card_adapter, parent, false);
            return new CardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {
            CardItem item = cards.get(position);
            // The listener is removed before setChecked, so rebinding a recycled row does not fire
            // onCheckedChanged and rewrite the selection. It is attached again once the row shows
            // its card's state.
            holder.checkBox.setOnCheckedChangeListener(null);
            // The tag lets the one shared listener find which card a button belongs to.
            holder.checkBox.setTag(item);
            holder.nameView.setText(item.name);
            holder.checkBox.setChecked(item.selected);
            holder.checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Object tag = buttonView.getTag();
            // Every card is cleared first, so checking one unchecks the rest. The tapped card then
            // takes the new state, and notifyDataSetChanged redraws all buttons from the items.
            for (CardItem item : cards) {
                item.selected = false;
            }
            if (tag instanceof CardItem) {
                ((CardItem) tag).selected = isChecked;
            }
            notifyDataSetChanged();
        }
    }
}
