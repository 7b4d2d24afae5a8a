/*
 * Registers the signed-in user as a technician of a chosen shop. onCreate first copies coordinates
 * and address from the main activity, then replaces them when a location callback delivers a
 * usable result. The industry dropdown sets hangYe, and the "in this" button passes location and
 * hangYe to AuthShopActivity, whose result fills shop. The next button needs shop and a non-empty
 * work number before doRegister posts everything to the member API. On success the user is
 * rewritten as a shop member, the main activity is refreshed and the screen finishes with
 * RESULT_OK.
 */
package com.ralvatix.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.ralvatix.adapter.HangYeAdapter;
import com.ralvatix.chat.hx.R;
import com.ralvatix.chat.service.HeartService;
import com.ralvatix.common.Common;
import com.ralvatix.common.LocationUtil;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.HangYe;
import com.ralvatix.data.ShopInfo;
import com.ralvatix.data.UserInfo;
import com.ralvatix.score.zone.AuthShopActivity;
import com.ralvatix.view.DropRelativeButton;
import com.easemob.chat.EMChatManager;
import com.qd.recorder.FFmpegRecorderActivity;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JiShiRegActivity extends TopBackActivity {

	private View mainView;
	private TextView workId;
	/**
	 * Set only by onActivityResult; the next button refuses to register while it is null.
	 */
	private ShopInfo shop;
	/**
	 * These start as zero and null, are copied from the main activity if one exists, and are
	 * replaced by the location callback; all four go both to AuthShopActivity and to the register
	 * request.
	 */
	private double longitude,latitude;
	private String position,detailaddr;
	private HangYeAdapter mAdapter;
	private ListView hangyeList;
	private DropRelativeButton dropButton;
	private LocationClient locationClient;
	/**
	 * Stays 0 until a dropdown item is tapped; sent to the shop picker as the type extra.
	 */
	private int hangYe;//行业id
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		mainView = getLayoutInflater().inflate(R.layout.jishi_register, null);
		setContentView(mainView);
		initTop("门店认证");
		ClickListener l = new ClickListener();
		findViewById(R.id.jishi_in_this).setOnClickListener(l);
		TextView next = (TextView)findViewById(R.id.jishi_reg_next);
		next.setOnClickListener(l);
		// The end extra marks this screen as the last step: the button reads as finish, and after
		// success onPostExecute does not open the recorder.
		if(getIntent().getBooleanExtra("end", false)){
			next.setText("完成");
		}
		hangyeList = (ListView)findViewById(R.id.auth_hangye_list);
		hangyeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking an item stores its id, shows its name and collapses the list with the
				// down animation, the reverse of what the auth_hangye click does.
				HangYe data = mAdapter.getItem(position);
				hangYe = data.getId();
				TextView hangYeView = (TextView)findViewById(R.id.auth_hangye_choose);
				hangYeView.setText(data.getName());
				hangyeList.setVisibility(View.GONE);
				dropButton.startDownAnimation();
			}
			
		});
		workId = (TextView)findViewById(R.id.work_number);
		workId.clearFocus();
		dropButton = (DropRelativeButton)findViewById(R.id.auth_hangye);
		dropButton.setFocusable(true);
		dropButton.setFocusableInTouchMode(true);
		// Focus goes to the dropdown button so the work-number field is not focused on entry.
		dropButton.requestFocus();
		dropButton.setOnClickListener(l);
		// The copied values let the shop picker open with a position before the location callback
		// arrives; without a main activity they stay at zero and null.
		NearServiceActivity main = App.getInstance().getMainActivity();
		if(main != null){
			longitude = main.getLongitude();
			latitude = main.getLatitude();
			detailaddr = main.getDetailaddr();
			position = main.getPosition();
		}
		final LocationUtil locUtil = new LocationUtil();
		locUtil.doLocation(this, new BDLocationListener(){
			
			@Override
			public void onReceiveLocation(BDLocation location) {
				// detailaddr is taken from every non-null result, but coordinates and position
				// only when latitude differs from Double.MIN_VALUE, which the code treats as no
				// usable location; the first usable result is pushed to the main activity and
				// stops listening.
				if(location != null){
					detailaddr = location.getAddrStr();
					latitude = location.getLatitude();
					if(latitude != Double.MIN_VALUE){
						detailaddr = location.getAddrStr();
						//位置: 省,市,区
						position = location.getProvince()
								+ "," + location.getCity()
								+ "," + location.getDistrict();
						longitude = location.getLongitude();
						if(App.getInstance().getMainActivity() != null){
							App.getInstance().getMainActivity().setLocation(longitude, latitude);
						}
						locUtil.stopLocation(this);
					}
				}
			}
			
		});
		
	}

	class ClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// One listener serves every clickable view here and branches on the view id.
			switch(v.getId()){
			case R.id.jishi_reg_next:
				//处理注册
				if(shop == null){
					Toast.makeText(v.getContext(), "你还没选择店铺，请稍候。。。", Toast.LENGTH_LONG).show();
				}else{
					String workNumber = workId.getText().toString().trim();
					// The trim rejects an all-blank work number; otherwise the request starts in
					// the background, and HeartService and the main activity's name label are
					// updated right away without waiting for its result.
					if(workNumber.length() > 0){
						String name = App.getInstance().getUserInfo().getUserName();
						doRegister(workNumber , name);
						Intent intent = new Intent(JiShiRegActivity.this , HeartService.class);
						startService(intent);
						NearServiceActivity nearMain = App.getInstance().getMainActivity();
						if(nearMain != null){
							TextView myPageName = (TextView)nearMain.findViewById(R.id.my_info_name);
							if(myPageName != null){
								myPageName.setText(name);
							}
						}
					}else{
						Toast.makeText(v.getContext(), "请输入工号！", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.auth_hangye:
				// The adapter is built once from the app's industry list and reused on later
				// opens.
				if(mAdapter == null){
					mAdapter = new HangYeAdapter(App.getInstance().getHangyes());
				}
				hangyeList.setAdapter(mAdapter);
				if(hangyeList.getVisibility() != View.VISIBLE){
					hangyeList.setVisibility(View.VISIBLE);
				}
				dropButton.startUpAnimation();
				break;
			case R.id.jishi_in_this:
				// Request code 1; onActivityResult does not check it and accepts any RESULT_OK
				// reply carrying shop_info.
				Intent intent = new Intent(v.getContext() , AuthShopActivity.class);
				intent.putExtra("longitude", longitude);
				intent.putExtra("latitude", latitude);
				intent.putExtra("position", position);
				intent.putExtra("detailaddr", detailaddr);
				intent.putExtra("type", hangYe);
				startActivityForResult(intent , 1);
				break;
			// Collapses the dropdown the same way an item pick does.
			case R.id.root:
				if (hangyeList.getVisibility() != View.GONE) {
					hangyeList.setVisibility(View.GONE);
				}
				dropButton.startDownAnimation();
				break;
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			// A reply without the shop_info parcel sets shop to null, which blocks the next button
			// again while the name label keeps its old text.
			shop = data.getParcelableExtra("shop_info");
			if(shop != null){
				TextView shopName = (TextView)findViewById(R.id.auth_shop_name);
				shopName.setText(shop.getShopName());
			}
		}
	}
	
	/**
	 * Posts the registration on a background thread and reports on the UI thread. The reply must
	 * be JSON with a boolean success; false toasts its msg through publishProgress, and unparsable
	 * text counts as failure. Success rewrites the in-memory user as type 1 with the shop and work
	 * id, turns on background chat notifications and vibration, and starts a separate thread that
	 * fetches the member record again.
	 */
	private void doRegister(final String workID ,final String name){
		new AsyncTask<Void, String,  Boolean>(){

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				// Used only for the server's failure message; values[0] is that msg.
				Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG).show();
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				String guid = Common.getGuid(getApplicationContext());
				String regString = Common.getNetString(getApplication(), "http://api.example/member.aspx", 
						new String[]{"action","addtech",
						             "userguid",guid,
						             "shopid",String.valueOf(shop.getShopID()),
						             "workid",workID,
						             "username",name ,
						             "longitude" , String.valueOf(longitude),
						             "latitude" , String.valueOf(latitude),
						             "position" , position,
						             "detailaddr" , detailaddr
						             });

				//确定注册结果
				boolean success = false;
				Logger.d("jishi reg = " + regString + "  " + longitude + "  " + latitude + "  " + position);
				 JSONObject json;
				try {
					json = new JSONObject(regString);
					success = json.getBoolean("success");
					if(!success){
						String msg = json.getString("msg");
						publishProgress(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(success){
					//更换身份,及新身份信息
					File cacheDir = Common.getCacheDir(getApplicationContext(), "cache");
					File user_cache = new File(cacheDir, "user_cache");
					user_cache.delete();
					App app = (App)getApplication();
					UserInfo user = app.getUserInfo();
					user.setShopID(shop.getShopID());
					user.setShopName(shop.getShopName());
					user.setUserType(1);
					user.setWorkID(workID);
					app.setUserInfo(user);
					app.setNoMsgNotify(false);
					EMChatManager.getInstance().getChatOptions().setShowNotificationInBackgroud(true);
					EMChatManager.getInstance().getChatOptions().setNoticedByVibrate(true);
					// Runs apart from the AsyncTask, so doInBackground returns true without
					// waiting for it; a member string is saved to user_cache and installed in the
					// App only when NearServiceActivity.getUserInfo turns it into a UserInfo.
					new Thread(){
						public void run() {
							String userString = null;
							int count = 0;
							while (userString == null) {
								userString = Common.getMemberString();
								if(userString.length() > 0 || count > 2){
									break;
								}else{
									count++;
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							UserInfo user = NearServiceActivity.getUserInfo(userString);
							if(user != null){
								File cacheDir = Common.getCacheDir(getApplicationContext(), "cache");
								File user_cache = new File(cacheDir, "user_cache");
								try {
									Common.saveBuffer(user_cache, userString.getBytes());
								} catch (IOException e) {
									e.printStackTrace();
								}
								App.getInstance().setUserInfo(user);
							}
						};
					}.start();
					return true;	
				}else{
					return false;
				}
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// Success refreshes the main activity's popup state, own page and find text, sets
				// shop verify to 1 and closes with RESULT_OK; the recorder opens first unless the
				// end extra was set.
				if(result){
					App app = (App)getApplication();
					if(app.getMainActivity() != null){
						app.getMainActivity().initPopState();
					}
					if(app.getMainActivity() != null){
						app.getMainActivity().initMyPage();
						app.getMainActivity().changeFindWhoText(null);
					}
					if(!getIntent().getBooleanExtra("end", false)){
						Intent intent = new Intent();
						intent.setClass(JiShiRegActivity.this, FFmpegRecorderActivity.class);
						startActivity(intent);
					}
					App.getInstance().getUserInfo().setShopVerify(1);
					setResult(RESULT_OK);
					finish();
					Toast.makeText(getApplicationContext(), "已提交认证，等到审核！", Toast.LENGTH_LONG).show();
				}else{
					// A server refusal shows two toasts: its msg from onProgressUpdate and then
					// this one.
					Toast.makeText(getApplicationContext(), "更换身份失败！", Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(locationClient != null){
			locationClient.stop();
		}
	}
}
