package net.torvonia.app.xstapp.model;

import java.io.Serializable;

/*** 学生的实体类 **/
public class StudentInfo implements Serializable {

	/**
	 * Every field, ids included, is held as a String, so numeric ids need parsing before any
	 * numeric comparison.
	 */
	public String student_id;// 学生id
	public String student_num;// 学号
	public String student_type;// 学生类型
	public String name;// 姓名
	public String birthday;// 生日
	public String face;// 图截地址
	public String photo;// 头像
	public String intime;// 录入时间
	public String background_img;// 背景图片
	public String modifystate;// 修改状态

}
