/*
 * Carries a card record shaped like IDCard but without the face byte array, adding a list of face
 * strings and an integer flag. It is a plain Serializable bean: every field is private and reached
 * through one getter and one setter, with no checks between them, so any value, null included, is
 * stored as given.
 */
package com.sellario.cloud.model;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class OfflineCard implements Serializable{
	private int id;
	private String userId;
	private String localPhone;
	private String localName;
	private String name;
	private String content;
	private String face;
	/**
	 * setFaceList stores the caller's list by reference and getFaceList returns that same list, so
	 * later changes to it show through in this object.
	 */
	private ArrayList<String> faceList;
	private String cradnum;
	private int status ;
	/**
	 * createtime (long) and createTime (String) are independent fields; setting one does not
	 * update the other.
	 */
	private long createtime;
	private String createTime;
	private int flag ;

	public String getContent(){return content;}
	public String getCradnum(){return cradnum;}
	public String getCreateTime(){return createTime;}
	public long getCreatetime(){return createtime;}
	public String getFace(){return face;}
	public ArrayList<String> getFaceList(){return faceList;}
	public int getFlag(){return flag;}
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
	public void setFaceList(ArrayList<String> faceList){this.faceList=faceList;}
	public void setFlag(int flag){this.flag=flag;}
	public void setId(int id){this.id=id;}
	public void setLocalName(String localName){this.localName=localName;}
	public void setLocalPhone(String localPhone){this.localPhone=localPhone;}
	public void setName(String name){this.name=name;}
	public void setStatus(int status){this.status=status;}
	public void setUserId(String userId){this.userId=userId;}
}
