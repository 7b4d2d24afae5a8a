/*
 * Runs one payment on a background thread: it builds an order ID, asks the service for a signed
 * order string, passes that string to the AliPay SDK and reports the outcome. Result text reaches
 * the user as toasts through mHandler. The outcome goes to the optional PayCallback; without one,
 * a success credits the user's score and finishes the activity with RESULT_OK. pay must run before
 * the handler does any work, because it stores the Activity that the handler reads, and traceID is
 * written on the worker thread just before the server request reads it.
 */
package com.ralvatix.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.ralvatix.chat.App;
import com.ralvatix.common.Common;
import com.ralvatix.custom.MyToast;
import com.ralvatix.data.UserInfo;
import com.ralvatix.util.StringUtils;
import com.yixia.camera.demo.log.Logger;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay {

	private static final int RQF_LOGIN = 2;
	private static final int RQF_PAY = 1;
	private PayCallback callback;
	private Activity context;

	/**
	 * A what of 1 or 2 is parsed as a Result and its text is toasted; any other what, such as the
	 * -1 sent by pay, shows msg.obj directly as a string. Nothing is shown once the activity is
	 * finishing.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Pay.this.context.isFinishing())
				switch (msg.what) {
				case RQF_PAY:
				case RQF_LOGIN: {
					Result result = new Result((String) msg.obj);

					Toast.makeText(Pay.this.context, result.getResult(),
							Toast.LENGTH_SHORT).show();
				}
					break;
				default:
					Toast.makeText(Pay.this.context, (String) msg.obj,
							Toast.LENGTH_SHORT).show();
					break;

				}
		};
	};

	/**
	 * spend is sent to the server as the money amount; score is added to the user's VScore only on
	 * success when no callback is set.
	 */
	public void pay(final Activity context, final float spend, final int score) {
		this.context = context;
		try {
			Log.i("ExternalPartner", "onItemClick");

			Thread thread = new Thread() {
				public void run() {
					// Called for its side effect of setting traceID, which is sent below as
					// orderid.
					getOutTradeNo();
					App app = App.getInstance();
					UserInfo info = app.getUserInfo();
					String spendString = String.valueOf(spend);
					String sign = Common.getNetString(App.getInstance(),
							"http://service.example/finance.aspx", new String[] {
									"action", "coinpay", "type", "1", "money",
									spendString, "orderid", traceID, "seqid",
									StringUtils.getUUID() });
					Logger.d("sign " + sign);
					JSONObject json = null;
					boolean success = false;
					try {
						// If the response is not JSON or lacks success, success stays false and
						// the failure branch runs, where json may still be null.
						json = new JSONObject(sign);
						success = json.getBoolean("success");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if (success) {
						String signString = null;
						String msg = null;
						try {
							signString = json.getString("tag");
							msg = json.getString("item");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						signString = URLEncoder.encode(signString);

						// For item a=1 and sign xyz this gives a=1&sign="xyz"&sign_type="RSA".
						String orderInfo = msg + "&" + "sign=\"" + signString
								+ "\"&" + getSignType();
						AliPay alipay = new AliPay(context, mHandler);
						String result = alipay.pay(orderInfo);
						Logger.d("result = " + result);
						Result resultObj = new Result(result);
						String resultStatus = resultObj.getResultStatus();
						// what 为 -1 时直接显示结果文字
						Message rmsg = new Message();
						// -1 falls to the handler's default branch, so the status text is toasted
						// as it is.
						rmsg.what = -1;
						rmsg.obj = resultObj.getResult(resultStatus);
						mHandler.sendMessage(rmsg);
						// 判断resultStatus 为“9000”则代表支付成功
						if ("9000".equals(resultStatus)) {
							if (callback != null) {
								callback.payOver(true, null);
							} else {
								// Without a callback, a success is applied locally: the score is
								// credited and the calling activity closes with RESULT_OK.
								info.setVScore(info.getVScore() + score);
								context.setResult(Activity.RESULT_OK);
								context.finish();
							}
						} else {
							if (callback != null) {
								callback.payOver(false, resultObj.memo);
							}
						}
					} else {
						String msg = null;
						if (json != null) {
							try {
								msg = json.getString("msg");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (callback != null) {
							callback.payOver(false, msg);
						} else if (msg != null && msg.length() > 0) {
							final String fmsg = msg;
							// The toast is posted to mHandler so that it runs on the handler's
							// thread and not on this worker.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									MyToast.showToast(context, fmsg,
											Toast.LENGTH_LONG);

								}
							});
						}
					}
				};
			};
			thread.start();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "加密出错！", Toast.LENGTH_SHORT).show();
		}
	}

	public PayCallback getCallback() {
		return callback;
	}

	public void setCallback(PayCallback callback) {
		this.callback = callback;
	}

	/**
	 * Order ID shared between getOutTradeNo and the payment thread.
	 */
	private String traceID;

	/**
	 * 获取要支付的商品的订单号
	 */
	private String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		// Appends two random digits from 10 to 99 to the 12-digit timestamp, so member 42 gets
		// "A42" followed by 14 digits.
		key = key + (r.nextInt(90) + 10);
		traceID = "A" + App.getInstance().getUserInfo().getMemberID() + key;
		Logger.d("traceid = " + traceID);
		return traceID;
	}

	/**
	 * sign_type="RSA"
	 */
	private String getSignType() {
		return "sign_type=\"RSA\"";
	}

	
	/**
	 * sus is true only for status 9000; msg holds the SDK memo or the server's msg and may be
	 * null.
	 */
	public interface PayCallback{
		public void payOver(boolean sus, String msg);
	}
	
}
