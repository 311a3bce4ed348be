/*
 * Shows a phone number passed in the intent, with buttons to call it, call a matching short
 * number, or send it an SMS. onCreate strips spaces and hyphens from the number, finds contacts
 * with that mobile, and keeps the last non-blank virtual number among them, which reveals the
 * short-number row. Both call icons set callNumber and then show the single confirm dialog. Its
 * positive button dials callNumber, or asks for CALL_PHONE permission and returns without dialing.
 */
package net.torvonia.app.xstapp.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.utils.CommonUtils;

import timber.log.Timber;

public class ContactInfoPhoneActivity extends CenterTitleActivity {
    View smsView;
    View longPhoneView;
    TextView txtMobile;
    String number;
    String virtualNum;//虚拟号码
    String callNumber;//拨打电话时所用的电话号码
    AlertDialog callDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info_phone);
        setupToolbar();
        setToolbarTitle("详情");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        longPhoneView = findViewById(R.id.imgLongPhone);
        smsView = findViewById(R.id.imgSms);
        txtMobile = (TextView) findViewById(R.id.txtMobile);
        Intent intent = this.getIntent();
        // A non-empty name extra replaces the default toolbar title.
        String name = intent.getStringExtra("name");
        if (!TextUtils.isEmpty(name)) {
            setToolbarTitle(name);
        }
        number = intent.getStringExtra("number");
        txtMobile.setText(number);
        Timber.d("%s", number);
        // Only the lookup uses the stripped form; for example "138 1234-5678" is searched as
        // 13812345678, while the original text stays on screen.
        String tempstr = new String(number).replaceAll(" ", "").replaceAll("-", "");

        List<XSTContact> list = XSTContact.findContactByMobile(tempstr);
        Timber.d("mobile:%s   size:%d", number, list.size());
        // Later matches overwrite earlier ones, so the last contact in the list with a non-blank
        // virtual number decides what is shown.
        for (XSTContact contact : list) {
            if (!CommonUtils.isBlank(contact.virtualNum)) {
                virtualNum = contact.virtualNum;
            }
        }
        if (!CommonUtils.isBlank(virtualNum)) {
            findViewById(R.id.vlayout).setVisibility(View.VISIBLE);
            findViewById(R.id.vlabellayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.vmobiletv)).setText(virtualNum);
        }
        // The listeners are bound before callDialog is assigned; this works because they read
        // callDialog only when clicked, after onCreate has finished.
        bindClickListeners();
        ImageView imgLongPhone = (ImageView) findViewById(R.id.imgLongPhone);
        Drawable longphonedrawable = imgLongPhone.getDrawable();
        if (longphonedrawable != null) {
            longphonedrawable.mutate();// mutate() 后再着色，避免影响其他共享该 Drawable 的视图
            longphonedrawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
        ImageView imgShortPhone = (ImageView) findViewById(R.id.vmobileiv);//短号
        Drawable shortphonedrawable = imgShortPhone.getDrawable();
        if (shortphonedrawable != null) {
            shortphonedrawable.mutate();
            shortphonedrawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
        callDialog = CommonUtils.createConfirmBuilder(ContactInfoPhoneActivity.this, null, null, new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + callNumber));
                if (ContextCompat.checkSelfPermission(ContactInfoPhoneActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ContactInfoPhoneActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    return;
                }
                startActivity(intent);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }
        }).setTitle("提示").setMessage("确定拨打电话吗？").create();
    }

    private void bindClickListeners() {
        longPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callNumber = number;
                callDialog.show();
            }
        });
        findViewById(R.id.vmobileiv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prefixed value is written back to the field, so a second tap does not add
                // the prefix again; for example 661234 becomes 0575661234 once.
                if (!virtualNum.startsWith("0575"))
                    virtualNum = "0575" + virtualNum;
                callNumber = virtualNum;
                callDialog.show();
            }
        });
        smsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SMS goes to the number as it was received, spaces and hyphens included.
                Uri smsToUri = Uri.parse("smsto:" + number);
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                intent.putExtra("sms_body", "");
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow just finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
