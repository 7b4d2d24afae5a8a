/*
 * Read-only pair of a clock type's id and its name, both kept as strings.
 */
package com.ralvatix.data.bean;

/**
 * 上钟类型(点钟、加钟、轮钟)
 */
public class ShangZhongTypeBean {

	private String typeid;//类型ID
	private String typename;//类型名称

	public String getTypeid() {
		return typeid;
	}

	public String getTypename() {
		return typename;
	}
}
