/*
 * Holds one student's receipt of a homework, with praise count and praise flag.
 */
package net.torvonia.app.xstapp.model.homework;

import java.io.Serializable;

public class HomeworkReceive implements Serializable {
    public String studentName;
    /**
     * 学生user Id
     */
    public String student_Id;
    public String id;
    public String finishTime;
    public String praiseNum;
    /**
     * 是否点赞过,默认0=没有
     */
    public String hasPraise = "0";
}
