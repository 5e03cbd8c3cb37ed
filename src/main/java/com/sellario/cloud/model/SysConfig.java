/*
 * A serializable configuration row keyed by topic and item name, with public fields read and
 * written directly.
 */
package com.sellario.cloud.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class SysConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	//编号
	public int id; 

	//主题
	public String topic;
	
	//项目名
	public String itemkey;
	
	//项目值
	public String itemvalue;
	
	//标志
	public int flag;
}
