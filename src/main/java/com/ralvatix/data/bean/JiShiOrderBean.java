/*
 * Carries one order's display values, all as strings that pass through their getters and setters
 * unchanged. No field is parsed or checked, so null stays null, and any number inside a string
 * must be parsed by the reader.
 */
package com.ralvatix.data.bean;

/**
 * 首页所有的订单信息
 * 
 */
public class JiShiOrderBean {

	private String orderType;//订单的类型
	private String orderTime;//订单时间
	private String orderRoom;//订单包房
	private String orderProName;//项目名称
	/**
	 * workID holds an id as a String, so compare it with equals rather than ==.
	 */
	private String workID;//订单id
	private String orderStartTime;//开始时间
	/**
	 * remainTime and remainTimeSecond are set independently, and nothing here keeps one consistent
	 * with the other when either changes.
	 */
	private String remainTime;//剩余时间
	private String remainTimeSecond;//剩余时间的秒数
	
	
	public String getRemainTimeSecond() {
		return remainTimeSecond;
	}
	public void setRemainTimeSecond(String remainTimeSecond) {
		this.remainTimeSecond = remainTimeSecond;
	}
	public String getWorkID() {
		return workID;
	}
	public void setWorkID(String workID) {
		this.workID = workID;
	}
	public String getRemainTime() {
		return remainTime;
	}
	public void setRemainTime(String remainTime) {
		this.remainTime = remainTime;
	}
	public String getOrderType() {
		return orderType;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	public String getOrderTime() {
		return orderTime;
	}
	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}
	public String getOrderRoom() {
		return orderRoom;
	}
	public void setOrderRoom(String orderRoom) {
		this.orderRoom = orderRoom;
	}
	public String getOrderProName() {
		return orderProName;
	}
	public void setOrderProName(String orderProName) {
		this.orderProName = orderProName;
	}
	public String getOrderStartTime() {
		return orderStartTime;
	}
	public void setOrderStartTime(String orderStartTime) {
		this.orderStartTime = orderStartTime;
	}

	

}
