/*
 * Shows a radar-style screen of nearby members found two ways: by device location and by Bluetooth
 * iBeacon scans. On create it draws cached members from the local member table into six slots,
 * starts a location client and, on API 18 and above, starts a BLE scan. After the first usable
 * location fix it requests a page of nearby members. The shared handler routes each HTTP response
 * by its "url" key: it replaces and caches the location list, or adds a beacon-matched member to a
 * separate list drawn into three other slots. Tapping an avatar opens the praise overlay, where
 * the big image plays a scale-and-fade animation and the chat button opens a chat with that
 * member.
 */
package com.ralvatix.ui.tools;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ralvatix.bluetooth.MyBlueToothManager;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.component.RoundImageView;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.bean.MemberInfoBean;
import com.ralvatix.data.bean.iBeaconClass.iBeacon;
import com.ralvatix.data.interfacepakage.BlueToothInterface;
import com.ralvatix.db.TabUtils.TabMemberInfoUtil;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.util.AppTools;
import com.ralvatix.util.DeviceScanUtil;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.ralvatix.util.log.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements BlueToothInterface so the scan utility can call getBLEed back. It also receives
 * clicks from every view registered with setOnClickListener(this) and dispatches them by id in
 * onClick.
 */
public class LMLeidaActivity extends BaseActivity implements BlueToothInterface{
	private final static String TAG="LMLeidaActivity";
	LinearLayout ll_head0;
	LinearLayout ll_head1;
	LinearLayout ll_head2;
	LinearLayout ll_head3;
	LinearLayout ll_head4;
	LinearLayout ll_head5;
	LinearLayout ll_head6;
	LinearLayout ll_head7;
	LinearLayout ll_head8;
	RoundImageView iv_imghead0;
	RoundImageView iv_imghead1;
	RoundImageView iv_imghead2;
	RoundImageView iv_imghead3;
	RoundImageView iv_imghead4;
	RoundImageView iv_imghead5;
	RoundImageView iv_imghead6;
	RoundImageView iv_imghead7;
	RoundImageView iv_imghead8;
	/** 大图 */
	RoundImageView iv_imghead_big;
	/** 用户名 */
	TextView tv_imagehead0_name;
	TextView tv_imagehead1_name;
	TextView tv_imagehead2_name;
	TextView tv_imagehead3_name;
	TextView tv_imagehead4_name;
	TextView tv_imagehead5_name;
	TextView tv_imagehead6_name;
	TextView tv_imagehead7_name;
	TextView tv_imagehead8_name;
	/** 用户距离 */
	TextView tv_head0_distance;
	TextView tv_head1_distance;
	TextView tv_head2_distance;
	TextView tv_head3_distance;
	TextView tv_head4_distance;
	TextView tv_head5_distance;
	TextView tv_head6_distance;
	TextView tv_head7_distance;
	TextView tv_head8_distance;
	/** 省市区 */
	private String position;
	TabMemberInfoUtil tabMemberInfoUtil;
	
	/** 赞功能  */
	RelativeLayout rl_praise_rl;
	/**-----赞动画开始 ------ */
    final Animation scaleAnimation = new ScaleAnimation( 1f, 6f, 1f, 6f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	ImageView iv_click_me;
	/**
	 * Frame animation taken from the click_me_anim background of iv_click_me; it is started once
	 * in findView and loops independently of any data.
	 */
	AnimationDrawable mAnimationDrawable;
	AnimationDrawable mAnimationDrawable_praise;
	ImageView iv_home_refrash;
	/**
	 * Built in initData from scaleAnimation (1x to 6x around the view's centre) plus a fade; it
	 * must exist before any big-image click plays it.
	 */
	AnimationSet animationSet;
	ImageView iv_praise_me;
	/** 赞动画 结束 */
	
	/** 赞 开始 */
	TextView btn_tomsg_list;
	RelativeLayout rl_gift_list;
	/** 赞 结束 */
	
	/** 去聊天*/
	TextView tv_goto_chat;
	public static LMLeidaActivity  mLMLeidaActivity;
	public static LMLeidaActivity getInstance(){
		if (mLMLeidaActivity==null) {
			mLMLeidaActivity=new LMLeidaActivity();
		}
		return mLMLeidaActivity;
	}
	DeviceScanUtil deviceScanUtil;
	/**
	 * Replaced by the list carried in a "get_ble_list" handler message when that list is non-null;
	 * the per-beacon requests in getBLEed read DeviceScanUtil's static list instead.
	 */
	List<iBeacon> iBeaconList=new ArrayList<iBeacon>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leida_acticity);
		// findView must run before initData, because initData ends by calling gpsUpdateUI, which
		// writes into these views.
		findView();
		initData();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void findView(){
		iv_imghead0=(RoundImageView)findViewById(R.id.iv_imghead0);
		iv_imghead1=(RoundImageView)findViewById(R.id.iv_imghead1);
		iv_imghead2=(RoundImageView)findViewById(R.id.iv_imghead2);
		iv_imghead3=(RoundImageView)findViewById(R.id.iv_imghead3);
		iv_imghead4=(RoundImageView)findViewById(R.id.iv_imghead4);
		iv_imghead5=(RoundImageView)findViewById(R.id.iv_imghead5);
		iv_imghead6=(RoundImageView)findViewById(R.id.iv_imghead6);
		iv_imghead7=(RoundImageView)findViewById(R.id.iv_imghead7);
		iv_imghead8=(RoundImageView)findViewById(R.id.iv_imghead8);
		// 用户名
		tv_imagehead0_name=(TextView)findViewById(R.id.tv_imghead0_name);
		tv_imagehead1_name=(TextView)findViewById(R.id.tv_imghead1_name);
		tv_imagehead2_name=(TextView)findViewById(R.id.tv_imghead2_name);
		tv_imagehead3_name=(TextView)findViewById(R.id.tv_imghead3_name);
		tv_imagehead4_name=(TextView)findViewById(R.id.tv_imghead4_name);
		tv_imagehead5_name=(TextView)findViewById(R.id.tv_imghead5_name);
		tv_imagehead6_name=(TextView)findViewById(R.id.tv_imghead6_name);
		tv_imagehead7_name=(TextView)findViewById(R.id.tv_imghead7_name);
		tv_imagehead8_name=(TextView)findViewById(R.id.tv_imghead8_name);
		// 距离
		tv_head0_distance=(TextView)findViewById(R.id.tv_head0_distance);
		tv_head1_distance=(TextView)findViewById(R.id.tv_head1_distance);
		tv_head2_distance=(TextView)findViewById(R.id.tv_head2_distance);
		tv_head3_distance=(TextView)findViewById(R.id.tv_head3_distance);
		tv_head4_distance=(TextView)findViewById(R.id.tv_head4_distance);
		tv_head5_distance=(TextView)findViewById(R.id.tv_head5_distance);
		tv_head6_distance=(TextView)findViewById(R.id.tv_head6_distance);
		tv_head7_distance=(TextView)findViewById(R.id.tv_head7_distance);
		tv_head8_distance=(TextView)findViewById(R.id.tv_head8_distance);
		// 第一排
		ll_head0=(LinearLayout)findViewById(R.id.ll_head0);
		ll_head1=(LinearLayout)findViewById(R.id.ll_head1);
		ll_head2=(LinearLayout)findViewById(R.id.ll_head2);
		// 第二排
		ll_head3=(LinearLayout)findViewById(R.id.ll_head3);
		ll_head4=(LinearLayout)findViewById(R.id.ll_head4);
		ll_head5=(LinearLayout)findViewById(R.id.ll_head5);
		// 第三排
		ll_head6=(LinearLayout)findViewById(R.id.ll_head6);
		ll_head7=(LinearLayout)findViewById(R.id.ll_head7);
		ll_head8=(LinearLayout)findViewById(R.id.ll_head8);
		tv_goto_chat=(TextView)findViewById(R.id.tv_goto_chat);
		/** 赞累计  */
		rl_praise_rl=(RelativeLayout)findViewById(R.id.rl_praise_rl);
		// Tapping the overlay background is handled in onClick and hides the overlay again.
		rl_praise_rl.setOnClickListener(this);
		/** 赞的按钮动画 */
		iv_click_me=(ImageView)findViewById(R.id.iv_click_me);
		iv_click_me.setBackgroundResource(R.drawable.click_me_anim);
		/** 刷新 */
		iv_home_refrash=(ImageView)findViewById(R.id.iv_home_refrash);
		iv_home_refrash.setOnClickListener(this);
		
		// The cast only holds because the line above set click_me_anim as the background; it must
		// be an animation-list drawable for getBackground to return an AnimationDrawable.
		mAnimationDrawable = (AnimationDrawable) iv_click_me.getBackground();
		mAnimationDrawable.start();
		/** 赞 按钮  */
		iv_praise_me=(ImageView)findViewById(R.id.iv_praise_me);
		/**---------------弹出大图--------------  */
		/** 大图*/
		iv_imghead_big=(RoundImageView)findViewById(R.id.iv_imghead_big);
	}
	
	/**
	 * Merges one beacon-matched member into ble_memberInfoBeanList, keyed by member_id; a null
	 * bean is ignored, and existing entries must have a non-null member_id for equals to work.
	 */
	public void addBLEMember(MemberInfoBean memberInfoBean){
		if (memberInfoBean!=null) {
			for (int i = 0; i < ble_memberInfoBeanList.size(); i++) {
				String member_id=ble_memberInfoBeanList.get(i).getMember_id();
				if (member_id.equals(memberInfoBean.getMember_id())) {
					// Inserting after the match and then removing the old index swaps the entry in
					// place: [A,B] with a new B' becomes [A,B,B'] and then [A,B'].
					ble_memberInfoBeanList.add(i+1,memberInfoBean);
					ble_memberInfoBeanList.remove(i);
					return;
				}
			}
			// Only a member not already listed reaches the redraw; an in-place swap returns before
			// it.
			ble_memberInfoBeanList.add(memberInfoBean);
			bleUpdateUI();
		}
	}
	
	/**
	 * Maps list positions to the bottom row in a fixed order: index 0 to slot 7, 1 to slot 6, 2 to
	 * slot 8. Entries from index 3 onward match no case and are not drawn.
	 */
	private void bleUpdateUI(){
		for (int i = 0; i < ble_memberInfoBeanList.size(); i++) {
			switch (i) {
			case 0:
				ble_memberInfoBeanList.get(0).getMobile_guid();
				iv_imghead7.load(ble_memberInfoBeanList.get(0).getImage_path());
				ll_head7.setVisibility(View.VISIBLE);
				tv_head7_distance.setText(ble_memberInfoBeanList.get(0).getDistanceStr());
				tv_imagehead7_name.setText(ble_memberInfoBeanList.get(0).getMember_name());
				iv_imghead7.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The list is read when the click happens, not when the listener is set,
						// so a member swapped in by addBLEMember is the one passed on.
						goto_praise(ble_memberInfoBeanList.get(0));
					}
				});
				break;
			case 1:
				iv_imghead6.load(ble_memberInfoBeanList.get(1).getImage_path());
				tv_imagehead6_name.setText(ble_memberInfoBeanList.get(1).getMember_name());
				ll_head6.setVisibility(View.VISIBLE);
				tv_head6_distance.setText(ble_memberInfoBeanList.get(1).getDistanceStr());
				ble_memberInfoBeanList.get(1).getMobile_guid();
				iv_imghead6.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						goto_praise(ble_memberInfoBeanList.get(1));
					}
				});
				break;
			case 2:
				iv_imghead8.load(ble_memberInfoBeanList.get(2).getImage_path());
				tv_imagehead8_name.setText(ble_memberInfoBeanList.get(2).getMember_name());
				ll_head8.setVisibility(View.VISIBLE);
				tv_head8_distance.setText(ble_memberInfoBeanList.get(2).getDistanceStr());
				iv_imghead8.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						goto_praise(ble_memberInfoBeanList.get(2));
					}
				});
				break;
			}
		}
	}
	
	
	/**
	 * Opens the praise overlay for one member: it shows the overlay, loads the member's large
	 * image and rebinds the big image and chat button to this member. The listeners are replaced
	 * on every call, so the most recently tapped member wins.
	 */
	private void goto_praise(final MemberInfoBean memberInfoBean){
		final String  guid=  memberInfoBean.getMobile_guid();
        rl_praise_rl.setVisibility(View.VISIBLE);
        iv_imghead_big.load(memberInfoBean.getImage_path());
        
    	iv_imghead_big.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				iv_praise_me.startAnimation(animationSet);
				iv_praise_me.startAnimation(animationSet);
			}
		});
    	tv_goto_chat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				//点击聊天后，跳转到聊天页面去
				NearServiceActivity.toChatActivityStatic(LMLeidaActivity.this, memberInfoBean.getMobile_guid(), memberInfoBean.getMember_name(), Integer.parseInt(memberInfoBean.getMember_id()),memberInfoBean.getVideo_path(),memberInfoBean.getWork_id(),memberInfoBean.getShop_addr());
				rl_praise_rl.setVisibility(View.INVISIBLE);
			}
		});
        
	}
	
	
	/**
	 * Location-based members. It starts as the cached table contents and is replaced wholesale by
	 * each successful getnearmember response.
	 */
	List<MemberInfoBean> memberInfoBeanList=new ArrayList<MemberInfoBean>(); 
	/**
	 * Order matters here: the cached list is loaded before gpsUpdateUI draws it, so members appear
	 * before the network answers. Location and BLE scanning run asynchronously and report back
	 * through listeners and mhandler.
	 */
	private void initData(){
		initTop("雷达");
		LogUtil.i(TAG,"消耗时间测试11： "+System.currentTimeMillis());
		tabMemberInfoUtil=new TabMemberInfoUtil(this);
		memberInfoBeanList=tabMemberInfoUtil.getAllmemberList();
		doLocation();
		
		//android 版本小于4.3时提示不支持蓝牙
		if(AppTools.getSDKVersion()<(Build.VERSION_CODES.JELLY_BEAN_MR2)){
			Toast.makeText(this,"该手机不支持蓝牙搜索", Toast.LENGTH_SHORT).show();
		}else{
			// 打开蓝牙，本机也可被发现
			MyBlueToothManager.getInstance().init(this);
			// The scanner gets mhandler for its messages and this activity as the
			// BlueToothInterface callback.
			deviceScanUtil = new DeviceScanUtil(mhandler,this);
			deviceScanUtil.scanLeDevice(true);
		}
		
		/** 赞动画 */
		animationSet = new AnimationSet(true); 
		animationSet.addAnimation(scaleAnimation);
		Animation alphaAnimation = new AlphaAnimation( 1, .1f);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(1000);
		
		// Draws the cached members; the slots are redrawn after the network list arrives.
		gpsUpdateUI();
		LogUtil.i(TAG,"消耗时间测试22： "+System.currentTimeMillis());
	}
	
	/**
	 * Binds the shared title bar: the back button finishes the activity, and the title text is set
	 * to the given string.
	 */
	protected void initTop(String title) {
		findViewById(R.id.top_back).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		TextView titleView = (TextView) findViewById(R.id.top_title);
		titleView.setText(title);
	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_praise_rl:
			rl_praise_rl.setVisibility(View.INVISIBLE);
			break;
		case R.id.iv_home_refrash:
			// Each refresh asks for the next page rather than reloading the current one; with a
			// page size of 6, page 2 shows members 7 to 12 and replaces what is displayed.
			pageIndex++;
			getNearTech();
			break;
		}
	}
	
	/**
	 * Stays -1, as does latitude, until the first location callback overwrites them; getNearTech
	 * sends whatever values are current.
	 */
	private double longitude = -1;
	/**
	 * 位置获取监控器
	 */
	private LocationClient locationClient;
	private double latitude = -1;
	/**
	 * Shows a progress dialog and starts locating. The anonymous listener reacts to the first fix
	 * whose longitude is not Double.MIN_VALUE: it stores the area, stops and drops the client,
	 * hides the dialog and loads nearby members.
	 */
	private void doLocation() {
		showProgressDialog("定位中……", true);
		doLocation(new BDLocationListener() {
			int receiverCount = 0;

			@Override
			public void  onReceiveLocation(final BDLocation location) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
				LogUtil.e(TAG,location.getLocType() + "start =location = "
					+ location.getAddrStr() + "   " + longitude);
				// Double.MIN_VALUE is the tiny positive double, not a negative sentinel, so only
				// that exact value is treated as having no fix.
				if (longitude != Double.MIN_VALUE) {
					// Nulling the client after stopping it means the area and the stop run only
					// for the first accepted fix.
					if (locationClient != null) {
						position = location.getProvince() + ","+ location.getCity() + "," + location.getDistrict();
						locationClient.unRegisterLocationListener(this);
						locationClient.stop();
						locationClient = null;
					}
					hideProgressDialog();
					getNearTech();
				}
			}
		});
	}
	
	//加载附近技师
		  int pageIndex = 1;
		  /**
		   * 获取附近技师
		   */
		  private void getNearTech() {
		   LogUtil.i(TAG,"getNearTech");
		   // Sends the page number, a page size of 6 (matching the six location slots), type 1,
		   // this device's guid and the current coordinates. The response reaches mhandler tagged
		   // with the same URL string, which is how it is recognised there.
		   HashMap<String, String> params = new HashMap<String, String>();
		   params.put("page", pageIndex + "");
		   params.put("size", "6");
		   params.put("type", "1");
		   params.put("guid", Common.getGuid(this));
		   params.put("longitude", String.valueOf(longitude));
		   params.put("latitude", String.valueOf(latitude));
		   HttpAPIRequester.execute(params,
		    		"https://api.leida.example/member.aspx?action=getnearmember&appid=0&ostype=android",mhandler);
		   showProgressDialog("加载中……", true);
		  }

		/**
		 * @param listener
		 *            定位结果回调
		 */
		public void doLocation(BDLocationListener listener) {
			// Uses the application context, so the client does not hold this activity. The
			// listener is registered and options are set before start so that the first result
			// uses them.
			locationClient = new LocationClient(App.getInstance());
			locationClient.registerLocationListener(listener);
			setLocationOption(locationClient);
			locationClient.start();
		}
		/**
		 * 设置定位参数
		 * 
		 * @param mLocationClient
		 */
		private void setLocationOption(LocationClient mLocationClient) {
			// Requests bd09ll coordinates, high accuracy with GPS enabled, and an address, which
			// provides the province, city and district read in the listener.
			LocationClientOption option = new LocationClientOption();
			option.setCoorType("bd09ll");
			option.setScanSpan(1000);
			option.setProdName("洗脚");
			// Of the two setScanSpan calls, 2000 ms is the value set last.
			option.setScanSpan(2000);// 设置2000ms间隔才发起定位。
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置高精度模式。
			if (!option.isOpenGps()) {
				option.setOpenGps(true);// 打开GPS进行定位
			}
			option.setIsNeedAddress(true);// 设置需要获取地址位置
			mLocationClient.setLocOption(option);
		}

		  private void gpsUpdateUI() {
		    // Hides all six location slots first, so a shorter list leaves no stale avatars: with
		    // 4 members, slots 0 to 3 are shown and 4 and 5 stay hidden.
		    for (View v : new View[]{ll_head0, ll_head1, ll_head2, ll_head3, ll_head4, ll_head5}) v.setVisibility(View.INVISIBLE);
		    if (memberInfoBeanList != null) {
		     // Indices above 5 match no case, so at most six members are drawn, which agrees with
		     // the requested page size.
		     for (int i = 0; i < memberInfoBeanList.size(); i++) {
		      switch (i) {
				case 0:
					   iv_imghead0.load(memberInfoBeanList.get(0).getImage_path());
					   ll_head0.setVisibility(View.VISIBLE);
					   tv_head0_distance.setText(memberInfoBeanList.get(0).getDistanceStr());
					   tv_imagehead0_name.setText(memberInfoBeanList.get(0).getMember_name());
					   final String guid0=  memberInfoBeanList.get(0).getMobile_guid();
					   iv_imghead0.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							goto_praise(memberInfoBeanList.get(0));
						}
					});
					   break;
				case 1:
					   iv_imghead1.load(memberInfoBeanList.get(1).getImage_path());
					   ll_head1.setVisibility(View.VISIBLE);
					   tv_head1_distance.setText(memberInfoBeanList.get(1).getDistanceStr());
					   tv_imagehead1_name.setText(memberInfoBeanList.get(1).getMember_name());
					   iv_imghead1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							goto_praise(memberInfoBeanList.get(1));
						}
					});
					   break;
				case 2:
					   iv_imghead2.load(memberInfoBeanList.get(2).getImage_path());
					   ll_head2.setVisibility(View.VISIBLE);
					   tv_head2_distance.setText(memberInfoBeanList.get(2).getDistanceStr());
					   tv_imagehead2_name.setText(memberInfoBeanList.get(2).getMember_name());
					   iv_imghead2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							goto_praise(memberInfoBeanList.get(2));
						}
					});
					   break;
				case 3:
					   iv_imghead3.load(memberInfoBeanList.get(3).getImage_path());
					   ll_head3.setVisibility(View.VISIBLE);
					   tv_head3_distance.setText(memberInfoBeanList.get(3).getDistanceStr());
					   tv_imagehead3_name.setText(memberInfoBeanList.get(3).getMember_name());
					   iv_imghead3.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							goto_praise(memberInfoBeanList.get(3));
						}
					});
					   break;
				case 4:
					   iv_imghead4.load(memberInfoBeanList.get(4).getImage_path());
					   ll_head4.setVisibility(View.VISIBLE);
					   tv_head4_distance.setText(memberInfoBeanList.get(4).getDistanceStr());
					   tv_imagehead4_name.setText(memberInfoBeanList.get(4).getMember_name());
					   iv_imghead4.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							goto_praise(memberInfoBeanList.get(4));
						}
					});
					   break;
				case 5:
					   iv_imghead5.load(memberInfoBeanList.get(5).getImage_path());
					   ll_head5.setVisibility(View.VISIBLE);
					   tv_head5_distance.setText(memberInfoBeanList.get(5).getDistanceStr());
					   tv_imagehead5_name.setText(memberInfoBeanList.get(5).getMember_name());
					   iv_imghead5.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							goto_praise(memberInfoBeanList.get(5));
						}
					});
					   break;
			}
		     }
		    }
		   }

		  @Override
		  public void getBLEed() {
		   // Called by the scanner; sends one member lookup for each beacon currently in
		   // DeviceScanUtil's static list, so each reply later passes through addBLEMember.
		   for (int i = 0; i < DeviceScanUtil.iBeaconList.size(); i++) {
			   LogUtil.i(TAG,DeviceScanUtil.iBeaconList.get(i).minor+" - ");
		     getBLENear(DeviceScanUtil.iBeaconList.get(i));
		   }
		  }
		 /**
		  * Beacon-matched members, kept apart from the location list and shown only in slots 6 to
		  * 8; entries are never removed here.
		  */
		 List<MemberInfoBean> ble_memberInfoBeanList=new ArrayList<MemberInfoBean>();
		 /**
		   * 根据蓝牙 iBeacon 的 minor 获取会员信息
		   */
		  private void getBLENear(iBeacon iBeacon) {
		   // The beacon's minor value is sent as the user id, together with the app's des string.
		   // Each call opens a progress dialog, and each response or failure closes it.
		   HashMap<String, String> params = new HashMap<String, String>();
		   params.put("memberdes", App.getInstance().getDesString());
		   params.put("userid", iBeacon.minor+"");
		   HttpAPIRequester.execute(params,
		    		"https://api.leida.example/member.aspx?action=getmemberbyid&appid=0&ostype=android",mhandler);
		   showProgressDialog("加载中……", true);
		  }
		/**
		 * Receives both scanner and HTTP results. what 200 means success and 404 failure; on
		 * success the "url" extra in the message data selects the branch, so the compared strings
		 * must match exactly the ones used when sending.
		 */
		Handler mhandler = new Handler() {
		  public void handleMessage(android.os.Message msg) {
		   super.handleMessage(msg);
		   switch (msg.what) {
		   case 200:// 请求成功
			   final Bundle bundle = msg.getData();
			   String url = bundle.getString("url");
			   LogUtil.i(TAG,"url"+url);
			   // Evaluated before any branch, so every success message must carry a non-null obj.
			   String datastr= msg.obj.toString();
			   // For this key obj is the scanned beacon list itself, not JSON text.
			   if (url.equals("get_ble_list")) {
				   List<iBeacon> getiBeaconList=(List<iBeacon>)msg.obj;
				   if (getiBeaconList!=null) {
					   iBeaconList=getiBeaconList;
				   }
				   for (int i = 0; i < iBeaconList.size(); i++) {
					   LogUtil.i(TAG,iBeaconList.get(i).minor+" - ");
				   }
				  }
			   if(url.equals("https://api.leida.example/member.aspx?action=getnearmember&appid=0&ostype=android")){
				   // The parsed list replaces the on-screen list, is written back to the local
				   // table so the next launch starts from it, and is then drawn.
				   memberInfoBeanList= JsonHelper.getList(datastr,new TypeToken<List<MemberInfoBean>>() {}.getType());
				   	tabMemberInfoUtil.setAllmemberList(memberInfoBeanList);
				   	gpsUpdateUI();
					hideProgressDialog();
			   }
			   if(url.equals("https://api.leida.example/member.aspx?action=getmemberbyid&appid=0&ostype=android")){
				   // Reads the "memberinfo" object from the response; if the result is null,
				   // addBLEMember ignores it.
				   MemberInfoBean memberInfoBean= JsonHelper.getData(datastr, MemberInfoBean.class,"memberinfo");
				   addBLEMember(memberInfoBean);
				   hideProgressDialog();
			   }
			   break;
			// Only closes the dialog; the current lists and slots are left as they are.
			case 404:// 请求失败
				hideProgressDialog();
			break;
		   }
		  }
		 };

}
