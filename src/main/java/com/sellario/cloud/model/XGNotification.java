/*
 * Plain holder for one stored push message, with a getter and setter per field. It is Serializable
 * so an instance can be put into an Intent or Bundle.
 */
package com.sellario.cloud.model;

import java.io.Serializable;

/**
 * 推送消息: one received push message as NotificationStore keeps it. The id is assigned by the
 * store when the message is saved.
 */
@SuppressWarnings("serial")
public class XGNotification implements Serializable{
	/**
	 * Boxed Integer, so a message that has not been saved yet can carry null instead of an id.
	 */
	private Integer id;
	private long msg_id;
	private String title;
	private String content;
	private int notificationActionType;
	private String activity;
	/**
	 * Kept as text; this class neither parses nor formats it.
	 */
	private String update_time;
	/**
	 * Stored as one string; any structure inside it is read by other code.
	 */
	private String custom_content;

	public String getActivity(){return activity;}
	public String getContent(){return content;}
	public String getCustom_content(){return custom_content;}
	public Integer getId(){return id;}
	public long getMsg_id(){return msg_id;}
	public int getNotificationActionType(){return notificationActionType;}
	public String getTitle(){return title;}
	public String getUpdate_time(){return update_time;}
	public void setActivity(String activity){this.activity=activity;}
	public void setContent(String content){this.content=content;}
	public void setCustom_content(String custom_content){this.custom_content=custom_content;}
	public void setId(Integer id){this.id=id;}
	public void setMsg_id(long msg_id){this.msg_id=msg_id;}
	public void setNotificationActionType(int notificationActionType){this.notificationActionType=notificationActionType;}
	public void setTitle(String title){this.title=title;}
	public void setUpdate_time(String update_time){this.update_time=update_time;}
}
