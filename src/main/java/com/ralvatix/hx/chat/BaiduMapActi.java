/*
 * Shows a position as text: the address on its own line if one is given, then longitude and
 * latitude, for example "116.4, 39.9"; missing coordinates show as 0.0.
 */
package com.ralvatix.hx.chat;

import android.os.Bundle;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;
import com.ralvatix.custom.TopBackActivity;

/**
 * 地图上的位置(extra "latitude"、"longitude"、"address")；没有地图组件时显示地址和经纬度
 */
public class BaiduMapActi extends TopBackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidumap);
		initTop("位置");
		String address = getIntent().getStringExtra("address");
		((TextView) findViewById(R.id.bmapView)).setText((address == null ? "" : address + "\n")
				+ getIntent().getDoubleExtra("longitude", 0) + ", " + getIntent().getDoubleExtra("latitude", 0));
	}
}
