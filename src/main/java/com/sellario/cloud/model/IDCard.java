/*
 * Holds one identity card record: holder, card number, content, face data, status and creation
 * time, as a Serializable bean with paired getters and setters. The status field takes one of the
 * integer codes declared at the top, and toJson turns the whole object, face bytes included, into
 * a JSON string through Gson reflection over its fields.
 */
package com.sellario.cloud.model;

import com.google.gson.Gson;

import java.io.Serializable;

@SuppressWarnings("serial")
public class IDCard implements Serializable{
	/**
	 * Codes meant for the status field; five values are declared, 0 through 4.
	 */
	public static final int  SUCCESS_STATUS=0 ;
	/** 识别失败 */
	public static final int  FAIL_STATUS=1 ;
	public static final int  SUCCESS_FIRST_STATUS=2 ;
	public static final int  SUCCESS_INCHECK_STATUS=3 ;
	public static final int  SUCCESS_LOCK_STATUS=4 ;

	private int id;
	private String userId;
	private String localPhone;
	private String localName;
	private String name;
	private String content;
	private String face;
	private String cradnum;
	private int status ;
	/**
	 * createtime (a long) and createTime (a String) are separate fields despite names that differ
	 * only in case, and setting one leaves the other untouched.
	 */
	private long createtime;
	private String createTime;
	private byte[] faceByte ;

	public String getContent(){return content;}
	public String getCradnum(){return cradnum;}
	public String getCreateTime(){return createTime;}
	public long getCreatetime(){return createtime;}
	public String getFace(){return face;}
	public byte[] getFaceByte(){return faceByte;}
	public int getId(){return id;}
	public String getLocalName(){return localName;}
	public String getLocalPhone(){return localPhone;}
	public String getName(){return name;}
	public int getStatus(){return status;}
	public String getUserId(){return userId;}
	public void setContent(String content){this.content=content;}
	public void setCradnum(String cradnum){this.cradnum=cradnum;}
	public void setCreateTime(String createTime){this.createTime=createTime;}
	public void setCreatetime(long createtime){this.createtime=createtime;}
	public void setFace(String face){this.face=face;}
	public void setFaceByte(byte[] faceByte){this.faceByte=faceByte;}
	public void setId(int id){this.id=id;}
	public void setLocalName(String localName){this.localName=localName;}
	public void setLocalPhone(String localPhone){this.localPhone=localPhone;}
	public void setName(String name){this.name=name;}
	public void setStatus(int status){this.status=status;}
	public void setUserId(String userId){this.userId=userId;}

	/**
	 * A new Gson is built on each call; it writes every non-static, non-transient field, so both
	 * creation-time fields and the face byte array appear in the output.
	 */
	public String toJson(){
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
