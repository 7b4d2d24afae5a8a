/*
 * Holds one bill record as plain fields, each with a getter and setter that copy the value in or
 * out unchanged. Nothing is checked or derived, so every value is whatever the caller last set.
 * Fields never set keep Java defaults: 0 for the ints, 0.0 for the doubles and null for the
 * strings. Unlike JiShiProjectBean and MyCardBean, this class is not Serializable.
 */
package com.ralvatix.data.bean;

/**
 * 技师账单实体类
 * 
 */
public class JiShiNoteBean {
	/**
	 * The int ids default to 0 when never set, so a reader cannot tell an unset id from a real id
	 * of 0.
	 */
	private int note_id;//账单ID
	private int member_id;//技师
	/**
	 * The three inner ids are stored apart from note_id, project_id and member_id. Nothing here
	 * ties an inner id to its real id, so callers must keep each pair in step.
	 */
	private int note_inner_id;//临时ID
	private int project_inner_id;//项目临时ID
	private int tech_inner_id;//技师临时ID
	private int project_id;//项目ID
	private int shop_id;//店铺ID
	private String project_name;//项目名称
	private String note_type;//账单类型
	private String note_type_name;//账单类型说明
	/**
	 * Times and dates are raw strings with no format enforced here, so sorting or comparing them
	 * depends on the format the producer used.
	 */
	private String note_time;//开始时间
	/**
	 * Amounts are doubles, so totals built by adding many of them carry binary rounding; for
	 * example 0.1 + 0.2 gives 0.30000000000000004.
	 */
	private double note_sum;//账单统计金额
	private double note_commission;//酬劳
	private double note_money;//金额
	/**
	 * Held as a whole number in an int, so a fractional minute cannot be stored and is lost if the
	 * caller casts one in.
	 */
	private int note_length;//客到分钟数量
	private String note_mark;//账单备注
	private String belong_date;//账单所属日期
	private String note_date;//账单录入时间
	private String note_enddate;//结束时间
	private String create_time;//创建时间
	public double getNote_sum() {
		return note_sum;
	}
	public void setNote_sum(double note_sum) {
		this.note_sum = note_sum;
	}

	public int getNote_id() {
		return note_id;
	}
	public void setNote_id(int note_id) {
		this.note_id = note_id;
	}
	public int getMember_id() {
		return member_id;
	}
	public void setMember_id(int member_id) {
		this.member_id = member_id;
	}
	public int getNote_inner_id() {
		return note_inner_id;
	}
	public void setNote_inner_id(int note_inner_id) {
		this.note_inner_id = note_inner_id;
	}
	public int getProject_inner_id() {
		return project_inner_id;
	}
	public void setProject_inner_id(int project_inner_id) {
		this.project_inner_id = project_inner_id;
	}
	public int getTech_inner_id() {
		return tech_inner_id;
	}
	public void setTech_inner_id(int tech_inner_id) {
		this.tech_inner_id = tech_inner_id;
	}
	public int getProject_id() {
		return project_id;
	}
	public void setProject_id(int project_id) {
		this.project_id = project_id;
	}
	public int getShop_id() {
		return shop_id;
	}
	public void setShop_id(int shop_id) {
		this.shop_id = shop_id;
	}
	public String getProject_name() {
		return project_name;
	}
	public void setProject_name(String project_name) {
		this.project_name = project_name;
	}
	public String getNote_type() {
		return note_type;
	}
	public void setNote_type(String note_type) {
		this.note_type = note_type;
	}
	public String getNote_type_name() {
		return note_type_name;
	}
	public void setNote_type_name(String note_type_name) {
		this.note_type_name = note_type_name;
	}
	public String getNote_time() {
		return note_time;
	}
	public void setNote_time(String note_time) {
		this.note_time = note_time;
	}
	public double getNote_commission() {
		return note_commission;
	}
	public void setNote_commission(double note_commission) {
		this.note_commission = note_commission;
	}
	public double getNote_money() {
		return note_money;
	}
	public void setNote_money(double note_money) {
		this.note_money = note_money;
	}
	public int getNote_length() {
		return note_length;
	}
	public void setNote_length(int note_length) {
		this.note_length = note_length;
	}
	public String getNote_mark() {
		return note_mark;
	}
	public void setNote_mark(String note_mark) {
		this.note_mark = note_mark;
	}
	public String getBelong_date() {
		return belong_date;
	}
	public void setBelong_date(String belong_date) {
		this.belong_date = belong_date;
	}
	public String getNote_date() {
		return note_date;
	}
	public void setNote_date(String note_date) {
		this.note_date = note_date;
	}
	public String getNote_enddate() {
		return note_enddate;
	}
	public void setNote_enddate(String note_enddate) {
		this.note_enddate = note_enddate;
	}
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	
	
}
