/*
 * Logs a user in by phone number with a six-digit code that the app generates itself and asks the
 * server to send. The get-code button checks for an 11-character number, locks itself for a
 * 60-second countdown, and sends the code with the number. The confirm button compares the typed
 * code with the stored one and then asks the server for a guid. A returned guid is stored, the
 * screen finishes with RESULT_OK and device identifiers are uploaded; otherwise the server's msg
 * is toasted.
 */
package com.ralvatix.chat;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.yixia.camera.demo.log.Logger;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Set on each code request and reused by the confirm step, so the guid is fetched for the
	 * number the last code went to, not whatever the field holds at confirm time.
	 */
	private String phoneNumber;
	/**
	 * Null until a code is requested, so confirming before any request always fails the check at
	 * auth_sure.
	 */
	private String authCode; 
	/**
	 * Prevents overlapping countdowns; cleared on tap and set again only when the countdown ends.
	 */
	private boolean canGetAuthCode = true;
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.auth_account);
		findViewById(R.id.auth_why).setVisibility(View.GONE);
		TextView topTitle = (TextView)findViewById(R.id.top_title);
		topTitle.setText("用户登录");
		ClickListener l = new ClickListener();
		findViewById(R.id.top_back).setOnClickListener(l);
		findViewById(R.id.auth_sure).setOnClickListener(l);
		findViewById(R.id.get_auth_code).setOnClickListener(l);
		
		SystemBarTintManager mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setNavigationBarTintEnabled(true);
		 
		mTintManager.setTintColor(getResources().getColor(R.color.status_bar_color));
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		App.getInstance().saveUIString("04,0,");
	}

	final class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(final View v) {
			switch(v.getId()){
			case R.id.top_back:
				finish();
				App.getInstance().saveUIString("04,1,");
				break;
			case R.id.get_auth_code:
				App.getInstance().saveUIString("04,3,");
				phoneNumber = ((TextView)findViewById(R.id.auth_phone)).getText().toString().trim();
				//清除當前焦點
				View focused = getCurrentFocus();
				if(focused != null){
					focused.clearFocus();
				}
				//讓驗證碼輸入框獲得焦點
				findViewById(R.id.auth_verify_code).requestFocus();
				// Length is the only format check; any 11 characters pass.
				if(phoneNumber.length() == 11){
					if(canGetAuthCode){
						canGetAuthCode = false;
						final Button authButton = (Button)v;
						authButton.setClickable(false);
						new AsyncTask<Void, Integer, Void>(){

							@Override
							protected Void doInBackground(Void... params) {
								// Publishes 60, 59, ... 1 one second apart, so the button first
								// reads "60秒后可再获取" and is re-enabled after about a minute.
								int count = 60;
								while(count > 0){
									publishProgress(count);
									count--;
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								return null;
							}
							@Override
							protected void onPostExecute(Void result) {
								canGetAuthCode = true;
								authButton.setClickable(true);
								authButton.setText("获取验证码");
							}
							@Override
							protected void onProgressUpdate(Integer... values) {
								authButton.setText(values[0]  + "秒后可再获取");
							}

						// the minute's countdown runs beside the app's other background tasks, not before them
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						// Each of the six digits is drawn independently from 0 to 9, so leading
						// zeros are kept, for example "048213"; the same value goes to the server
						// and stays in authCode for the local comparison.
						SecureRandom r = new SecureRandom();
						StringBuffer sb = new StringBuffer();
						for(int i = 0; i< 6; i++){
							sb.append(r.nextInt(10));
						}
						authCode = sb.toString();
						App app = App.getInstance();
						// Queued through addNetPoll rather than fetched here; nothing in this
						// screen reads its reply.
						app.addNetPoll("http://api.example/member.aspx", new String[]{
								"action","sendyzm",
								"mobile",phoneNumber,
								"verifycode",authCode
						}, false);
					}
				}else{
					Toast.makeText(v.getContext(), "请输入正确的手机号码！ ", Toast.LENGTH_LONG).show();
				}
				
				break;
			case R.id.auth_sure:
				App.getInstance().saveUIString("04,5,");
				//校验验证码后获取guid
				final Context context = v.getContext();
				String input = ((TextView)findViewById(R.id.auth_verify_code)).getText().toString();
				// A plain string equality against the last generated code; the input is not
				// trimmed.
				if(authCode != null && authCode.equals(input)){
					// Network calls run on a plain thread, and Toasts are posted back through
					// runOnUiThread.
					new Thread(){
						public void run() {
							String guidString = Common.getNetString(getApplication(), "http://api.example/member.aspx", 
									new String[]{
									"action","getguid",
									"tel",phoneNumber
							});
							
							Logger.d("guid = " + guidString);
							JSONObject json = null;
							try {
								json = new JSONObject(guidString);
							} catch (JSONException e1) {}
							String guid = null;
							//处理登陆 , 存入guid
							if(json != null){
								try {
									guid = json.getString("guid");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
							// finish is called before the identity upload, so the upload runs
							// after the screen closes; it sends CPU info, MAC and the telephony
							// device id with the guid just stored.
							if(guid != null){
								Common.setGuid(context, guid);
								setResult(RESULT_OK);
								finish();
								StartActivity.MacUtil util = new StartActivity.MacUtil();
								TelephonyManager tm = (TelephonyManager) LoginActivity.this.getSystemService(Activity.TELEPHONY_SERVICE); 
								String macInfo = Common.getNetString(App.getInstance(), "http://api.example/member.aspx", new String[]{"action" ,
										"updateidentity" ,
										"cpuid" , util.getCpuInfo(),
										"netid",util.getMac(),
										"udid" , tm.getDeviceId(),
										"guid" , Common.getGuid(App.getInstance())
								});
								Logger.d("upload mac info .." + macInfo);
							}else{
								if(json != null){
									final JSONObject object = json;
									runOnUiThread(new Runnable() {
										public void run() {
											String msg = null;
											try {
												msg = object.getString("msg");
											} catch (JSONException e) {
												e.printStackTrace();
											}
											Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
										}
									});
									
								}
							}
						};
					}.start();
				}else{
					Toast.makeText(v.getContext(), "请输入正确的验证码！ ", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
		
	}
}
