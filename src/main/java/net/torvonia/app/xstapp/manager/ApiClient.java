/*
 * Wraps the app's HTTP calls to its backend through Ion, with one method per endpoint that fills a
 * parameter map or JSON string and hands it to one of two senders. sendRequest sends form or query
 * parameters and sendJsonRequest sends a JSON object body. Both add the bearer token and a sign
 * header, wait up to five minutes, and map the reply onto ResponseCallback.onResult, where only a
 * JSON reply whose status is 1 counts as success. Notice methods build recipient and push-payload
 * JSON and send it through sendMessageWithObject on the client from
 * XSTApp.instance.getRequestManager(). The homework notice also saves a message and its session
 * locally once the server accepts the send. Results always arrive through the callback, never as
 * return values.
 */
package net.torvonia.app.xstapp.manager;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.activeandroid.Cache;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTContactGroup;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * api客户端
 */
public class ApiClient {
    /**
     * Single result channel for every request here. isSuccess gives the outcome and msg carries
     * the server message or a local error text. obj is the parsed reply, or null when there is
     * none. rawCode is 0 from the senders in this class and -1 when sendMessageWithObject cannot
     * build its body.
     */
    public interface ResponseCallback<T> {
        /**
         * 所有请求结果回调
         */

        void onResult(boolean isSuccess, String msg, T obj, int rawCode);
    }

    /**
     * Adapter for screen code that sends success to onSuccess and shows any failure message as a
     * short toast in the stored context.
     */
    public static abstract class ToastCallback<T> implements ResponseCallback<T> {
        /**
         * Used only by showError to build the toast, so it must still be usable whenever the
         * result arrives.
         */
        private Context context;

        public ToastCallback(Context context) {
            this.context = context;
        }

        /**
         * Called only when isSuccess is true, but obj can still be null, because
         * sendApprovalNotice reports success with a null object.
         */
        public abstract void onSuccess(T t);

        /**
         * Hook that runs when the result arrives, not when the request starts, and before either
         * branch. It is empty by default.
         */
        public void onStart() {

        }

        @Override
        public void onResult(boolean isSuccess, String msg, T obj, int rawCode) {
            onStart();
            if (isSuccess) {
                onSuccess(obj);
            } else {
                // Failures never reach onSuccess; override showError to replace the toast with
                // other handling.
                showError(msg);
            }
        }

        public void showError(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Context passed to Ion.with for every request this client builds.
     */
    private Context appContext;
    private String prefix = "";

    /**
     * Reads the token on every call, so a token changed after construction is used by the next
     * request.
     */
    private String authorizationHeader() {
        return "Bearer " + XSTApp.instance.getToken();
    }

    /**
     * Disables the Conscrypt middleware on Ion's default instance, fetched with ActiveAndroid's
     * Cache context. Ion.with(context) builds on that same default instance, so the change reaches
     * the requests sent here.
     */
    public ApiClient(Context ctx) {
        appContext = ctx;
        Ion.getDefault(Cache.getContext()).getConscryptMiddleware().enable(false);
    }

    /**
     * @param method   GET,POST,PUT,DELETE等
     * @param url      请求地址
     * @param params   请求参数,string或list
     * @param callback
     */
    public void sendRequest(String method, String url, Map<String, Object> params, final ResponseCallback<JSONObject> callback) {
        // Every request carries the bearer token and a freshly generated sign value, and times out
        // after 5 * 60 * 1000 = 300000 ms.
        com.koushikdutta.ion.builder.Builders.Any.B builder = Ion.with(appContext).load(method, url)
                .setTimeout(5 * 60 * 1000)                        //5分钟
                .setHeader("Authorization", authorizationHeader())
                .setHeader("sign", CommonUtils.generateToken());

        // With null or empty params the body gets p=0, whatever the method, GET included.
        if (params == null || params.isEmpty()) {
            builder.setBodyParameter("p", "0");
        }

        // Only String and List values are sent. Anything else, including a null value, fails both
        // instanceof checks and is dropped, which is why callers turn ints into strings before
        // calling.
        if (params != null) {
            for (String key : params.keySet()) {
                Object obj = params.get(key);
                if (obj instanceof String) {
                    // String values go into the query string for GET and into the form body for
                    // every other method.
                    if ("GET".equals(method)) {
                        builder.addQuery(key, (String) obj);
                    } else {
                        builder.setBodyParameter(key, (String) obj);
                    }
                } else if (obj instanceof List<?>) {
                    Map<String, List<String>> arr_params = new HashMap<String, List<String>>();
                    arr_params.put(key, (List<String>) obj);
                    builder.setBodyParameters(arr_params);
                }
            }
        }

        // The reply is read as plain text so it can be logged before any JSON parsing.
        builder.asString()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
                    @Override
                    public void onCompleted(final Exception error, final String body) {
                        timber.log.Timber.e("%s:%s", url, body);
                        // Transport errors give a null obj. A TimeoutException maps to the timeout
                        // text, and any other exception maps to the generic error text.
                        if (error != null) {
                            if (error instanceof TimeoutException) {
                                callback.onResult(false, "访问超时", null, 0);
                            } else {
                                callback.onResult(false, "异常", null, 0);
                            }

                        } else {

                            try {

                                JSONObject json = new JSONObject(body);

                                // Status is read as an int defaulting to 0 and then compared as a
                                // string. A missing status gives "0" and fails, status 1 succeeds,
                                // and status 2 becomes "2" and fails with the reply's message.
                                String status = json.optInt("status", 0) + "";

                                if (!status.equals("1")) {
                                    try {
                                        // The url and raw body go to MobclickAgent.reportError only on a
                                        // non-success status. Any exception from that call is
                                        // swallowed so the callback still fires.
                                        com.umeng.analytics.MobclickAgent.reportError(appContext, url + ":" + body);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // On a server failure the parsed JSON is still passed on, so
                                    // callers can read its other fields. The message falls back to
                                    // a fixed text when the reply has none.
                                    callback.onResult(false, json.optString("message", "服务端返回错误"), json, 0);

                                } else {
                                    callback.onResult(true, null, json, 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A body that is not a JSON object, including an empty body, lands
                                // here with a null obj.
                                callback.onResult(false, "json 解析错误", null, 0);
                            }
                        }
                    }

                });
    }


    /**
     * @param method   GET,POST,PUT,DELETE等
     * @param url      请求地址
     * @param postBody 请求参数,json格式
     * @param callback
     */
    public void sendJsonRequest(String method, final String url, final String postBody, final ResponseCallback<JSONObject> callback) {
        // Gson parses the JSON string synchronously before sending. A malformed string, or one
        // that is not an object, throws out of this method before any request is made, and the
        // callback is then never called.
        Ion.with(appContext).load(method, url)
                .setTimeout(5 * 60 * 1000)                        //5分钟
                .setHeader("Authorization", authorizationHeader())
                .setHeader("sign", CommonUtils.generateToken())
                .setJsonObjectBody(
                        new JsonParser().parse(postBody).getAsJsonObject()
                ).asString()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
                    @Override
                    public void onCompleted(final Exception error, final String body) {
                        // Logs the request body and the reply at info level. Apart from that, the
                        // reply handling follows sendRequest, except that a parse failure is not
                        // printed.
                        timber.log.Timber.i("%s:%s", url, postBody);
                        timber.log.Timber.i("%s", body);
                        if (error != null) {
                            if (error instanceof TimeoutException) {
                                callback.onResult(false, "访问超时", null, 0);
                            } else {
                                callback.onResult(false, "异常", null, 0);
                            }

                        } else {

                            try {

                                JSONObject json = new JSONObject(body);

                                String status = json.optInt("status", 0) + "";

                                if (!status.equals("1")) {
                                    try {
                                        com.umeng.analytics.MobclickAgent.reportError(appContext, url + ":" + body);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    callback.onResult(false, json.optString("message", "服务端返回错误"), json, 0);

                                } else {
                                    callback.onResult(true, null, json, 0);
                                }
                            } catch (Exception e) {
                                callback.onResult(false, "json 解析错误", null, 0);
                            }
                        }
                    }


                });
    }

    /**
     * Like every other no-argument fetcher, the empty map makes sendRequest add the p=0 body
     * field.
     */
    public void fetchSummary(final ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.shoolGroupClassUrl;
        sendRequest("POST", url, new HashMap<String, Object>(), callback);
    }

    public void fetchDetails(final ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.currentInfoAltUrl;
        sendRequest("POST", url, new HashMap<String, Object>(), callback);
    }

    /**
     * params is passed through unchanged, so only its String and List values reach the query
     * string.
     */
    public void queryRecords(HashMap<String, Object> params, final ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.getFileListUrl;
        sendRequest("GET", url, params, callback);
    }

    public void verifyCode(String code, int oType, final ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.scanLoginUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("Code", code);
        // oType is turned into a string because sendRequest drops non-String values; for example,
        // 3 is sent as "3".
        m.put("oType", oType + "");
        sendRequest("GET", url, m, callback);
    }

    public void fetchClassInfo(String classId, final ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.classParentListUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("ClassId", classId);
        sendRequest("GET", url, m, callback);
    }

    public void fetchGroupInfo(String groupId, final ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.groupTeacherListUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("GroupId", groupId);
        sendRequest("GET", url, m, callback);
    }

    public void fetchSubjectRoster(String subjectId, String classId, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.studentListUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("subjectId", subjectId);
        m.put("classId", classId);
        // Logs both ids at error level before posting them as form fields.
        timber.log.Timber.e("%s,%s", subjectId, classId);
        sendRequest("POST", url, m, callback);


    }

    /**
     * Every call also sends ownnerType "1" and isMove "false", and userId goes as ownnerID.
     */
    public void moveFile(String userId, String fileId, final ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.fileMoveToUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("fileGuid", fileId);
        m.put("ownnerID", userId);
        m.put("ownnerType", "1");
        m.put("isMove", "false");
        sendRequest("POST", url, m, callback);
    }


    /**
     * page and size are sent exactly as given, with no range check.
     */
    public void fetchSchoolPage(String schoolId, String page, String size, final ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.historyScoresUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("pageIndex", page);
        m.put("pageSize", size);
        m.put("schoolId", schoolId);
        sendRequest("POST", url, m, callback);
    }


    public void submitScore(String scoreId, String classId, String subjectId, ResponseCallback<JSONObject> callback) {
        // Logs the three ids, then posts them as form fields.
        timber.log.Timber.e("%s %s %s", scoreId, classId, subjectId);
        String url = ApiUrls.scoreDetailUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("scoreId", scoreId);
        m.put("subjectId", subjectId);
        m.put("classId", classId);
        sendRequest("POST", url, m, callback);
    }

    public void fetchScoreDetail(String scoreId, ResponseCallback<JSONObject> callback) {
        // Posts only scoreId, as a single form field.
        String url = ApiUrls.deleteScoreUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("scoreId", scoreId);
        sendRequest("POST", url, m, callback);
    }


    /**
     * 提交表格json数据
     */
    public void submitFormBody(String json, ResponseCallback<JSONObject> callback) {
        // Sends the text as the body through sendJsonRequest, so it must parse as a JSON object or
        // the call throws.
        String url = ApiUrls.saveStudentScoreBySingleUrl;
        sendJsonRequest("POST", url, json, callback);
    }

    /**
     * 通过成绩单,学生id和学科id，获取学生成绩
     */
    public void fetchStudentScore(String scoreId, String studentId, String subjectId, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.studentSubjectScoreUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("score_id", scoreId);
        m.put("student_id", studentId);
        m.put("subject_id", subjectId);
        sendRequest("GET", url, m, callback);
    }

    public void submitRawPayload(String json, ResponseCallback<JSONObject> callback) {
        // Same path as submitFormBody, only to a different endpoint.
        String url = ApiUrls.addExamineUrl;
        sendJsonRequest("POST", url, json, callback);
    }

    public void fetchPagedList(int page, int size, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.getFromMeExamineListUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        // Both ints become strings so that sendRequest keeps them; page 2 and size 20 are sent as
        // "2" and "20".
        m.put("pageIndex", page + "");
        m.put("pageSize", size + "");

        timber.log.Timber.e("page:%d  size:%d",page,size);

        sendRequest("POST", url, m, callback);
    }

    public void fetchSchoolInfo(String schoolId, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.masterTeacherUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("school_id", schoolId);
        sendRequest("GET", url, m, callback);
    }

    public void fetchOverview(ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.userTeacherListUrl;
        sendRequest("POST", url, new HashMap<String, Object>(), callback);
    }

    public void fetchStatus(ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.msgAppListUrl;
        sendRequest("POST", url, new HashMap<String, Object>(), callback);
    }

    public void fetchModeConfig(String modelId, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.getListExamineModelUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("ModeType", modelId);
        sendRequest("GET", url, m, callback);
    }

    /**
     * Posts the caller's map as form fields. submitMapA through submitMapD differ only in
     * endpoint.
     */
    public void submitMapA(HashMap<String, Object> map, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.getExamineUrl;
        sendRequest("POST", url, map, callback);
    }

    public void submitMapB(HashMap<String, Object> map, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.addChaoSongUrl;
        sendRequest("POST", url, map, callback);
    }

    public void submitMapC(HashMap<String, Object> map, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.updateExamineUrl;
        sendRequest("POST", url, map, callback);
    }

    /**
     * Same as the submitMap methods but sent as GET, so the map's String values go into the query.
     */
    public void queryMapData(HashMap<String, Object> map, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.viewExamineUrl;
        sendRequest("GET", url, map, callback);
    }

    public void fetchListData(ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.getMyYunPanUrl;
        // With GET and an empty map, the request has no query but still gets the p=0 body field.
        sendRequest("GET", url, new HashMap<String, Object>(), callback);
    }


    /**
     * Uses the same endpoint as moveFile, but every field comes from the caller's map.
     */
    public void submitMapD(HashMap<String, Object> map, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.fileMoveToUrl;
        sendRequest("POST", url, map, callback);
    }

    /**
     * 学生编号同时放在地址参数和请求参数中
     */
    public void submitStudentCode(String studentCode, ResponseCallback<JSONObject> callback) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("student_code", studentCode);
        // The code goes both in the query and in the body. Code "123" gives studentInfoUrl +
        // "?student_code=123".
        sendRequest("POST", String.format(ApiUrls.studentInfoUrl + "?student_code=%s", studentCode), m, callback);
    }

    /**
     * applySource is converted to a string. A null String argument, such as attachImg, is dropped
     * by sendRequest rather than sent empty.
     */
    public void applyLeave(String toUserId, String studentId, String leaveReason, String attachImg, int applySource,
                           String leaveTime, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.createExamineUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("toUserId", toUserId);
        m.put("studentId", studentId);
        m.put("leaveTime", leaveTime);
        m.put("leaveReason", leaveReason);
        m.put("applySource", String.valueOf(applySource));
        m.put("attachImg", attachImg);
        sendRequest("POST", url, m, callback);
    }

    public void fetchListByType(int pageIndex, int listType, String schoolId, ResponseCallback<JSONObject> callback) {
        Map<String, Object> m = new HashMap<String, Object>();
        // Both ints are formatted with %d, so page 3 and list type 1 go into the query as "3" and
        // "1".
        m.put("pIndex", String.format("%d", pageIndex));
        m.put("ListType", String.format("%d", listType));
        m.put("school_id", schoolId);
        sendRequest("GET", String.format(ApiUrls.viewExamineListUrl), m, callback);
    }

    public void submitFormData(HashMap<String, Object> map, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.formDataUrl;
        sendRequest("POST", url, map, callback);
    }

    public void submitRecord(HashMap<String, Object> map, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.recordUrl;
        sendRequest("POST", url, map, callback);
    }

    /**
     * @param pageSize
     * @param pageIndex
     * @param handled   true时抄送状态为2，否则为1
     * @param callback
     */
    public void fetchChaoSongList(int pageSize, int pageIndex, boolean handled, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.getChaoSongToMeListUrl;
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("pageIndex", "" + pageIndex);
        m.put("pageSize", "" + pageSize);
        m.put("chaoSongState", handled ? "2" : "1");
        sendRequest("POST", url, m, callback);
    }

    public void fetchExtraList(ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.interactionListNewUrl;
        sendRequest("POST", url, new HashMap<String, Object>(), callback);
    }

    /**
     * Posts the map to any url the caller supplies, with the same headers and result handling as
     * every other request.
     */
    public void sendRawRequest(HashMap<String, Object> map, String url, ResponseCallback<JSONObject> callback) {
        sendRequest("POST", url, map, callback);
    }


    /**
     * 送手机短信
     */
    public void sendSmsNotice(List<String> clientId, List<String> inviterId, ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.unreadNotifyUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        // Both id lists become repeated body fields, tId and pId, sent alongside a fixed notice
        // text.
        m.put("tId", clientId);
        m.put("pId", inviterId);

        m.put("smsContent", "【学事通】您有未读通知，请登陆学事通客户端查看，未安装客户端请点击链接进行下载：" + "http://www.download.example/app/download");
        sendRequest("POST", url, m, callback);


    }

    /**
     * 上传图片
     */
    public void uploadImage(String imageFile, final ResponseCallback<JSONObject> callback) {
        String[] _imageFile = new String[1];
        _imageFile[0] = imageFile;
        // The file is sent as a multipart part named file, beside a type=image field.
        List list = new ArrayList<>();
        list.add(new com.koushikdutta.async.http.body.FilePart(
                "file",
                new File(imageFile)
        ));

        // Unlike the shared senders, this adds no sign header and sets no timeout. A failure is
        // neither reported nor split into timeout and other errors.
        Ion.with(appContext)
                .load(ApiUrls.uploadFileUrl)
                .setHeader("Authorization", "Bearer " + XSTApp.instance.getToken())
                .addMultipartParts(list)
                .setMultipartParameter("type", "image")
                .asString()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
                    @Override
                    public void onCompleted(final Exception error, final String body) {
                        if (error != null) {
                            callback.onResult(false, "异常", null, 0);
                        } else {
                            try {
                                JSONObject json = new JSONObject(body);
                                String status = json.optInt("status", 0) + "";
                                if (!status.equals("1")) {
                                    callback.onResult(false, json.optString("message", "服务端返回错误"), json, 0);
                                } else {
                                    callback.onResult(true, null, json, 0);
                                }
                            } catch (Exception e) {
                                callback.onResult(false, "json 解析错误", null, 0);
                            }
                        }
                    }

                });
    }

    /**
     * fromAccid is the current account. toAccids is a list, so it becomes a repeated body field,
     * and guidStr is sent as school_Id.
     */
    public void sendMessageToAccids(List<String> toAccids, String attach, String content,
                                    final ResponseCallback<JSONObject> callback, String guidStr) {
        String url = ApiUrls.sendBatchAttachMsgUrl;

        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("fromAccid", XSTApp.instance.currentAccount);
        m.put("toAccids", toAccids);
        m.put("attach", attach);
        m.put("school_Id", guidStr);
        m.put("pushcontent", content);
        m.put("payload", "");
        m.put("sound", "");
        // save is always "2", and payload, sound and option are sent empty.
        m.put("save", "2");
        m.put("option", "");

        sendRequest("POST", url, m, callback);


    }

    /**
     * Adds the message fields to the caller's accids object itself, so the caller sees them
     * afterwards, and then sends the whole object as JSON. school_id is sent under smsattach.
     */
    public void sendMessageWithObject(JSONObject accids, String attach, String content, String payload, ResponseCallback<JSONObject> callback, String school_id) {
        String url = ApiUrls.sendBatchAttachMsgUrl;

        try {
            accids.put("attach", attach);
            accids.put("pushcontent", content);
            accids.put("payload", payload);
            accids.put("sound", "");
            accids.put("save", "2");
            accids.put("option", "");
            accids.put("smsattach", school_id);

            sendJsonRequest("POST", url, accids.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException from put reports failure with rawCode -1, and no request is sent.
            callback.onResult(false, "ex", null, -1);
        }

    }


    /**
     * 发送作业通知
     *
     * @param receies       接收人list
     * @param workName      作业名
     * @param content       作业内容
     * @param classId       班级id
     * @param timestamp     时间（毫秒）
     * @param useSmsType    是否使用短信通道
     * @param selfReceive   自己是否收通知
     * @param callback
     * @param attach_school
     */
    public void sendHomeworkNotice(List<XSTContact> receies, String workName, String content,
                                   final int classId, final int workId, long timestamp, boolean useSmsType, boolean selfReceive, final ResponseCallback<XSTMessage> callback, String attach_school) {
        JSONObject json = new JSONObject();
        List<String> tid = new ArrayList<String>();
        // smsType stays -1 unless the first recipient's class group is found.
        int smsType = -1;
        try {
            json.put("fromAccid", XSTApp.instance.currentAccount);
            json.put("school_Id", XSTApp.instance.account);


            JSONArray toReces = new JSONArray();
            JSONArray toAccids = new JSONArray();


            // The group is looked up from the first recipient only, as a class group. An empty
            // list or any exception during the lookup leaves smsType at -1.
            try {
                XSTContact contact = receies.get(0);
                smsType = XSTContactGroup.findContactGroup(contact.groupId, contact.schoolId, XSTContact.Type_ClassGroup).smsType;
            } catch (Exception e) {
                e.printStackTrace();
                smsType = -1;
            }
            for (XSTContact receive : receies) {
                JSONObject o = new JSONObject();
                o.put("toAccid", receive.userId);
                o.put("toPhone", receive.phone);
                o.put("class_id", receive.groupId);
                o.put("type", "1");
                // Each recipient gets the group's smsType only when useSmsType is true, and -1
                // otherwise.
                if (useSmsType) {
                    o.put("numType", smsType);
                } else {
                    o.put("numType", -1);
                }
                toReces.put(o);
                toAccids.put(receive.userId);
                tid.add(receive.userId);

            }
            // The sender's own entry takes id and mobile from the stored user-info JSON and always
            // uses smsType. It is added to toReces but not to toAccids or tid.
            if (selfReceive) {
                JSONObject o = new JSONObject();
                JSONObject self = new JSONObject(XSTApp.instance.getUserInfoJson());
                o.put("toAccid", self.getString("id"));
                o.put("toPhone", self.getString("mobile"));
                o.put("numType", smsType);
                toReces.put(o);
            }
            // toReces is added only when it is non-empty, while toAccids is always present, even
            // when empty.
            if (toReces.length() > 0) json.put("toReces", toReces);

            json.put("toAccids", toAccids);


        } catch (Exception e) {
            e.printStackTrace();
            json = null;
        }


        // Copied into a final local so the anonymous callback can read it.
        final int noticeSmsType = smsType;


        // Joins the account, the current time in ms and classId, with no separator between the
        // last two. For example, account a1, time 5000 and class 12 give a1_500012.
        String msgId = XSTApp.instance.currentAccount + "_" + System.currentTimeMillis() + classId;

        JSONObject payload = new JSONObject();
        JSONObject pushData = new JSONObject();
        try {
            // payload holds only type and msgId, while pushData carries the homework details and
            // is sent as the attach field.
            payload.put("type", "homework");
            payload.put("msgId", msgId);


            pushData.put("msgId", msgId);
            pushData.put("type", "homework");
            pushData.put("subjectname", workName);
            pushData.put("content", content);
            pushData.put("classid", classId);
            pushData.put("workid", workId);
            // The date is sent in seconds, so 90000 ms becomes 90.
            pushData.put("date", timestamp / 1000);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request goes through the client from getRequestManager, with a fixed short title as
        // the push content.
        XSTApp.instance.getRequestManager().sendMessageWithObject(json, pushData.toString()
                , "新通知",
                payload.toString(),
                new ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean isSuccess, String msg, JSONObject obj, int rawCode) {
                        // Nothing is stored unless the send succeeds. On success a message is
                        // built, the homework session is updated, and both are saved.
                        if (isSuccess) {
                            final XSTMessage sessionItem = new XSTMessage();

                            XSTMessageSession session = XSTMessageSession.findHomeWorkSession(true);


                            sessionItem.fromUser = XSTApp.instance.currentAccount;
                            sessionItem.isReceive = true;

                            // The message takes the session's type, and the session takes the
                            // message's date and text, so a session list shows the latest notice.
                            sessionItem.sessionType = session.sessionType;
                            sessionItem.date = System.currentTimeMillis();

                            // The message reuses msgId, so the local record and the push share one
                            // id.
                            sessionItem.uuid = msgId;
                            sessionItem.messageText = content;
                            sessionItem.putString("subjectname", workName);
                            sessionItem.putLong("date", timestamp / 1000);
                            sessionItem.putLong("classid", classId);
                            sessionItem.putLong("workid", workId);


                            session.date = sessionItem.date;
                            session.messageText = sessionItem.messageText;

                            // The session is saved before its id is read, because the message
                            // stores that id as xstSessionId.
                            session.save();
                            sessionItem.xstSessionId = session.getId();

                            sessionItem.setSMSType(noticeSmsType);


                            // isReceive ends up false, since this line overwrites the earlier true
                            // before the save.
                            sessionItem.isReceive = false;

                            sessionItem.isSendReadNotification = true;
                            // The members come from tid, which holds the recipients but not the
                            // sender's own entry.
                            sessionItem.setupMemberInfo(tid);


                            // The reply's data field is a JSON string whose unregister field is
                            // itself a JSON array string. Its items are stored as unregistered
                            // accounts, and any parse failure is ignored so the message is still
                            // saved.
                            try {
                                JSONObject dataObj = new JSONObject(obj.optString("data"));
                                JSONArray unregArray = new JSONArray(dataObj.optString("unregister"));

                                List<String> unregisters = new ArrayList<String>();
                                for (int i = 0; i < unregArray.length(); i++) {
                                    unregisters.add(unregArray.getString(i));
                                }

                                sessionItem.setUnregisterAccount(unregisters);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            sessionItem.save();

                            // Success returns the saved message together with the rawCode from the
                            // send.
                            callback.onResult(true, "", sessionItem, rawCode);
                        } else {
                            callback.onResult(false, msg, null, rawCode);
                        }
                    }
                }, attach_school);


    }

    /**
     * Looks up smsType from the first recipient's group using that contact's own contactType, then
     * sends an approval notice of type examine. A failed lookup sends -1.
     */
    public void sendExamineNotice(List<XSTContact> receies, String content, String attach_school,
                                  String businessId, final ResponseCallback<XSTMessage> callback, String title) {
        int smsType = -1;
        try {
            XSTContact contact = receies.get(0);
            smsType = XSTContactGroup.findContactGroup(contact.groupId, contact.schoolId, contact.contactType).smsType;
        } catch (Exception e) {
            e.printStackTrace();
            smsType = -1;
        }
        sendApprovalNotice(receies, content, attach_school, businessId, callback, title, "examine", smsType);

    }

    /**
     * Takes smsType from the caller instead of looking it up, then sends a notice of type
     * leaveexamine.
     */
    public void sendLeaveExamineNotice(List<XSTContact> receies, String content, String attach_school,
                                       String businessId, final ResponseCallback<XSTMessage> callback, String title, int smsType) {
        sendApprovalNotice(receies, content, attach_school, businessId, callback, title, "leaveexamine", smsType);

    }

    /**
     * Uses the same lookup as sendExamineNotice but sends type leaveexamine.
     */
    public void sendLeaveExamineNoticeAuto(List<XSTContact> receies, String content, String attach_school,
                                           String businessId, final ResponseCallback<XSTMessage> callback, String title) {
        int smsType = -1;
        try {
            XSTContact contact = receies.get(0);
            smsType = XSTContactGroup.findContactGroup(contact.groupId, contact.schoolId, contact.contactType).smsType;
        } catch (Exception e) {
            e.printStackTrace();
            smsType = -1;
        }
        sendApprovalNotice(receies, content, attach_school, businessId, callback, title, "leaveexamine", smsType);

    }


    /**
     * Builds the recipient JSON and push payload like sendHomeworkNotice. The differences are one
     * caller-given smsType for every recipient, no self entry, and no local save.
     */
    public void sendApprovalNotice(List<XSTContact> receies, String content, String attach_school, String businessId, final ResponseCallback<XSTMessage> callback,
                                   String title, String type, int smsType) {
        JSONObject json = new JSONObject();
        List<String> tid = new ArrayList<String>();
        try {
            json.put("fromAccid", XSTApp.instance.currentAccount);
            // An empty receies list throws here, and the callback is told of the failure.
            json.put("school_Id", receies.get(0).schoolId);

            JSONArray toReces = new JSONArray();
            JSONArray toAccids = new JSONArray();

            for (XSTContact receive : receies) {
                JSONObject o = new JSONObject();
                o.put("toAccid", receive.userId);
                o.put("toPhone", receive.phone);
                o.put("numType", smsType);
                toReces.put(o);
                toAccids.put(receive.userId);
                tid.add(receive.userId);

            }
            if (toReces.length() > 0) json.put("toReces", toReces);

            json.put("toAccids", toAccids);

        } catch (Exception e) {
            e.printStackTrace();
            json = null;
            // A build failure ends here: the error is reported and nothing is sent.
            callback.onResult(false, "异常", null, 0);
            return;
        }


        // msgId joins only the account and the current time in ms; for example, a1 at 5000 gives
        // a1_5000.
        String msgId = XSTApp.instance.currentAccount + "_" + System.currentTimeMillis();

        JSONObject payload = new JSONObject();
        JSONObject pushData = new JSONObject();
        try {
            payload.put("type", type);
            payload.put("msgId", msgId);


            pushData.put("msgId", msgId);
            pushData.put("type", type);
            pushData.put("notifyTitle", title);
            pushData.put("content", content);
            // businessId is sent as approvalId in the attach data, and the content doubles as the
            // push text.
            pushData.put("approvalId", businessId);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        XSTApp.instance.getRequestManager().sendMessageWithObject(json, pushData.toString()
                , content,
                payload.toString(),
                new ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean isSuccess, String msg, JSONObject obj, int rawCode) {
                        if (isSuccess) {

                            // Success passes a null object, so callers get nothing to read but the
                            // outcome.
                            callback.onResult(true, "", null, rawCode);
                        } else {
                            callback.onResult(false, msg, null, rawCode);
                        }
                    }
                }, attach_school);
    }

    /**
     * Returns a remain payload as a string, with remainType turned into a string; for example, 3
     * becomes "3". On a JSONException it returns whatever fields were added before the failure.
     */
    public static String buildRemainMessage(String msgId, String content, int remainType) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "remain");
            payload.put("content", content);
            payload.put("remainType", remainType + "");
            payload.put("msgId", msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    /**
     * Fixes remainType at "2" and carries workId and classId instead of a msgId.
     */
    public static String buildWorkRemainMessage(String workId, String classId, String content) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "remain");
            payload.put("content", content);
            payload.put("remainType", "2");
            payload.put("workId", workId);
            payload.put("classId", classId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }


    /**
     * Checks the number first. A failing number calls back false with an empty JSONObject and
     * sends nothing. A null callback is allowed on both paths.
     */
    public void fetchMobileBinding(String mobile, @Nullable final MessageManager.ResultCallback<JSONObject> callback) {
        //手机号码检验
        if (!CommonUtils.isMobileNumber(mobile)) {
            if (callback != null)
                callback.onResult2(false, mobile + "is not real mobile number", new JSONObject());
            return;
        }

        final String url = ApiUrls.identityListUrl;
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("mobile", mobile);

        // Sent through the client from getRequestManager. On success the reply's data string is
        // stored with setAuthenMessage before the callback runs.
        XSTApp.instance.getRequestManager().sendRequest(
                "GET", url, m,
                new ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean isSuccess, String msg, JSONObject obj, int rawCode) {
                        if (isSuccess) {
                            XSTApp.instance.setAuthenMessage(obj.optString("data"));
                        }

                        if (callback != null) {
                            callback.onResult2(isSuccess, msg, obj);
                        }
                    }
                }
        );
    }


    public void fetchByCaller(String caller, ResponseCallback callback) {
        String url = ApiUrls.callTimeUrl;
        // caller is encoded and appended to the url.
        url += "?caller=" + Uri.encode(caller);
        sendRequest("GET", url, new HashMap<String, Object>(), callback);
    }

    public void fetchActionInfo(String code, final ResponseCallback<JSONObject> callback) {
        String url = ApiUrls.userActionUrl;

        HashMap<String, Object> m = new HashMap<>();
        // Because this is a GET, ActionCode goes into the query string.
        m.put("ActionCode", code);

        sendRequest("GET", url, m, callback);
    }

}
