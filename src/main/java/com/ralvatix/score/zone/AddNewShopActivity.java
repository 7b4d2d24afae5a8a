/*
 * A form screen for creating a shop. It collects a name, an address, a phone number and an
 * industry picked from a drop-down list, takes coordinates and region text from a Baidu location
 * request, and posts everything to the shop API in an AsyncTask. Location fields start from the
 * launching intent and are overwritten by the location callback. The submit task waits on the
 * shared longitude field until a location arrives or the listener marks failure. On a positive
 * shop id it returns a ShopInfo with RESULT_OK and finishes.
 */
package com.ralvatix.score.zone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralvatix.adapter.HangYeAdapter;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.LocationUtil;
import com.ralvatix.custom.MyToast;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.HangYe;
import com.ralvatix.data.ShopInfo;
import com.ralvatix.view.DropRelativeButton;
import com.yixia.camera.demo.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewShopActivity extends TopBackActivity {
	
	/**
	 * Location fields are filled first from intent extras and then by the listener. A longitude of
	 * 0 means not known yet, and Double.MIN_VALUE means the listener gave up.
	 */
	private String detailaddr;
	/**
	 * Id of the chosen industry, sent as the "type" parameter; it stays 0 until a list item is
	 * tapped.
	 */
	private int hangYe;
	private double longitude;
	private double latitude;
	private String position;

	private HangYeAdapter mAdapter;

	private ListView hangyeList;
	private DropRelativeButton dropButton;
	private ProgressDialog waitDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_in_shop_info);
		// A missing extra yields 0, which keeps the submit task waiting for the listener; a
		// non-zero value lets a submit proceed without it.
		longitude = getIntent().getDoubleExtra("longitude", 0);
		latitude = getIntent().getDoubleExtra("latitude", 0);
		detailaddr = getIntent().getStringExtra("detailaddr");
		position = getIntent().getStringExtra("position");
		
		dropButton = (DropRelativeButton) findViewById(R.id.auth_hangye);
		hangyeList = (ListView) findViewById(R.id.auth_hangye_list);
		
		hangyeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the tapped industry's id, shows its name and collapses the list with the
				// closing animation.
				HangYe data = mAdapter.getItem(position);
				hangYe = data.getId();
				TextView hangYeView = (TextView)findViewById(R.id.auth_hangye_choose);
				hangYeView.setText(data.getName());
				hangyeList.setVisibility(View.GONE);
				dropButton.startDownAnimation();
			}
			
		});
		
		initTop("新增门店");

		final TextView addressView = (TextView) findViewById(R.id.input_shop_address);
		
		dropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hangyeList.getVisibility() != View.VISIBLE) {
					hangyeList.setVisibility(View.VISIBLE);
					// The adapter is built once from App's industry list and reused on later
					// opens.
					if(mAdapter == null) {
						mAdapter = new HangYeAdapter(App.getInstance().getHangyes());
					}
					hangyeList.setAdapter(mAdapter);
					dropButton.startUpAnimation();
				}
				else if(hangyeList.getVisibility() != View.GONE) {
					hangyeList.setVisibility(View.GONE);
					dropButton.startDownAnimation();
				}
				
			}
		});
		
		findViewById(R.id.input_shop_sure).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final String shopName = ((TextView) findViewById(R.id.input_shop_name)).getText().toString().trim();
				// Incomplete input returns silently: an empty name, or an address of two
				// characters or fewer, sends nothing.
				if(shopName.length() <= 0) {
					return;
				}
				final String address = addressView.getText().toString().trim();
				if(address.length() <= 2) {
					return;
				}
				final String phone = ((TextView) findViewById(R.id.input_shop_phone)).getText().toString().trim();
				
				// The dialog is built once, reused on later taps and dismissed in onPostExecute.
				if(waitDialog == null) {
					waitDialog = new ProgressDialog(view.getContext());
					waitDialog.setMessage("请稍候...");
				}
				waitDialog.show();
				new AsyncTask<Void, Void, Integer>() {

					// Polls longitude every 100 ms while it is 0; a value from the intent, the
					// listener or the Double.MIN_VALUE mark ends the wait. The mark returns 0
					// without a request, otherwise the form and location fields are posted.
					@Override
					protected Integer doInBackground(Void... params) {
						//waitting for location
						while(longitude == 0 ) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						if(longitude == Double.MIN_VALUE) {
							return 0;
						}
						
						String addShopString = Common.getNetString(App.getInstance(), "http://api.example/shop.aspx", 
								"action","addshop","name",shopName,"tel",phone,
								"addr",address,"longitude",String.valueOf(longitude),"latitude",String.valueOf(latitude),
								"position",position,"detailaddr",detailaddr,"type",String.valueOf(hangYe));
						Logger.d(position+"addShopString = " + addShopString);
						
						// Stays 0 unless the reply parses with success true. For example,
						// {"success":true,"shopid":57} yields 57, while a false success or
						// unparsable text yields 0.
						int code = 0;
						try {
							JSONObject jsonObject = new JSONObject(addShopString);
							if(jsonObject.getBoolean("success")) {
								code = jsonObject.getInt("shopid");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return code;
					}

					@Override
					protected void onPostExecute(Integer result) {
						if(waitDialog.isShowing())waitDialog.dismiss();
						// Any id above zero counts as success; a ShopInfo with the name and id is
						// handed back under "shop_info".
						if(result > 0) {
							MyToast.showToast(getApplicationContext(), "店铺添加成功!", 1);
							ShopInfo shopInfo = new ShopInfo(shopName, result, null, null);
							Intent intent = new Intent();
							intent.putExtra("shop_info", shopInfo);
							setResult(RESULT_OK, intent);
							
							finish();
						}
						else {
							MyToast.showToast(getApplicationContext(), "添加失败！", 1);
						}
					}	
				}.execute();
				
			}
		});
		
		final LocationUtil locUtil = new LocationUtil();
		locUtil.doLocation(this, new BDLocationListener() {
			int count = 0;
			@Override
			public void onReceiveLocation(BDLocation arg0) {
				Logger.d("add shop location " + arg0.getLongitude());
				double longi = arg0.getLongitude();
				// A Double.MIN_VALUE longitude from the SDK leaves all location fields untouched.
				if(longi == Double.MIN_VALUE) {
				}
				else {
					longitude = longi;
					latitude = arg0.getLatitude();
					// Province, city and district are joined with commas and sent as the position
					// parameter.
					position = arg0.getProvince()+","+arg0.getCity()+","+arg0.getDistrict();
					detailaddr = arg0.getAddrStr();
					locUtil.stopLocation(this);
					final String addrStr = arg0.getAddrStr();
					// The address view is set through runOnUiThread so the view is changed on the
					// main thread.
					runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							addressView.setText(addrStr);	
						}
					});
				}
				
				// Every callback counts, valid or not. On the eleventh, count becomes 11 > 10, so
				// the request stops and longitude becomes Double.MIN_VALUE, releasing the waiting
				// submit task.
				count++;
				if(count > 10) {
					locUtil.stopLocation(this);
					longitude = Double.MIN_VALUE;
				}
				
			}
		});
	}
	   
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onTopBack() {
		super.onTopBack();
	};
	
}
