/*
 * Keeps one score row per student for each test session, owned by the current account. A negative
 * score or subScore means the value has not been entered, and sumScore counts such values as zero.
 * Sessions are read in student-number order and deleted as a whole.
 */
package net.torvonia.app.xstapp.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import net.torvonia.app.xstapp.XSTApp;

@Table(name = "xststudentscore")
public class XSTStudentScore extends Model {

  @Column(name = "testsession")
  public long testSessionId;   //所属考试场

  @Column(name = "userId")
  public String userId;     //查找用户

  @Column(name = "studentnumber")
  public String studentNumber;   //学号

  @Column(name = "studentname")
  public String studentName;     //姓名

  @Column(name = "studentid")
  public int studentId;

  @Column(name = "isinput")
  public boolean isInput = false;     //是否录入

  @Column(name = "isabsent")
  public boolean isAbsent = false;         //是否缺考

  /**
   * The -1 default marks a value that has not been entered. Example: score 85 and subScore -1 give
   * sumScore 85.
   */
  @Column(name = "score")
  public float score = -1;           //小于0则为 不录入的成绩

  @Column(name = "subScore")
  public float subScore = -1;

  @Column(name = "owner", index = true)
  public String owner = XSTApp.instance.currentAccount;

  public float sumScore() {
    return (score < 0 ? 0 : score) + (subScore < 0 ? 0 : subScore);
  }

  /**
   * studentnumber is a text column, so DESC compares strings: "9" sorts before "10".
   */
  public static List<XSTStudentScore> findBySession(long testSession) {
    return new Select()
            .from(XSTStudentScore.class)
            .where("owner = ? and testsession = ?" , XSTApp.instance.currentAccount, testSession)
            .orderBy("studentnumber DESC")
            .execute();
  }

  /**
   * Removes every score of the test session for the current account only.
   */
  public static void deleteByTestSession(long testSession) {
    new Delete()
            .from(XSTStudentScore.class)
            .where("owner = ? and testsession = ?" , XSTApp.instance.currentAccount, testSession)
            .execute();
  }

}
