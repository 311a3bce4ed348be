package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.messagelist.MySignatureActivity;
import net.torvonia.app.xstapp.model.CurrentInfo;

/**
 * 个人信息：头像、姓名、手机号（点击去换绑）、我的宝贝（家长）、我的签名。
 * 换绑成功后以 RESULT_OK 返回，侧栏据此刷新用户信息。
 */
public class MyMessageActivity extends CenterTitleActivity implements View.OnClickListener {
    private static final int REQUEST_CHANGE_PHONE = 1;

    private TextView mobileText;
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        setupToolbar();
        setToolbarTitle("个人信息");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CurrentInfo info = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), CurrentInfo.class);
        if (info == null) {
            finish();
            return;
        }
        showUser(this, info);
        mobileText = (TextView) findViewById(R.id.mobile);

        findViewById(R.id.layout_mobile).setOnClickListener(this);
        findViewById(R.id.layout_signature).setOnClickListener(this);
        View babyLayout = findViewById(R.id.layout_baby);
        babyLayout.setOnClickListener(this);
        // 只有家长（有孩子的班级）才有"我的宝贝"
        babyLayout.setVisibility(info.studentClass != null && info.studentClass.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /** The user's avatar, name and mobile, as this screen and the QR code screen show them. */
    static void showUser(Activity activity, CurrentInfo info) {
        ImageView avatar = (ImageView) activity.findViewById(R.id.avatar);
        if (TextUtils.isEmpty(info.image)) {
            Picasso.with(activity).load(R.drawable.defphoto).into(avatar);
        } else {
            Picasso.with(activity).load(info.image).placeholder(R.drawable.defphoto).into(avatar);
        }
        ((TextView) activity.findViewById(R.id.name)).setText(info.name);
        ((TextView) activity.findViewById(R.id.mobile)).setText(info.mobile);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_mobile) {
            startActivityForResult(new Intent(this, ChangephoneActivity.class), REQUEST_CHANGE_PHONE);
        } else if (v.getId() == R.id.layout_baby) {
            startActivity(new Intent(this, MineBabyInfoActivity.class));
        } else if (v.getId() == R.id.layout_signature) {
            startActivity(new Intent(this, MySignatureActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHANGE_PHONE && resultCode == RESULT_OK && data != null) {
            mobileText.setText(data.getStringExtra("mobile"));
            changed = true;
        }
    }

    @Override
    public void finish() {
        if (changed) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
