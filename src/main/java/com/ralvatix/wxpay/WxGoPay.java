/*
 * Starts an in-app payment. pay builds an order id from the member id and the current time, then
 * on a background thread asks the server for payment parameters and hands them to the WeChat SDK.
 * The server reply is JSON whose "tag" field holds XML. decodeXml copies sign, partnerId, prepayId
 * and timeStamp from that XML into the shared request, and payWX then adds appId and nonceStr from
 * the "item" object and sends it. State passes through the request and traceID fields, so
 * getOutTradeNo must run before the thread reads traceID, and decodeXml must run before sendReq.
 */
package com.ralvatix.wxpay;

import android.app.Activity;
import android.util.Xml;

import com.ralvatix.chat.App;
import com.ralvatix.common.Common;
import com.ralvatix.data.bean.WXPayBean;
import com.ralvatix.util.StringUtils;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.ralvatix.util.log.LogUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yixia.camera.demo.log.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WxGoPay {

	/**
	 * Shared by decodeXml and payWX. Each pay call replaces it with a fresh PayReq, so values from
	 * an earlier payment are not carried over.
	 */
	PayReq request = new PayReq();
	private Activity context;
	/**
	 * Written by getOutTradeNo and read inside the worker thread as the order id.
	 */
	private String traceID;

	public void WxGoPay(Activity activity) {

	}
	
	public void pay(final Activity context,final float spend,final int score) {
		this.context = context;
		request = new PayReq();
		// Called for its effect on traceID. It runs on the caller's thread before the worker
		// starts, so the thread sees this call's id.
		getOutTradeNo();

		// The network work runs off the calling thread, so pay returns at once and gives the
		// caller no result.
		new Thread() {
			@Override
			public void run() {
				
				final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
				msgApi.registerApp("YOUR_WX_APP_ID");
				String action = "coinpay";
				int type = 2;
				String money = String.valueOf(spend);
				String orderid = traceID;
				String seqid = StringUtils.getUUID();
				String connectURL = "http://pay.example/finance.aspx";
				// Alternating key and value pairs, for example
				// "action","coinpay","type","2","money","9.9", passed to Common.getNetString
				// together with the URL.
				String[] stringes = { "action", action, "type", "" + type,
						"money", money, "orderid", orderid, "seqid", seqid, };
				String sign = Common.getNetString(App.getInstance(), connectURL, stringes);
				Logger.d("sign " + sign);
				payWX(sign, msgApi);
			}
		}.start();
	}
	private void payWX(String sign, IWXAPI msgApi) {
		// Payment goes ahead only when the reply's "success" field is the string "true". Otherwise
		// nothing is sent and no error is reported.
		String success = JsonHelper.getString(sign, "success");
		if (success == "true" || success.equals("true")) {
			String tag = JsonHelper.getString(sign, "tag");
			// The XML is parsed first, so sign, partnerId, prepayId and timeStamp are already in
			// request before the remaining fields are added.
			decodeXml(tag);
			WXPayBean wXPayBean = JsonHelper.getData(sign, WXPayBean.class, "item");
			request.appId = wXPayBean.getAppid();
			// A constant package value that is not taken from the server reply.
			request.packageValue = "Sign=WXPay";
			request.nonceStr = wXPayBean.getNonce_str();
			msgApi.sendReq(request);
		}
	}

	public void decodeXml(String content) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int eventType = parser.getEventType();
			// Walks the pull events to the end of the document. For each start tag of interest,
			// nextText reads the element's text and moves past its end tag.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					// A "name" element is only printed, not stored. This match is case-sensitive,
					// while the other tag checks ignore case.
					if ("name".equals(nodeName)) {
						String id = parser.nextText();
						System.out.println(nodeName + " : " + id);

					} else if ("sign".equalsIgnoreCase(nodeName)) {
						String value = parser.nextText();
						request.sign = value;
					} else if ("partnerId".equalsIgnoreCase(nodeName)) {
						String value = parser.nextText();
						request.partnerId = value;
					} else if ("prepayId".equalsIgnoreCase(nodeName)) {
						String value = parser.nextText();
						request.prepayId = value;
					} else if ("timeStamp".equalsIgnoreCase(nodeName)) {
						String value = parser.nextText();
						request.timeStamp = value;
					} else if ("sign".equalsIgnoreCase(nodeName)) {
						String value = parser.nextText();
						request.sign = value;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Parse errors are logged and swallowed, so any fields set before the error stay in
			// request and payWX still sends it.
			LogUtil.e("orion", e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getOutTradeNo() {
		// Produces a 12-digit timestamp, to which a two-digit random number is appended. For
		// example, member id 42 and a draw of 47 give "A42", then the timestamp, then "57".
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		Date date = new Date();
		String key = format.format(date);
		Random r = new Random();
		// nextInt(90) returns 0 to 89, so adding 10 always gives exactly two digits, 10 to 99.
		key = key + (r.nextInt(90) + 10);
		traceID = "A"+App.getInstance().getUserInfo().getMemberID()+key;
		Logger.d("traceid = "+traceID);
		return traceID;
	}
}
