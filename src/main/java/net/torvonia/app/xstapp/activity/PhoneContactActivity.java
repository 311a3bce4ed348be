/*
 * Reads every phone number from the device contacts into a list of entries sorted by a pinyin
 * index, once READ_CONTACTS is granted. The list shows a letter header at the start of each group.
 * The entries list is shared by the adapter, by the item click that opens the number detail screen
 * and by the side bar that jumps to a letter, so all three depend on it staying sorted. Loading
 * runs either straight from onCreate or from the permission callback after the user grants access.
 */
package net.torvonia.app.xstapp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.ui.SideBar;
import net.torvonia.app.xstapp.utils.PinyinHelper;

/**
 * 手机通讯录：按姓名拼音首字母分组（"#" 排最后），右侧字母条快速定位，点击进入号码详情
 */
public class PhoneContactActivity extends CenterTitleActivity {
    /**
     * Request code matched in onRequestPermissionsResult to tell this request apart from any
     * other.
     */
    private static final int REQUEST_PERMISSION = 1;

    private List<PhoneEntry> entries = new ArrayList<>();
    private PhoneAdapter adapter;
    private ListView listView;

    /**
     * One contact phone row; a contact with several numbers yields several entries.
     */
    static class PhoneEntry {
        String name;
        String number;
        String nameIndex;

        /**
         * First character of nameIndex, used as the group key for headers, the side bar lookup and
         * sorting; nameIndex must be non-empty.
         */
        String letter() {
            return nameIndex.substring(0, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_contact);
        setupToolbar();
        setToolbarTitle("手机通讯录");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        adapter = new PhoneAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PhoneContactActivity.this, ContactInfoPhoneActivity.class);
                intent.putExtra("name", entries.get(position).name);
                intent.putExtra("number", entries.get(position).number);
                startActivity(intent);
            }
        });
        SideBar sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setTextView((TextView) findViewById(R.id.dialog));
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Linear scan for the first entry with the touched letter. Since entries are
                // sorted, that entry is the group's head, and a letter with no contacts leaves the
                // list where it was.
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i).letter().equals(s)) {
                        listView.setSelection(i);
                        break;
                    }
                }
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        // An empty grantResults means the request was interrupted and is treated as a denial; the
        // list then stays empty and the empty view shows.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            Toast.makeText(this, "没有读取通讯录的权限", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadContacts() {
        // Clears first, so a repeated load replaces the rows rather than appending to them.
        entries.clear();
        PinyinHelper helper = PinyinHelper.getInstance();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PhoneEntry entry = new PhoneEntry();
                // Columns are read by projection index: 0 is DISPLAY_NAME and 1 is NUMBER. A
                // contact with no name is listed under its number.
                entry.number = cursor.getString(1);
                entry.name = cursor.getString(0) == null ? entry.number : cursor.getString(0);
                entry.nameIndex = helper.getNameIndex(entry.name);
                entries.add(entry);
            }
            cursor.close();
        }
        Collections.sort(entries, new Comparator<PhoneEntry>() {
            @Override
            public int compare(PhoneEntry a, PhoneEntry b) {
                // Entries whose letter is "#" sort after all others, and the rest compare by full
                // nameIndex. For example, an index starting with "B" comes before one starting
                // with "Z", and both come before any "#" entry.
                boolean aOther = a.letter().equals("#"), bOther = b.letter().equals("#");
                if (aOther != bOther) {
                    return aOther ? 1 : -1;
                }
                return a.nameIndex.compareTo(b.nameIndex);
            }
        });
        // Refreshes the list once, after sorting, so headers are computed on the final order.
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

    private class PhoneAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phone_contact, parent, false);
            }
            PhoneEntry entry = entries.get(position);
            TextView letterView = (TextView) convertView.findViewById(R.id.letter);
            // 每组第一个显示字母标题
            boolean first = position == 0 || !entries.get(position - 1).letter().equals(entry.letter());
            // Rows with letters A, A, B show headers at positions 0 and 2 only; this relies on the
            // sort in loadContacts.
            letterView.setVisibility(first ? View.VISIBLE : View.GONE);
            letterView.setText(entry.letter());
            ((TextView) convertView.findViewById(R.id.name)).setText(entry.name);
            ((TextView) convertView.findViewById(R.id.number)).setText(entry.number);
            return convertView;
        }
    }
}
