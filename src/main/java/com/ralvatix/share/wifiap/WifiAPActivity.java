/*
 * Runs a screen that shares an install package from the device over its own Wi-Fi hotspot.
 * setWifiAp looks for the package in the app's webroot cache and, when asked, searches external
 * storage and renames a match into that path. It then switches the hotspot on through the hidden
 * WifiManager method and starts HttpServer on one thread and an address poller on another. The
 * findWebroot flag links onCreate, onResume and setWifiAp so that the search only runs when the
 * user comes back after a failed lookup. onDestroy stops the server and the hotspot and reports
 * the time spent on the screen in buckets.
 */
package com.ralvatix.share.wifiap;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.MyToast;
import com.ralvatix.hx.chat.BaseActivity;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WifiAPActivity extends BaseActivity {

	private WifiManager wifiManager;
	/**
	 * Wi-Fi state read just before setWifiApEnabled(true) turns Wi-Fi off, so onDestroy can turn
	 * it back on.
	 */
	private boolean wifiOpen;
	// 那时的手机WiFi状态

	final String INT_ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";
	private static final  String INT_EAP					="eap";
	private static final  String INT_CLIENT_CERT				="client_cert";
	private static final  String INT_PRIVATE_KEY				="key_id";
	private static final  String INT_PHASE2					="phase2";
	private static final  String INT_ANONYMOUS_IDENTITY		="anonymous_identity";
	private static final  String INT_CA_CERT				 	="ca_cert";
	
    private static final  String INT_IDENTITY 				="identity";
    private static final  String INT_PASSWORD 				="password";
	//EAP authentication method  EAP认证方式
	final String ENTERPRISE_EAP="TLS";
	//Client Certificate  客户端证书
	final String ENTERPRISE_CLIENT_CERT="www.jd.com";
	//Private Key  私钥
	final String ENTERPRISE_PRIV_KEY="www.taobao.com";
	//Phase 2 Authentication  第二阶段鉴定
	final String ENTERPRISE_PHASE2="";
	//Anonymous ID  匿名ID
	final String ENTERPRISE_ANON_IDENT="ABC"; 
	//Certificate Authority 证书颁发机构       
	final String ENTERPRISE_CA_CERT="";
	
	private HttpServer httpServer;
	// 1: 未找到安装文件；2: 返回页面后重新查找
	private int findWebroot;
	/**
	 * Start time in milliseconds, read by onDestroy to work out how long the screen was open.
	 */
	private long stayTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.share_by_ap);
			View.OnClickListener clickListener = new ClickListener();
			findViewById(R.id.top_back).setOnClickListener(clickListener);
			((TextView)findViewById(R.id.top_title)).setText("免流量推荐");
			wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			stayTime =System.currentTimeMillis();
			setWifiAp();
			App.getInstance().saveUIString("82,1");
	}
	
	@Override
	protected void onResume() {
		// Trace: onCreate misses the package and sets 1, and this first resume turns it into 2.
		// When the user returns, the check below runs the storage search, which resets the flag to
		// 0, or to 1 on another miss, and the next check moves it to 2 again.
		super.onResume();
		if(findWebroot ==2){
			setWifiAp();
		}
		if(findWebroot ==1){
			findWebroot =2;
		}
	}
	
	private void setWifiAp() {
		// The package file is named from the member ID. Sharing starts only if this file exists
		// once any search has finished.
		File webRoot = Common.getCacheDir(App.getInstance(),"webroot");
		
		File apkFile =new File(webRoot, "xijiao_"+App.getInstance().getUserInfo().getMemberID()+".apk");
		Logger.d("wifi ap webroot = "+findWebroot);
		
		final String SDCardRoot = Environment.getExternalStorageDirectory().getPath()+"/";
		
		// The search runs only in state 2 and clears the flag first, so a failed search isn't
		// repeated until a later resume arms it again.
		if(findWebroot ==2){
			findWebroot =0;
			if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) { 
				
				File f = new File(SDCardRoot+"Download/");
				if(f.exists()){
					File[] files = f.listFiles();
					if(files!=null){
						for (File file : files) {
							String fileName = file.getName().toLowerCase();
							// Each matching file is renamed onto the same target path, and the
							// later locations are only searched while that target is still
							// missing.
							if(file.isFile() && fileName.startsWith("baodianxijiao")){
								 file.renameTo(apkFile);
							}
						}
					}
				}
				if(!apkFile.exists()){
					File searchDir = new File(SDCardRoot+"baidu/AppSearch/downloads/");
					if(searchDir.exists()){
						File[] files = searchDir.listFiles();
						if(files!=null){
							for (File file : files) {
								String fileName = file.getName().toLowerCase();
								if(file.isFile() && (fileName.contains("xijiao")||fileName.contains("guozuyin")||fileName.contains("com.ralvatix.chat.hx"))){
									file.renameTo(apkFile);
								}
							}
						}
					}
					if(!apkFile.exists()){
						Logger.d("begin find all dir ...");
						File apk = null;
						// A whole-storage scan can exhaust memory. The error is caught so apk
						// stays null and the code falls through to the not-found toast.
						try {
							apk = Common.findAllDirByName(Environment.getExternalStorageDirectory(),new String[]{"xijiao","com.ralvatix.chat.hx","guozuyin"},"apk",0);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
						Logger.d("start find apk ="+apk);
						if(apk!=null){
							apk.renameTo(apkFile);
						}
					}
				}
			}
		}
		
		if(!apkFile.exists()){
			MyToast.showToast(this, "抱歉！未找到‘过足瘾’安装文件，共享不能用!", 1);
			findWebroot =1;
		}else{
			// The server and hotspot are started at most once per activity instance, even when
			// onResume calls this again.
			if(httpServer==null){
				httpServer = new HttpServer();
				// This must be read before setWifiApEnabled, which disables Wi-Fi while enabling
				// the hotspot.
				wifiOpen = wifiManager.isWifiEnabled();
				boolean succ = this.setWifiApEnabled(true);
				if(succ){
					// await runs on its own thread rather than the UI thread.
					new Thread(){
						@Override
						public void run() {
							httpServer.await();
						}
					}.start();
					new Thread(){
						@Override
						public void run() {
							// Polls once a second for twenty seconds, because the hotspot
							// interface may not have its address right away.
							for (int i = 0; i < 20; i++) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e2) {
									e2.printStackTrace();
								}
								Process process = null;
								try {
									process = Runtime.getRuntime().exec("ip addr");
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								if(process!=null){
									LineNumberReader lr = new LineNumberReader(new InputStreamReader(process.getInputStream()));
									try {
										String line;
										while((line = lr.readLine())!=null){
											int index = line.indexOf("inet ");
											if(index>=0){
												final String ip = (line.substring(index+5,line.indexOf('/')));
												if(!ip.equals("127.0.0.1")&&!ip.equals("0.0.0.0")){
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// The poller can outlive the activity, so the view
															// is only touched while it isn't finishing.
															if(!isFinishing()){
																TextView ipt = (TextView)findViewById(R.id.share_ap_ip);
																ipt.setText(ip+":8088");
															}
														}
												});
											}
											}
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									process.destroy();
								}
							}
						}
					}.start();
				}
			}
		}
	}

	/**
	 * Reads the int low byte first and adds a dot after each byte. For example, 0x012BA8C0 gives
	 * "192.168.43.1.", including the trailing dot.
	 */
	private static String int2Ip(int i) {
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < 4; j++) {
			sb.append(i & 0xff);
			i >>= 8;
			sb.append(".");
		}
		return sb.toString();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(httpServer!=null){
			// Wi-Fi is only turned back on if it was on before the hotspot started.
			if (wifiOpen) {
				wifiManager.setWifiEnabled(wifiOpen);
			}
			httpServer.close();
			setWifiApEnabled(false);
		}
		// Whole minutes, truncated, so 10 min 59 s counts as 10. Up to 10 minutes is kept as is,
		// 11–20 becomes 20, 21–30 becomes 30, 31–40 becomes 40 and anything longer becomes 1000.
		// For example, 25 minutes is reported as 30.
		int stayT = (int)((System.currentTimeMillis()-stayTime)/1000/60);
		if(stayT>10){
			if (stayT <= 20) {
				stayT = 20;
			} else if (stayT <= 30) {
				stayT = 30;
			} else if (stayT <= 40) {
				stayT = 40;
			} else {
				stayT = 1000;
			}
		}
		App.getInstance().saveUIString("1000,"+stayT);
	}

	public boolean setWifiApEnabled( boolean enabled) {

		// Enabling switches client Wi-Fi off first. Disabling leaves it alone, because onDestroy
		// restores it separately.
		if (enabled) {
			wifiManager.setWifiEnabled(false);
		}
		WifiConfiguration config;
		// If the configuration can't even be built, the method gives up with false before any
		// reflection.
		try {
			config = new WifiConfiguration();
			config.allowedAuthAlgorithms.clear();
			config.allowedGroupCiphers.clear();
			config.allowedKeyManagement.clear();
			config.allowedPairwiseCiphers.clear();
			config.allowedProtocols.clear();
			config.SSID = "GuoZuYin_wifi";
			config.allowedAuthAlgorithms.set(2);
			config.allowedKeyManagement.set(2);
		} catch (Exception e) {
			return false;
		}
		try {
			/** 
			 * EnterpriseField类是WifiConfiguration类里的隐藏内部类，
			 * 不能直接使用，只能通过反射按类名查找
			 */
			Class[] wcClasses = WifiConfiguration.class.getClasses();
			Class wcEnterpriseField = null;
			for (Class wcClass : wcClasses) {
				if (wcClass.getName().equals(INT_ENTERPRISEFIELD_NAME)) {
					wcEnterpriseField = wcClass;
					break;
				}
			}
	
			boolean noEnterpriseFieldType = false;
			if (wcEnterpriseField == null) {
				noEnterpriseFieldType = true;
			}
	
	
			Field wcefAnonymousId = null, wcefCaCert= null, wcefClientCert = null, wcefEap= null;
			Field wcefIdentity = null, wcefPassword= null, wcefPhase2= null, wcefPrivateKey= null;
			// Collects the public WifiConfiguration fields whose names match the constants. Any
			// that are absent stay null.
			Field[] wcefFields = WifiConfiguration.class.getFields();
			// Dispatching Field vars
			for (Field wcefField : wcefFields) {
				if (wcefField.getName().equals(INT_ANONYMOUS_IDENTITY)) {
					wcefAnonymousId = wcefField;
				} else if (wcefField.getName().equals(INT_CA_CERT)) {
					wcefCaCert = wcefField;
				} else if (wcefField.getName().equals(INT_CLIENT_CERT)) {
					wcefClientCert = wcefField;
				} else if (wcefField.getName().equals(INT_EAP)) {
					wcefEap = wcefField;
				} else if (wcefField.getName().equals(INT_IDENTITY)) {
					wcefIdentity = wcefField;
				} else if (wcefField.getName().equals(INT_PASSWORD)) {
					wcefPassword = wcefField;
				} else if (wcefField.getName().equals(INT_PHASE2)) {
					wcefPhase2 = wcefField;
				} else if (wcefField.getName().equals(INT_PRIVATE_KEY)) {
					wcefPrivateKey = wcefField;
				}
			}
			Method wcefSetValue = null;
			Method[] wcEnumMethods;
			if (noEnterpriseFieldType == false) {
				wcEnumMethods = wcEnterpriseField.getMethods();
				for (Method wcefMethod : wcEnumMethods) {
					if (wcefMethod.getName().trim().equals("setValue")) {
						wcefSetValue = wcefMethod;
					}
				}
			}
	
			// Each value goes through setValue on the field's holder object when the nested type
			// exists, or is set directly otherwise. Any exception in this block is printed and
			// skipped, and the final call still runs.
			if (noEnterpriseFieldType == false)
				wcefSetValue.invoke(wcefEap.get(config), ENTERPRISE_EAP);
			else
				wcefEap.set(config, ENTERPRISE_EAP);		
	
			if (noEnterpriseFieldType == false)
				wcefSetValue.invoke(wcefPhase2.get(config), ENTERPRISE_PHASE2);
			else
				wcefPhase2.set(config, ENTERPRISE_PHASE2);		
	
			if (noEnterpriseFieldType == false)
				wcefSetValue.invoke(wcefAnonymousId.get(config), ENTERPRISE_ANON_IDENT);
			else
				wcefAnonymousId.set(config, ENTERPRISE_ANON_IDENT);		   
	
			if (noEnterpriseFieldType == false)
				wcefSetValue.invoke(wcefCaCert.get(config), ENTERPRISE_CA_CERT);
			else
				wcefCaCert.set(config, ENTERPRISE_CA_CERT);		  
	
			if (noEnterpriseFieldType == false)
				wcefSetValue.invoke(wcefPrivateKey.get(config), ENTERPRISE_PRIV_KEY);
			else
				wcefPrivateKey.set(config, ENTERPRISE_PRIV_KEY);		 
	
			String phone = "ap_user";
			String passString = "EAP_PASSWORD_PLACEHOLDER";
	
			if (noEnterpriseFieldType == false)
				wcefSetValue.invoke(wcefIdentity.get(config), phone);
			else
				wcefIdentity.set(config, phone);		 
	
			if (noEnterpriseFieldType == false)
				wcefSetValue.invoke(wcefPassword.get(config), passString);
			else
				wcefPassword.set(config, passString);		 
	
			if (noEnterpriseFieldType == false)
				wcefSetValue.invoke(wcefClientCert.get(config), ENTERPRISE_CLIENT_CERT);
			else
				wcefClientCert.set(config, ENTERPRISE_CLIENT_CERT);
	
			// Failures in this nested block are printed and don't abort the enterprise settings
			// above.
			try {
				Field wcAdhoc = WifiConfiguration.class.getField("SSID");
				Field wcAdhocFreq = WifiConfiguration.class.getField("frequency");
	
				wcAdhoc.setBoolean(config, false);
				int freq = 2462;
	
				wcAdhocFreq.setInt(config, freq);
			} catch (Exception e1) {
				e1.printStackTrace();
			}		 
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// The hotspot call is made through reflection on the manager's runtime class. Its Boolean
		// result is returned, and any lookup or invoke failure returns false.
		try {
			config.preSharedKey = "10101010";
			Method wifiConManagerMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
			boolean result = (Boolean)wifiConManagerMethod.invoke(wifiManager, config, enabled);
	
			return result;
	
		} catch (Exception e) {
			return false;
		} 
	}
	  /**
	   * Handles the back button only by finishing the activity. Clicks on any other view are
	   * ignored.
	   */
	  final class ClickListener implements View.OnClickListener {

	      @Override 
		public void onClick(View v) { 
			switch (v.getId()) { 
			case  R.id.top_back:
				finish();
				break;
			default:
				break;
			}
		}
	  }

}
