package com.zenbetro.facecapture;

/**
 * One person row of the identification / modelling lists: id is CP0100, name AAC003,
 * idCardNo the ID number (AAC002), remark ZGYINFO, modelStatus CPE001 and pageSize CPF001.
 */
public class PageQuery {
	private String id;
	private String name;
	private String idCardNo;
	private String remark;
	private int modelStatus;
	private int pageSize;

	public String getIdCardNo(){return idCardNo;}
	public String getName(){return name;}
	public void setIdCardNo(String idCardNo){this.idCardNo=idCardNo;}
	public void setId(String id){this.id=id;}
	public void setModelStatus(int modelStatus){this.modelStatus=modelStatus;}
	public void setPageSize(int pageSize){this.pageSize=pageSize;}
	public void setRemark(String remark){this.remark=remark;}
	public void setName(String name){this.name=name;}
}
