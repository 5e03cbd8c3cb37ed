/*
 * Plain field holder for one news item, Serializable so the whole object can travel in an Intent
 * extra. id can be set, but this class offers no getter for it.
 */
package com.sellario.cloud.model;

import java.io.Serializable;

/**
 * 资讯信息: one news item, a row of news_info (NewsDao), passed between pages as the "newInfo" extra.
 */
@SuppressWarnings("serial")
public class NewsInfo implements Serializable{
	private int id;
	private String title;
	private String posttime;
	private String url;
	private String content;
	private int status;

	public String getContent(){return content;}
	public String getPosttime(){return posttime;}
	public int getStatus(){return status;}
	public String getTitle(){return title;}
	public String getUrl(){return url;}
	public void setContent(String content){this.content=content;}
	public void setId(int id){this.id=id;}
	public void setPosttime(String posttime){this.posttime=posttime;}
	public void setStatus(int status){this.status=status;}
	public void setTitle(String title){this.title=title;}
	public void setUrl(String url){this.url=url;}
}
