/*
 * Groups one day's homework per subject under that day's timestamp.
 */
package net.torvonia.app.xstapp.model.homework;

import java.util.ArrayList;

/**
 * 学生作业相关的javabean
 */
public class HomeworkDay {
	public String today;// 今天日期的时间戳
	public ArrayList<HomeworkSubject> subjectList;
}
