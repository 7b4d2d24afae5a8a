/*
 * Shows one voucher passed in through the launching Intent, draws a QR code for it, and lets the
 * user pay with it by scanning a shop's code or share and send it through WeChat. onCreate binds
 * the views, then initData reads the MyCardBean and coordinates, builds or reuses a cached QR
 * bitmap and calls updateUI, which picks the layout for the card's state. Both network requests
 * report to mhandler, which tells them apart by the request URL in the message data. On success it
 * marks the card disabled, redraws the screen and opens the share dialog. Payment runs from
 * btn_goto_pay to CaptureActivity, then onActivityResult stores shop_id in sid, then excutePay.
 */
package com.ralvatix.ui.mycard;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.bean.MyCardBean;
import com.ralvatix.hx.chat.ImageCache;
import com.ralvatix.hx.utils.TimeUtil;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.util.ToastUtil;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.ralvatix.util.log.LogUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yixia.camera.demo.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import zxing.activity.CaptureActivity;

/**
 * 我的代金券详情
 * 
 */
public class MyCardDetailActivity extends TopBackActivity {
	private static final String TAG = "MyCardDetailActivity";
	/**
	 * Scene flags for shareToFriend; only TOFRIEND selects the chat session, and any other value
	 * sends to the timeline.
	 */
	private static final int TOFRIEND = 0;
	private static final int TOCIRCLE = 1;
	TextView tv_card_name;
	TextView tv_card_time;
	TextView tv_card_pwd;
	TextView tv_userable;
	TextView tv_my_card_price;
	TextView tv_detail;
	LinearLayout ll_left_bg;
	LinearLayout ll_right_bg;
	Button btn_goto_pay;
	Button btn_send_to_f;
	LinearLayout ll_use;
	LinearLayout ll_share;
	Button btn_share_to_friend_circle_u;
	Button btn_share_to_friend_u;
	TextView tv_share_tag;
	LinearLayout ll_scan;
	ImageView share_qrcode;
	/**
	 * Read from the "myCardBean" Intent extra in initData; updateUI checks it for null, but the
	 * URL builders and request methods call getDetail_id on it directly.
	 */
	MyCardBean myCardBean;
	private IWXAPI wxApi;
	/**
	 * Both coordinates default to 0 when the extras are missing; they go into the QR payload and
	 * the pay request.
	 */
	private double longitude;
	private double latitude;
	/**
	 * Filled from the scan result in onActivityResult and sent by excutePay; empty until a scan
	 * returns.
	 */
	String sid = "";
	/**
	 * Gets the results of HTTP requests made with this handler; what 200 is a successful response,
	 * and other codes only close the progress dialog.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:// 请求成功状态码
				// Both requests share this handler, so the stored request URL is the only way to
				// tell which one answered.
				String url = msg.getData().getString("url");
				String data = msg.obj.toString();
				LogUtil.i(TAG, data);
				// A successful use turns is_enabled off so updateUI switches to the used layout,
				// then the dialog offers the server-returned URL for sharing; otherwise the
				// server's msg is toasted.
				if (url.equals("http://api.example/coupon_v2.aspx?action=use&appid=0&ostype=android")) {
					// 使用代金券返回
					String success = JsonHelper.getString(data, "success");
					if (success.equals("true") || success == "true") {
						myCardBean.setIs_enabled(false);
						updateUI();
						// 弹出dialog 提示用户点击跳转到分享的界面
						useCardDialog(JsonHelper.getString(data, "url"));
					} else {
						ToastUtil.show(MyCardDetailActivity.this, JsonHelper.getString(data, "msg"));
					}
				}
				
				// The getcoupon response takes the same steps as the use response.
				if(url.equals("http://api.example/coupon_v2.aspx?action=getcoupon&appid=0&ostype=android")){
					String success = JsonHelper.getString(data, "success");
					if(success.equals("true") || success == "true"){
						myCardBean.setIs_enabled(false);
						updateUI();
						useCardDialog(JsonHelper.getString(data, "url"));
					}else{
						ToastUtil.show(MyCardDetailActivity.this, JsonHelper.getString(data, "msg"));
					}
				}
				break;
			default:
				break;
			}
			// Runs for every message, so the progress dialog from getCoupon or excutePay also
			// closes on non-200 results.
			hideProgressDialog();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycard_detail);
		// Must come before initData, because updateUI and the QR step write into the views found
		// here.
		findView();
		initData();
	}

	/**
	 * 查找控件
	 */
	private void findView() {
		tv_card_name = (TextView) findViewById(R.id.tv_card_name);
		tv_card_time = (TextView) findViewById(R.id.tv_card_time);
		tv_card_pwd = (TextView) findViewById(R.id.tv_card_pwd);
		tv_userable = (TextView) findViewById(R.id.tv_userable);
		tv_my_card_price = (TextView) findViewById(R.id.tv_my_card_price);
		ll_right_bg = (LinearLayout) findViewById(R.id.ll_right_bg);
		ll_left_bg = (LinearLayout) findViewById(R.id.ll_left_bg);
		tv_detail = (TextView) findViewById(R.id.tv_detail);
		btn_goto_pay = (Button) findViewById(R.id.btn_goto_pay);
		btn_send_to_f = (Button) findViewById(R.id.btn_send_to_f);
		btn_goto_pay.setOnClickListener(this);
		btn_send_to_f.setOnClickListener(this);
		ll_use = (LinearLayout) findViewById(R.id.ll_use);
		ll_share = (LinearLayout) findViewById(R.id.ll_share);
		btn_share_to_friend_circle_u = (Button) findViewById(R.id.btn_share_to_friend_circle_u);
		btn_share_to_friend_circle_u.setOnClickListener(this);
		btn_share_to_friend_u = (Button) findViewById(R.id.btn_share_to_friend_u);
		btn_share_to_friend_u.setOnClickListener(this);
		tv_share_tag = (TextView) findViewById(R.id.tv_share_tag);
		ll_scan = (LinearLayout) findViewById(R.id.ll_scan);
		share_qrcode = (ImageView) findViewById(R.id.share_qrcode);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		initTop("劵详情");
		String appID = "YOUR_WX_APP_ID";
		// Creates the WeChat API only once per activity instance and registers it with the same
		// app id.
		if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, appID, false);
            wxApi.registerApp(appID);
        }
		myCardBean = (MyCardBean) getIntent().getSerializableExtra("myCardBean");
		Intent intent=this.getIntent();
		longitude=intent.getDoubleExtra("longitude", 0);
		latitude=intent.getDoubleExtra("latitude", 0);
		// 将数据绑定到控件上显示
		updateUI();
		// QR payload carries the token, detail id and coordinates; for detail id 42 it contains
		// "did=42".
		String urlStr = "http://share.example/api/share/scan.html?action=use&token="
				+ App.getInstance().getDesString() + "&tid=1&did=" + myCardBean.getDetail_id()+"&longitude="+longitude+"&latitude="+latitude+"&v=1";
		
		// The cache key is the detail id alone, so a bitmap cached earlier under that id is shown
		// even if the coordinates differ now.
		Bitmap qrBmp = ImageCache.getInstance().get(myCardBean.getDetail_id()+"");
		if (qrBmp == null) {
			qrBmp = Common.getQRBitmap(urlStr,
					getResources().getDimensionPixelSize(R.dimen.share_qr_size));
			ImageCache.getInstance().put(myCardBean.getDetail_id()+"", qrBmp);
		}
		share_qrcode.setImageBitmap(qrBmp);
	}

	/**
	 * 请求领取代金券
	 */
	private void getCoupon() {
		// Request parameters: the token, a fixed tid of "1" and the card's detail id as text.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", App.getInstance().getDesString());
		params.put("tid", "1");
		params.put("did", "" + myCardBean.getDetail_id());
		HttpAPIRequester.executeGet(params, "http://api.example/coupon_v2.aspx?action=getcoupon&appid=0&ostype=android", mhandler);
		// The progress dialog opens after the request is dispatched and is closed by mhandler.
		showProgressDialog("加载中……", true);
	}

	/**
	 * 得到二维码的对象
	 * 
	 * @return
	 */
	private Bitmap getQrBitmap() {
		// 生成二维码图片
		Bitmap qrBitmap = null;
		// Encodes a link built from the current user's member id at the same size as the share QR
		// code.
		App app = App.getInstance();
		if (qrBitmap == null) {
			qrBitmap = Common.getQRBitmap("http://d.example/?id="
					+ app.getUserInfo().getMemberID(), getResources()
					.getDimensionPixelSize(R.dimen.share_qr_size));
		}
		return qrBitmap;
	}

	/**
	 * 将数据绑定在界面上显示
	 */
	private void updateUI() {
		// Picks one of three states: enabled shows the use and scan panels; not enabled and
		// expired hides all panels; otherwise used, which shows the share panel or the shared tag
		// depending on is_shared.
		if (myCardBean != null) {
			tv_card_time.setText("截止时间：" + myCardBean.getLimit_time());
			tv_card_pwd.setText(myCardBean.getCoupon_pass());
			tv_card_name.setText(myCardBean.getCoupon_name());
			if (myCardBean.is_enabled()) {
				// 劵可用
				tv_userable.setText("未使用");
				ll_left_bg.setBackgroundResource(R.drawable.my_card_enable_bg);
				ll_right_bg.setBackgroundResource(R.drawable.my_card_info_nor);
				ll_use.setVisibility(View.VISIBLE);
				ll_share.setVisibility(View.GONE);
				ll_scan.setVisibility(View.VISIBLE);
				tv_share_tag.setVisibility(View.GONE);
				btn_goto_pay.setEnabled(true);
				btn_send_to_f.setEnabled(true);
			} else {
				// Expiry is only checked once the card is not enabled, so an enabled card never
				// shows the expired look.
				if (myCardBean.is_expired()) {
					// 劵不可用已过期
					tv_userable.setText("已过期");
					ll_left_bg
							.setBackgroundResource(R.drawable.my_card_disable_bg);
					ll_right_bg
							.setBackgroundResource(R.drawable.my_card_info_pass_time);
					ll_use.setVisibility(View.GONE);
					ll_share.setVisibility(View.GONE);
					ll_scan.setVisibility(View.GONE);
					tv_share_tag.setVisibility(View.GONE);
				} else {
					// 已使用
					tv_userable.setText("已使用");
					if (myCardBean.is_shared()) {
						// 分享过了
						ll_use.setVisibility(View.GONE);
						ll_share.setVisibility(View.GONE);
						ll_scan.setVisibility(View.GONE);
						tv_share_tag.setVisibility(View.VISIBLE);
						ll_left_bg
								.setBackgroundResource(R.drawable.my_card_disable_bg);
					} else {
						// 没有分享
						ll_use.setVisibility(View.GONE);
						ll_share.setVisibility(View.VISIBLE);
						ll_scan.setVisibility(View.GONE);
						tv_share_tag.setVisibility(View.GONE);
						ll_left_bg
								.setBackgroundResource(R.drawable.my_card_noshared_bg);
					}
					// Used cards get this right background whether or not they were shared.
					ll_right_bg
							.setBackgroundResource(R.drawable.my_card_info_usered);
				}
				// Pay and send stay disabled in both non-enabled states.
				btn_goto_pay.setEnabled(false);
				btn_send_to_f.setEnabled(false);
			}
			tv_my_card_price.setText("￥ " + myCardBean.getTotle_price());
			tv_detail.setText(myCardBean.getSummary());
		}
	}

	/**
	 * 弹出的dialog 根据需要修改UI
	 */
	private void useCardDialog(final String urlPath) {
		// Each share button dismisses the dialog before sharing urlPath; the third control only
		// dismisses it.
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_my_card_used);
		dialog.show();
		dialog.findViewById(R.id.btn_share_to_friend_circle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 分享到朋友圈
						dialog.dismiss();
						shareToFriend(urlPath, TOCIRCLE);
					}
				});
		dialog.findViewById(R.id.btn_share_to_friend).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 分享到微信好友
						dialog.dismiss();
						shareToFriend(urlPath, TOFRIEND);
					}
				});
		dialog.findViewById(R.id.ll_dismiss_dialog).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * 将url通过微信分享给好友或朋友圈
	 * 
	 * @param urlPath
	 */
	private void shareToFriend(String urlPath, int flag) {
		try {
			String title = "过足瘾-红包";
			String description = "来抢红包咯";
			String webPage = urlPath;
			Logger.d(title + "  " + description);
			// With WeChat installed, a web-page message is sent; without it, a plain-text
			// ACTION_SEND with title, description and link goes to any app that handles it.
			if (wxApi.isWXAppInstalled()) {
				
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = webPage;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = title;
				msg.description = description;
				Bitmap thumb = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon);
				// The decoded icon is recycled inside bmpToByteArray because needRecycle is true,
				// so it must not be used after this line.
				msg.thumbData = bmpToByteArray(thumb, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				// TOFRIEND maps to the chat session; every other flag maps to the timeline.
				req.scene = flag == TOFRIEND ? SendMessageToWX.Req.WXSceneSession
						: SendMessageToWX.Req.WXSceneTimeline;
				wxApi.sendReq(req);
			} else {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/*");
				intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + description + "\n" + webPage);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encodes the bitmap as PNG into memory; recycling after compress is fine because the bytes
	 * are already in the stream.
	 */
	private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Makes a request id from the type plus the current milliseconds, so "webpage" at 1000 ms
	 * gives "webpage1000"; a null type yields just the number.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, then the ids below are matched.
		super.onClick(v);
		switch (v.getId()) {
		// The send link repeats the QR's token and detail id, adding seq as the current time
		// formatted yyyyMMddHHmmss.
		case R.id.btn_send_to_f:
			// 赠送给好友
			String sendUrl = "http://share.example/api/share/share1.0.html?action=send&token="
					+ App.getInstance().getDesString() + "&tid=1&did="
					+ myCardBean.getDetail_id() + "&seq="
					+ TimeUtil.getTime("yyyyMMddHHmmss");
			shareToFriend(sendUrl, TOFRIEND);
			break;
		case R.id.btn_goto_pay:
			// 扫描商铺二维码结账
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, _requestCode);
			break;
		case R.id.btn_share_to_friend_circle_u:
			// 分享到微信朋友圈
			String shareUrl_c = "http://share.example/api/share/share1.0.html"
					+ "?action=share&token="
					+ App.getInstance().getDesString()
					+ "&tid=1&did="
					+ myCardBean.getDetail_id()
					+ "&seq=" + TimeUtil.getTime("yyyyMMddHHmmss");
			// getCoupon runs right after shareToFriend returns, with no check of how the share
			// ended.
			shareToFriend(shareUrl_c, TOCIRCLE);
			getCoupon();
			break;
		case R.id.btn_share_to_friend_u:
			// 分享到微信好友
			String shareUrl_f = "http://share.example/api/share/share1.0.html"
					+ "?action=share&token="
					+ App.getInstance().getDesString()
					+ "&tid=1&did="
					+ myCardBean.getDetail_id()
					+ "&seq="
					+ TimeUtil.getTime("yyyyMMddHHmmss");
			// Same flow as the timeline case, but the link goes to a chat session.
			shareToFriend(shareUrl_f, TOFRIEND);
			getCoupon();
			break;
		default:
			break;
		}
	}

	/**
	 * Marks results that come back from the scanner started in onClick.
	 */
	int _requestCode = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Data that is null is ignored silently; a null result shows a toast; a null shop_id skips
		// payment.
		if (requestCode == _requestCode) {
			if (data != null) {
				String result = data.getStringExtra("result");
				LogUtil.i(TAG, result);
				if(result!=null) {
					sid = JsonHelper.getString(result, "shop_id");
					
					LogUtil.i(TAG, sid);
					if(sid!=null) {
						excutePay();
					}
				}else{
					ToastUtil.show(this, "商铺ID不能为空！");
				}
				
			}
		}

	}

	/**
	 * Sends the use request with the scanned shop id and the stored coordinates; mhandler handles
	 * the reply.
	 */
	protected void excutePay() {
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("token", App.getInstance().getDesString());
		params.put("did", ""+myCardBean.getDetail_id());
		params.put("tid", "1");
		params.put("sid", sid);
		params.put("longitude", ""+longitude);
		params.put("latitude", ""+latitude);		
		HttpAPIRequester.executeGet(params, "http://api.example/coupon_v2.aspx?action=use&appid=0&ostype=android", mhandler);	
		showProgressDialog("使用中……", true);
	}
}
