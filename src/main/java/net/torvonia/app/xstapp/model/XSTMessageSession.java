/*
 * Stores one row per conversation in the message list for the current account: group, class and
 * one-to-one chats, plus one row for each notification channel. A row is identified by sessionType
 * and, for chats, by sessionId. Rows are filled from the latest message by setupWithMessage, from
 * the NIM team service by setupWithNimGroupId, or from a contact by newSingelSessionFromContact.
 * Member ids and avatar URLs are stored as JSON array strings. Draft and @-mention state live in a
 * lazily parsed JSON object that is written back to exValue. Every static query except findById
 * filters on the owner column with XSTApp.instance.currentAccount.
 */
package net.torvonia.app.xstapp.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.Team;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.JsonWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "xstmessagesession")
public class XSTMessageSession extends Model {


  /**
   * Codes stored in sessionType. findGroupAndClass and findGroupAndClassAndSingle write 1, 2 and 3
   * as literals in their SQL, so those strings must change if these three values change.
   */
  public static final int TYPE_GROUP = 1;
  public static final int TYPE_CLASS = 2;
  public static final int TYPE_SINGLE = 3; //注意 singel对应的是userId
  public static final int TYPE_ATTEND = 4;
  public static final int TYPE_NOTICE = 5;
  public static final int TYPE_COORDINATION = 6;
  public static final int TYPE_SYSTEM = 7;
  public static final int TYPE_SCORE = 8;
  public static final int TYPE_HOMEWORK = 9;
  public static final int TYPE_FORM = 10;
  public static final int TYPE_EXAMINE = 11;
  public static final int TYPE_LEAVEEXAMINE = 12;

  /**
   * receiveType codes. newSingelSessionFromContact compares a contact's receiveType with
   * RECEIVE_TYPE_TEACHER to decide the title suffix.
   */
  public static final int RECEIVE_TYPE_TEACHER = 1;   //单聊 receivedType是1
  public static final int RECEIVE_TYPE_PARENTS = 3;


  @Column(name = "isMyGroup")
  public boolean isMyGroup = false;      //是否是我建立的群
  /**
   * Holds the groupId for TYPE_GROUP rows (set in setupWithNimGroupId) and the userId for
   * TYPE_SINGLE rows. findBySessionId always matches it together with sessionType.
   */
  @Column(name = "sessionId")
  public String sessionId;    //groupId classId userId
  @Column(name = "receiveType")
  public int receiveType = RECEIVE_TYPE_TEACHER;
  @Column(name = "messageText")
  public String messageText;  // 最新的消息内容（显示缩略内容用）
  @Column(name = "date")
  public long date;           //最新的消息时间
  @Column(name = "lastMessageUUID")
  public String lastMessageUUID; // 最新消息的UUID
  /**
   * Serialized form of mExJson. setDraft and setAtState rewrite it after every change, so saving
   * the row persists the draft and @ state.
   */
  @Column(name = "exValue")
  public String exValue; //扩展字段  JSONObject 格式
  @Column(name = "sessionType")
  public int sessionType;  // 类型 {@link #TYPE_GROUP} || {@link #TYPE_CLASS} || {@link #TYPE_ATTEND}
  @Column(name = "fromTitle")
  public String fromTitle = "";   //来源标题  如班级名称

  @Column(name = "groupId")
  public String groupId;   //群ID
  @Column(name = "classId")
  public String classId;   //班级ID
  @Column(name = "userId")
  public int userId;    //单聊的ID
  @Column(name = "roleId")
  public int roleId;    //用户角色
  @Column(name = "newMessage")
  public boolean newMessage;  //是否是新消息
  @Column(name = "newmsgCount")
  public int newmsgCount;   //新消息的数量
  @Column(name = "images")
  public String images = "";  //用户头像
  @Column(name = "receiverCount")
  public int receiverCount;   //接收者数量
  @Column(name = "needUpdateMembersInfo")
  public boolean needUpdateMembersInfo = true;  //是否需要从服务器 更新群成员信息
  @Column(name = "needUpdateGroupInfo")
  public boolean needUpdateGroupInfo = true;   //是否需要 从服务器更新群信息 (群信息为可变)
  /**
   * The default "[]" makes optMember parse to an empty list for a fresh row instead of falling
   * into its catch.
   */
  @Column(name = "membersInfo")
  public String membersInfo = "[]";    // 群成员列表
  public static class GroupMemberInfo {
    public String userId;
    public String name;
    public String imageUrl;
  }
  @Column(name = "draft")
  public String draft = ""; // 草稿 文本

  @Column(name = "enablefeedback")
  public boolean enableFeedBack = false;  //是否开启反馈功能

  @Column(name = "istop")
  public boolean isTop = false;//是否置顶

  @Column(name = "issilenced")
  public boolean isSilenced = false;      //全体禁言

  @Column(name = "firstnewmsguuid")
  public String firstNewmsguuid = "";    //用于定位未读消息

  @Column(name = "msgcount")
  public int msgcount = 0;    //总消息数量

  @Column(name = "activecount")
  public int activeCount = 0;   //活跃用户数量

  /**
   * Captured when the object is constructed. Every owner-filtered query finds this row only while
   * the same account is current.
   */
  @Column(name = "owner", index = true)
  public String owner = XSTApp.instance.currentAccount;

  public XSTMessageSession() {

  }

  /**
   * Chat types (group, single, class) report the total msgcount, and all other types report
   * newmsgCount. Example: a TYPE_NOTICE row with msgcount 20 and newmsgCount 4 returns 4.
   */
  public int getCount() {
    if (sessionType == TYPE_GROUP || sessionType == TYPE_SINGLE || sessionType == TYPE_CLASS) {
      return msgcount;
    } else {
      return newmsgCount;
    }
  }

  /**
   * Copies the time and uuid of the message, then builds the preview text. Placeholders are
   * substituted before the sender prefix is added, so the prefix also applies to placeholders.
   * Nothing is saved here.
   */
  public void setupWithMessage(XSTMessage message) {
    date = message.date;
    lastMessageUUID = message.uuid;
    XSTContact contact = XSTContact.findContact(message.fromUser);
    String fromUser = "";
    // The sender name is used only for received messages whose sender is a known contact, so sent
    // messages never get a prefix.
    if (contact != null && message.isReceive) {
      fromUser = contact.name;
    }
    messageText = message.messageText;

    // A blank text is replaced by a bracketed marker for image, audio and local-file messages. Any
    // other type with blank text keeps the blank preview.
    if (CommonUtils.isBlank(messageText)) { //没有message则为图片或语音
      if (message.messageType == XSTMessage.TYPE_IMAGE) {
        messageText = "[图片]";
      } else if (message.messageType == XSTMessage.TYPE_AUDIO) {
        messageText = "[语音]";
      } else if (message.messageType == XSTMessage.TYPE_LOCAL_FILE) {
        messageText = "[文件]";
      }
    }

    // Video messages always show the video marker, even when they carry text.
    if (message.messageType == XSTMessage.TYPE_VIDEO) {
      messageText = "[视频]";
    }

    // Example: a received group message "hello" from contact Li becomes "Li:hello". In a
    // TYPE_SINGLE session it stays "hello".
    if (!CommonUtils.isBlank(fromUser)) {
      //单聊不需要名字
      if (sessionType != TYPE_SINGLE) {
        messageText = fromUser + ":" + messageText;
      }
    }

    //记录是否@提醒
    if (message.isAtMe) {
      // The flag is only ever set here. A later message without isAtMe does not clear an earlier @
      // state.
      setAtState(true);
    }
  }

  //单聊 属于sessionType = 3
  public static XSTMessageSession newSingelSessionFromContact(String userId) {

    // Always creates and saves a new row. To reuse an existing chat, look it up first with
    // findBySessionId(userId, TYPE_SINGLE).
    XSTMessageSession session = new XSTMessageSession();
    session.sessionId = userId;
    session.sessionType = TYPE_SINGLE;
    session.receiveType = RECEIVE_TYPE_TEACHER; //默认是1
    session.isMyGroup = false;
    session.date = System.currentTimeMillis();

    XSTContact contact = XSTContact.findContact(userId);
    // The title is the contact name, with a teacher suffix when the contact's receiveType is
    // RECEIVE_TYPE_TEACHER. An unknown contact leaves the title empty and images at its default.
    if (contact != null) {
      session.fromTitle = contact.name;
      if (contact.receiveType == RECEIVE_TYPE_TEACHER) {
        //老师！
        session.fromTitle = contact.name+" 老师";
      }
      session.images = contact.imageUrl;
    } else {
      session.fromTitle = "";
    }

    // The row is saved before it is returned, so the caller gets a session that already has a
    // database id.
    session.save();
    return session;
  }
  @Deprecated
  public static XSTMessageSession newSingelSessionFromContact(String userId, int receiveType) {
    // The receiveType argument is ignored, and the result is the same as the single-argument
    // overload.
    return newSingelSessionFromContact(userId);
  }

  //@param members 成员id userId
  public void setupMemberInfo(List<String> members) {
    // The ids are serialized in list order, and receiverCount becomes the list size, duplicates
    // included. The row is not saved here.
    JSONArray jsonArray = new JSONArray();
    for (String userId : members) {
      jsonArray.put(userId);
    }
    this.membersInfo = jsonArray.toString();
    receiverCount = members.size();
  }

  /**
   * 根据groupId设置session 使用NIM 直接获取group信息
   */
  public boolean setupWithNimGroupId(String groupId) {
    // sessionId and groupId are assigned before the team lookup, so they change even when the
    // method returns false.
    this.sessionId = groupId;  //两个都记作groupId
    sessionType = TYPE_GROUP;
    this.groupId = groupId;

    //设置默认的标题
    Team team = NIMClient.getService(TeamService.class).queryTeamBlock(groupId);
    // When the team is unknown, the method returns false and leaves the title, isMyGroup and the
    // feedback/silence flags as they were.
    if (team == null) {
      return false;
    }
    fromTitle = team.getName();
    // isMyGroup is only ever set to true here, never reset to false.
    if (XSTApp.instance.currentAccount.equals(team.getCreator())) {
      isMyGroup = true;
    }
    // Both flags come from the team's extension string as parsed by SessionSettings.
    JsonWrapper.SessionSettings settings = new JsonWrapper.SessionSettings(team.getExtension());
    enableFeedBack = settings.isFeedback();
    isSilenced = settings.isSilenced();
    return true;
  }

  /**
   * Any exception during parsing, including a null membersInfo, is swallowed. The method returns
   * whatever ids were gathered before it.
   */
  public List<String> optMember() {
    List<String> result = new ArrayList<>();
    try {
      JSONArray jsonArray = new JSONArray(membersInfo);
      for (int i = 0; i < jsonArray.length(); i++) {
        result.add(jsonArray.getString(i));
      }
    } catch (Exception ignored) {
    }
    return result;
  }

  /**
   * Stores the URLs as a JSON array string that optImages reads back.
   */
  public void setupImages(List<String> imagesArray) {
    JSONArray jsonArray = new JSONArray();
    for (String imageUrl : imagesArray) {
      jsonArray.put(imageUrl);
    }
    this.images = jsonArray.toString();
  }

  /**
   * Blank entries are dropped. Text that is not a JSON array yields an empty list instead of an
   * error.
   */
  public List<String> optImages() {
    List<String> result = new ArrayList<>();
    try {
      JSONArray jsonArray = new JSONArray(images);
      for (int i = 0; i < jsonArray.length(); i++) {
        String imageUrl = jsonArray.optString(i);
        if (!CommonUtils.isBlank(imageUrl)) {
          result.add(imageUrl);
        }
      }
    } catch (Exception ignored) {
    }
    return result;
  }


  /**
   * Parsed from exValue on first use and then reused. Assigning exValue directly afterwards does
   * not refresh this cache.
   */
  private JSONObject mExJson;

  /**
   * A null or unparsable exValue yields an empty object, so the getters return their defaults.
   */
  private JSONObject getExJson() {
    if (mExJson == null) {
      try {
        mExJson = new JSONObject(exValue);
      } catch (Exception ex) {
        mExJson = new JSONObject();
      }
    }
    return mExJson;
  }

  /**
   * getExJson is called first so that mExJson is initialised before the next line reads it. Only
   * the in-memory row changes; save() must still be called.
   */
  public void setDraft(String devString) {
    try {
      getExJson().put("draft", devString);
      this.exValue = mExJson.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getDraft() {
    // Returns "" when no draft has been set.
    return getExJson().optString("draft", "");
  }

  public void setAtState(boolean atState) {
    try {
      getExJson().put("atstate", atState);
      this.exValue = mExJson.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean getAtState() {
    // Returns false until setAtState or setupWithMessage has stored the key.
    return getExJson().optBoolean("atstate", false);
  }


  /**
   * Pinned sessions (istop) come first, and within each group the newest date comes first.
   */
  public static List<XSTMessageSession> findAll() {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTMessageSession.class)
      .where("owner = ?", account)
      .orderBy("istop DESC,date DESC")
      .execute();
  }


  /**
   * Substring match on fromTitle, for TYPE_GROUP rows only, in no specified order.
   */
  public static List<XSTMessageSession> findGroupByKeyword(String keyword) {
    return new Select()
      .from(XSTMessageSession.class)
      .where("owner = ? and fromTitle like ? and sessionType=?", XSTApp.instance.currentAccount, "%" + keyword + "%", TYPE_GROUP)
      .execute();
  }

  /**
   * Group and class sessions, newest first.
   */
  public static List<XSTMessageSession> findGroupAndClass() {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTMessageSession.class)
      .where("owner = ? and (sessionType=1 or sessionType=2)", account)
      .orderBy("date DESC")
      .execute();
  }

  /**
   * Group, class and one-to-one sessions, newest first; notification channels are left out.
   */
  public static List<XSTMessageSession> findGroupAndClassAndSingle() {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTMessageSession.class)
      .where("owner = ? and (sessionType=1 or sessionType=2 or sessionType=3)", account)
      .orderBy("date DESC")
      .execute();
  }

  /**
   * Returns the first matching row, or null if none matches.
   */
  public static XSTMessageSession findByReceiveTypeAndRoleId(int receiveType, String roleId) {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTMessageSession.class)
      .where("receiveType = ? and roleId = ? and owner = ?", receiveType, roleId, account)
      .executeSingle();
  }

  public static XSTMessageSession findByClassId(String classId) {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTMessageSession.class)
      .where("classId = ? and sessionType= ? and owner = ?", classId, TYPE_CLASS, account)
      .executeSingle();
  }

  /**
   * The retain argument is ignored.
   */
  @Deprecated
  public static XSTMessageSession findBySessionId(String userId, int sessionType, int retain) {
    return findBySessionId(userId, sessionType);
  }

  public static XSTMessageSession findBySessionId(String userId, int sessionType) {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTMessageSession.class)
      .where("sessionId = ? and sessionType = ? and owner = ?", userId, sessionType, account)
      .executeSingle();
  }

  /**
   * sessionType is not checked, so any row of this account whose groupId matches can be returned.
   */
  public static XSTMessageSession findByGroupId(String groupId) {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTMessageSession.class)
      .where("groupId = ? and owner = ?", groupId, account)
      .executeSingle();
  }

  /**
   * Not filtered by owner, so a row of any account can be returned.
   */
  public static XSTMessageSession findById(long id) {
    return new Select()
      .from(XSTMessageSession.class)
      .where("id = ?", id)
      .executeSingle();
  }

  /**
   * Each notification channel has at most one row per account in this pattern. When none exists
   * and isCreate is true, an unsaved default is returned, which the caller must save. When
   * isCreate is false, null is returned.
   */
  public static XSTMessageSession findAttendSession(boolean isCreate) {
    String account = XSTApp.instance.currentAccount;
    //学生考勤通知
    XSTMessageSession attendSession =  new Select()
      .from(XSTMessageSession.class)
      .where("sessionType = ? and owner = ?", TYPE_ATTEND, account)
      .executeSingle();
    if (attendSession != null) {
      return attendSession;
    }
    if (isCreate) {  //创建并且返回
      attendSession = new XSTMessageSession();
      attendSession.sessionType = TYPE_ATTEND;
      attendSession.fromTitle = "考勤通知";
      // The attendance channel is created with feedback enabled.
      attendSession.enableFeedBack = true; //考勤显示反馈
      attendSession.owner = account;
    }
    return attendSession;
  }


  /**
   * Same find-or-build pattern as findAttendSession. enableFeedBack stays false for the form
   * channel.
   */
  public static XSTMessageSession findFormSession(boolean isCreate) {
    String account = XSTApp.instance.currentAccount;
    //表单通知
    XSTMessageSession session =  new Select()
      .from(XSTMessageSession.class)
      .where("sessionType = ? and owner = ?", TYPE_FORM, account)
      .executeSingle();
    if (session != null) {
      return session;
    }
    if (isCreate) {  //创建并且返回
      session = new XSTMessageSession();
      session.sessionType = TYPE_FORM;
      session.fromTitle = "表单通知";
      session.owner = account;
    }
    return session;
  }

  /**
   * Same find-or-build pattern, with feedback enabled.
   */
  public static XSTMessageSession findExamineSession(boolean isCreate) {
    String account = XSTApp.instance.currentAccount;
    //审批通知
    XSTMessageSession session =  new Select()
      .from(XSTMessageSession.class)
      .where("sessionType = ? and owner = ?", TYPE_EXAMINE, account)
      .executeSingle();
    if (session != null) {
      return session;
    }
    if (isCreate) {  //创建并且返回
      session = new XSTMessageSession();
      session.sessionType = TYPE_EXAMINE;
      session.fromTitle = "审批通知";
      session.enableFeedBack = true;
      session.owner = account;
    }
    return session;
  }

  /**
   * Same find-or-build pattern, with feedback enabled.
   */
  public static XSTMessageSession findLeaveExamineSession(boolean isCreate) {
    String account = XSTApp.instance.currentAccount;
    //请假审批
    XSTMessageSession session =  new Select()
      .from(XSTMessageSession.class)
      .where("sessionType = ? and owner = ?", TYPE_LEAVEEXAMINE, account)
      .executeSingle();
    if (session != null) {
      return session;
    }
    if (isCreate) {  //创建并且返回
      session = new XSTMessageSession();
      session.sessionType = TYPE_LEAVEEXAMINE;
      session.fromTitle = "请假审批";
      session.enableFeedBack = true;
      session.owner = account;
    }
    return session;
  }

  /**
   * Same find-or-build pattern, with feedback enabled.
   */
  public static XSTMessageSession findScoreSession(boolean isCreate) {
    String account = XSTApp.instance.currentAccount;
    //成绩通知
    XSTMessageSession session =  new Select()
      .from(XSTMessageSession.class)
      .where("sessionType = ? and owner = ?", TYPE_SCORE, account)
      .executeSingle();
    if (session != null) {
      return session;
    }
    if (isCreate) {  //创建并且返回
      session = new XSTMessageSession();
      session.sessionType = TYPE_SCORE;
      session.fromTitle = "成绩通知";
      session.enableFeedBack = true;
      session.owner = account;
    }
    return session;
  }

  /**
   * Same find-or-build pattern, with feedback enabled.
   */
  public static XSTMessageSession findHomeWorkSession(boolean isCreate) {
    String account = XSTApp.instance.currentAccount;
    //作业通知
    XSTMessageSession session =  new Select()
      .from(XSTMessageSession.class)
      .where("sessionType = ? and owner = ?", TYPE_HOMEWORK, account)
      .executeSingle();
    if (session != null) {
      return session;
    }
    if (isCreate) {  //创建并且返回
      session = new XSTMessageSession();
      session.sessionType = TYPE_HOMEWORK;
      session.fromTitle = "作业通知";
      session.enableFeedBack = true;
      session.owner = account;
    }
    return session;
  }

  /**
   * Same find-or-build pattern, with feedback enabled.
   */
  public static XSTMessageSession findSystemNotiSession(boolean isCreate) {

    String account = XSTApp.instance.currentAccount;
    //系统公告
    XSTMessageSession systemNotiSession =  new Select()
      .from(XSTMessageSession.class)
      .where("sessionType = ? and owner = ?", TYPE_SYSTEM, account)
      .executeSingle();
    if (systemNotiSession != null) {
      return systemNotiSession;
    }
    if (isCreate) {  //创建并且返回
      systemNotiSession = new XSTMessageSession();
      systemNotiSession.sessionType = TYPE_SYSTEM;
      systemNotiSession.fromTitle = "系统公告";
      systemNotiSession.enableFeedBack = true;
      systemNotiSession.owner = account;
    }
    return systemNotiSession;
  }


  /**
   * Same find-or-build pattern, with feedback enabled.
   */
  public static XSTMessageSession findNoticeSession(boolean isCreate) {    //群通知

    String account = XSTApp.instance.currentAccount;
    //群发通知
    XSTMessageSession noticeSession =  new Select()
      .from(XSTMessageSession.class)
      .where("sessionType = ? and owner = ?", TYPE_NOTICE, account)
      .executeSingle();


    if (noticeSession != null) {
      return noticeSession;
    }
    if (isCreate) {  //创建并且返回
      noticeSession = new XSTMessageSession();
      noticeSession.sessionType = TYPE_NOTICE;
      noticeSession.fromTitle = "群发通知";
      noticeSession.enableFeedBack = true;
      noticeSession.owner = account;
    }
    return noticeSession;
  }

  //协作提醒
  public static XSTMessageSession findCoordinationSession(boolean isCreate) {

    // Same find-or-build pattern. Feedback is left false for the coordination channel.
    String account = XSTApp.instance.currentAccount;
    XSTMessageSession coordinationSession =  new Select()
      .from(XSTMessageSession.class)
      .where("sessionType = ? and owner = ?", TYPE_COORDINATION, account)
      .executeSingle();
    if (coordinationSession != null) {
      return coordinationSession;
    }
    if (isCreate) {  //创建并且返回
      coordinationSession = new XSTMessageSession();
      coordinationSession.sessionType = TYPE_COORDINATION;
      coordinationSession.fromTitle = "协作提醒";
      coordinationSession.owner = account;
    }
    return coordinationSession;
  }

  /**
   * Removes only the current account's sessions; rows of other accounts stay.
   */
  public static void deleteAll() {
    String account = XSTApp.instance.currentAccount;
    //删除当前账号的所有session
    new Delete().from(XSTMessageSession.class)
      .where("owner = ?", account)
      .execute();
  }

}
