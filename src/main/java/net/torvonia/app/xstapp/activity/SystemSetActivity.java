/*
 * A settings screen whose five entries open the change-password, text-size and notification
 * screens, clear stored chat messages, or log out. Each entry except logout checks at click time
 * that XSTApp holds non-empty user info JSON, and otherwise shows "未认证". Clearing messages and
 * logging out both ask first through CommonUtils.createConfirmDialog. Opening the screen and
 * several entries report an ActionTracker event.
 */
package net.torvonia.app.xstapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class SystemSetActivity extends CenterTitleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_set);
        setupToolbar();
        setToolbarTitle("系统设置");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // All five views share clickListener, which dispatches on the view id.
        RelativeLayout UpdatePWD = (RelativeLayout) findViewById(R.id.s_set_uppwd);
        Button SystemLoginOut = (Button) findViewById(R.id.u_Loginout);
        RelativeLayout Clear = (RelativeLayout) findViewById(R.id.s_set_clearbtn);
        RelativeLayout LanguageBtn = (RelativeLayout) findViewById(R.id.textsize);// 字体设置按钮



        UpdatePWD.setOnClickListener(clickListener);
        SystemLoginOut.setOnClickListener(clickListener);
        RelativeLayout toNotifySet=(RelativeLayout)findViewById(R.id.switch_notify);


        Clear.setOnClickListener(clickListener);
        LanguageBtn.setOnClickListener(clickListener);
        toNotifySet.setOnClickListener(clickListener);

        // Records that settings was opened, once per onCreate.
        ActionTracker.getInstance().track(ActionTracker.ActionType.设置);
    }

    /**
     * A field initialiser runs before onCreate, so the listener already exists when the views are
     * wired to it.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {



        @Override
        public void onClick(View v) {
            // Read on each click rather than cached, so a login change made elsewhere takes effect
            // without reopening the screen.
            boolean loginFlag = !TextUtils.isEmpty(XSTApp.instance.getUserInfoJson());
            switch (v.getId()) {
                // 修改密码
                case R.id.s_set_uppwd:

					if (loginFlag) {
                        ActionTracker.getInstance().track(ActionTracker.ActionType.修改密码);
                        Intent intent2 = new Intent(SystemSetActivity.this,
                                System_UpdatepwdActivity.class);
                        startActivity(intent2);
                    } else {
                        Toast.makeText(SystemSetActivity.this, "未认证", Toast.LENGTH_SHORT).show();
                    }


                    break;
                // 注销应用
                case R.id.u_Loginout:
                    // Logout is the one entry offered without the loginFlag check.
                    logout();
                    break;
                case R.id.s_set_clearbtn:
					if (loginFlag) {
                        ActionTracker.getInstance().track(ActionTracker.ActionType.清除消息);
                        //清空当前用户消息
                        CommonUtils.createConfirmDialog(SystemSetActivity.this, null, null, new CommonUtils.DialogCallback() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, int which) {
                                // Refreshes the current user in XSTApp, then deletes all stored
                                // messages and message sessions; the dialog's null arguments are
                                // filled in by setTitle and setMessage below.
                                XSTApp.instance.refreshCurrentUser();
                                XSTMessage.deleteAll();
                                XSTMessageSession.deleteAll();
                                Toast.makeText(SystemSetActivity.this, "聊天记录已经清除...", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog, int which) {

                            }
                        }).setTitle("提示").setMessage(getString(R.string.ensure_to_clear_message)).show();
                    } else {
                        Toast.makeText(SystemSetActivity.this, "未认证", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.textsize:
					if (loginFlag) {
                        startActivity(new Intent(SystemSetActivity.this, ChangeTextsizeActivity.class));
                        ActionTracker.getInstance().track(ActionTracker.ActionType.字体大小);
                    } else {
                        Toast.makeText(SystemSetActivity.this, "未认证", Toast.LENGTH_SHORT).show();
                    }

                    break;
				case R.id.switch_notify:
					if (loginFlag)
						startActivity(new Intent(SystemSetActivity.this, NIMConfigActivity.class));
					else
						Toast.makeText(SystemSetActivity.this, "未认证", Toast.LENGTH_SHORT).show();
					break;
                // Reached only for a view id without a case; each of the five views wired in
                // onCreate has its own case.
                default:
                    Toast.makeText(SystemSetActivity.this, "我们正努力开发中...", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation first; cancelling leaves everything as it is.
     */
    private void logout() {
        CommonUtils.createConfirmDialog(this, null, null, new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                //退出登录
                XSTApp application = (XSTApp) getApplication();
                // Clears the same three values that SystemResetPwd resets when chat login fails,
                // then logs the chat store out.
                application.setLogin(false);
                application.setToken("");
                application.setUserInfoJson("");

                XSTApp.instance.getStore().logout();
                //跳转至登录界面
                Intent intent = new Intent(SystemSetActivity.this, LoginActivity.class);
                // NEW_TASK plus CLEAR_TASK empties the back stack, so back from LoginActivity
                // cannot reach signed-in screens; finish() then closes this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }
        }).setTitle("提示").setMessage("确定退出吗?").show();
    }
}
