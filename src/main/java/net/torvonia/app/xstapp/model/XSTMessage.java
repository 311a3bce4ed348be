/*
 * Stores chat messages for each account in the xstmessage table and provides the queries, counters
 * and bulk updates used around a message session. Messages link to a session through its database
 * id in xstSession. Every finder except findById also filters on the current account. Receivers
 * are kept as a JSON array string with a cached count. exValue holds either a raw link id or a
 * JSON object of extras, which is parsed lazily into mExJson and re-serialized on each write.
 */
package net.torvonia.app.xstapp.model;

import android.support.annotation.Nullable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.XSTApp;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "xstmessage")
public class XSTMessage extends Model {

    public static final int RemainType_MSG = 0;
    public static final int RemainType_NOTI = 1;
    public static final int RemainType_WORK = 2;

    public static final int SEND_STATE_SUCCESS = 1;

    public static final int SEND_STATE_FAIL = 2;

    public static final int SEND_STATE_SEND = 3;

    public static final int TYPE_SYSTEM =   1000000000;
    public static final int TYPE_TEXT =     1000000001;
    public static final int TYPE_IMAGE =    1000000002;
    public static final int TYPE_AUDIO =    1000000003;
    public static final int TYPE_FILE =     1000000004;
    public static final int TYPE_VIDEO =     1000000005;
    public static final int TYPE_LOCAL_FILE =     1000000006;

    /**
     * uuid, session id and owner form the unique group, so the same uuid may appear once per
     * session for an account.
     */
    @Column(name = "uuid", uniqueGroups = {"msg"})
    public String            uuid;
    @Column(name = "sessionId")
    public String            sessionId;
    @Column(name = "xstSession", uniqueGroups = {"msg"})
    public long              xstSessionId;
    @Column(name = "fromUser")
    public String            fromUser;
    @Column(name = "roleId")
    public int               roleId;
    @Column(name = "receiveType")
    public int               receiveType;
    /**
     * isRead drives the undisplayed counters and setAllDisplay. isSendReadNotification drives
     * unreadMessageCount. The two flags are updated independently.
     */
    @Column(name = "isRead")
    public boolean              isRead;
    @Column(name = "isatme")
    public boolean              isAtMe = false;//是否@我
    @Column(name = "isReceive")
    public boolean              isReceive = true;//是否收到的
    @Column(name = "isSendReadNotification")
    public boolean           isSendReadNotification = false;
    @Column(name = "groupId")
    public String            groupId;              // 群Id
    /**
     * JSON array of receiver names; the setupMember helpers keep receiverCount in step with it.
     */
    @Column(name = "membersInfo")
    public String            membersInfo          = "[]";
    @Column(name = "receiverCount")
    public int               receiverCount;        // 接消息人数
    @Column(name = "classId")
    public String            classId;              // 班级Id
    @Column(name = "sessionType")
    public int               sessionType;
    @Column(name = "readCount")
    public int               readCount;            // 已读数
    @Column(name = "commentCount")
    public int               commentCount;         // 评论数
    @Column(name = "commentText")
    public String            commentText;          // 评论内容
    @Column(name = "messageText")
    public String            messageText;          // 文本消息内容
    @Column(name = "thumbnail")
    public String            thumbnail;            // 缩略图文件
    @Column(name = "imageWidth")
    public int               imageWidth;           // 图片宽度
    @Column(name = "imageHeight")
    public int               imageHeight;          // 图片高度
    @Column(name = "filePath")
    public String            filePath;             // 附件
    @Column(name = "fileUrl")
    public String            fileUrl;              // 文件URL
    @Column(name = "cloudfile")
    public String            cloudFile;            // 云盘文件信息
    @Column(name = "messageType")
    public int               messageType;          // 消息类型
    @Column(name = "sendState")
    public int               sendState;
    /**
     * Defaults to construction time in milliseconds. The date-ordered queries and the before/after
     * range queries compare against this value.
     */
    @Column(name = "date")
    public long                     date = System.currentTimeMillis();
    @Column(name = "audioLength")
    public long              audioLength          = 0;
    /**
     * Stays -1 until setSMSType is called.
     */
    @Column(name = "smstype")
    public int             smsType = -1;
    @Column(name = "enablefeedback")
    public boolean          enableFeedBack;
    @Column(name = "exValue")
    public String            exValue;//扩展
    /**
     * Captured when the object is built, so it reflects the account that was current at that
     * moment.
     */
    @Column(name = "owner",uniqueGroups = {"msg"})
    public String            owner                =  XSTApp.instance.currentAccount;
    //文件大小
    @Column(name = "filesize")
    public long             fileSize;
    //文件的状态
    @Column(name = "filestatus")
    public long             fileStatus;

    /**
     * The string is parsed first so that membersInfo only takes a valid array. A two-name array
     * sets receiverCount to 2, while unparsable input falls back to an empty array and 0.
     */
    public void setupMemberinfo(String str) {
        try {
            JSONArray sets = new JSONArray(str);
            this.membersInfo = str;
            this.receiverCount = sets.length();
        } catch (Exception e) {
            this.membersInfo = "[]";
            this.receiverCount = 0;
        }
    }

    /**
     * Builds the JSON array from the list and uses the list size as the count, replacing any
     * earlier receivers.
     */
    public void setupMemberInfo(List<String> list) {
        JSONArray array = new JSONArray();
        for (String userName:list) {
            array.put(userName);
        }
        this.membersInfo = array.toString();
        this.receiverCount = list.size();
    }

    /**
     * Returns an empty list when membersInfo cannot be parsed; if parsing fails part way through,
     * the names already added are kept.
     */
    public List<String> optReceiver() {
        List<String> list = new ArrayList<>();
        try {
            JSONArray sets = new JSONArray(membersInfo);
            for (int i = 0 ; i < sets.length(); i++) {
                list.add(sets.getString(i));
            }
        } catch (Exception e) {

        }
        return list;
    }

    public void deleteAndResetSession(XSTMessageSession session) {
        // The delete runs first so that the removed message cannot be picked as the session's
        // latest message.
        delete();

        // Despite its name, findFirstMessage orders by date descending, so this is the newest
        // remaining message of the session.
        XSTMessage lastMessage = XSTMessage.findFirstMessage(session.getId());
        if (lastMessage != null) {
            session.setupWithMessage(lastMessage);
            session.save();
        }
        else {
            // When no messages are left, the session's preview text is cleared but the session row
            // itself stays.
            session.messageText = "";
            session.save();
        }
    }

    /**
     * Selects messages newer than date but sorts them newest first, so the limit keeps the most
     * recent rows rather than those just after date. With dates 10, 20, 30 and 40, a date of 15
     * and a limit of 2, it returns 40 and 30.
     */
    public static List<XSTMessage> findByXSTSessionIdAfter(long xstSessionId,long date, int limit) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and xstSession = ? and date > ?", XSTApp.instance.currentAccount,xstSessionId,date)
                .orderBy("date DESC").limit(limit).execute();
    }
    
    /**
     * Returns the rows just before date, newest first, which suits paging backward. With dates 10,
     * 20, 30 and 40, a date of 35 and a limit of 2, it returns 30 and 20.
     */
    public static List<XSTMessage> findByXSTSessionIdBefor(long xstSessionId,long date, int limit) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and xstSession = ? and date < ?", XSTApp.instance.currentAccount,xstSessionId,date)
                .orderBy("date DESC").limit(limit).execute();
    }

    /**
     * Defaults to oldest-first ordering.
     */
    public static List<XSTMessage> findByXSTSessionId(long sessionId) {
        return findByXSTSessionId(sessionId,true);
    }

    public static List<XSTMessage> findByXSTSessionId(long sessionId, boolean isASC) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and xstSession = ?", XSTApp.instance.currentAccount,sessionId)
                .orderBy(isASC?"date ASC":"date DESC").execute();
    }

    /**
     * isReceive true selects incoming messages, and false selects messages sent from this account.
     */
    public static List<XSTMessage> findByXSTSessionId(long sessionId, boolean isReceive, boolean isASC) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and xstSession = ? and isReceive = ?", XSTApp.instance.currentAccount,sessionId, isReceive)
                .orderBy(isASC?"date ASC":"date DESC").execute();
    }

    public static List<XSTMessage> findByExValue(String exValue) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and exValue = ?", XSTApp.instance.currentAccount, exValue)
                .execute();
    }

    public static List<XSTMessage> findByMessageType(long xstSessionId, int messageType) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and messageType = ? and xstSession = ?" , XSTApp.instance.currentAccount, messageType,xstSessionId)
                .orderBy("date ASC")
                .execute();
    }

    /**
     * Covers both image and file messages, newest first; findYunpanFileMessage narrows this to
     * TYPE_FILE only.
     */
    public static List<XSTMessage> findByFileMessage(long xstSessionId) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and ( messageType = ? or  messageType = ? ) and xstSession = ?" , XSTApp.instance.currentAccount, TYPE_IMAGE,TYPE_FILE,xstSessionId)
                .orderBy("date DESC").execute();
    }

    public static List<XSTMessage> findYunpanFileMessage(long xstSessionId) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and messageType = ? and xstSession = ?" , XSTApp.instance.currentAccount, XSTMessage.TYPE_FILE,xstSessionId)
                .orderBy("date DESC").execute();
    }

    public static XSTMessage findLastYunpanFileMessage(long xstSessionId) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and messageType = ? and xstSession = ?" , XSTApp.instance.currentAccount, XSTMessage.TYPE_FILE,xstSessionId)
                .orderBy("date DESC").executeSingle();
    }

    /**
     * Returns the newest received TYPE_FILE message not yet marked read, or null when there is
     * none.
     */
    public static XSTMessage findLastUnreadYunpanFileMessage(long xstSessionId) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and messageType = ? and xstSession = ? and isRead = ? and isReceive = ?" ,
                        XSTApp.instance.currentAccount,
                        XSTMessage.TYPE_FILE,
                        xstSessionId,
                        false,
                        true)
                .orderBy("date DESC").executeSingle();
    }

    /**
     * Selects the session's messages with a non-empty fileUrl regardless of messageType, oldest
     * first.
     */
    public static List<XSTMessage> findImageNotification(long sessionId) {
        return new Select().from(XSTMessage.class)
                .where("owner = ? and xstSession = ? and fileUrl != \"\"", XSTApp.instance.currentAccount,sessionId)
                .orderBy("date ASC").execute();
    }

    /**
     * Sent messages are stored with isReceive false, so this finds only an outgoing message.
     */
    public static XSTMessage findSendByUUID(String uuid) {
        return new Select().from(XSTMessage.class).
                where("uuid = ? and owner = ? and isReceive = ?", uuid ,XSTApp.instance.currentAccount, false)
                .executeSingle();
    }

    public static XSTMessage findByUUID(String uuid, boolean isReceive) {
        return new Select().from(XSTMessage.class).
                where("uuid = ? and owner = ? and isReceive = ?", uuid ,XSTApp.instance.currentAccount, isReceive)
                .executeSingle();
    }

    /**
     * There is no session filter, so a uuid stored in several sessions matches several rows and
     * only one is returned.
     */
    public static XSTMessage findByUUID(String uuid) {
        return new Select().from(XSTMessage.class).
                where("uuid = ? and owner = ?", uuid ,XSTApp.instance.currentAccount)
                .executeSingle();
    }
    
    /**
     * The single argument is matched against both the remote URL and the local path.
     */
    public static XSTMessage findByFile(String file) {
         return new Select().from(XSTMessage.class).
                where("owner = ? and (fileUrl = ? or filePath = ?)", XSTApp.instance.currentAccount, file ,file)
                .executeSingle();
    }

    /**
     * Counts received messages whose read notification has not been sent yet;
     * undisplayMessageCount counts by isRead instead.
     */
    public static int unreadMessageCount(long sessionId) {
        return new Select().from(XSTMessage.class)
                .where("xstSession = ? and isSendReadNotification = ? and isReceive = ? and owner = ?", sessionId,false, true,XSTApp.instance.currentAccount).count();
    }

    @Nullable
    public static XSTMessage findById(long messageId) {
        // Looks up by row id alone, with no owner filter, unlike the other finders.
        return new Select().from(XSTMessage.class).where("id = ?",messageId).executeSingle();
    }

    public static int undisplayMessageCount(long sessionId) {
        return new Select().from(XSTMessage.class).where("xstSession = ? and isRead = ? and isReceive = ? and owner = ?", sessionId, false, true ,XSTApp.instance.currentAccount).count();
    }

    @Nullable
    public static XSTMessage findFirstUndisplayMessage(long sessionId) {
        return new Select().from(XSTMessage.class).where("xstSession = ? and isRead = ? and isReceive = ? and owner = ?", sessionId, false, true,XSTApp.instance.currentAccount).orderBy("date ASC").executeSingle();
    }

    @Nullable
    public static XSTMessage findFirstMessage(long sessionId) {
        return new Select().from(XSTMessage.class).where("xstSession = ? and owner = ?", sessionId,XSTApp.instance.currentAccount).orderBy("date DESC").executeSingle();
    }

    /**
     * Marks only received unread messages as read. Sent messages and isSendReadNotification are
     * left unchanged, so unreadMessageCount does not drop.
     */
    public static void setAllDisplay(long sessionId) {
        new Update(XSTMessage.class).set("isRead = ?", true).where("xstSession = ? and isRead = ? and isReceive = ? and owner = ?", sessionId, false, true ,XSTApp.instance.currentAccount).execute();
    }

    public static void deleteByXSTSessionId(long xstsessionid) {
        new Delete().from(XSTMessage.class).where("owner = ? and xstSession = ?", XSTApp.instance.currentAccount ,xstsessionid).execute();
    }

    public static void deleteAll() {
        new Delete().from(XSTMessage.class).where("owner = ?", XSTApp.instance.currentAccount).execute();
    }

    /**
     * This field is not a column, so it is never persisted. It caches the parsed exValue for this
     * instance, and every put helper serializes this object back into exValue.
     */
    private JSONObject mExJson;

    private JSONObject getExJson(){
        // A null or non-JSON exValue yields an empty object, so the getters return defaults
        // instead of failing.
        if (mExJson == null) {
            try {
                mExJson = new JSONObject(exValue);
            } catch (Exception e) {
                mExJson = new JSONObject();
            }
        }
        return mExJson;
    }

    /**
     * Stores the link id directly as exValue, the same column the JSON helpers serialize into;
     * getLinkMsgid returns that raw column.
     */
    public void setLinkMsgid(String linkMsgid) {
        exValue = linkMsgid;
    }

    public void setLastUnreadSMSTime(long lust){
        try {
            getExJson().put("lust",lust);
            // Re-serializing keeps the column in step with the cache. The change reaches the
            // database only when the message is saved.
            exValue = mExJson.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void putLong(String key,long value){
        try {
            getExJson().put(key, value);
            exValue = mExJson.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A missing key gives 0.
     */
    public long getLong(String key){
       return getExJson().optLong(key,0);
    }

    public void putString(String key,String value){
        try {
            getExJson().put(key, value);
            exValue = mExJson.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * optString returns an empty string for a missing key.
     */
    public String getString(String key){
        return getExJson().optString(key);
    }

    public void setLastUnreadNotiTime(long lunt){
        try {
            getExJson().put("lunt",lunt);
            exValue = mExJson.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the accounts under the key ua as a JSON array, replacing any earlier list.
     */
    public void setUnregisterAccount(List<String> accounts){
        try {
            JSONArray array = new JSONArray();
            for (String s:accounts) {
                array.put(s);
            }
            getExJson().put("ua",array);
            exValue = mExJson.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public List<String> getUnregisterAccount()
    {
        try {
            List<String> list = new ArrayList<>();
            // When ua is absent, optJSONArray returns null; the resulting exception is caught and
            // an empty list is returned.
            JSONArray array = getExJson().optJSONArray("ua");
            for (int i = 0 ; i < array.length(); i++){
                list.add(array.getString(i));
            }
            return list;
        }catch (Exception e){
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * The lunt and lust getters read back the values written by the two setters and default to 0.
     */
    public long getLastUnreadNotiTime(){
       return getExJson().optLong("lunt", 0);
    }

    public long getLastUnreadSMSTime(){
        return getExJson().optLong("lust", 0);
    }

    public String getLinkMsgid(){
        return exValue;
    }

    public void setSMSType(int type){
        smsType = type;
    }

    public int getSMSType(){
       return smsType;
    }

}
