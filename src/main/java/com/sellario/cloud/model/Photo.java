package com.sellario.cloud.model;

import java.io.Serializable;

/**
 * 相册照片: one image row of the media store, as PhotoPicker lists and selects it.
 */
@SuppressWarnings("serial")
public class Photo implements Serializable{
	private String id;
	private String name;
	private String path;
	private long size;
	private long datetaken;
	private boolean checked;

	public String getPath(){return path;}
	public boolean isChecked(){return checked;}
	public void setChecked(boolean checked){this.checked=checked;}
	public void setDatetaken(long datetaken){this.datetaken=datetaken;}
	public void setId(String id){this.id=id;}
	public void setName(String name){this.name=name;}
	public void setPath(String path){this.path=path;}
	public void setSize(long size){this.size=size;}
}
