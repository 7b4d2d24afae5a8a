/*
 * Checks a group-buy coupon code and then redeems it. Tapping confirm sends the trimmed code with
 * action verify on an AsyncTask. A valid coupon opens a dialog with its price, name and validity
 * dates; otherwise a dialog shows the server message. Confirming that dialog calls userCoupong,
 * which sends action use on a plain thread and toasts the result on the UI thread. One
 * ProgressDialog is shared by both requests.
 */
package com.ralvatix.buzhang;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.TopBackActivity;
import com.yixia.camera.demo.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyNumberActivity extends TopBackActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buzhang_verify);
		initTop("团购劵验证");
		findViewById(R.id.input_award_code_sure).setOnClickListener(clickListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Created once on first use and reused: shown during verify, shown again when the user
	 * confirms, and dismissed when the use request finishes.
	 */
	private ProgressDialog dialog;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.input_award_code_sure:
				final TextView codeView = (TextView)findViewById(R.id.input_award_code);
				final String codeString = codeView.getText().toString().trim();
				// An empty or whitespace-only code sends no request.
				if(codeString.length()>0){
					if (dialog == null) {
						dialog = new ProgressDialog(v.getContext());
						dialog.setMessage("验证中...");
					}
					dialog.show();
					new AsyncTask<Void, Void, CouponData>(){

						@Override
						protected CouponData doInBackground(Void... params) {
							String code = Common.getNetString(App.getInstance(),
									"http://service.example/minister.aspx", 
									new String[]{"action","verify","pass",codeString});
							Logger.d("code .."+code);
							// The result has three cases: null when parsing fails and nothing is
							// shown, id -1 with name holding the server message, or a coupon with
							// id of zero or more.
							CouponData ctd = null;
							try {
								JSONObject json = new JSONObject(code);
								ctd = new CouponData();
								if (json.getBoolean("success")) {
									json = json.getJSONObject("coupon");
									ctd.id = json.getInt("coupon_id");
									ctd.name = json.getString("coupon_name");
									ctd.price = (float) json.getDouble("price_sale");
									// Both times are later passed to DateFormat.format as
									// millisecond values.
									ctd.createTime = Common.getNetTime(json.getString("create_time"));
									ctd.limitTime = Common.getNetTime(json.getString("limit_time"));
								} else {
									ctd.id = -1;
									ctd.name = json.getString("msg");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Reset so that a record left half filled by a failed parse is
								// never shown.
								ctd = null;
							}
							return ctd;
						}
						
						protected void onPostExecute(CouponData result) {
							dialog.dismiss();
							if(result != null) {
								// A coupon_id of 0 still counts as valid, because only the -1 set
								// for failures is rejected.
								if (result.id >= 0) {
									final String code = codeString;
									final Dialog goodDialog = new Dialog(VerifyNumberActivity.this, R.style.Dialog);
									goodDialog.setContentView(R.layout.dialog_verify_tuan);
									goodDialog.show();
									goodDialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											goodDialog.dismiss();
											// Shows the progress dialog again while the coupon is
											// being used; userCoupong dismisses it.
											if (dialog != null) {
												dialog.show();
											}
											userCoupong(code);
										}
									});
									goodDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											goodDialog.dismiss();
										}
									});
									TextView message = (TextView)goodDialog.findViewById(R.id.dialog_verify_price);
									message.setText("结算价格"+result.price+"元");
	
									TextView name = (TextView)goodDialog.findViewById(R.id.dialog_verify_name);
									name.setText(result.name);
	
									TextView time = (TextView)goodDialog.findViewById(R.id.dialog_verify_time);
									String s = "yyyy-MM-dd";
									// Both ends of the validity period are shown as yyyy-MM-dd.
									time.setText("有效日期:"+DateFormat.format(s, result.createTime)
											+" 到 "+DateFormat.format(s, result.limitTime));
								} else {
									final Dialog nodeDialog = new Dialog(VerifyNumberActivity.this, R.style.Dialog);
									nodeDialog.setContentView(R.layout.dialog_surel);
									nodeDialog.show();
									nodeDialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											nodeDialog.dismiss();
										}
									});
									TextView message = (TextView)nodeDialog.findViewById(R.id.dialog_message);
									message.setText(result.name);
								}
							}
						}
					}.execute();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs the network call off the UI thread and moves all dialog and toast work back with
	 * runOnUiThread. If the reply cannot be parsed, success stays false and the message stays
	 * null.
	 */
	private void userCoupong(final String code){
		new Thread(){
			@Override
			public void run() {
				String use = Common.getNetString(App.getInstance(),
						"http://service.example/minister.aspx", 
						new String[]{"action","use","pass",code});
				Logger.d("user code="+code+"   " + use);

				boolean success = false;
				String msg = null;
				try {
					JSONObject jo = new JSONObject(use);
					success = jo.getBoolean("success");
					if (!success) {
						msg = jo.getString("msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final boolean sus = success;
				final String message = msg;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// isShowing guards against dismissing a dialog that is already closed.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						if (sus) {
							Toast.makeText(getApplicationContext(), "团购劵抵现成功。", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Result of a verify request; id -1 marks a failure, and name then holds the server's message.
	 */
	class CouponData{
		long createTime;
		long limitTime;
		String name;
		float price;
		int id;
	}
}
