/*
 * Keeps the signed-in user's state in the private SharedPreferences file "info" and builds the
 * app-wide services once, in onCreate. onCreate sets the static instance first, then sets up file
 * logging and the ActiveAndroid database, and reads the saved chat account. It then starts
 * NIMClient, logging in automatically when a session exists, and creates the managers. Finally it
 * registers an observer that opens the call screen for incoming calls. Most other members each
 * read or write one key in "info". refreshCurrentUser and refreshAccessToken fetch data over the
 * network and write the results back into the same keys.
 */
package net.torvonia.app.xstapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.activeandroid.ActiveAndroid;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.ServerAddresses;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.msg.MsgService;

import java.util.UUID;

import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.avchat.AudioCallActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.ConfigHelper;
import net.torvonia.app.xstapp.manager.ContactSync;
import net.torvonia.app.xstapp.manager.FeatureToggle;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.manager.XSTMessageBuilder;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * 应用：当前用户的状态（保存在 SharedPreferences "info"）和各个管理器
 */
public class XSTApp extends Application {

    /**
     * This is assigned as the first step of onCreate, so it stays null until the Application
     * object has been created.
     */
    public static XSTApp instance;

    /** 当前登录的聊天账号（即用户 id），也是本地各表的 owner */
    public String currentAccount = "";

    /** 当前选中的学校 id（学事通页切换学校时设置） */
    public String account = "";

    /**
     * This is filled by refreshDisplayMetrics during onCreate; call that method again to pick up
     * new metrics.
     */
    public DisplayMetrics displayMetrics;

    /**
     * These managers are created once in onCreate and returned by the matching getters. The
     * exception is session, which getSession builds lazily for each account.
     */
    private ApiClient requestManager;
    private MessageManager store;
    private ContactSync session;
    private FileHelper notifier;
    private ConfigHelper configHelper;
    private FeatureToggle dbHelper;

    /**
     * This is appended to the client id in refreshAccessToken, and the MD5 of the result becomes
     * the password half of the Basic credentials.
     */
    private static final String passwordSalt = "YOUR_PASSWORD_SALT";

    @Override
    public void onCreate() {
        super.onCreate();
        // CommonUtils 的静态字段会读 instance，必须最先设置
        instance = this;
        // The file log tree is planted before any other startup step, so Timber calls made during
        // the rest of onCreate also reach the file.
        Timber.plant(new FileHelper.FileLogTree(this));
        ActiveAndroid.initialize(this);
        currentAccount = getPrefs().getString("account", "");
        refreshDisplayMetrics();

        SDKOptions options = new SDKOptions();
        options.serverConfig = new ServerAddresses();
        // The chat SDK's default link uses the same host as the REST API, under the path /im.
        options.serverConfig.defaultLink = "http://" + ApiUrls.host + "/im";
        // 不在该聊天界面时收到的消息显示在通知栏，点开进主界面（MainActivity.handleIntent 打开会话）
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        options.statusBarNotificationConfig.notificationEntrance = MainActivity.class;
        options.statusBarNotificationConfig.notificationSmallIconId = R.mipmap.ic_launcher;
        // 已登录时用 MessageManager.login 保存的聊天账号自动登录
        LoginInfo loginInfo = isLoggedIn() && currentAccount.length() > 0
                ? new LoginInfo(currentAccount, getPrefs().getString("token", "")) : null;
        // loginInfo is null, so no automatic login happens, when isLogin is false or the saved
        // account is empty. For example, isLogin true with account "" gives null.
        NIMClient.init(this, loginInfo, options);
        // The parser is registered right after init, so messages with custom attachments can be
        // turned into XSTMessageBuilder types.
        NIMClient.getService(MsgService.class).registerCustomAttachmentParser(new XSTMessageBuilder.AttachmentParser());

        requestManager = new ApiClient(this);
        configHelper = new ConfigHelper(this);
        notifier = new FileHelper(this);
        dbHelper = new FeatureToggle();
        store = new MessageManager();
        // This defaults to true when the key has never been written.
        store.notificationsEnabled = getPrefs().getBoolean("notificationsEnabled", true);

        // 来电：打开通话界面，附上与对方的单聊会话
        AVChatManager.getInstance().observeIncomingCall(new Observer<AVChatData>() {
            @Override
            public void onEvent(AVChatData data) {
                // The local single-chat session is looked up by the caller's account. When none
                // exists, -1 is passed as the chat id, so the call screen opens without a linked
                // conversation.
                XSTMessageSession chat = XSTMessageSession.findBySessionId(data.getAccount(), XSTMessageSession.TYPE_SINGLE);
                AudioCallActivity.startIncomingCall(XSTApp.this, data, chat == null ? -1 : chat.getId().intValue());
            }
        }, true);
    }

    public ApiClient getRequestManager() { return requestManager; }

    public MessageManager getStore() { return store; }

    public FileHelper getNotifier() { return notifier; }

    public ConfigHelper getConfigHelper() { return configHelper; }

    public FeatureToggle getDbHelper() { return dbHelper; }

    /** 通讯录同步属于某一账号，账号变了就换一个 */
    public ContactSync getSession() {
        // A new ContactSync is built when none exists or when the current one belongs to another
        // account. This keeps a change of currentAccount from reusing the previous user's contact
        // sync.
        if (session == null || !session.isCurrentUser(currentAccount)) {
            session = new ContactSync(this, currentAccount);
        }
        return session;
    }

    /**
     * Each call opens the same private file "info", so every getter and setter here shares one
     * store.
     */
    public SharedPreferences getPrefs() { return getSharedPreferences("info", Context.MODE_PRIVATE); }

    /**
     * apply writes to disk asynchronously, but a get on the same preferences right afterwards
     * already returns the new value.
     */
    private void putString(String key, String value) { getPrefs().edit().putString(key, value).apply(); }

    public String getUserInfoJson() { return getPrefs().getString("userInfo", ""); }
    public void setUserInfoJson(String json) { putString("userInfo", json); }

    /** 不叫 getUserId：Context 已有一个（隐藏的）int getUserId() */
    public String getCurrentUserId() { return getPrefs().getString("userId", ""); }
    public void setUserId(String userId) { putString("userId", userId); }

    public String getName() { return getPrefs().getString("name", ""); }
    public void setName(String name) { putString("name", name); }

    /** 0 家长/学生，1 老师，2 两者都是 */
    public int getUserType() { return getPrefs().getInt("userType", 0); }
    public void setUserType(int type) { getPrefs().edit().putInt("userType", type).apply(); }

    /**
     * Only 1 (teacher) and 2 (both) count as valid; the default 0, meaning parent or student, does
     * not.
     */
    public boolean isValidUserType() { return getUserType() > 0; }

    public void setTeacherType(int type) { getPrefs().edit().putInt("teacherType", type).apply(); }

    public String getToken() { return getPrefs().getString("accessToken", ""); }
    public void setToken(String token) { putString("accessToken", token); }

    public void setRefreshToken(String token) { putString("refreshToken", token); }

    public long getTokenValidMillis() { return getPrefs().getLong("tokenValidMillis", 0); }
    /**
     * This stores an absolute time in milliseconds. refreshAccessToken sets it to the current time
     * plus expires_in seconds × 1000.
     */
    public void setTokenValidMillis(long millis) { putLongPref("tokenValidMillis", millis); }

    public boolean isLoggedIn() { return getPrefs().getBoolean("isLogin", false); }
    public void setLogin(boolean login) { getPrefs().edit().putBoolean("isLogin", login).apply(); }

    /**
     * This returns true until setIsFirst(false) has been stored.
     */
    public boolean isFirst() { return getPrefs().getBoolean("isFirst", true); }
    public void setIsFirst(boolean first) { getPrefs().edit().putBoolean("isFirst", first).apply(); }

    public String getSchoolId() { return getPrefs().getString("schoolId", ""); }
    public void setSchoolId(String schoolId) { putString("schoolId", schoolId); }

    public String getSchoolName() { return getPrefs().getString("schoolName", ""); }
    public void setSchoolName(String schoolName) { putString("schoolName", schoolName); }

    public String getAuthenMessage() { return getPrefs().getString("authenMessage", ""); }
    public void setAuthenMessage(String message) { putString("authenMessage", message); }

    public String getAuthenMobile() { return getPrefs().getString("authenMobile", ""); }
    public void setAuthenMobile(String mobile) { putString("authenMobile", mobile); }

    public long getLastSms() { return getPrefs().getLong("lastSms", 0); }
    public void setLastSms(long millis) { putLongPref("lastSms", millis); }

    public float getTextSizeScale() { return getPrefs().getFloat("textSizeScale", 1.0f); }
    public void setTextSizeScale(float scale) { getPrefs().edit().putFloat("textSizeScale", scale).apply(); }

    public String getSchoolCaipu() { return getPrefs().getString("schoolCaipu", ""); }
    public void setSchoolCaipu(String json) { putString("schoolCaipu", json); }

    public String getServiceList() { return getPrefs().getString("serviceList", ""); }
    public void setServiceList(String json) { putString("serviceList", json); }

    public String getStudentSchedule() { return getPrefs().getString("studentSchedule", ""); }
    public void setStudentSchedule(String json) { putString("studentSchedule", json); }

    public String getTeacherSchedule() { return getPrefs().getString("teacherSchedule", ""); }
    public void setTeacherSchedule(String json) { putString("teacherSchedule", json); }

    public int getLocalLogCount() { return getPrefs().getInt("localLogCount", 0); }
    public void setLocalLogCount(int count) { getPrefs().edit().putInt("localLogCount", count).apply(); }

    /** 新消息提醒的振动、铃声开关（设置页写 "vibrateOn"、"ringOn"） */
    public boolean isVibrateOn() { return getPrefs().getBoolean("vibrateOn", true); }
    public boolean isRingOn() { return getPrefs().getBoolean("ringOn", true); }

    /**
     * This returns the stored value boxed as a Long, or 0 when the key is missing.
     */
    public Long getLongPref(String key) { return getPrefs().getLong(key, 0); }
    public void putLongPref(String key, long value) { getPrefs().edit().putLong(key, value).apply(); }

    /** 未登录时的本机标识，第一次取时生成 */
    public String getNoLoginToken() {
        // The id is generated on the first call and saved, so later calls return the same value
        // until the preferences are cleared.
        String token = getPrefs().getString("noLoginToken", "");
        if (token.length() == 0) {
            token = UUID.randomUUID().toString();
            putString("noLoginToken", token);
        }
        return token;
    }

    public void refreshDisplayMetrics() {
        displayMetrics = getResources().getDisplayMetrics();
    }

    /**
     * 重新获取当前用户信息（Account/CurrentInfo），保存后广播给侧栏等界面刷新
     */
    public void refreshCurrentUser() {
        requestManager.fetchDetails(new ApiClient.ToastCallback<JSONObject>(this) {
            @Override
            public void onSuccess(JSONObject json) {
                // A response with no "data" field gives an empty string, which Gson turns into
                // null. In that case nothing is saved and no broadcast is sent.
                CurrentInfo info = new Gson().fromJson(json.optString("data"), CurrentInfo.class);
                if (info == null) {
                    return;
                }
                setUserInfoJson(json.optString("data"));
                setUserId(info.id);
                setName(info.name);
                setAuthenMobile(info.mobile);
                // 身份：有孩子的班级是家长，有任教班级是老师；学校取老师身份的
                boolean isStudent = info.studentClass != null && info.studentClass.size() > 0;
                boolean isTeacher = info.teachClass != null && info.teachClass.size() > 0;
                // For a user who is both parent and teacher, the student school is written first
                // and then overwritten by the first teaching class's school, so the teacher's
                // school wins.
                if (isStudent) {
                    setSchoolId("" + info.studentClass.get(0).schoolId);
                    setSchoolName("" + info.studentClass.get(0).schoolName);
                }
                if (isTeacher) {
                    setSchoolId("" + info.teachClass.get(0).schoolId);
                    setSchoolName(info.teachClass.get(0).schoolName);
                    setTeacherType(info.teachClass.get(0).userType);
                }
                // Example: children and teaching classes give 2, teaching classes only give 1, and
                // children only (or neither) give 0.
                setUserType(isStudent && isTeacher ? 2 : (isTeacher ? 1 : 0));
                // The broadcast goes out only after every field has been saved, so receivers read
                // the updated preferences.
                sendBroadcast(new Intent("currentinfo_change_to_updateuserinfo_showing"));
            }
        });
    }

    /**
     * 用 refresh_token 向授权服务器换新的访问令牌（客户端验证同 SystemResetPwd 的密码登录）
     */
    public void refreshAccessToken(Context context) {
        // The client id is the MD5 of the current time in milliseconds, so each refresh sends a
        // new id, with MD5(id + salt) as its password.
        String clientId = CommonUtils.md5("" + System.currentTimeMillis());
        String basicHeader = "Basic " + Base64.encodeToString(
                (clientId + ":" + CommonUtils.md5(clientId + passwordSalt)).getBytes(), Base64.NO_WRAP);
        // The request times out after 5000 ms. The refresh token comes from the "refreshToken" key
        // that setRefreshToken writes.
        Ion.with(context).load(ApiUrls.tokenUrl)
                .setHeader("Authorization", basicHeader).setTimeout(5000)
                .setBodyParameter("grant_type", "refresh_token")
                .setBodyParameter("refresh_token", getPrefs().getString("refreshToken", ""))
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A response counts as success only when it contains access_token, and it must
                // then also carry refresh_token and expires_in. For example, expires_in 7200
                // stores the current time + 7,200,000 ms.
                if (result != null && result.has("access_token")) {
                    setToken(result.get("access_token").getAsString());
                    setRefreshToken(result.get("refresh_token").getAsString());
                    setTokenValidMillis(System.currentTimeMillis() + result.get("expires_in").getAsLong() * 1000);
                } else {
                    // e is set on a network error and result on an unexpected body. Either way,
                    // the stored tokens stay as they were.
                    Timber.d("refreshAccessToken failed: %s %s", e, result);
                }
            }
        });
    }
}
