/*
 * Holds a technician bill-list response: a success flag, the pay and clock totals, and the line
 * items; it has getters only.
 */
package com.ralvatix.data.bean;

import java.util.List;

/**
 * 技师账单列表(income.aspx?action=getnotelist 的返回)
 */
public class JiShiNoteListBean {

	private boolean success;
	private double commission_total;//酬劳合计
	private double count;//钟数合计
	private List<JiShiNoteBean> data;

	public boolean isSuccess() {
		return success;
	}

	public double getCommission_total() {
		return commission_total;
	}

	public double getCount() {
		return count;
	}

	public List<JiShiNoteBean> getData() {
		return data;
	}
}
