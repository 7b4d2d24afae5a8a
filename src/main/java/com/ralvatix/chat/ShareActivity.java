/*
 * Builds the invitation screen: the share text joins the user's invite code with the shop name, or
 * the user name when there is no shop name, and a QR code encodes an invite link carrying the
 * member ID. That text is reused by the WeChat share, the system share chooser and the fallback
 * used when WeChat is missing, so onCreate sets it before any button can fire. Back actions and
 * the WeChat tap record UI strings through App.saveUIString, and further buttons open the ranking
 * and Wi-Fi hotspot screens.
 */
package com.ralvatix.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.hx.chat.ImageCache;
import com.ralvatix.share.wifiap.WifiAPActivity;
import com.ralvatix.ui.find.RankActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yixia.camera.demo.log.Logger;

import java.io.ByteArrayOutputStream;

/**
 * 邀请好友分享界面
 *
 */
public class ShareActivity extends BaseActivity {

    Button btn_rank;
	private IWXAPI wxApi;
	private String shareContent;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_to_friend);
		App app = App.getInstance();
		app.getUserInfo().getMemberID();
		String code = app.getUserInfo().getInvateCode();
		String shopName = app.getUserInfo().getShopName();
		// A null or empty shop name falls back to the user name for the bracketed suffix of the
		// share text.
		if(shopName==null||shopName.length()==0){
			shopName = app.getUserInfo().getUserName();
		}
		shareContent = "看视频，挑技师，让你过足瘾。填写足瘾号："+code+"有惊喜【"+shopName+"】";
		
		findViewById(R.id.share_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The on-screen back arrow records its string and finishes directly, so the
				// different string in onBackPressed is recorded only for the system back key.
				App.getInstance().saveUIString("17,1,");
				finish();
			}
		});
		btn_rank = (Button) findViewById(R.id.btn_rank);
		// The activity itself is the listener; onClick below first hands the view to BaseActivity
		// and then handles btn_rank.
		btn_rank.setOnClickListener(this);
		TextView codeTV = (TextView)findViewById(R.id.share_code);
		codeTV.setText(String.valueOf(code));
		
		ImageView qrImageView = (ImageView)findViewById(R.id.share_qrcode);
		// The QR bitmap is cached under a key with the member ID, so it is built once per member
		// and cache lifetime.
		String qrKey = "qrInvate" + app.getUserInfo().getMemberID();
		Bitmap qrBitmap = ImageCache.getInstance().get(qrKey);
				
		if(qrBitmap==null){
			qrBitmap = getQrBitmap();
			ImageCache.getInstance().put(qrKey, qrBitmap);
		}
		qrImageView.setImageBitmap(qrBitmap);
		initShareToWeiXin();
		
		findViewById(R.id.share_to_more).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The generic share sends the same shareContent as plain text through a chooser
				// titled 分享至.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);   
				shareIntent.setType("text/*"); 
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
				startActivity(Intent.createChooser(shareIntent,"分享至")); 
			}
		});

		findViewById(R.id.share_by_wifiap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), WifiAPActivity.class);
				view.getContext().startActivity(intent);
			}
		});
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()){
			case R.id.btn_rank:
				Intent intent = new Intent(v.getContext(), RankActivity.class);
				v.getContext().startActivity(intent);
				break;
		}
	}
	private void initShareToWeiXin(){
		findViewById(R.id.share_to_weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().saveUIString("17,2,");
				try {
				
					String title = "过足瘾-沐足神器";
					String descriptoin = shareContent;
					String url = "http://d.invite.example/?id="+App.getInstance().getUserInfo().getMemberID();
					
					Logger.d(title+"  "+descriptoin);
					String APP_ID = "YOUR_WECHAT_APP_ID";
					// The SDK handle is created and registered lazily on the first tap and kept
					// for later taps.
					if(wxApi==null){
						wxApi =WXAPIFactory.createWXAPI(ShareActivity.this, APP_ID, false);
					    wxApi.registerApp(APP_ID);
					}
					
					if(wxApi.isWXAppInstalled()){
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = url;
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = title;
						msg.description = descriptoin;
		
						// The app icon is decoded as the thumbnail and is recycled by
						// bmpToByteArray after encoding, because needRecycle is true.
						Bitmap thumb = BitmapFactory.decodeResource(ShareActivity.this.getResources(), R.drawable.icon);
						msg.thumbData = bmpToByteArray(thumb, true);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// Transaction tags are "webpage" followed by the current millisecond
						// count, so taps in different milliseconds get distinct tags.
						req.transaction = buildTransaction("webpage");
						req.message = msg;
						wxApi.sendReq(req);
					}else{
						// WeChat not installed: fall back to a plain text share
						Intent shareIntent = new Intent(Intent.ACTION_SEND);   
						shareIntent.setType("text/*"); 
						shareIntent.putExtra(Intent.EXTRA_TEXT, title+"\n"+descriptoin);
						startActivity(shareIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Compresses to PNG, which is lossless, so the quality of 100 has no effect; the bitmap is
	 * recycled only after compress has written its bytes.
	 */
	private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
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
	
	private String buildTransaction(final String type) {
		// A null type yields just the millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		App.getInstance().saveUIString("17,0,");
	}
	
	/**
	 * Called from onCreate only on a cache miss; the QR side length comes from the share_qr_size
	 * dimension, and the encoded link is the same one sent in the WeChat share.
	 */
	private Bitmap getQrBitmap(){
		Bitmap qrBmp = null;
		App app = App.getInstance();
		String myid = String.valueOf(app.getUserInfo().getMemberID());
		if(qrBmp==null){
			qrBmp = Common.getQRBitmap("http://d.invite.example/?id="+myid, getResources().getDimensionPixelSize(R.dimen.share_qr_size));
		}
		return qrBmp;
		
	}
}
