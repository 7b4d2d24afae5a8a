/*
 * Describes one project's prices, commissions and durations in three groups of price, length and
 * commission: the base fields, the add fields and the call fields. Every value, numbers included,
 * is stored as a String and returned unchanged. Callers must therefore parse amounts and lengths
 * themselves and handle null or non-numeric text. The class is Serializable, so an instance can be
 * passed whole through Java serialization.
 */
package com.ralvatix.data.bean;

import java.io.Serializable;

/**
 * 技师项目信息
 * 
 */
public class JiShiProjectBean implements Serializable {
	/**
	 * No serialVersionUID is declared, so the runtime derives one from the class structure.
	 * Adding, removing or retyping a field changes that value, and copies serialized before the
	 * change then fail to read.
	 */
	private String project_addprice;
	private String project_addcommission;     //加钟提成
	private String project_addlength;        //加钟时长
	/**
	 * The call fields have no comments but follow the same pattern as the add fields: price,
	 * length and commission, each as a string.
	 */
	private String project_callprice;
	private String project_calllength;
	private String project_callcommission;
	private String project_id;
	private String shop_id;
	private String project_name;
	/**
	 * project_commission, project_money and project_length form the base group that matches the
	 * add and call groups.
	 */
	private String project_commission;
	private String project_money;
	private String project_length;
	private String create_time;
	public String getProject_addprice() {
		return project_addprice;
	}
	public void setProject_addprice(String project_addprice) {
		this.project_addprice = project_addprice;
	}
	public String getProject_addcommission() {
		return project_addcommission;
	}
	public void setProject_addcommission(String project_addcommission) {
		this.project_addcommission = project_addcommission;
	}
	public String getProject_addlength() {
		return project_addlength;
	}
	public void setProject_addlength(String project_addlength) {
		this.project_addlength = project_addlength;
	}
	public String getProject_callprice() {
		return project_callprice;
	}
	public void setProject_callprice(String project_callprice) {
		this.project_callprice = project_callprice;
	}
	public String getProject_calllength() {
		return project_calllength;
	}
	public void setProject_calllength(String project_calllength) {
		this.project_calllength = project_calllength;
	}
	public String getProject_callcommission() {
		return project_callcommission;
	}
	public void setProject_callcommission(String project_callcommission) {
		this.project_callcommission = project_callcommission;
	}
	public String getProject_id() {
		return project_id;
	}
	public void setProject_id(String project_id) {
		this.project_id = project_id;
	}
	public String getShop_id() {
		return shop_id;
	}
	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}
	public String getProject_name() {
		return project_name;
	}
	public void setProject_name(String project_name) {
		this.project_name = project_name;
	}
	public String getProject_commission() {
		return project_commission;
	}
	public void setProject_commission(String project_commission) {
		this.project_commission = project_commission;
	}
	public String getProject_money() {
		return project_money;
	}
	public void setProject_money(String project_money) {
		this.project_money = project_money;
	}
	public String getProject_length() {
		return project_length;
	}
	public void setProject_length(String project_length) {
		this.project_length = project_length;
	}
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

}
