/*
 * Serializable record of one service entry: id, name, entry page address, icon address and time
 * text.
 */
package net.torvonia.app.xstapp.model;

import java.io.Serializable;

/*** 应用的实体类 **/

public class ServiceInfo implements Serializable {

	public int serviceId;
	public String serviceName;// 我的应用
	public String indexUrl;// 首页应用地址
	public String imgIcon;// 应用图标地址
	public String inTime;// 时间

}
