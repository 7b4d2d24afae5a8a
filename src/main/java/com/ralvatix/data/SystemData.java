/*
 * Holds background settings: two durations and a skill value string.
 */
package com.ralvatix.data;

/**
 * 后台抓取设置私信息的内容，包括接单设置，技能价格
 * 
 * 
 */
public class SystemData {
	private int drakToLight;
	private int lightToDark;
	private String skill_value;


	// 传入秒数，保存为毫秒
	public SystemData(int ltd, int dtl) {
		// Converts seconds to milliseconds; for example, ltd = 30 stores 30000. Inputs above
		// 2147483 seconds overflow int, and the setters store their arguments without multiplying.
		this.lightToDark = ltd * 1000;
		this.drakToLight = dtl * 1000;
	}

	public int getLightToDark() {
		return lightToDark;
	}

	public void setLightToDark(int lightToDark) {
		this.lightToDark = lightToDark;
	}

	public int getDrakToLight() {
		return drakToLight;
	}

	public void setDrakToLight(int drakToLight) {
		this.drakToLight = drakToLight;
	}

	public String getSkill_value() {
		return skill_value;
	}

	public void setSkill_value(String skill_value) {
		this.skill_value = skill_value;
	}

}
