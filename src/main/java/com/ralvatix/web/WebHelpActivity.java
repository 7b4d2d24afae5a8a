package com.ralvatix.web;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ralvatix.alipay.Pay;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.hx.chat.MyChatCopy;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yixia.camera.demo.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHelpActivity extends BaseActivity {

	private static final String CHBD = "chbd://"; 
	private WebView web;
	private IWXAPI wxApi;
	/**
	 * Order id from the last pay command's JSON.
	 */
	private int orderID;
	/**
	 * Created on the first payment and reused after that; onDestroy dismisses it.
	 */
	private ProgressDialog waitDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout parent = new LinearLayout(this);
		
		web = new WebView(this);
		web.loadUrl(getIntent().getStringExtra("url"));
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.top_bar_margin);
		parent.addView(web,layoutParams);
		setContentView(parent);
		if(App.getInstance().getICGApi()!=null){
			App.getInstance().getICGApi().setWebViewProxy(web);
		}
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.d("should override url loading ..." + url);
				try {
					// Only command links are percent-decoded, so their JSON or text payload may
					// arrive encoded.
					if(url.startsWith(CHBD)){
						url = URLDecoder.decode(url, "utf-8");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if(url.startsWith(CHBD)){
					// Keywords are searched in the whole URL in this order, so the first one found
					// anywhere wins, even inside a payload.
					if(url.contains("back")){
						finish();
					}
					else if(url.contains("pay")){
						
						String pay = url.substring(url.indexOf("/", CHBD.length() + 2) + 1);
						Logger.d("pay =" + pay);
						float price = 0;
						try {
							JSONObject orderJson = new JSONObject(pay);
							orderID = orderJson.getInt("id");
							price = (float) orderJson.getDouble("price");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// price stays 0 when the JSON fails to parse, so a bad payload starts no
						// payment.
						if(price > 0){
							if(waitDialog == null)
								waitDialog = new ProgressDialog(WebHelpActivity.this);
							waitDialog.setMessage("购买中...");
							waitDialog.show();
							Pay payAli = new Pay();
							payAli.setCallback(new Pay.PayCallback() {
								
								@Override
								public void payOver(boolean success, String errMsg) {
									if(success){
										try {
											// After a successful payment, waits one second before
											// handing the result back on the UI thread.
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									runOnUiThread(new Runnable(){

										@Override
										public void run() {
											if(waitDialog.isShowing()){
												waitDialog.dismiss();
											}
											// success becomes the literal true or false, and
											// errMsg is passed as a single-quoted string argument.
											web.loadUrl("javascript:APPpayback("+success+",'" + errMsg + "')");}
																					
									});
								}
							});
							payAli.pay(WebHelpActivity.this, price,0);
						}
						
					} // share by weixin friend
					else if(url.contains("shared")){
						try {
							url = url.substring(url.indexOf("/", CHBD.length() + 2) + 1);
							
							int idx1 = url.indexOf("/");
							int idx2 = url.indexOf("/", idx1 + 1);
							int idx3 = url.indexOf("/http://", idx2 + 3);
							String title = url.substring(0,idx1);
							String description = url.substring(idx1 + 1, idx2);
							String webUrl = url.substring(idx2 + 1, idx3);
							String bmpUrl = url.substring(idx3 + 1);
							Logger.d(title +"  " + description);
							Logger.d(webUrl + "   " + bmpUrl);
							final String appId = "YOUR_WX_APP_ID";
							// The WeChat API object is created and registered once, then reused
							// for later shares.
							if (wxApi == null) {
								wxApi = WXAPIFactory.createWXAPI(WebHelpActivity.this,appId , false);
								wxApi.registerApp(appId);
							}
							if (wxApi.isWXAppInstalled()) {
								WXWebpageObject webpage = new WXWebpageObject();
								webpage.webpageUrl = webUrl;
								
								WXMediaMessage msg = new WXMediaMessage(webpage);
								msg.title = title;
								msg.description = description;
								
								// the app icon serves as the thumbnail
								Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
								// bmpUrl is only logged; the app icon is used as the thumbnail,
								// and the icon bitmap is recycled after encoding.
								msg.thumbData = bmpToByteArray(bmp, true);
								// 构造一个Req
								SendMessageToWX.Req req = new SendMessageToWX.Req();
								req.transaction = buildTransaction("webpage");
								req.message = msg;
								// 调用api接口发送数据到微信
								wxApi.sendReq(req);
							} else {
								// Without WeChat, only the title and description are shared,
								// through a plain ACTION_SEND text intent.
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/*");
								intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + description);
								startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					//start chat with user
					else if(url.contains("chat")){
						Intent intent = new Intent();
						// The payload after the command word is passed to MyChatCopy as the chat
						// user id.
						String userId = url.substring(url.indexOf("/", CHBD.length() + 2) + 1);
						intent.putExtra("userId", userId);
						intent.setClass(WebHelpActivity.this, MyChatCopy.class);
						startActivity(intent);
					}
					//open the named activity
					else if(url.contains("start")){
						int idx = url.indexOf("/", CHBD.length() + 2) + 1;
						// The payload must be a fully qualified activity class name.
						String className = url.substring(idx);
						Intent intent = new Intent();
						intent.setClassName(WebHelpActivity.this, className);
						startActivity(intent);
					}
					else if(url.contains("load")){
						String webUrl = url.substring(url.indexOf("/", CHBD.length() + 2) + 1);
						view.loadUrl(webUrl);
					}
				}else{
					view.loadUrl(url);
				}
				// Returning true stops the WebView loading any link by itself; ordinary links are
				// loaded by the explicit loadUrl above.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.d("on page started ... " + url);
				super.onPageStarted(view, url, favicon);
				// The loading dialog is shown for each page start, including redirects, and hidden
				// when the page finishes.
				showProgressDialog("加载中……", true);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideProgressDialog();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the payment dialog from outliving the activity's window.
		if(waitDialog != null){
			if(waitDialog.isShowing()){
				waitDialog.dismiss();
			}
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(" web help result ... " + requestCode + "   " + resultCode);
	}

	/**
	 * Downloads a URL's body when the server answers HTTP 200. Otherwise the stream is still null,
	 * and inputStreamToByte's catch turns that into a null return.
	 */
	private byte[] getHtmlByteArray(String url) {
		URL wbUrl;
		InputStream in = null;
		byte[] data;
		try {
			wbUrl = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) wbUrl
					.openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = connection.getInputStream();
				data = inputStreamToByte(in);
				return data;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStreamToByte(in);
	}
	
	private byte[] inputStreamToByte(InputStream is) {
		try {
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			// Reads one byte at a time until end of stream; any exception gives null instead of a
			// partial array.
			while ((ch = is.read()) != -1) {
				bytestream.write(ch);
			}
			byte imgdata[] = bytestream.toByteArray();
			bytestream.close();
			return imgdata;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Encodes to PNG, which is lossless, so the quality value 100 has no effect. With needRecycle
	 * set, the caller must not use the bitmap afterwards.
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
	
	private String buildTransaction(final String type) {
		// Adds the current millisecond clock to the type, e.g. "webpage" plus the clock, so each
		// request gets its own transaction tag.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	@Override
	public void onBackPressed() {
		if(web.canGoBack()){
			WebBackForwardList  webBack = web.copyBackForwardList();
			String url = webBack.getCurrentItem().getUrl();
			// The list page closes the screen instead of stepping back to earlier pages in its
			// history.
			if(url.contains("listSmile.html")){
				super.onBackPressed();
			}else{
				web.goBack();
			}
		}else{
			super.onBackPressed();
		}
	}
}
