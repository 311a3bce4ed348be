/*
 * Serializable record of one app entry: numeric id, title, name, entry page address, icon address
 * and time text.
 */
package net.torvonia.app.xstapp.model;

import java.io.Serializable;

public class AppInfo implements Serializable {

	public int appId;
	public String appTitle;// 我的应用

	public String appName;
	public String indexUrl;// 首页应用地址
	public String imgIcon;// 应用图标地址
	public String inTime;// 时间

}
