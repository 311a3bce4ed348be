/*
 * Shows the signed-in parent's children, parsed from the app's cached user JSON, as a list, and
 * lets the parent change a child's birthday, the child's name and the parent's relationship to the
 * child. Each change goes the same way: a popup or dialog collects the value, an update method
 * posts it with the shared loading dialog showing, and on success most paths call refreshUserInfo.
 * refreshUserInfo fetches fresh details, stores them in the app and rebuilds the list through
 * refreshChildren. The dialogs share state through fields: parentRelation holds the chosen
 * relationship, callName holds the last one the server accepted, and birthdayPicker points at the
 * picker of the popup most recently shown.
 */
package net.torvonia.app.xstapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * 宝贝信息
 */
public class MineBabyInfoActivity extends CenterTitleActivity{

    /**
     * Created on first use by whichever request method runs first, then shared by all of them.
     * Each request shows it and its callback dismisses it, and refreshUserInfo shows it again from
     * inside a success callback.
     */
    private LoadingDialog loadingDialog;

    /**
     * Views outside the list. birthdayView and babyNameView are rewritten directly after a
     * successful birthday or name change, and callNameView is rewritten through the handler.
     */
    TextView schoolView , classView , babyNameView , babyIdView , callNameView , birthdayView;
    /**
     * Reassigned every time showBirthdayPicker inflates a popup. updateBirthday reads it, so a
     * popup must have been shown first.
     */
    DatePicker birthdayPicker; //生日日期选择器
    ListView childrenList;
    RadioButton babaRadio , mamaRadio , otherRadio;
    PopupWindow birthdayPopup;
    AlertDialog nameDialog , parentDialog;

    Button resetButton;
    EditText otherRelationEdit;    //其他身份的说明编辑框
    EditText callNameEdit;  //称呼框
    CurrentInfo_StudentClassInfo selectedChild;//选中的孩子对象
    /**
     * parentRelation is set by the father and mother rows, or read from the free-text box when the
     * dialog is confirmed. It goes back to 爸爸 whenever the relationship dialog is built.
     * requestXml keeps the body of the last rename or relationship request.
     */
    private String parentRelation = "爸爸", requestXml = "";
    /**
     * Filled by refreshChildren from the cached JSON. updateBabyName parses the JSON again only
     * when this is still null.
     */
    CurrentInfo currentInfo = null;//缓存对象
    /**
     * Empty until a relationship update succeeds, which copies parentRelation here. After that it
     * is shown through the handler and sent as the callname attribute of every rename.
     */
    String callName = "";
    /**
     * 列表中点击“生日”、“父母关系”的监听
     * */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The rows outside the list are dispatched by view id and act on selectedChild.
            // babyCard_reset is registered in onCreate but has no case here.
            switch (v.getId()){
                case R.id.reset://与宝贝关系
                    showParentDialog(selectedChild);
                    break;
                case R.id.babyBirthday://宝贝生日
                    showBirthdayPicker(selectedChild);
                    break;
                case R.id.babyName_reset: //修改名字dialog
                    showNameDialog();
                    break;
            }
        }
    };
    /**
     * 适配子女宝贝信息
     * */
    ArrayList<CurrentInfo_StudentClassInfo> children = new ArrayList<>();

    /**
     * Holds the activity window's attributes while the birthday popup is up. The alpha is lowered
     * to dim the screen and restored by the popup's dismiss listener.
     */
    WindowManager.LayoutParams windowParams;
    Window window;

    /**
     * 收到消息0时显示新的称呼
     * */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 0 is handled. It is sent after a successful relationship update, once
            // callName already holds the new value.
            if (msg.what == 0) {
                callNameView.setText(callName);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_baby_info);
        setupToolbar();
        setToolbarTitle("宝贝信息");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Kept so that the popup's dismiss listener can write the restored attributes back to the
        // same window.
        window = getWindow();
        schoolView = (TextView) findViewById(R.id.uSchool);
        classView = (TextView) findViewById(R.id.uClass);
        babyNameView = (TextView) findViewById(R.id.uBaby);
        babyIdView = (TextView) findViewById(R.id.uBabyId);
        callNameView = (TextView) findViewById(R.id.txtCallName);
        callNameEdit = (EditText) findViewById(R.id.etCallName);
        resetButton = (Button)findViewById(R.id.reset);
        birthdayView = (TextView) findViewById(R.id.txtBirthday);
        childrenList = (ListView)findViewById(R.id.lv_children);
        findViewById(R.id.babyCard_reset).setOnClickListener(clickListener);//重设宝贝卡
        findViewById(R.id.babyName_reset).setOnClickListener(clickListener);//修改宝贝名字
        findViewById(R.id.babyBirthday).setOnClickListener(clickListener);
        resetButton.setOnClickListener(clickListener);
        // Records one visit to this screen with the tracker.
        ActionTracker.getInstance().track(ActionTracker.ActionType.宝贝信息);
        // Fills the list from cached data, with no network call. If the user has no children, this
        // finishes the activity before it is shown.
        refreshChildren();
    }

    /**
     * Rebuilds children from the cached user JSON each time it runs and installs a new adapter, so
     * the rows reflect the latest stored data. It runs from onCreate and again after every
     * successful refreshUserInfo.
     */
    private void refreshChildren() {
        children.clear();
        String userInfoJson = XSTApp.instance.getUserInfoJson();
        currentInfo = new Gson().fromJson(userInfoJson

                , new TypeToken<CurrentInfo>() {
                }.getType());
        List<Map<String , Object>> values = new ArrayList<>();
        Map<String , Object> tmp = null;
        // A null or empty student list means this user no longer has a parent role.
        if(currentInfo.studentClass != null && currentInfo.studentClass.size() > 0){
            for (CurrentInfo_StudentClassInfo s : currentInfo.studentClass){//填充小孩信息
                tmp = new HashMap<>();
                tmp.put("school" , s.schoolName);
                tmp.put("class" , s.className);
                tmp.put("boby" , s.studentName);
                tmp.put("callname",s.callName);
                tmp.put("studentId",s.studentId);
                values.add(tmp);
                children.add(s);
            }
            // A new adapter is built instead of notifying the old one. Either way getView reads
            // the freshly filled children list.
            adapter = new ChildrenAdapter(this);
            childrenList.setAdapter(adapter);
        }else {
            // The toast is shown, the app is asked to refresh the current user, and the screen
            // closes.
            Toast.makeText(MineBabyInfoActivity.this, "家长身份已被删除!", Toast.LENGTH_SHORT).show();
            XSTApp.instance.refreshCurrentUser();
            MineBabyInfoActivity.this.finish();
        }

    }
    /**
     * 孩子信息适配器
     * */
    ChildrenAdapter adapter;

    /**
     * 孩子信息适配器
     * */
    class ChildrenAdapter extends BaseAdapter {

        /**
         * Used only to inflate row layouts.
         */
        Context context;

        public ChildrenAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            return children.size();
        }

        @Override
        public Object getItem(int position) {
            return children.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the id is just the row's position in children.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final CurrentInfo_StudentClassInfo info = children.get(position);
            // A new row is inflated and its views are looked up once and kept in a ViewHolder tag.
            // Recycled rows reuse those lookups.
            if(convertView == null){
                convertView = View.inflate(context , R.layout.item_childrenadapter , null);
                holder = new ViewHolder();
                holder.schoolView = (TextView)convertView.findViewById(R.id.uSchool);
                holder.classView = (TextView)convertView.findViewById(R.id.uClass);
                holder.babyNameView = (TextView)convertView.findViewById(R.id.uBaby);
                holder.babyIdView = (TextView)convertView.findViewById(R.id.uBabyId);
                holder.callNameView = (TextView)convertView.findViewById(R.id.txtCallName);
                holder.callNameEdit = (EditText)convertView.findViewById(R.id.etCallName);
                holder.resetButton = (Button)convertView.findViewById(R.id.reset);
                holder.birthdayView = (TextView)convertView.findViewById(R.id.txtBirthday);
                holder.rootView = convertView.findViewById(R.id.babyBirthday);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }
            // All text is rebound on every call, because a recycled row may still show another
            // child's data.
            holder.schoolView.setText(info.schoolName);
            holder.classView.setText(info.className);
            holder.babyNameView.setText(info.studentName);
            holder.babyIdView.setText(info.student_num);
            holder.callNameView.setText(info.callName);
            holder.birthdayView.setText(CommonUtils.formatChineseDate(info.birthday));
            // Both listeners are replaced on every bind so that a recycled row acts on the child
            // now at this position, not on the one it first showed.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBirthdayPicker(info);//弹出选择生日对话框
                }
            });
            holder.resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//弹出选择亲属弹框
                    showParentDialog(info);
                }
            });
            return convertView;
        }
    }
    /**
     * 选择子女信息的ViewHolder
     * */
    static class ViewHolder{
        /**
         * Holds a row's views so that getView does not search the layout again each time a row is
         * recycled.
         */
        TextView schoolView , classView ,
                babyNameView , babyIdView,
                callNameView ,birthdayView;
        /**
         * The row's birthday area, which opens the birthday popup for that row's child.
         */
        View rootView;
        EditText callNameEdit;
        Button resetButton;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes whichever dialog is open first: the relationship dialog, then the name
        // dialog. It only leaves the screen when neither is showing, and it consumes the key in
        // every case.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(parentDialog != null && parentDialog.isShowing()){
                try {
                    // Writes true into the base Dialog's private mShowing field, two superclasses
                    // up from the loading dialog's class.
                    Field field = loadingDialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(loadingDialog , true);
                }catch (Exception e){
                    e.printStackTrace();
                }
                parentDialog.dismiss();
                return true;
            }
            // The name dialog is cached and reshown, so dismissing it here keeps its typed text
            // for the next time it opens.
            if(nameDialog != null && nameDialog.isShowing()){
                try {
                    Field field = loadingDialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(loadingDialog , true);
                }catch (Exception e){
                    e.printStackTrace();
                }
                loadingDialog.dismiss();
                nameDialog.dismiss();
                return true;
            }
            // Handled here instead of in the superclass, so the activity simply finishes.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, the same as back does when no dialog is open.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 展示生日选择
     * */
    void showBirthdayPicker(final CurrentInfo_StudentClassInfo info){
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        LayoutInflater m = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // A fresh layout is inflated on every call. Its picker and buttons are the ones wired
        // below.
        View v = m.inflate(R.layout.pop_baby_birthday, null,false);
        // The popup is kept across calls only until it is dismissed. The dismiss listener sets it
        // to null, so the next call wraps the freshly inflated view, whose picker and buttons are
        // the ones wired below.
        if (birthdayPopup == null)
            birthdayPopup = new PopupWindow(v,
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        // 点击外部可消失
        birthdayPopup.setBackgroundDrawable(new BitmapDrawable());
        // 设置可以获取焦点
        birthdayPopup.setFocusable(true);
        // 设置可以使用动画
        birthdayPopup.setAnimationStyle(R.style.AnimationPreview);
        // Lets the popup's content take focus in touch mode, along with the focusable popup
        // itself.
        v.setFocusableInTouchMode(true);
        // 关闭时恢复窗口透明度
        birthdayPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the field makes the next call build a new popup around a fresh view.
                birthdayPopup = null;
                windowParams.alpha = 1f;
                window.setAttributes(windowParams);
            }
        });
        v.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss listener already clears the field, so setting it to null again here
                // has no further effect.
                if(birthdayPopup != null && birthdayPopup.isShowing()) {
                    birthdayPopup.dismiss();
                    birthdayPopup = null;
                }
            }
        });
        // Shared through the field so that updateBirthday can read the date chosen in this popup.
        birthdayPicker = (DatePicker)v.findViewById(R.id.birthday_picker);
        v.findViewById(R.id.ensure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent before the popup closes. The picker's values are read right
                // away in updateBirthday, so closing afterwards loses nothing.
                updateBirthday(info);//向服务器更新
                if(birthdayPopup != null && birthdayPopup.isShowing()) {
                    birthdayPopup.dismiss();
                    birthdayPopup = null;
                }
            }
        });
        // 0.7 dims the activity behind the popup. onDismiss puts it back to 1.
        windowParams = getWindow().getAttributes();
        windowParams.alpha = 0.7f;
        window.setAttributes(windowParams);
        // The popup is placed at the bottom centre of the window that holds the babyBirthday row.
        birthdayPopup.showAtLocation((View) findViewById(R.id.babyBirthday), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    //更新生日
    void updateBirthday(final CurrentInfo_StudentClassInfo info){
        // DatePicker months count from 0, so 1 is added. Month and day are then padded to two
        // digits.
        final int year = birthdayPicker.getYear();
        String month = "" + (birthdayPicker.getMonth() + 1);
        if(month.length() < 2){
            month = "0" + month;
        }
        String day = "" + birthdayPicker.getDayOfMonth();
        if(day.length() < 2){
            day = "0" + day;
        }
        // For example, month index 2 and day 7 become "03" and "07", giving the string
        // <year>年03月07日. The same string is sent and then shown.
        final String birthday = new StringBuffer().append(year).append("年").append(month).append("月").append(day).append("日").toString();
        Map<String , Object> params = new HashMap<>();
        // The face value is always sent empty. The name is the child's stored name, so only the
        // birthday changes here.
        params.put("face" , "");
        params.put("name" , info.studentName);
        params.put("student_id" , "" + info.studentId);
        params.put("birthday" , birthday);
        // Created here if no earlier request has made it yet.
        if(loadingDialog == null)
            loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        XSTApp.instance.getRequestManager().sendRequest("POST" , ApiUrls.updateStudentInfoUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean isOk, String message, JSONObject responseObject, int responseCode) {
                loadingDialog.dismiss();
                // On success the user info is reloaded, which rebuilds the list. The top
                // birthdayView is also set to the exact string that was sent.
                if(isOk){
                    refreshUserInfo();//刷新
                    Toast.makeText(MineBabyInfoActivity.this, "宝贝生日设置成功", Toast.LENGTH_SHORT).show();
                    birthdayView.setText(birthday);
                }else{
                    Toast.makeText(MineBabyInfoActivity.this , ""+message, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    //宝宝重设名字dialog
    void showNameDialog(){
        // The dialog is built only once and reshown after that, so the listener wiring below
        // happens one time per activity.
        if(nameDialog != null){
            nameDialog.show();
            return;
        }
        final AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);
        builder.setTitle("姓名");
        final View dialogView = View.inflate(this , R.layout.dialog_reset_babyname , null);
        final EditText nameEdit = (EditText)dialogView.findViewById(R.id.resetName);
        // The current name is shown as a hint, not as text, so an untouched field is empty and
        // gets rejected.
        nameEdit.setHint(babyNameView.getText().toString().trim());//提示
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nameString = nameEdit.getText().toString().trim();
                // Writing false into the base Dialog's mShowing field makes the dismiss that runs
                // after this button handler do nothing. The dialog stays open so the user can type
                // a name.
                if(TextUtils.isEmpty(nameString)){
                    Toast.makeText(MineBabyInfoActivity.this , "请输入修改后的名字" , Toast.LENGTH_SHORT).show();
                    try {
                        Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        //设置mShowing值，欺骗android系统
                        field.set(dialog, false);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return;
                        }

                // This puts mShowing back to true so that the dismiss below really closes the
                // dialog. That matters if an earlier empty submit left it false.
                try {
                    Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    //设置mShowing值，欺骗android系统
                    field.set(dialog, true);
                }catch (Exception e){
                    e.printStackTrace();
                }
                dialog.dismiss();
                updateBabyName(nameString);
            }
        });
        // The cancel button does the same reset, because a rejected empty submit may have left
        // mShowing false.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    //设置mShowing值，欺骗android系统
                    field.set(dialog, true);
                }catch (Exception e){
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        // Cached in nameDialog so that onKeyDown can find it and showNameDialog can reshow it.
        nameDialog = builder.create();
        nameDialog.show();
    }

    //修改baby名字
    void updateBabyName(final String name){
        if(loadingDialog == null)
            loadingDialog = new LoadingDialog(this);
        // Only parses the JSON if refreshChildren has not filled currentInfo yet.
        if(currentInfo == null){
            currentInfo = new Gson().fromJson(XSTApp.instance.getUserInfoJson()
                    , new TypeToken<CurrentInfo>() {
                    }.getType());
        }
        // Always takes the first child in the user's list, not the one tapped. Its studentId and
        // parentId identify the record to update.
        final CurrentInfo_StudentClassInfo info = currentInfo.studentClass.get(0);
        loadingDialog.show();
        // Name and call name go through htmlEncode so quotes and ampersands cannot break the XML
        // attribute; "A&B" becomes student_name="A&amp;B". callName is whatever the last
        // successful relationship update stored, and is empty before that.
        requestXml = "<region student_name=\"" + TextUtils.htmlEncode(name) + "\"" + " mobile=" + "\"\"" + " callname=" + "\"" + TextUtils.htmlEncode(callName) + "\"" + "/>";
        // The XML body, student_id and parent_id are sent as form parameters.
        Map<String , Object> params = new HashMap<>();
        params.put("student_id" , "" + info.studentId);
        params.put("parent_id" , "" + info.parentId);
        params.put("Xml" , requestXml);
        XSTApp.instance.getRequestManager().sendRequest("POST" , ApiUrls.updateParentInfoUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean isOk, String message, JSONObject responseObject, int responseCode) {
                loadingDialog.dismiss();
                // Only the top name view and the app's user data are refreshed here. The list is
                // not rebuilt, because refreshUserInfo is not called.
                if(isOk){
                    babyNameView.setText(name);//更新
                    Toast.makeText(MineBabyInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    XSTApp.instance.refreshCurrentUser();//刷新当前用户
                }
                else
                    Toast.makeText(MineBabyInfoActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**选择与孩子关系弹出dialog**/
    void showParentDialog(final CurrentInfo_StudentClassInfo info){
        // Built fresh on every call, with new radio and edit views assigned to the fields that
        // bindRelationOptions and the confirm handler read.
        final AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);
        builder.setTitle("请选择您与宝贝的关系");
        View view = View.inflate(this , R.layout.dialog_setparent , null);
        babaRadio = (RadioButton)view.findViewById(R.id.rbBaba);
        mamaRadio = (RadioButton)view.findViewById(R.id.rbMama);
        otherRadio = (RadioButton)view.findViewById(R.id.rbOther);
        otherRelationEdit = (EditText)view.findViewById(R.id.edtOtherName);

        // The dialog always opens with father selected and the free-text box hidden, matching the
        // reset of parentRelation below.
        babaRadio.setChecked(true);
        mamaRadio.setChecked(false);
        otherRadio.setChecked(false);
        otherRelationEdit.setVisibility(View.GONE);
        bindRelationOptions(view);
        builder.setView(view);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    //设置mShowing值，欺骗android系统
                    field.set(dialog, true);
                }catch (Exception e){
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A visible free-text box means "other" was picked, so the typed text becomes the
                // relationship. Otherwise parentRelation already holds 爸爸 or 妈妈 from the row
                // click.
                if(otherRelationEdit.getVisibility() == View.VISIBLE){
                    parentRelation = otherRelationEdit.getText().toString().trim();
                    // Empty text keeps the dialog open by setting mShowing to false.
                    // parentRelation is now empty until another row is picked or text is entered.
                    if(TextUtils.isEmpty(parentRelation)){
                        try {
                            Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            //设置mShowing值，欺骗android系统
                            field.set(dialog, false);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        Toast.makeText(MineBabyInfoActivity.this, "请输入称呼!", Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        // mShowing is set to true so that dismiss works even after an earlier
                        // rejected submit, then the update is sent.
                        try {
                            Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            //设置mShowing值，欺骗android系统
                            field.set(dialog, true);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        updateParentRelation(info);
                    }
                }else{
                    // Father or mother was picked, so the value is already in parentRelation.
                    try {
                        Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        //设置mShowing值，欺骗android系统
                        field.set(dialog, true);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                    updateParentRelation(info);
                }

            }
        });
        // Resets any value left by an earlier dialog, so that the default selection and
        // parentRelation agree.
        parentRelation = "爸爸";
        parentDialog = builder.create();
        // Outside taps are ignored, so the dialog closes only through its buttons or through back
        // in onKeyDown.
        parentDialog.setCanceledOnTouchOutside(false);
        parentDialog.show();
    }

    /**
     * 家长与孩子选择关系dialog，为单选项绑定事件
     * */
    private void bindRelationOptions(View parent) {
        // Each of the three rows works as one radio option: it checks its own button, unchecks the
        // others and recolours all three.
        final ViewGroup baba = (ViewGroup) parent.findViewById(R.id.layoutBaba);
        final ViewGroup mama = (ViewGroup) parent.findViewById(R.id.layoutMama);
        final ViewGroup other = (ViewGroup) parent.findViewById(R.id.layoutOther);
        baba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Father and mother write parentRelation as soon as their row is clicked. The
                // free-text box is hidden so the confirm handler will not read it.
                parentRelation = "爸爸";
                Resources res = getResources();
                Drawable drawable = res.getDrawable(R.drawable.ic_circle_yellow);
                babaRadio.setBackgroundDrawable(drawable);
                babaRadio.setChecked(true);
                mamaRadio.setChecked(false);
                otherRadio.setChecked(false);
                otherRelationEdit.setVisibility(View.GONE);
                // One gray drawable instance is set as the background of both unselected buttons.
                drawable = res.getDrawable(R.drawable.ic_circle_gray);
                mamaRadio.setBackgroundDrawable(drawable);
                otherRadio.setBackgroundDrawable(drawable);
            }
        });
        mama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentRelation = "妈妈";
                Resources res = getResources();
                Drawable drawable = res.getDrawable(R.drawable.ic_circle_yellow);
                mamaRadio.setBackgroundDrawable(drawable);
                babaRadio.setChecked(false);
                mamaRadio.setChecked(true);
                otherRadio.setChecked(false);
                otherRelationEdit.setVisibility(View.GONE);
                drawable = res.getDrawable(R.drawable.ic_circle_gray);
                babaRadio.setBackgroundDrawable(drawable);
                otherRadio.setBackgroundDrawable(drawable);
            }
        });

        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // parentRelation is left unchanged here. The confirm handler reads the free-text
                // box, which this click makes visible.
                Resources res = getResources();
                Drawable drawable = res.getDrawable(R.drawable.ic_circle_yellow);
                otherRadio.setBackgroundDrawable(drawable);
                babaRadio.setChecked(false);
                mamaRadio.setChecked(false);
                otherRadio.setChecked(true);
                otherRelationEdit.setVisibility(View.VISIBLE);
                drawable = res.getDrawable(R.drawable.ic_circle_gray);
                babaRadio.setBackgroundDrawable(drawable);
                mamaRadio.setBackgroundDrawable(drawable);
            }
        });
    }

    /**
     * 想服务器更新孩子关系
     * */
    public void updateParentRelation(final CurrentInfo_StudentClassInfo info){
        // Sends the chosen relationship as the callname of the parent record, with the student
        // name and mobile left empty in the XML.
        if(loadingDialog == null)
            loadingDialog = new LoadingDialog(this);
        // For example, parentRelation 妈妈 gives <region student_name="" mobile="" callname="妈妈"/>.
        // htmlEncode only changes markup characters such as quotes, ampersands and angle brackets.
        requestXml = "<region student_name=" + "\"\"" + " mobile=" + "\"\"" +" callname=" +"\""+ TextUtils.htmlEncode(parentRelation) + "\""+ "/>";
        loadingDialog.show();
        Map<String , Object> params = new HashMap<>();
        params.put("student_id" , "" + info.studentId);
        params.put("parent_id" , "" + info.parentId);
        params.put("Xml" , requestXml);
        XSTApp.instance.getRequestManager().sendRequest("POST" , ApiUrls.updateParentInfoUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean isOk, String message, JSONObject responseObject, int responseCode) {
                loadingDialog.dismiss();
                // A null response is reported as a network problem and returns before isOk is
                // checked.
                if(responseObject == null) {
                    Toast.makeText(MineBabyInfoActivity.this, "获取异常，请检查网络", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(isOk){
                    ActionTracker.getInstance().track(ActionTracker.ActionType.重设与宝贝关系);
                    // The accepted value becomes the callname that later renames will send.
                    callName = parentRelation;
                    // The call-name view is updated through the handler's message 0 instead of
                    // being set directly.
                    handler.sendEmptyMessage(0);
                    Toast.makeText(MineBabyInfoActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                    // This reloads the user data and rebuilds the list, so each row's call name
                    // matches the server.
                    refreshUserInfo();//设置成功，刷新当前用户
                }else{
                    Toast.makeText(MineBabyInfoActivity.this, "设置失败:"+message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * 重新获取用户信息，并更新XstApp缓存信息
     * 然后执行孩子信息的刷新
     * */
    public void refreshUserInfo(){
        // Fetches the user's details, stores them in the app, and then rebuilds the list from what
        // was stored.
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(this);
        }
        // This may run right after another request's callback has dismissed the same dialog, so it
        // shows it again.
        loadingDialog.show(); //显示一个窗口
        XSTApp.instance.getRequestManager().fetchDetails(new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean isOk, String message, JSONObject responseObject, int responseCode) {
                loadingDialog.dismiss();
                if (isOk) {
                    // The data field is parsed into CurrentInfo. Only a non-null result replaces
                    // the stored JSON, id and name.
                    CurrentInfo info = new Gson().fromJson(responseObject.optString("data"), new TypeToken<CurrentInfo>() {
                    }.getType());
                    // A null parse leaves the stored data as it was. refreshChildren below still
                    // runs on the old JSON.
                    if(info != null) {
                        XSTApp.instance.setUserInfoJson(responseObject.optString("data"));
                        XSTApp.instance.setUserId(info.id);
                        XSTApp.instance.setName(info.name);
                        Timber.d("%s", responseObject.optString("data"));

                        // istacher becomes true when studentClass is non-empty, and school id and
                        // name are taken from its first entry.
                        boolean istacher = false;
                        if(info.studentClass != null && info.studentClass.size() > 0){
                            XSTApp.instance.setSchoolId("" + info.studentClass.get(0).schoolId);
                            XSTApp.instance.setSchoolName("" + info.studentClass.get(0).schoolName);
                            Timber.d("is teacher");
                            istacher = true;
                        }
                        // isTeacher becomes 1 when teachClass is non-empty. Its first entry then
                        // overwrites the school set above and also sets the teacher type.
                        int isTeacher = 0;
                        if(info.teachClass != null && info.teachClass.size() > 0){
                            XSTApp.instance.setSchoolId("" + info.teachClass.get(0).schoolId);
                            XSTApp.instance.setSchoolName(info.teachClass.get(0).schoolName);
                            XSTApp.instance.setTeacherType(info.teachClass.get(0).userType);
                            Timber.d("is p");
                            isTeacher = 1;
                        }
                        // User type is 2 when both lists are non-empty, 1 when only teachClass is,
                        // and 0 otherwise, including when only studentClass is non-empty.
                        if(istacher && isTeacher==1) {
                            XSTApp.instance.setUserType(2);
                        }
                        else if(isTeacher==1) {
                            XSTApp.instance.setUserType(1);
                        }
                        else  XSTApp.instance.setUserType(0);
                    }
                    // The list is rebuilt from the JSON just stored. If that data has no children,
                    // refreshChildren shows its toast and closes the screen.
                    refreshChildren();
                }
                else{
                    // On failure only the message and response are logged. The list and the stored
                    // data stay as they were.
                    Timber.d("" + message);
                    Timber.d("" + responseObject);
                }
            }
        });
    }

}
