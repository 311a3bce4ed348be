/*
 * Side-drawer menu that shows the cached user's name and avatar and shows or hides the class and
 * child entries based on that user. It sends each menu tap to the matching screen. It redraws the
 * user header when a screen started with request code 1 returns OK, or when a
 * "currentinfo_change_to_updateuserinfo_showing" broadcast arrives. It fetches the latest version
 * number from the server, shows it next to the version entry, and reports the result to a host
 * that implements VersionCallback. The SoundPool and the broadcast receiver are created in
 * onCreate and released in onDestroy.
 */
package net.torvonia.app.xstapp.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.ClassAddTeacherActivity;
import net.torvonia.app.xstapp.activity.MineBabyInfoActivity;
import net.torvonia.app.xstapp.activity.QuickResponseCodeActivity;
import net.torvonia.app.xstapp.activity.SystemSetActivity;
import net.torvonia.app.xstapp.activity.WapActivity;
import net.torvonia.app.xstapp.activity.authentication.NoauthenIdentityActivity;
import net.torvonia.app.xstapp.activity.photoalbum.NewAlbumActivity;
import net.torvonia.app.xstapp.activity.schedule.StudentScheduleActivity;
import net.torvonia.app.xstapp.manager.UpdateChecker;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.Version;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.AppUtils;
import net.torvonia.app.xstapp.utils.CommonUtils;

import timber.log.Timber;

public class DrawerLayoutFragment extends Fragment implements AbsListView.OnScrollListener {
    UpdateUserinfoShowing userinfoReceiver;
    RelativeLayout myBabyLayout;
    double latestVersion = 0;
    /**
     * Static, so it is shared by every instance of this fragment. While true, later calls to
     * checkNewVersion send no request; the request callback clears it.
     */
    private static boolean isVersionChecking;

    /**
     * Set in onAttach from the host activity or parent fragment; stays null when neither
     * implements VersionCallback.
     */
    private VersionCallback versionCallback;

    /**
     * Told whether the server's version number is above the installed versionCode, once per
     * successful check.
     */
    public interface VersionCallback {
        void onVersionChecked(boolean hasNewVersion);
    }

    RoundedImageView avatarImage = null;
    TextView nameText = null;

    SoundPool soundPool = null;
    int soundId = 0;
    ImageView newVersionImage = null;
    TextView lastVersionText = null;
    /**
     * User parsed from the cached JSON in onCreateView; the avatar long-press reads it and does
     * nothing while it is null.
     */
    CurrentInfo currentInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundPool = new SoundPool(3,// max streams
                AudioManager.STREAM_MUSIC,// stream type
                0);// source quality
        soundId = soundPool.load(getActivity(), R.raw.ring, 1);

        // 注册接收 用户信息更新事件
        if (userinfoReceiver == null) {
            // Created and registered only once per fragment instance; onDestroy unregisters this
            // same receiver.
            userinfoReceiver = new UpdateUserinfoShowing();
            IntentFilter filter = new IntentFilter(
                    "currentinfo_change_to_updateuserinfo_showing");

            getActivity().registerReceiver(userinfoReceiver, filter);
        }
        // 检查是否有新版本,并提示
        UpdateChecker.getInstance().setContext(getActivity());
        UpdateChecker.getInstance().check(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_layout, container, false);
        RelativeLayout uUserInfo = (RelativeLayout) view
                .findViewById(R.id.uUserInfo);
        RelativeLayout layoutHelp = (RelativeLayout) view
                .findViewById(R.id.layoutHelp);


        RelativeLayout layout_back = (RelativeLayout) view.findViewById(R.id.layout_back);
        RelativeLayout layoutIdentity = (RelativeLayout) view.findViewById(R.id.layoutIdentity);

        RelativeLayout layoutVersion = (RelativeLayout) view.findViewById(R.id.layoutVersion);
        lastVersionText = (TextView) view.findViewById(R.id.txtLastVersion);
        newVersionImage = (ImageView) view.findViewById(R.id.imgNewVersion);
        newVersionImage.setVisibility(View.GONE);

        RelativeLayout layoutAbout = (RelativeLayout) view
                .findViewById(R.id.layoutAbout);

        RelativeLayout layoutMyClass = (RelativeLayout) view.findViewById(R.id.layoutMyClass);
        if (XSTApp.instance.getUserType() > 0) {
            layoutMyClass.setVisibility(View.VISIBLE);
        } else {
            layoutMyClass.setVisibility(View.GONE);
        }

        layoutMyClass.setOnClickListener(clickListener);
        myBabyLayout = (RelativeLayout) view.findViewById(R.id.layoutMyBaby);
        myBabyLayout.setOnClickListener(clickListener);

        String userInfoJson = XSTApp.instance.getUserInfoJson();
        // 绑定当前用户数据
        Gson gson = new Gson();
        currentInfo = gson.fromJson(userInfoJson,
                new com.google.gson.reflect.TypeToken<CurrentInfo>() {
                }.getType());
        if (currentInfo != null) {

            // 判断学校中是否已经有班级，如果没有的话就不显示
            if (currentInfo.studentClass != null && currentInfo.studentClass.size() > 0) {
                myBabyLayout.setVisibility(View.VISIBLE);
            } else {
                myBabyLayout.setVisibility(View.GONE);
            }

        }

        RelativeLayout layoutSetup = (RelativeLayout) view
                .findViewById(R.id.layoutSetup);

        avatarImage = (RoundedImageView) view.findViewById(R.id.uAvaterImg);
        nameText = (TextView) view.findViewById(R.id.txtName);

        avatarImage.setOnClickListener(clickListener);
        nameText.setOnClickListener(clickListener);

        // Returns false in every case, so the long press is never reported as consumed.
        avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 未登录时没有用户信息
                if (currentInfo == null) {
                    return false;
                }
                // Acts only for the two fixed mobile values: the first opens NewAlbumActivity and
                // the second opens StudentScheduleActivity, both with the same fixed extras.
                if ("10000000001".equals(currentInfo.mobile) || "10000000002".equals(currentInfo.mobile)) {
                    Intent intent = new Intent();
                    if ("10000000001".equals(currentInfo.mobile))
                        intent.setClass(getActivity(), NewAlbumActivity.class);
                    if ("10000000002".equals(currentInfo.mobile))
                        intent.setClass(getActivity(), StudentScheduleActivity.class);
                    intent.putExtra("schoolid", "");
                    intent.putExtra("schoolname", "2");
                    getActivity().startActivity(intent);
                }
                return false;
            }
        });
        view.findViewById(R.id.QRC).setOnClickListener(clickListener);

        uUserInfo.setOnClickListener(clickListener);
        layoutSetup.setOnClickListener(clickListener);
        layoutHelp.setOnClickListener(clickListener);
        layout_back.setOnClickListener(clickListener);

        layoutIdentity.setOnClickListener(clickListener);

        layoutVersion.setOnClickListener(clickListener);
        layoutAbout.setOnClickListener(clickListener);


        refreshUserInfo();
        checkNewVersion();

        // With no cached user JSON, both user-specific entries are hidden whatever was decided
        // above.
        if (TextUtils.isEmpty(userInfoJson)) {
            myBabyLayout.setVisibility(View.GONE);
            layoutMyClass.setVisibility(View.GONE);
        }
        return view;
    }

    /*
    *从缓存中提取出用户信息,刷新UI展示
    */
    private void refreshUserInfo() {
        // Re-reads the cached JSON on each call rather than using the currentInfo field, so it
        // picks up changes from other screens. With no user, the header keeps its current
        // contents. The avatar is loaded only when an image URL is present.
        String userInfoJson = XSTApp.instance.getUserInfoJson();
        // 绑定当前用户数据
        Gson gson = new Gson();
        CurrentInfo info = gson.fromJson(userInfoJson,
                new com.google.gson.reflect.TypeToken<CurrentInfo>() {
                }.getType());
        if (info != null) {
            nameText.setText(info.name);
            XSTApp.instance.getName();
            if (!TextUtils.isEmpty(info.image)) {
                Picasso.with(getContext()).load(info.image).into(avatarImage);
            }
        }
    }


    // 跳转到我的宝贝
    public void openMyBabyInfo() {
        CurrentInfo info = new Gson().fromJson(
                XSTApp.instance.getUserInfoJson(), new com.google.gson.reflect.
                        TypeToken<CurrentInfo>() {
                }.getType());
        // A user with no classes gets a toast and the entry is hidden (INVISIBLE, so it keeps its
        // space). With no cached user, a refresh is started and the user is asked to try again
        // later instead of opening the screen.
        if (info != null) {
            if (info.studentClass == null || info.studentClass.size() == 0) {
                // 当前没有班级
                Toast.makeText(getActivity(), "家长身份已被删除!", Toast.LENGTH_SHORT).show();
                myBabyLayout.setVisibility(View.INVISIBLE);
                return;
            }

            startActivity(new Intent(getActivity(), MineBabyInfoActivity.class));
        } else {
            // 自动刷新用户
            XSTApp.instance.refreshCurrentUser();
            Toast.makeText(getActivity(), "正在获取个人信息,请稍后尝试!"
                    , Toast.LENGTH_SHORT).show();
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is used by the QR-code, name and avatar taps; only an OK result redraws
        // the header.
        switch (requestCode) {
            case 1:
                // 更新了用户个人信息,界面上的值需要修改
                if (resultCode == Activity.RESULT_OK)
                    refreshUserInfo();
                break;
        }
    }

    /*
    * 监听所有的侧边栏里的点击按钮
    * */
    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Shared by every drawer entry and switched on view id. The QR-code, name and avatar
            // entries do nothing until a user JSON is cached, and they start their screens for a
            // result so the header can refresh on return.
            switch (view.getId()) {
                case R.id.QRC:
                    if (!TextUtils.isEmpty(XSTApp.instance.getUserInfoJson())) {
                        Intent intent = new Intent(getActivity(), QuickResponseCodeActivity.class);
                        startActivityForResult(intent, 1);
                    }
                    break;
                // 用户中心
                case R.id.txtName:
                    if (!TextUtils.isEmpty(XSTApp.instance.getUserInfoJson())) {
                        Intent intent = new Intent(getActivity(), net.torvonia.app.xstapp.activity
                                .MyMessageActivity.class);
                        startActivityForResult(intent, 1);
                    }
                    break;
                case R.id.layoutIdentity:
                    // 开启身份认证页面
                    startActivity(new Intent(getActivity(), NoauthenIdentityActivity.class));
                    break;
                case R.id.uAvaterImg:
                    if (!TextUtils.isEmpty(XSTApp.instance.getUserInfoJson())) {
                        Intent intent = new Intent(getActivity(), net.torvonia.app.xstapp.activity
                                .MyMessageActivity.class);
                        startActivityForResult(intent, 1);
                    }
                    break;
                case R.id.layout_back:
                    // 反馈
                    Intent intent2 = new Intent(getActivity(), WapActivity.class);
                    intent2.putExtra("url", "http://www.app-portal.example/app/faq/feedback");
                    startActivity(intent2);
                    break;

                case R.id.layoutAbout:
                    // 关于
                    Intent intent3 = new Intent(getActivity(), WapActivity.class);
                    intent3.putExtra("url", "http://www.app-portal.example" + "/app/about");
                    startActivity(intent3);
                    break;

                case R.id.layoutHelp:
                    // 帮助
                    Intent intent4 = new Intent(getActivity(), WapActivity.class);
                    intent4.putExtra("url", "http://www.app-portal.example" + "/app/faq");
                    startActivity(intent4);
                    break;

                case R.id.layoutSetup:
                    // 设置
                    Intent intent = new Intent(getActivity(), SystemSetActivity.class);
                    startActivity(intent);
                    break;

                // Runs the shared UpdateChecker with true here, while onCreate runs it with false.
                case R.id.layoutVersion:
                    // 检查版本升级
                    UpdateChecker.getInstance().setContext(getActivity()).check(true);
                    break;

                case R.id.layoutMyClass:
                    startActivity(new Intent(getActivity(), ClassAddTeacherActivity.class));
                    break;

                case R.id.layoutMyBaby:
                    openMyBabyInfo();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Server version number divided by 100 and padded to four characters; filled in by the
     * checkNewVersion callback.
     */
    String formattedVersion = "";

    /**
     * Sends at most one request at a time, with a "sign" header from CommonUtils.generateToken().
     * The callback parses the "data" object into a Version, updates formattedVersion, notifies
     * versionCallback, and updates the version row. Any exception during this, including the one
     * raised when the request fails and jsonObject is null, is only logged.
     */
    public void checkNewVersion() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String formattedDateString = dateFormat.format(date);
        final int currentVersionCode = AppUtils.getVersionCode(getActivity());
        final String currentVersionName = AppUtils.getVersionName(getActivity());
        // Set before the request goes out; the finally block in the callback clears it on success
        // and on error.
        if (!isVersionChecking) {
            isVersionChecking = true;
            Ion.with(this)
                    .load(ApiUrls.appVersionUrl)
                    .setHeader("sign", CommonUtils.generateToken())
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject jsonObject) {
                            try {
                                Gson gson = new Gson();
                                String json = gson.toJson(jsonObject.getAsJsonObject("data"));
                                Version version = gson.fromJson(json,
                                        new com.google.gson.reflect.TypeToken<Version>() {
                                        }.getType());
                                // Example: verNo "123" gives 1.23, a four-character string used as
                                // is; verNo "120" gives 1.2, three characters, padded to "1.20".
                                // Any other length leaves formattedVersion unchanged.
                                latestVersion = Double.parseDouble(version.verNo);
                                double testDouble = (latestVersion / 100);
                                if (("" + testDouble).length() == 4) {
                                    formattedVersion = "" + testDouble;
                                } else if (("" + testDouble).length() == 3) {
                                    formattedVersion = testDouble + "0";
                                }

                                // 回调
                                if (versionCallback != null) {
                                    // Compares the server number with the integer versionCode, not
                                    // with the version name.
                                    versionCallback.onVersionChecked(latestVersion > currentVersionCode);
                                }

                                // 这里版本号切割只适合小于10的版本号
                                if (latestVersion > currentVersionCode) {
                                    newVersionImage.setVisibility(View.VISIBLE);
                                    // Splits the padded value after three characters, so "1.23" is
                                    // shown as "V1.2.3" and "1.20" as "V1.2.0".
                                    lastVersionText.setText("V" + formattedVersion.substring(0, 3) + "." + formattedVersion.substring(3));
                                } else {
                                    lastVersionText.setText("已更新到最新版 V" + currentVersionName);
                                }
                            } catch (Exception ex) {
                                // Logs the request error, the parsing error and the raw response,
                                // in that order.
                                Timber.d(e + "");
                                Timber.d(ex + "");
                                Timber.d(jsonObject + "");
                            } finally {
                                // Cleared in every case so a later call can start a new check.
                                isVersionChecking = false;
                            }
                        }
                    });
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity takes priority; the parent fragment is used only when the activity
        // does not implement VersionCallback.
        if (getActivity() instanceof VersionCallback) {
            versionCallback = (VersionCallback) getActivity();
        } else if (getParentFragment() instanceof VersionCallback) {
            versionCallback = (VersionCallback) getParentFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate. The SoundPool is then released and set to null
        // so it is not released twice.
        if (userinfoReceiver != null) {
            getActivity().unregisterReceiver(userinfoReceiver);
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

    /**
     * Inner, non-static class, so it redraws this fragment's header directly; any other action
     * reaching it is ignored.
     */
    public class UpdateUserinfoShowing extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("currentinfo_change_to_updateuserinfo_showing"
                    .equals(intent.getAction())) {
                refreshUserInfo();
            }
        }
    }


}
