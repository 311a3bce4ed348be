/*
 * Edits a team's announcement and then posts it into the chat. onCreate fills the editor with the
 * passed notice, treating the placeholder value as empty. The send action asks for confirmation,
 * and then publishNotice updates the Announcement field through the team service. On success,
 * sendNoticeMessage sends the text, prefixed with a mention of everyone, to the local session
 * along with the given account list. The screen closes only after that message has been sent.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.manager.XSTMessageBuilder;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class SendGroupnoticeActivity extends CenterTitleActivity {

    /**
     * Launches with request code 1024. xstSessionId picks the local session the chat message is
     * built for, and atUids are passed along with that message.
     */
    public static void start(Activity activity, String sessionId, long xstSessionId, ArrayList<String> atUids, String notice) {
        Intent intent = new Intent(activity, SendGroupnoticeActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("xstSessionId", xstSessionId);
        intent.putExtra("notice", notice);
        intent.putStringArrayListExtra("atUids", atUids);
        activity.startActivityForResult(intent, 1024);
    }

    private String sessionId;
    private EditText noticeEditor;
    private String notice;
    private List<String> atUids;
    private long xstSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_groupnotice);
        sessionId = this.getIntent().getStringExtra("sessionId");
        notice = this.getIntent().getStringExtra("notice");
        // A missing extra gives 0.
        xstSessionId = this.getIntent().getLongExtra("xstSessionId", 0);
        atUids = this.getIntent().getStringArrayListExtra("atUids");
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("群公告");
        noticeEditor = (EditText) findViewById(R.id.edit_groupnotice);
        //如果公告内容未设置，则默认noticeEditor内容为null
        notice = TextUtils.equals(notice, "未设置") ? null : notice;
        noticeEditor.setText(notice);
        // Puts the cursor after the existing text.
        if (notice != null)
            noticeEditor.setSelection(notice.length());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_sgn, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        if (item.getItemId() == R.id.action_sgn_send) {
            confirmSend();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmSend() {
        // The text is trimmed, so a notice made only of spaces counts as empty and is refused.
        // content is final so that the dialog callback can publish it.
        final String content = noticeEditor.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入公告内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cancel does nothing and leaves the editor as it was.
        CommonUtils.createConfirmDialog(this, "发布", "取消", new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                publishNotice(content);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }
        }).setTitle("提示").setMessage("发布公告").show();
    }

    /**
     * 更新并发布群公告
     */
    private void publishNotice(final String content) {
        // The loading dialog is dismissed for either outcome. On code 200 the result is set to
        // RESULT_OK with the notice text before the message is posted; any other code leaves the
        // screen open with a toast.
        final Dialog dialog = CommonUtils.showLoading(this);
        NIMClient.getService(TeamService.class).updateTeam(sessionId, TeamFieldEnum.Announcement, content)
                .setCallback(new RequestCallbackWrapper<Void>() {
                    @Override
                    public void onResult(int code, Void result, Throwable exception) {
                        dialog.dismiss();
                        if (code == 200) {
                            Intent data = new Intent();
                            data.putExtra("group_notice_key_", content);
                            setResult(Activity.RESULT_OK, data);
                            sendNoticeMessage(content);
                        } else {
                            Toast.makeText(SendGroupnoticeActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * This setResult replaces the RESULT_OK result set just before, so the caller receives result
     * code 1024 with the same text. The announcement is already updated by this point. If the
     * message fails to send, only a toast is shown and the screen stays open.
     */
    private void sendNoticeMessage(String content) {
        Intent data = new Intent();
        data.putExtra("group_notice_key_", content);
        setResult(1024, data);


        // For example, the content "Meeting at 3" becomes "@所有人", a line break, then "Meeting at
        // 3".
        String text = "@所有人\n" + content;

        XSTMessage message = XSTMessageBuilder.buildTextMessage(XSTMessageSession.findById(xstSessionId), text);
        XSTApp.instance.getStore().sendMessageWithCareList(message, atUids, new MessageManager.ResultCallback<XSTMessage>() {
            @Override
            public void onResult2(boolean success, String description, XSTMessage result) {
                if (success) {
                    Toast.makeText(SendGroupnoticeActivity.this,"发布成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(SendGroupnoticeActivity.this,"发布公告失败", Toast.LENGTH_SHORT).show();
                }

            }

        });
    }

    /**
     * 返回btn监听
     */
    private void goBack() {
        finish();
    }
}
