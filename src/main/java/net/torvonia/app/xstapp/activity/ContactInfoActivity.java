/*
 * Shows one contact's details: avatar, name, formatted mobile, school names, short number and
 * extra-info rows, with call, SMS, free-call, chat and notification actions. Callers launch it
 * through one of three static starters, each putting userId, groupId, contactType as a string and
 * the database id into the intent. onCreate resolves the contact from those extras with up to
 * three lookups and finishes if none matches. The long-number, short-number and extra-row phone
 * icons each set the shared callNumber field and then show the one confirm dialog built in
 * onCreate, whose positive button dials callNumber. The type extra, kept in a field, decides both
 * how school names are built and which extra-info rows are kept.
 */
package net.torvonia.app.xstapp.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.messagelist.NotificationActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTContactGroup;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.model.authenidentity.AuthenSchool;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactInfoActivity extends CenterTitleActivity {
    XSTApp app = null;
    XSTContact contact = null;
    private LinearLayout exlayout;

    /**
     * Only this starter passes a type extra; the other two leave it to default to 0 in onCreate. A
     * null contact shows a toast and starts nothing.
     */
    public static void startWithMode(Context mContext, XSTContact contact, int type) {
        if (contact == null) {
            Toast.makeText(mContext, "找不到联系人", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(mContext, ContactInfoActivity.class);
        // contactType is sent as a string because onCreate reads it with getStringExtra and parses
        // it with Integer.parseInt; an int extra would make getStringExtra return null.
        intent.putExtra("userId", contact.userId).putExtra("groupId",
                contact.groupId).putExtra("contactType", "" + contact.contactType).putExtra("db_id", contact.getId());
        intent.putExtra("type", type);
        mContext.startActivity(intent);
    }

    /**
     * SINGLE_TOP together with CLEAR_TOP makes an existing instance of this activity in the task
     * come back to the top, with the activities above it cleared, instead of a second copy being
     * stacked. No type extra is passed.
     */
    public static void startInNewTask(Context mContext, XSTContact contact) {
        if (contact == null) {
            Toast.makeText(mContext, "找不到联系人", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(mContext, ContactInfoActivity.class);

        intent.putExtra("userId", contact.userId).putExtra("groupId",
                contact.groupId).putExtra("contactType", "" + contact.contactType).putExtra("db_id", contact.getId());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    /**
     * The contact is looked up by database id before launching, so an id with no row gives the
     * toast and no launch. The id argument itself goes into db_id.
     */
    public static void startByDbId(Context mContext, long id) {
        XSTContact contact = XSTContact.findById(id);
        if (contact == null) {
            Toast.makeText(mContext, "找不到联系人", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(mContext, ContactInfoActivity.class);
        intent.putExtra("userId", contact.userId).putExtra("groupId",
                contact.groupId).putExtra("contactType", "" + contact.contactType).putExtra("db_id", id);
        mContext.startActivity(intent);
    }

    /**
     * Raw extras from the intent; groupId and contactType are read again later by the group-name
     * fallback, and contactType by startNotification.
     */
    String userId;
    String groupId;
    String contactType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        setupToolbar();
        setToolbarTitle("详情");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        app = XSTApp.instance;
        Intent intent = this.getIntent();
        userId = intent.getStringExtra("userId");
        groupId = intent.getStringExtra("groupId");
        contactType = intent.getStringExtra("contactType");
        // A missing type extra gives 0, the mode that uses only this contact's own school.
        type = intent.getIntExtra("type", 0);
        // Defaults to 0 when the caller sent no db_id.
        long db_id = intent.getLongExtra("db_id", 0);
        // Three lookups run in order until one returns a contact: the exact match on userId,
        // groupId and parsed contactType, then the database id, then userId alone. For example, if
        // the groupId no longer matches, the db_id lookup can still find the row.
        contact = XSTContact.findContact(userId, groupId, Integer.parseInt(contactType));

        if (contact == null) {
            contact = XSTContact.findById(db_id);
        }
        if (contact == null) {
            contact = XSTContact.findContact(userId);
        }
        // Stays empty if no contact is found; if the contact has no virtual number it becomes
        // null, and TextUtils.isEmpty later treats both cases alike.
        String xsttel = "";
        if (contact != null)
            xsttel = contact.virtualNum;
        ImageView imgAvater = (ImageView) findViewById(R.id.imgAvater);
        TextView txtName = (TextView) findViewById(R.id.txtName);
        TextView txtGroupName = (TextView) findViewById(R.id.txtGroupName);
        TextView txtMobile = (TextView) findViewById(R.id.txtMobile);
        TextView txtShortMobile = (TextView) findViewById(R.id.txtShortMobile);
        ImageView imgSms = (ImageView) findViewById(R.id.imgSms);
        ImageView imgLongPhone = (ImageView) findViewById(R.id.imgLongPhone);
        ImageView imgShortPhone = (ImageView) findViewById(R.id.imgShortPhone);
        exlayout = (LinearLayout) findViewById(R.id.exlayout);
        // mutate() 后再着色，避免影响其他共享该 Drawable 的视图
        Drawable longphonedrawable = imgLongPhone.getDrawable();
        if (longphonedrawable != null) {
            longphonedrawable.mutate();
            longphonedrawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
        Drawable shortphonedrawable = imgShortPhone.getDrawable();
        if (shortphonedrawable != null) {
            shortphonedrawable.mutate();
            shortphonedrawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
        // callNumber is read when the positive button is pressed, not when the dialog is built, so
        // each icon must assign callNumber before calling show(). Without CALL_PHONE permission
        // the handler requests it with code 1 and returns without dialing.
        callDialog = CommonUtils.createConfirmBuilder(ContactInfoActivity.this, null, null, new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + callNumber));

                if (ContextCompat.checkSelfPermission(ContactInfoActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ContactInfoActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    return;
                }
                startActivity(intent);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }
        }).setTitle("提示").setMessage("确定拨打电话吗？").create();
        // Finishing here, before any listener is attached, lets the code below dereference contact
        // without null checks.
        if (contact == null) {
            finish();
            return;
        }
        imgAvater.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The Point passed along is left at (0, 0).
                Point point = new Point();
                ImageViewActivity.start(ContactInfoActivity.this, contact.imageUrl, point);
            }
        });
        if (!TextUtils.isEmpty(contact.imageUrl))
            Picasso.with(this).load(contact.imageUrl).into(imgAvater);

        txtName.setText(contact.name);

        if (TextUtils.isEmpty(contact.phone)) {
            txtMobile.setText("");
        } else {
            txtMobile.setText(contact.phone);
            // Only 11-character numbers are split 3-4-4; for example 13812345678 is shown as
            // 138-1234-5678. Any other length is shown unchanged.
            if (contact.phone.length() == 11) {
                String phone = contact.phone;
                txtMobile.setText(phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7, 11));
            }
        }
        String groupNamedString = "";
        // In mode 1 the school name of every contact found for this userId is joined, one per
        // line; two contacts at schools A and B give "A\nB".
        if (type == 1) {
            schoolContacts = XSTContact.findContactsGroupBySchool(userId);
            for (XSTContact xstContact : schoolContacts) {
                if (TextUtils.isEmpty(groupNamedString)) {
                    groupNamedString += xstContact.schoolName;
                } else
                    groupNamedString += "\n" + xstContact.schoolName;
            }
        } else {
            if (contact == null)
                groupNamedString = "";
            else
                groupNamedString = contact.schoolName;
        }
        // When no school name was collected, the text falls back to the matching group's
        // schoolName, and then to the contact's own schoolName if no group is found.
        if (!TextUtils.isEmpty(groupNamedString))
            txtGroupName.setText(groupNamedString);
        else {
            XSTContactGroup contactGroup = XSTContactGroup.findContactGroup(groupId, contact.schoolId, Integer.parseInt(contactType));
            if (contactGroup != null) {
                txtGroupName.setText(contactGroup.schoolName);
            } else {
                txtGroupName.setText(contact.schoolName);
            }
        }


        // With no virtual number, both the short-number row and its label are hidden.
        if (TextUtils.isEmpty(xsttel)) {
            findViewById(R.id.layoutShortPhone).setVisibility(View.GONE);
            findViewById(R.id.layoutLableShortPhone).setVisibility(View.GONE);
        } else {
            txtShortMobile.setText("" + xsttel);
        }
        imgLongPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callNumber = contact == null ? "" : contact.phone;
                callDialog.show();
            }
        });
        imgShortPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callNumber = contact == null ? "" : contact.virtualNum;
                // The prefix is added only if it is missing. For example 661234 becomes
                // 0575661234, while 0575661234 stays as it is.
                if (!callNumber.startsWith("0575"))
                    callNumber = "0575" + callNumber;
                callDialog.show();
            }
        });
        imgSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact == null)
                    return;
                // Opens the messaging app addressed to the contact's mobile, with an empty body.
                Uri smsToUri = Uri.parse("smsto:" + contact.phone);
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                intent.putExtra("sms_body", "");
                startActivity(intent);
            }
        });
        bindActionButtons();
        // Rows are appended to exlayout after everything else has been bound; exInfo is expected
        // to be a JSON array string.
        addExtraInfoRows(contact.exInfo);
    }

    AlertDialog callDialog;
    private int type = 0;
    String callNumber;

    /**
     * Builds the distinct set of school_id values from the app's authentication JSON, which Gson
     * parses into AuthenSchool objects, then adds one row per exInfo element that passes the
     * filter. Each element is parsed in its own try, so a bad element skips only its own row. An
     * exInfo that cannot be parsed as an array adds no rows.
     */
    private void addExtraInfoRows(String exInfo) {
        ArrayList<String> authenSchoolIds = new ArrayList<>();
        String authenJsonString = XSTApp.instance.getAuthenMessage();
        Gson gson = new Gson();
        ArrayList<AuthenSchool> authenSchools = gson.fromJson(authenJsonString, new TypeToken<ArrayList<AuthenSchool>>() {
        }.getType());
        // Gson yields null when there is no authentication JSON; in that case the id set stays
        // empty, and in mode 1 no rows match.
        if (authenSchools != null)
            for (AuthenSchool authenSchool : authenSchools) {
                if (!authenSchoolIds.contains(authenSchool.school_id))
                    authenSchoolIds.add(authenSchool.school_id);
            }
        try {
            JSONArray jsonArray = new JSONArray(exInfo);
            for (int j = 0; j < jsonArray.length(); j++) {
                try {
                    JSONObject exInfoJsonObj = jsonArray.getJSONObject(j);
                    String schoolId = exInfoJsonObj.optString("school_id", "");
                    // Mode 1 keeps rows whose school_id is any of the user's authenticated
                    // schools; every other mode keeps only rows for this contact's own schoolId. A
                    // row with no school_id compares as an empty string.
                    if (type == 1 ? authenSchoolIds.contains(schoolId) : schoolId.equals(contact.schoolId)
                            ) {
                        // Inflating with a null parent means the layout params of the item root
                        // are ignored when the view is added to exlayout.
                        View itemView = LayoutInflater.from(ContactInfoActivity.this).inflate(R.layout.item_contactexinfo, null);
                        TextView keytext = (TextView) itemView.findViewById(R.id.keytext);
                        TextView valuetext = (TextView) itemView.findViewById(R.id.valuetext);
                        ImageView exphone = (ImageView) itemView.findViewById(R.id.exPhone);
                        String extName = exInfoJsonObj.optString("extName", "");
                        final String extValue = exInfoJsonObj.optString("extValue", "");
                        int isCall = exInfoJsonObj.optInt("isCall", 0);
                        // The call icon is shown only when isCall is 1 and the value is not blank
                        // after trimming, so a value of "  " gets no icon.
                        if (isCall == 1 && !TextUtils.isEmpty(extValue.trim())) {
                            exphone.setVisibility(View.VISIBLE);
                            Drawable drawable = exphone.getDrawable();
                            if (drawable != null) {
                                drawable.mutate();
                                drawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                            }
                            exphone.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each row's listener captures its own final extValue, so
                                    // every icon dials the value of its own row through the shared
                                    // dialog.
                                    callNumber = extValue;
                                    callDialog.show();
                                }
                            });
                        }
                        keytext.setText(extName);
                        valuetext.setText(extValue);
                        exlayout.addView(itemView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the outgoing-call action it reads the dialed number. For any other action it registers
     * phoneListener for call-state changes.
     */
    public class PhoneStateReceiver extends BroadcastReceiver {
        PhoneStateListener phoneListener;

        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            //如果是拨打电话
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            } else {
                // 如果是来电
                // 设置一个监听器
                tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

        }

    }

    /**
     * Chat and notification buttons are shown when the user type is above 0. Otherwise only the
     * notification button is hidden, and the chat button keeps the visibility set in the layout.
     */
    private void bindActionButtons() {
        final Button dialphone_free = (Button) findViewById(R.id.dialphone_free);
        Button startIM = (Button) findViewById(R.id.btn_startIM);
        Button startNotification = (Button) findViewById(R.id.btn_startNotification);
        if (app.getUserType() > 0) {
            startIM.setVisibility(View.VISIBLE);
            startNotification.setVisibility(View.VISIBLE);
        } else {
            startNotification.setVisibility(View.GONE);
        }
        dialphone_free.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCall();

            }
        });
        startIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMessageList();

            }
        });
        startNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNotification();

            }
        });
    }

    /**
     * A separate dialog from callDialog: it names the contact's phone, and only its positive
     * button starts the waiting-call screen. Touching outside does not dismiss it, so the user has
     * to choose a button.
     */
    void confirmCall() {
        AlertDialog dialog = CommonUtils.createAlertBuilder(this)
                .setMessage("呼叫" + contact.phone)
                .setPositiveButton("呼叫", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startWaitingCall();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void startWaitingCall() {
        // Passes the contact's mobile and database id to the waiting-call screen.
        WaittingCallActivity.start(this, contact.phone, contact.getId());
    }

    private void startNotification() {
        // Sending a notification to the logged-in account's own userId is refused with a toast.
        if (XSTApp.instance.currentAccount.equals(contact.userId)) {
            Toast.makeText(this, "不能给自己发通知", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, NotificationActivity.class);
        ArrayList<String> userIds = new ArrayList<String>();
        userIds.add(contact.userId);
        // The string extra received in onCreate is passed on here as an int.
        intent.putExtra("contactType", Integer.parseInt(contactType));
        intent.putStringArrayListExtra("ids", userIds);
        intent.putExtra("title", contact.name);
        startActivity(intent);

    }

    /**
     * Chat is refused for the logged-in account itself and for contacts with loginCount 0, which
     * means not activated. An existing single session for this userId and receiveType is
     * reused. Otherwise a new one is created and saved before its id is put in the intent.
     */
    private void startMessageList() {
        if (XSTApp.instance.currentAccount.equals(contact.userId)) {
            Toast.makeText(this, "不能给自己发消息", Toast.LENGTH_SHORT).show();
            return;
        }
        if (contact.loginCount == 0) {
            Toast.makeText(this, "不能对未激活人员发起聊天!", Toast.LENGTH_SHORT).show();
            return;
        }
        XSTMessageSession session = XSTMessageSession.findBySessionId(contact.userId, XSTMessageSession.TYPE_SINGLE, contact.receiveType);
        if (session == null) {
            session = XSTMessageSession.newSingelSessionFromContact(contact.userId, contact.receiveType);
            session.save();
        }

        Intent intent = new Intent(this, MessageListActivity.class);
        intent.putExtra("xstsession", session.getId());
        startActivity(intent);

    }

    /**
     * Filled only in mode 1, by the school lookup in onCreate.
     */
    List<XSTContact> schoolContacts;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow just finishes this screen and returns to whatever launched it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
