/*
 * Describes one coupon entry: two ids, an integer amount, time strings, a type code, a description
 * and three state flags, each read and written through a plain getter and setter. It is
 * Serializable, so a whole instance can be passed through Java serialization. Nothing is validated
 * or derived.
 */
package com.ralvatix.data.bean;

import java.io.Serializable;

/**
 * 我的卡劵
 * 
 */
public class MyCardBean implements Serializable{
	
	/**
	 * No serialVersionUID is declared, so the runtime derives one from the class shape. Changing
	 * any field therefore stops earlier serialized instances from reading back.
	 */
	private int coupon_id;//优惠券ID
	private int detail_id;//明细ID
	/**
	 * This is an int, so only whole amounts fit; any fractional part must be dropped or scaled
	 * before calling the setter.
	 */
	private int totle_price;//金额
	private String get_time;//优惠券领取时间
	private String use_time;//优惠券使用时间
	private String coupon_name;//优惠券名称
	private String coupon_pass;//使用密码
	private String limit_time;//过期时间
	private int typeid;//优惠券类型
	private String summary;//优惠券描述
	/**
	 * The three flags start false, and nothing here ties is_expired to limit_time, so callers must
	 * set each one themselves.
	 */
	private boolean is_expired;
	private boolean is_enabled;
	private boolean is_shared;
	
	
	/**
	 * The accessor keeps the field's name instead of the isX form, matching the is_ naming used
	 * for the other flags here.
	 */
	public boolean is_shared() {
		return is_shared;
	}
	public void setIs_shared(boolean is_shared) {
		this.is_shared = is_shared;
	}
	public boolean is_enabled() {
		return is_enabled;
	}
	public void setIs_enabled(boolean is_enabled) {
		this.is_enabled = is_enabled;
	}
	public boolean is_expired() {
		return is_expired;
	}
	public void setIs_expired(boolean is_expired) {
		this.is_expired = is_expired;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public int getTypeid() {
		return typeid;
	}
	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}
	public int getCoupon_id() {
		return coupon_id;
	}
	public void setCoupon_id(int coupon_id) {
		this.coupon_id = coupon_id;
	}
	public int getDetail_id() {
		return detail_id;
	}
	public void setDetail_id(int detail_id) {
		this.detail_id = detail_id;
	}
	public int getTotle_price() {
		return totle_price;
	}
	public void setTotle_price(int totle_price) {
		this.totle_price = totle_price;
	}
	public String getGet_time() {
		return get_time;
	}
	public void setGet_time(String get_time) {
		this.get_time = get_time;
	}
	public String getUse_time() {
		return use_time;
	}
	public void setUse_time(String use_time) {
		this.use_time = use_time;
	}
	public String getCoupon_name() {
		return coupon_name;
	}
	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
	}
	public String getCoupon_pass() {
		return coupon_pass;
	}
	public void setCoupon_pass(String coupon_pass) {
		this.coupon_pass = coupon_pass;
	}
	public String getLimit_time() {
		return limit_time;
	}
	public void setLimit_time(String limit_time) {
		this.limit_time = limit_time;
	}
	
}
