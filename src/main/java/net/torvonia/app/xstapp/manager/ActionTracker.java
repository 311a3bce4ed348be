/*
 * Turns an ActionType plus an optional numeric value into a code string and sends it through the
 * request manager's fetchActionInfo, ignoring the reply. All calls go through one lazily created
 * instance, and report is a static shortcut to track with an empty value. The value is stored on
 * the shared enum constant before ActionType.buildCode reads it. The code sent therefore depends
 * on the last value set for that constant.
 */
package net.torvonia.app.xstapp.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import net.torvonia.app.xstapp.XSTApp;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Action Tracker.Usage :
 * 1,Add enum in ActionType;
 * 2,Call ActionTracker.getInstance().track(type);
 */
public class ActionTracker {
    private Calendar calendar, dayCalendar;
    private static ActionTracker instance;
    private SharedPreferences preferences;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the constructor
     * needs XSTApp.instance to be set already.
     */
    public static ActionTracker getInstance() {
        if (instance == null) {
            instance = new ActionTracker();
        }
        return instance;
    }

    private ActionTracker() {
        calendar = Calendar.getInstance();
        dayCalendar = Calendar.getInstance();
        preferences = XSTApp.instance.getSharedPreferences("xstactions", Context.MODE_PRIVATE);
    }

    public void track(ActionType type) {
        // An empty string makes buildCode's number parse fail, so sub_string stays empty and the
        // default branch returns the code unchanged, e.g. 点击头像 gives "010101".
        track(type, "");
    }

    /**
     * 目前value参数用以组合code参数，组合算法见下方
     */
    public void track(ActionType type, String value) {
        // value is a field on the enum constant, which every caller shares, so it keeps this value
        // until the next track call for the same type.
        type.value = value;
        upload(type);
    }

    /**
     *
     * @param type (ActionTracker.ActionType)
     */
    public static void report(ActionType type) {
        ActionTracker.getInstance().track(type);
    }

    private void upload(ActionType type) {
        String code = type.buildCode();
        Timber.i("uploadAction:%s", code);
        // The callback body is empty, so the outcome of the upload is neither logged nor retried.
        XSTApp.instance.getRequestManager().fetchActionInfo(code, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject jsonObject, int code) {

            }
        });
    }

    /**
     * Each constant carries a fixed code prefix and a reportable flag; 移动办公, 移动办公_提交 and 移动办公_取消
     * share the prefix "05" and are told apart only by the suffixes buildCode adds.
     */
    public enum ActionType {
        个人信息("0101", false), 点击头像("010101", true), 确定图片("01010101", false), 取消图片("01010102", false),
        手机号换绑("0102", false), 获取验证码("010201", true), 确定换绑("010202", false), 宝贝信息("0103", false),
        重设与宝贝关系("010301", true), 身份认证("0104", false), 点击认证("010401", true),
        设置("0105", false), 修改密码("010501", true), 清除消息("010502", false), 字体大小("010503", false),
        查看聊天消息("0201", true),
        扫一扫_完成("0202", true),
        发起群聊_成功("0203", true),
        查看审批("0204", true),
        查看表单("0205", true),
        查看群发通知("0206", true),
        应用提醒("020601", false),
        短信提醒("020602", false),
        查看作业("0207", true),
        查看考勤("0208", true),
        查看协作提醒("0209", true),
        查看系统消息("0210", true),
        查看成绩通知("0211", true),

        回拨电话拨出("0301", true),
        发送通知("0401", true),
        发送通知_取消("0402", false),
        移动办公("05",true),
        移动办公_提交("05",false),
        移动办公_取消("05",false),
        待我审批("0516",true),
        待我审批_同意("051601",false),
        待我审批_拒绝("051602",false),
        待我审批_转交("051603",false),
        我发起的("0517",true),
        我发起的_撤销("051701",false),
        我发起的_补抄("051702",false),
        抄送给我("0518",true),
        抄送给我_完成("051801",false),
        抄送给我_转交("051802",false),
        学生请假("0519",true),
        学生请假_查看("051901",false),
        学生请假_提交完成("051902",false),
        查看孩子考勤("0603", true),
        学生作业("0801",true),
        发布作业("080101",false),
        查看历史作业("080102",false),
        作业_应用提醒("08010201",false),
        作业_短信提醒("08010202",false),
        学生成绩("0802",true),
        发布成绩("080201",false),
        查看历史成绩("080203",false),
        发送成绩通知("08020301",false),
        宝贝作业("0803",true),
        提交作业("080301",false),
        点击文档扫描("0901",true),
        文档_扫描完成("090101",false),
        文档扫描_转发("0903",true),
        查看菜谱("1001",true),
        发布编辑的菜谱("1002",false),
        访问云盘("1201",true),
        点击各应用("1401",true),
        查看教师课表("1601",false),
        查看孩子课表("1602",false);


        public final String code;
        public final boolean reportable;
        /**
         * Mutable per-constant value that track writes and buildCode reads; the constructor starts
         * it as "".
         */
        public String value;

        public String buildCode() {
            String  sub_string = "";
            try {
                // Pads the value to five digits, e.g. "12" becomes "00012"; an empty, non-numeric
                // or out-of-int-range value throws, the exception is swallowed and sub_string
                // stays empty.
                sub_string = String.format("%05d", Integer.parseInt(value));
            } catch (Exception e) {
            }
            // The listed types ignore their code field and build "05" + padded value + a two-digit
            // suffix, e.g. 移动办公_提交 with value "12" gives "05" + "00012" + "01" = "050001201";
            // 待我审批_同意 likewise starts with "05", not its own "051601".
            switch (this) {
                case 移动办公:
                    return "05"+sub_string;
                case 移动办公_提交:
                    return "05"+sub_string+"01";
                case 移动办公_取消:
                    return "05"+sub_string+"02";
                case 待我审批_同意:
                    return "05"+sub_string+"03";
                case 待我审批_拒绝:
                    return "05"+sub_string+"04";
                case 待我审批_转交:
                    return "05"+sub_string+"05";
                case 我发起的_撤销:
                    return "05"+sub_string+"06";
                case 我发起的_补抄:
                    return "05"+sub_string+"07";
                case 抄送给我_完成:
                    return "05"+sub_string+"08";
                case 抄送给我_转交:
                    return "05"+sub_string+"09";
            }
            // All other types append the raw, unpadded value, so 学生作业 with "7" gives "08017" and
            // with "" gives "0801".
            return code + value;
        }

        ActionType(String code, boolean release) {
            this.code = code;
            this.reportable = release;
            this.value = "";
        }

    }


}
