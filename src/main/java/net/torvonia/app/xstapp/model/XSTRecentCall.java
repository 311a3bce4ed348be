/*
 * Keeps a call history per account. Each call saves one row that copies the contact's display
 * fields at call time, along with the contact's database id. The queries filter on the current
 * account and return the newest calls first, either all calls or reduced to one row per user, by
 * user, or within a time window.
 */
package net.torvonia.app.xstapp.model;

import android.support.annotation.Nullable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import net.torvonia.app.xstapp.XSTApp;

@Table(name = "xstrecentcall")
public class XSTRecentCall extends Model {
  @Column(name = "contactDb_id")
  public long contactDb_id;
  @Column(name = "userId")
  public String userId;
  @Column(name = "groupId")
  public String groupId;
  @Column(name = "name")
  public String name;
  @Column(name = "phone")
  public String phone;
  @Column(name = "imageUrl")
  public String imageUrl;
  @Column(name = "schoolId")
  public String schoolId;
  @Column(name = "schoolName")
  public String schoolName;
  @Column(name = "groupName")
  public String groupName;
  /**
   * Epoch milliseconds, taken from System.currentTimeMillis() when the row is created.
   */
  @Column(name = "callTime")
  public long callTime;       //通话时间

  @Column(name = "owner")
  public String owner = XSTApp.instance.currentAccount;

  /**
   * Loads the contact by its database id and delegates to the contact overload.
   */
  public static XSTRecentCall createRecentCall(long contact_id, @Nullable String groupName) {
    return XSTRecentCall.createRecentCall(XSTContact.findById(contact_id), groupName);
  }
  /**
   * Copies the contact's values into the row and saves it immediately. groupName comes from the
   * caller and may be null.
   */
  public static XSTRecentCall createRecentCall(XSTContact contact, @Nullable String groupName) {
    XSTRecentCall callLog = new XSTRecentCall();
    callLog.callTime = System.currentTimeMillis();
    callLog.contactDb_id = contact.getId();
    callLog.groupId = contact.groupId;

    callLog.groupName = groupName;
    callLog.imageUrl = contact.imageUrl;
    callLog.name = contact.name;
    callLog.phone  = contact.phone;
    callLog.schoolId = contact.schoolId;
    callLog.schoolName = contact.schoolName;
    callLog.userId = contact.userId;

    callLog.save();
    return callLog;
  }

  public static List<XSTRecentCall> findAll() {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTRecentCall.class)
      .where("owner = ?", account)
      .orderBy("callTime DESC")
      .execute();
  }

  /**
   * groupBy collapses the history to one row per userId. The ordering then uses the callTime of
   * whichever row SQLite keeps for each group.
   */
  public static List<XSTRecentCall> findAllLastWithSingleUser() {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTRecentCall.class)
      .where("owner = ?", account)
      .groupBy("userId")
      .orderBy("callTime DESC")
      .execute();
  }

  /**
   * Same grouping, limited to names that contain keyword as a substring.
   */
  public static List<XSTRecentCall> findAllLastWithSingleUser(String keyword) {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTRecentCall.class)
      .where("owner = ? and name like ?", account, "%" + keyword + "%")
      .groupBy("userId")
      .orderBy("callTime DESC")
      .execute();
  }

  public static List<XSTRecentCall> findRecentCallByUserId(String userId) {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTRecentCall.class)
      .where("owner = ? and userId = ?", account, userId)
      .orderBy("callTime DESC")
      .execute();
  }

  /**
   * Both bounds are exclusive. A call stamped exactly at beginTs or endTs is not returned.
   */
  public static List<XSTRecentCall> findRecentCallByTime(long beginTs, long endTs) {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTRecentCall.class)
      .where("owner = ? and callTime > ? and callTime < ?", account, beginTs, endTs)
      .orderBy("callTime DESC")
      .execute();
  }

  /**
   * Same exclusive window, limited to a single userId.
   */
  public static List<XSTRecentCall> findRecentCallByTime(String userId, long beginTs, long endTs) {
    String account = XSTApp.instance.currentAccount;
    return new Select()
      .from(XSTRecentCall.class)
      .where("owner = ? and userId = ? and callTime > ? and callTime < ?", account, userId, beginTs, endTs)
      .orderBy("callTime DESC")
      .execute();
  }
}
