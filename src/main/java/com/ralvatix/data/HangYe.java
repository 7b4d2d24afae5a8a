/*
 * Trade entry holding an id, a display name and an optional icon path, all set once in the
 * constructor.
 */
package com.ralvatix.data;

/**
 * 行业
 */
public class HangYe {

	private int id;
	private String name;
	// 行业图标地址，可为null
	private String imagePath;

	public HangYe(int id, String name, String imagePath) {
		this.id = id;
		this.name = name;
		this.imagePath = imagePath;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
