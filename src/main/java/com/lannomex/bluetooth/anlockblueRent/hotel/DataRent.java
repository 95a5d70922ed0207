/*
 * Holds one rental record, linking a house to a customer with dates, passwords, deposit and state,
 * as parsed by Gson. It is Serializable, so it can be passed in a Bundle or Intent. The getters
 * come first and the annotated fields follow, each field's @SerializedName giving its JSON key.
 * The accessors store and return values unchanged; the dates stay as raw text and are never parsed
 * here.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DataRent implements Serializable {
    /** 
     * 出租对象
     */
    public String getRenid() {
		return renid;
	}
	public void setRenid(String renid) {
		this.renid = renid;
	}
	public String getHouseid() {
		return houseid;
	}
	public void setHouseid(String houseid) {
		this.houseid = houseid;
	}
	public String getCustomerid() {
		return customerid;
	}
	public void setCustomerid(String customerid) {
		this.customerid = customerid;
	}
	public String getStarttime() {
		return starttime;
	}
	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}
	public String getEndtime() {
		return endtime;
	}
	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}
	public String getHouseno() {
		return houseno;
	}
	public void setHouseno(String houseno) {
		this.houseno = houseno;
	}
	public String getHousetype() {
		return Housetype;
	}
	public void setHousetype(String housetype) {
		Housetype = housetype;
	}
	public String getCustname() {
		return custname;
	}
	public void setCustname(String custname) {
		this.custname = custname;
	}
	public String getCustcardid() {
		return custcardid;
	}
	public void setCustcardid(String custcardid) {
		this.custcardid = custcardid;
	}
	public String getCustmobile() {
		return custmobile;
	}
	public void setCustmobile(String custmobile) {
		this.custmobile = custmobile;
	}
	public String getRentpass() {
		return rentpass;
	}
	public void setRentpass(String rentpass) {
		this.rentpass = rentpass;
	}
	public String getRentcach() {
		return rentcach;
	}
	public void setRentcach(String rentcach) {
		this.rentcach = rentcach;
	}
	public String getRentstate() {
		return rentstate;
	}
	public void setRentstate(String rentstate) {
		this.rentstate = rentstate;
	}
	public Boolean getRentfreeze() {
		return rentfreeze;
	}
	public void setRentfreeze(Boolean rentfreeze) {
		this.rentfreeze = rentfreeze;
	}
	public String getRentopenpass() {
		return rentopenpass;
	}
	public void setRentopenpass(String rentopenpass) {
		this.rentopenpass = rentopenpass;
	}
	/**
	 * Field names differ from their JSON keys: RentId fills renid, Pass fills rentpass, Cach fills
	 * rentcach, so renaming must keep the annotations intact.
	 */
	@SerializedName("RentId")
	private String renid;					//出租ID
	@SerializedName("HouseId")
	private String houseid;				//房间ID
	@SerializedName("CustomerId")
	private String customerid;					//客户ID
	/**
	 * Start and end are kept as the server's strings, so any comparison or display formatting has
	 * to parse them elsewhere.
	 */
	@SerializedName("RentDateStart")
	private String starttime;						//租住起始
	@SerializedName("RentDateEnd")
	private String endtime;						//租住结束
	@SerializedName("HouseNo")
	private String houseno;						//房号	
	/**
	 * The field is capitalised, so the setter's lowercase parameter does not shadow it and the
	 * plain assignment reaches the field.
	 */
	@SerializedName("Housetype")
	private String Housetype;					//房间类型
	@SerializedName("CustName")
	private String custname;					//客户姓名
	@SerializedName("CardId")
	private String custcardid;						//客户身份证号码
	@SerializedName("Mobile")
	private String custmobile;						//客户手机号码
	@SerializedName("Pass")
	private String rentpass;					//出租密码
	@SerializedName("Cach")
	private String rentcach;					//押金
	@SerializedName("State")
	private String rentstate;					//出租状态
	/**
	 * A boxed Boolean: a missing Freeze key leaves null, and using getRentfreeze in a boolean test
	 * then throws NullPointerException.
	 */
	@SerializedName("Freeze")
	private Boolean rentfreeze;
	/**
	 * OpenPass is a separate key from Pass and fills its own field; the two are never derived from
	 * each other.
	 */
	@SerializedName("OpenPass")
	private String rentopenpass;
}
