/*
 * Serializable record of a version number, its update time and content text.
 */
package net.torvonia.app.xstapp.model;

import java.io.Serializable;

/*** 实体类-版本信息 **/

public class Version implements Serializable {

	public String verNo;//版本号
	public String inTime;//更新的时间
	public String content;//内容

}
