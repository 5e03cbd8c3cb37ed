package com.zenbetro.facecapture;

/**
 * One person row of the identification / modelling lists: id is CP0100, title the name (AAC003),
 * content the ID number (AAC002), remark ZGYINFO, pageIndex CPE001 and pageSize CPF001.
 */
public class PageQuery {
	private String id;
	private String title;
	private String content;
	private String remark;
	private int pageIndex;
	private int pageSize;

	public String getContent(){return content;}
	public String getTitle(){return title;}
	public void setContent(String content){this.content=content;}
	public void setId(String id){this.id=id;}
	public void setPageIndex(int pageIndex){this.pageIndex=pageIndex;}
	public void setPageSize(int pageSize){this.pageSize=pageSize;}
	public void setRemark(String remark){this.remark=remark;}
	public void setTitle(String title){this.title=title;}
}
