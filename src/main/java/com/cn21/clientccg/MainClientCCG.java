/*
 * Registers the device with a remote API to get proxy server details and an authentication key,
 * then helps callers send HTTP traffic through that proxy. initCCG must run first: it keeps the
 * context weakly, builds the SdkApiClient, applies the environment and mode, and starts
 * ClientCCGService with action 7. Later requests go to that service as Bundles holding an integer
 * action, and doSomething runs the network call for such an action against the stored mobile and
 * token. Results reach the listener through sendMessage and the Handler. The static setProxy* and
 * getProxyConnection helpers use the static authHeader chosen by the most recent successful
 * registration.
 */
package com.cn21.clientccg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cn21.clientccg.action.SdkApiClient;
import com.cn21.clientccg.beans.AgentInfoBean;
import com.cn21.clientccg.beans.BaseBean;
import com.cn21.clientccg.beans.NotificationBean;
import com.cn21.clientccg.beans.OrderInfoBean;
import com.cn21.clientccg.service.ClientCCGService;
import com.cn21.clientccg.util.AppHelper;
import com.cn21.clientccg.util.CryptoUtils;
import com.cn21.clientccg.util.WebViewProxy;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainClientCCG {
	/**
	 * When clientId equals this value, initCCG uses a fixed appSign instead of reading the app's
	 * signature.
	 */
	private final String defaultAppId = "test";
	
	/**
	 * 单例模式,静态内部类引用
	 */
	private static class SingletonHolder {
		/**
		 * The JVM initializes the holder class once, on the first getInstance call, so only one
		 * instance is ever built.
		 */
		static final MainClientCCG instance = new MainClientCCG();
	}
	
	
	//外调接口对象
	public interface OnICGMonitorListener{
		public void onAgentInfoReceive(AgentInfoBean bean);
		public void onAgentInfoCancel();
		public void onNotificationReceive(NotificationBean bean);
	}
	
	/**
	 * Held weakly so the SDK does not keep the caller's context alive. The query methods report
	 * -99999 when this is null or has been cleared.
	 */
	private WeakReference<Context> contextRef = null;
	
	/**
	 * Private so getInstance is the only way to reach the object.
	 */
	private MainClientCCG() {
	}
	
	public static MainClientCCG getInstance() {
		return SingletonHolder.instance;
	}

	/** sdk版本号 */
	private final String sdkVersion = "1.6";
	
	
	/** 合作伙伴请求key */
	private String clientId = null;
	/** 合作伙伴提供的secret */
	private String appSecret = null;
	/** 操作的手机号*/
	private String mobile = null;
	/** token*/
	private String token = null;
	/** 用于放入请求参数的提供合作伙伴身份验证的签名,由sdk内部生成 */
	private String appSign = null;
	/** 应用包名 */
	private String deviceInfo = null;	
	/**协议httphelper发送类*/
	private SdkApiClient apiClient = null;
	
	/**
	 * Created in initCCG with Handler's no-argument constructor, so it binds to the Looper of the
	 * thread that calls initCCG. closeCCG nulls it, and sendMessage then drops messages.
	 */
	private MainHandler handler = null;
	/**
	 * 初始化方法
	 * @param context 上下文环境，应使用用户上下文环境
	 * @param id 合作伙伴key，必须提供
	 * @param secret 合作伙伴secret，必须提供
	 */
	public void initCCG(Context context, String id, String secret){
		//使用用户上下文
		this.initCCG(context, id, secret, WorkEnvironment.PRODUCTION, WorkMode.NORMAL);
	}
	
	/**
	 * 初始化方法
	 * @param context 上下文环境，应使用用户上下文环境
	 * @param id 合作伙伴key，必须提供
	 * @param secret 合作伙伴secret，必须提供
	 * @param environment 环境设定，测试环境(Testing)或产品环境(Production)
	 * @param workMode 工作模式,仅WIFI下工作或不受限制
	 */
	public void initCCG(Context context, String id, String secret,
			WorkEnvironment environment, WorkMode workMode) {
		
		// Stored first because sendToService at the end of this method reads the context back
		// through this reference.
		contextRef = new WeakReference<Context>(context);
		
		clientId = id;
		appSecret = secret;
		// Built before applyEnvironmentAndMode runs, because setEnvironment does nothing while
		// apiClient is null.
		apiClient = new SdkApiClient(id, appSecret);
		
		
		// A clientId of "test" gets the fixed default signature. Any other id uses the signature
		// that AppHelper reads from the context.
		if(defaultAppId.equals(clientId)){
			appSign = "YOUR_TEST_APP_SIGN";//默认appSign
		}else{
			appSign = AppHelper.getAppSignature(context);
		}
		deviceInfo = AppHelper.getPackageName(context);
		
		
		// Each initCCG call replaces the handler, so results go to the Looper of the latest
		// caller.
		handler = new MainHandler(this);
		
		applyEnvironmentAndMode(environment, workMode);
		
		
		//启动服务
		Bundle serviceData = new Bundle();
		// Action 7 with the package name is the first request sent to the service. startService
		// creates the service if it is not already running.
		serviceData.putInt("action", 7);
		//记录包名
		serviceData.putString("data", deviceInfo);
		sendToService(serviceData);
	}
	/**
	 * 应用环境设定和工作模式设定
	 * @param environment
	 * @param workMode
	 */
	private void applyEnvironmentAndMode(WorkEnvironment environment, WorkMode workMode)
	{
		//设置工作环境
		if((environment != null) && (environment != WorkEnvironment.PRODUCTION))
		{
			// Only a non-null, non-production environment keeps the requested mode. For example,
			// TESTING with WIFI stays WIFI, while PRODUCTION with WIFI is forced to NORMAL.
			this.setEnvironment(environment);
			this.setMode(workMode);
		}else{//默认生产环境
			// A null environment also lands here; setEnvironment treats null as production.
			this.setEnvironment(environment);
			this.setMode(WorkMode.NORMAL);
		}
		
	}
	
	
	/**
	 * 初始化回调监听
	 * @param listener
	 */
	private OnICGMonitorListener listener = null;
	/**
	 * Replaces any earlier listener. handleMessage ignores every message while this is null.
	 */
	public void setOnICGMonitorListener(OnICGMonitorListener ls){
		listener = ls;
	}

	/**
	 * 工作环境
	 */
	public enum WorkEnvironment
	{
		/** 生产环境 */
		PRODUCTION,
		/** 测试环境 */
		TESTING
	}
	
	/**
	 * 工作模式
	 */
	public enum WorkMode
	{
		/**正常模式,不受网络影响*/
		NORMAL,
		/** WIFI模式 */
		WIFI
		
	}
	/**
	 * Read by requestAgentInfo to decide whether the current network is acceptable.
	 */
	private WorkMode workMode = WorkMode.NORMAL;
	private void setMode(WorkMode mode){
		// A null mode falls back to NORMAL, so workMode is never null.
		if(mode == null){
			workMode = WorkMode.NORMAL;
		}else{
			workMode = mode;
		}
	}
	public WorkMode getMode()
	{
		return workMode;
	}

	/**
	 * Call only after initCCG, because contextRef is null until then and clear() needs an object.
	 * apiClient and deviceInfo are left in place.
	 */
	public void closeCCG(){
		// Runs before contextRef is cleared, because stopping the service needs the context.
		stopService();
		clientId = null;
		appSecret = null;
		mobile = null;
		token = null;
		appSign = null;
		handler = null;
		listener = null;
		contextRef.clear();
	}
	
	/**
	 * 应用工作环境
	 * @param environment 测试环境(TESTING)或生产环境(PRODUCTION)
	 */
	private void setEnvironment(WorkEnvironment environment)
	{
		if(apiClient != null)
		{
			// A null environment counts as production, so switchEnvironment(true) is reached only
			// for a non-null, non-production value.
			if((environment!= null) && (environment != WorkEnvironment.PRODUCTION))
			{
				//设定测试环境
				apiClient.switchEnvironment(true);
				
			}else{
				//设定生产环境
				apiClient.switchEnvironment(false);
			}
		}
		
	}

	
	
	
	/**
	 * 调试开关
	 * @param isOn 开关
	 */
	public static void setDebugEnabled(boolean isOn)
	{
		// Static and independent of initCCG, so it can be called before initialization.
		AppHelper.setDebugEnabled(isOn);
		
	}

	/**
	 * 开始监听该机型所用设备的代理服务器信息
	 * @param mobileNo 手机号码
	 * @return 0 服务启动成功, -99999 服务启动失败
	 */
	public int beginAgentMonitor(String mobileNo){
		
		// Stored for later service-driven work: doSomething passes this field to queryAgentInfo,
		// getNotifications and reportFlow.
		mobile = mobileNo;  //使用输入的手机号
		Bundle serviceData = new Bundle();
		// A return of 0 only means the intent was handed to startService. -99999 means no context
		// was available.
		serviceData.putInt("action", 2);
		if(!sendToService(serviceData)){
			return -99999;
		}else{
			return 0;
		}
	}
	/**
	 * 停止监听代理服务器信息
	 * @return 0 成功, -99999 失败
	 */
	public int stopAgentMonitor(){
		Bundle serviceData = new Bundle();
		// Action 4 is sent the same way. Success again only means the intent was sent.
		serviceData.putInt("action", 4);
		if(!sendToService(serviceData)){
			return -99999;
		}else{
			return 0;
		}
	}

	

	/**
	 * 使用当前设备imsi查询代理服务器信息
	 * @param mobileNo
	 * @return
	 */
	private AgentInfoBean queryAgentInfo(String mobileNo)
	{
		// Returns -99999 without any network work when the context is gone. Otherwise the device
		// IMSI is read and passed on with the number.
		Context context = null;
		if(contextRef != null){
			context = contextRef.get();
		}
		AgentInfoBean agentInfoBean = null;
		if(context != null){
			String imsi = AppHelper.getImsi(context);
			agentInfoBean = requestAgentInfo(imsi, mobileNo);
		}else{
			agentInfoBean = new AgentInfoBean();
			agentInfoBean.setError(-99999);
		}
		
		return agentInfoBean;
		
	}
	
	/** auth头部,默认为User-Agent */
	private static String authHeader = "User-Agent";
	private String uaKey = null;
	/**
	 * Registers the device by IMSI or mobile number. On result 0 it also sets token, uaKey, the
	 * static authHeader and mobile, then starts heartbeats. Error codes: -10001 when both ids are
	 * empty, -99997 when the network check fails, -99998 when building the JSON fails, -10024 when
	 * there is no response, and -99999 when there is no context.
	 */
	private AgentInfoBean requestAgentInfo(String imsi, String mobileNo){
		AgentInfoBean bean = new AgentInfoBean();
		Context context = null;
		if(contextRef != null){
			context = contextRef.get();
		}
		if(context != null){
			
			// Either id is enough; only when both are empty does the request stop here.
			if(TextUtils.isEmpty(imsi) && TextUtils.isEmpty(mobileNo)) {
				bean.setError(-10001);
				return bean;
			} 
			
			//检查当前网络是否符合工作模式
			boolean netEnabled = false;
			if(workMode == WorkMode.WIFI ){
				netEnabled = AppHelper.isMobileNetwork(contextRef.get());
			}else{
				netEnabled = AppHelper.isWifiNetwork(contextRef.get());
			}
			if(netEnabled){
				bean.setError(-99997);
				return bean;
			}
			
			
			//构建参数列表
			JSONObject json = new JSONObject();
			try {
				json.put("clientId", clientId);
				json.put("appSign", appSign);
				json.put("imsi", imsi);
				json.put("mobile", mobileNo);
			} catch (JSONException e) {
				e.printStackTrace();
				bean.setError(-99998);
				return bean;
			}
			
			// Request type 1 is the registration call. A null result means no usable response and
			// becomes -10024 below.
			JSONObject param = apiClient.sendRequest(1, json);
			
			if(param != null){//网络OK,继续返回agent
				bean.setMsg(param.optString("msg"));
				bean.setResult(param.optInt("result"));
				bean.setMobile(param.optString("mobile"));
				bean.setDomain(param.optString("domain"));
				bean.setPort(param.optString("port"));
				bean.setExpireInterval(param.optInt("mins"));
				// A missing mobileType gives -1. Any value outside 0..2 becomes 0, so the values()
				// index stays in range: 5 maps to index 0, and 2 maps to index 2.
				int type = param.optInt("mobileType",-1);
				if (type < 0 ||type >2){  //非法类型按0处理
					type = 0;
				}
				bean.setOperatorType(AgentInfoBean.OperatorType.values()[type]);
				bean.setExtra(param.optString("extra", ""));
				
				/** 拉取服务器信息后，加入心跳服务 */
				if (bean.getResult() == 0) {
					// The token is kept for unregisterAgent, getNotifications and reportFlow.
					token = param.optString("token");
					String timestamp = param.optString("timeStamp");
					// computeKey derives the key from appSign, token and timestamp. buildUaKey
					// then writes the shared uaKey field; if any input is empty, it leaves the
					// earlier value, which is null on a first call.
					String appkey = computeKey(appSign, token, timestamp);
					//然后传入uaKey生成工具
					buildUaKey(bean.getOperatorType(), token, appkey, timestamp);
					bean.setUAkey(uaKey);
					// The number returned by the server replaces the caller's number for all later
					// service actions.
					mobile=bean.getMobile();  //需要加入心跳的mobile以登记时返回为准

					
					//启动心跳服务
					Bundle serviceData = new Bundle();
					// Action 5 with data true asks the service to start the heartbeat, only after
					// a successful registration.
					serviceData.putInt("action", 5);
					serviceData.putBoolean("data", true);
					sendToService(serviceData);
				} else {
					// With any non-zero result the token is dropped, so unregisterAgent will skip
					// its server call.
					token = null;
				}
				
				
				//判断是否有msgFlag,有则拉取短信信息
				if(param.optBoolean("msgFlag", false))
				{
					Bundle serviceData = new Bundle();
					serviceData.putInt("action", 3);
					sendToService(serviceData);
				}
			}else{
				bean.setError(-10024);
			}
		}else{
			bean.setError(-99999);
		}

		return bean;
		
	}

	/**
	 * 取消注册
	 * @return
	 */
	private BaseBean unregisterAgent(){
		// Unregisters using the stored mobile, token and appSign through request type 5. Without a
		// token it reports success at once and sends nothing.
		BaseBean bean = new BaseBean();
		Context context = null;
		if(contextRef != null){
			context = contextRef.get();
		}
		if(context != null){
			//若token不存在,不调用并返回成功信息
			if(token == null){
				bean.setError(0, "注销成功");
				return bean;
			}
			//构建参数列表
			JSONObject param = new JSONObject();
			try {
				param.put("clientId", clientId);
				param.put("mobile", mobile);
				param.put("token", token);
				param.put("appSign", appSign);
			} catch (JSONException e) {
				e.printStackTrace();
				bean.setError(-99998);
				return bean;
			}
			
			JSONObject result = apiClient.sendRequest(5, param);
			if(result != null){
				bean.setMsg(result.optString("msg"));
				bean.setResult(result.optInt("result"));
			}else{
				bean.setError(-10024);
			}
		}else{
			bean.setError(-99999);
		}

		return bean;
	}

	
	/**
	 * 发送验证短信
	 * @param mobileNo 目标手机号
	 * @return 结果
	 */
	public BaseBean sendCaptcha(String mobileNo)
	{
		// Request type 3. The number is not checked for emptiness here; the server's result and
		// msg are passed through.
		BaseBean bean = new BaseBean();
		Context context = null;
		if(contextRef != null){
			context = contextRef.get();
		}
		if(context != null){
			//构建参数列表
			JSONObject param = new JSONObject();
			try {
				param.put("clientId", clientId);
				param.put("mobile", mobileNo);
				param.put("appSign", appSign);
			} catch (JSONException e) {
				e.printStackTrace();
				bean.setError(-99998);
				return bean;
			}
			
			JSONObject result = apiClient.sendRequest(3, param);
			if(result != null){
				bean.setResult(result.optInt("result"));
				bean.setMsg(result.optString("msg"));
			}else{
				bean.setError(-10024);
			}
		}else{
			bean.setError(-99999);
		}

		return bean;
	}
	
	
	/**
	 * 验证验证码
	 * @param mobileNo 目标手机号
	 * @return 结果
	 */
	public BaseBean checkCaptcha(String mobileNo, String captcha)
	{
		// Request type 4 sends the number and captcha as given, with no local validation.
		BaseBean bean = new BaseBean();
		Context context = null;
		if(contextRef != null){
			context = contextRef.get();
		}
		if(context != null){
			//构建参数列表
			JSONObject param = new JSONObject();
			try {
				param.put("clientId", clientId);
				param.put("mobile", mobileNo);
				param.put("captcha", captcha);
				param.put("appSign", appSign);
			} catch (JSONException e) {
				e.printStackTrace();
				bean.setError(-99998);
				return bean;
			}
			
			JSONObject result = apiClient.sendRequest(4, param);
			if(result != null){
				bean.setResult(result.optInt("result"));
				bean.setMsg(result.optString("msg"));
			}else{
				bean.setError(-10024);
			}
		}else{
			bean.setError(-99999);
		}

		return bean;
	}
	
	
	/**
	 * 判断当前设备IMSI是否是中国电信开头
	 * @param context 上下文环境
	 * @return true-是电信IMSI
	 */
	public static boolean isCurrentTelecomIMSI(Context context) {
		return AppHelper.isChinaMobileImsi(AppHelper.getImsi(context));
	}
	/**
	 * 预充值查询
	 * @param mobileNo 目标手机号
	 * @return 
	 */
	public OrderInfoBean getOrderInfo(String mobileNo){
		// Request type 7. An empty number gives -10001 before any request. The total and used
		// values stay strings exactly as the server sent them.
		OrderInfoBean bean = new OrderInfoBean();
		Context context = null;
		if(contextRef != null){
			context = contextRef.get();
		}
		if(context != null){
			if(TextUtils.isEmpty(mobileNo)){
				bean.setError(-10001);
				return bean;
			}
			
			//构建参数列表
			JSONObject param = new JSONObject();
			try {
				param.put("clientId", clientId);
				param.put("mobile", mobileNo);
				param.put("appSign", appSign);
			} catch (JSONException e) {
				e.printStackTrace();
				bean.setError(-99998);
				return bean;
			}
			
			JSONObject result = apiClient.sendRequest(7, param);
			if(result != null){
				bean.setMsg(result.optString("msg"));
				bean.setResult(result.optInt("result"));
				bean.setMobile(result.optString("mobile"));
				bean.setTotalFlow(result.optString("total"));
				bean.setUsedFlow(result.optString("used"));
			}else{
				bean.setError(-10024);
			}
		}else{
			bean.setError(-99999);
		}

		return bean;
	}
	
	/**
	 * 获取通知信息
	 * @return NotificationBean实例
	 */
	private NotificationBean getNotifications(String mobileNo){
		// Request type 2. It sends the stored token, which may be null if registration did not
		// succeed.
		NotificationBean bean = new NotificationBean();
		Context context = null;
		if(contextRef != null){
			context = contextRef.get();
		}
		if(context != null){
			if(TextUtils.isEmpty(mobileNo)){
				bean.setError(-10001);
				return bean;
			}
			//构建参数列表
			JSONObject param = new JSONObject();
			try {
				param.put("clientId", clientId);
				param.put("mobile", mobileNo);
				param.put("token", token);
			} catch (JSONException e) {
				e.printStackTrace();
				bean.setError(-99998);
				return bean;
			}
			
			JSONObject result = apiClient.sendRequest(2, param);
			if(result != null){
				bean.setMsg(result.optString("msg"));
				bean.setResult(result.optInt("result"));
				//拉取通知列表
				try {
					// When msgs is absent the entity list is set to null. If an element is not an
					// object, the JSONException is caught and msg and result are still kept.
					JSONArray msgsArray = result.optJSONArray("msgs");
					if(msgsArray != null){
						ArrayList<NotificationBean.EntityBean> dataList = new ArrayList<NotificationBean.EntityBean>(msgsArray.length());
						for(int i = 0; i<msgsArray.length(); i++)
						{
							JSONObject msg = msgsArray.getJSONObject(i);
							NotificationBean.EntityBean msgBean = new NotificationBean.EntityBean();
							msgBean.setCode(msg.optInt("code"));
							// The server field is named "prity", not "priority".
							msgBean.setPriority(msg.optInt("prity"));
							msgBean.setDescription(msg.optString("desc"));
							msgBean.setCreateTime(msg.optString("createTime"));
							msgBean.setExtraOne(msg.optString("content1"));
							msgBean.setExtraTwo(msg.optString("content2"));
							
							dataList.add(msgBean);
						}
						bean.setEntityList(dataList);
						
					}else{
						bean.setEntityList(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else{
				bean.setError(-10024);
			}

		}else{
			bean.setError(-99999);
		}

		return bean;
	}
	
	/**
	 * 按action执行服务请求的操作
	 * @param bundle
	 */
	public BaseBean doSomething(Bundle bundle)
	{
		// Maps service action codes to calls: 2 registers, 3 fetches notifications, 9 reports
		// flow, and 1 unregisters. These action codes differ from the request types passed to
		// sendRequest. A null bundle or an unknown action returns null.
		BaseBean bean = null;
		if(bundle == null){
			return bean;
		}else{
			
			switch (bundle.getInt("action", -1)) {
			case 2://返回AgentInfoBean
				bean = queryAgentInfo(mobile);
				break;
			case 3://查询短信
				bean = getNotifications(mobile);
				break;
			case 9://流量上报
				// A missing "data" value reads as 0, which reportFlow accepts.
				long flows = bundle.getLong("data");
				bean = reportFlow(mobile, flows);
				break;
			case 1://取消注册
				bean = unregisterAgent();
				break;

			default:
				break;
			}
		}
		return bean;
	}
	
	
	/**
	 * 上报该网络流量
	 * @Description: 主动通知服务器当前token的流量记录
	 *
	 * @param mobile    用于登记的手机号
	 * @param flows    实际使用的流量值
	 * @return	BaseBean,其中data为服务器返回的时间,单位:ms
	 */
	private BaseBean reportFlow(String mobile, long flows) {
		// Does not check the context. It needs a non-empty mobile and flows of 0 or more,
		// otherwise it returns -10001. It sends request type 8 with the stored token.
		BaseBean bean = new BaseBean();
		
		if (!TextUtils.isEmpty(mobile) && (flows >= 0)) {
			// 构建参数列表
			JSONObject param = new JSONObject();
			try {
				param.put("clientId", clientId);
				param.put("mobile", mobile);
				param.put("token", token);
				param.put("appSign", appSign);
				param.put("flows", flows);
			} catch (JSONException e) {
				e.printStackTrace();
				bean.setError(-99998);
				return bean;
			}

			JSONObject json = apiClient.sendRequest(8,
					param);

			// The server's times value is multiplied by 1000 into data. For example, 30 gives
			// 30000, and a missing value gives -1 * 1000 = -1000.
			if (json != null) {
				bean.setMsg(json.optString("msg"));
				bean.setResult(json.optInt("result"));
				//返回的times乘以1000后保存
				bean.setData(json.optLong("times", -1)*1000);
			} else {
				bean.setError(-10024);
			}

		} else {
			bean.setError(-10001);
		}

		return bean;
		
	}
	
	/**
	 * The request Bundle travels as the "data" extra. A true result only means startService was
	 * called, not that the action succeeded.
	 */
	private boolean sendToService(Bundle bundleData){
		if(contextRef != null){
			Context context = contextRef.get();
			if(context != null){
				Intent intent = new Intent(context, ClientCCGService.class);
				intent.putExtra("data", bundleData);
				context.startService(intent);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns the result of Context.stopService. It is false when there is no context.
	 */
	private boolean stopService(){
		if(contextRef != null){
			Context context = contextRef.get();
			if(context != null){
				Intent intent = new Intent(context, ClientCCGService.class);
				return context.stopService(intent);
				
			}
		}
		return false;
	}
	
	
	/**
	 * 对handler消息的处理
	 * @param msg
	 */
	private void handleMessage(Message msg){
		// Nothing is delivered while no listener is set.
		if(listener != null)
		{
			Bundle data = null;
			switch (msg.what) {
			case 2://返回AgentInfoBean
				data = msg.getData();
				// A missing payload still reaches the listener, as a bean carrying -10024, so
				// onAgentInfoReceive never gets null.
				AgentInfoBean info = (AgentInfoBean) data.getSerializable("data");
				if(info == null){
					info = new AgentInfoBean();
					info.setError(-10024);
				}
				listener.onAgentInfoReceive(info);
				break;
			case 3://查询短信
				data = msg.getData();
				Serializable noti = data.getSerializable("data");
				// A missing notification payload is dropped without any callback.
				if(noti != null)
				{
					listener.onNotificationReceive((NotificationBean)noti);
				}
				
				break;
			case 1://停止服务
				listener.onAgentInfoCancel();
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Public entry for delivering results. Messages are dropped before initCCG and after closeCCG,
	 * because handler is null then.
	 */
	public void sendMessage(Message msg){
		if(handler != null){
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Static nested class that holds the client only weakly and passes each message to its private
	 * handleMessage.
	 */
	private static class MainHandler extends Handler{
		private WeakReference<MainClientCCG> ccgRef;
		public MainHandler(MainClientCCG ccg){
			ccgRef = new WeakReference<MainClientCCG>(ccg);
		}
		@Override
		public void handleMessage(Message msg) {
			if(ccgRef.get() != null){
				ccgRef.get().handleMessage(msg);
			}
		}
	}
	/**
	 * 生成uakey中使用的key
	 * @param appsign
	 * @param token
	 * @param tstamp
	 * @return
	 */
	private String computeKey(String appsign, String token, String tstamp) {
		//取得密钥
		String key = "YOUR_UA_KEY_SECRET";
		// The key is the digest of the encrypted concatenation of appSign, token and timestamp. A
		// null part appears as the text "null" in the concatenation.
		String source = appsign + token + tstamp;
		//使用密钥加密
		String encrypt1 = CryptoUtils.encrypt(source, key);
		//对加密结果再做摘要
		return CryptoUtils.digest(encrypt1);
	}
	
	/**
	 * 填充uakey
	 * @param operator
	 * @param token
	 * @param key
	 * @param timeStamp
	 */
	private void buildUaKey(AgentInfoBean.OperatorType operator, String token, String key, String timeStamp) {
		// All three inputs must be non-empty. Otherwise only a warning is logged, and uaKey and
		// authHeader keep their previous values.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(key)
				|| TextUtils.isEmpty(timeStamp)) {
			AppHelper.log(AppHelper.LogLevel.Warn, "can not create UAkey");
		} else {
			// Cleared first, so an operator that matches no case leaves uaKey null while
			// authHeader stays as it was.
			uaKey = null;
			switch (operator) {
			case WCDMA:
				// For this operator the timestamp alone becomes the key, sent under a separate
				// header.
				authHeader = "Authenticate";
				uaKey = timeStamp;
				break;
			case CDMA:
				authHeader = "User-Agent";
				// Example: token "abc", key "k1" and timestamp "123" give
				// "zhpticg(abc/k1/123/1.6)".
				uaKey = "zhpticg(" + token + "/" + key + "/" + timeStamp + "/"
						+ sdkVersion + ")";
				break;
			case TDSCDMA:
				// The header name is set empty here, so the helpers take their non-User-Agent
				// branch.
				authHeader = "";
				uaKey = "zhpticg(" + token + "/" + key + "/" + timeStamp + "/"
						+ sdkVersion + ")";
				break;

			default:
				break;
			}

		}

	}
	
	/**
	 * 获取当前使用的auth头部名
	 * @return auth头部名
	 */
	public static String getAuthParam()
	{
		// Static, so every helper in the process uses the header chosen by the latest successful
		// registration. Before any registration it is "User-Agent".
		return authHeader;
	}
	
	public static HttpURLConnection getProxyConnection(String uStr, String userAgent, AgentInfoBean agentInfo) throws Exception{
		// A null agentInfo throws at once; otherwise its fields go to the overload below.
		if(agentInfo == null){
			AppHelper.log(AppHelper.LogLevel.Warn, "getProxyConnection: 存在参数为空或null");
			throw new Exception("getProxyConnection fail: Agent Info is null");
			
		}else{
			return getProxyConnection(uStr, agentInfo.getDomain(),agentInfo.getPort(), userAgent, agentInfo.getUAkey(), agentInfo.getExtra());
		}
	}
	/**
	 * 使用HttpURLConnection方式时为获取uakey提供的辅助方法
	 * @param uStr 目标url,用户传入
	 * @param domain 代理服务器地址
	 * @param port 代理服务器端口
	 * @param userAgent 用户通知ua值(可为空)，方法内部会进行处理
	 * @param key uakey
	 * @param extra 附加信息
	 * @return 建立好代理的HttpURLConnection
	 */
	public static HttpURLConnection getProxyConnection(String uStr, String domain, String port,String userAgent, String key, String extra) throws Exception
	{
		// Null domain, port or key throws. A port that is not a number makes Integer.parseInt
		// throw NumberFormatException.
		if(domain == null || port == null || key == null){
			AppHelper.log(AppHelper.LogLevel.Warn, "getProxyConnection: 存在参数为空或null");
			throw new Exception("getProxyConnection fail: Agent Info is null");
		}else{
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(domain, Integer.parseInt(port)));
			URL url = new URL(uStr);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection(proxy);
			// In User-Agent mode the key is merged into the caller's agent string; a null or empty
			// agent becomes the key alone. In other modes the key goes under authHeader, and the
			// User-Agent becomes extra + "#" + agent, for example "e1#Mozilla".
			if(authHeader.equals("User-Agent")){
				//拼合user-agent
				userAgent = replaceUaKey(userAgent, key);
				urlConn.setRequestProperty(authHeader, userAgent);
			}else{
				//设置auth头部
				urlConn.setRequestProperty(authHeader, key);
				//extra+user-agent组合
				if(!TextUtils.isEmpty(extra)){
					userAgent = extra + "#" +(userAgent == null ? "" : userAgent);
					urlConn.setRequestProperty("User-Agent", userAgent);
				}else{
					if (userAgent != null) {
						urlConn.setRequestProperty("User-Agent", userAgent);
					}
				}
			}
			return urlConn;
		}
		
		
	}
	

	/**
	 * 使用HttpPost时为获取uakey提供的辅助方法
	 * @param httpClient 发送该post的HttpClient实例(包装),用于设置
	 * @param post 目标post
	 * @param agentInfo 代理服务器信息
	 * @return true-成功 / false-失败
	 */
	public static boolean setProxyPost(HttpClient httpClient, HttpPost post,AgentInfoBean agentInfo)
	{
		if (httpClient == null || post == null || agentInfo == null) {
			AppHelper.log(AppHelper.LogLevel.Warn, "setProxyPost: 存在参数为空或null");
			return false;
		} else {
			return setProxyPost(httpClient, post, agentInfo.getDomain(), agentInfo.getPort(), agentInfo.getUAkey(), agentInfo.getExtra());
		}
	}
	/**
	 * 使用HttpPost时为获取uakey提供的辅助方法
	 * @param httpClient 发送该post的HttpClient实例(包装),用于设置
	 * @param post 目标post
	 * @param domain
	 * @param port
	 * @param key
	 * @param extra
	 * @return true-成功 / false-失败
	 */
	public static boolean setProxyPost(HttpClient httpClient, HttpPost post,String domain, String port, String key, String extra)
	{
		// The proxy is installed as the client's default route, so it affects every later request
		// made by this HttpClient, not just this post.
		if(httpClient != null && post != null && domain!= null && port != null && key != null){
			HttpHost proxy = new HttpHost(domain, Integer.parseInt(port));
			httpClient.getParams().setParameter("http.route.default-proxy", proxy);

	        //设置默认user-Agent
			String uaKeyValue = key;
	        Header originHeader = post.getFirstHeader("User-Agent");
	        String userAgent = "";
	        if(originHeader == null){
	        	userAgent = "";
	        }else{
	        	userAgent = originHeader.getValue();
	        }
	        
			// In User-Agent mode the merged string is written over the original User-Agent header
			// below. Otherwise the key goes under authHeader, and the User-Agent is rewritten only
			// when extra is non-empty.
			if(authHeader.equals("User-Agent")){
				uaKeyValue = replaceUaKey(userAgent, key);
			}else{
				if(!TextUtils.isEmpty(extra)){
					post.setHeader("User-Agent", extra + "#" + userAgent);
				}
			}
	        
	        post.setHeader(authHeader, uaKeyValue);
	        return true;
		}else{
			AppHelper.log(AppHelper.LogLevel.Warn, "setProxyPost: 存在参数为空或null");
			return false;
			
		}
		
	}
	
	/**
	 * 使用HttpGet时为获取uakey提供的辅助方法
	 * @param httpClient 发送该get的HttpClient实例(包装),用于设置
	 * @param get 目标get
	 * @param agentInfo 代理服务器信息
	 * @return true-成功 / false-失败
	 */
	public static boolean setProxyGet(HttpClient httpClient, HttpGet get,AgentInfoBean agentInfo)
	{
		if (httpClient == null || get == null || agentInfo == null) {
			AppHelper.log(AppHelper.LogLevel.Warn, "setProxyGet: 存在参数为空或null");
			return false;
		} else {
			return setProxyGet(httpClient, get, agentInfo.getDomain(), agentInfo.getPort(), agentInfo.getUAkey(), agentInfo.getExtra());
			
		}
	}
	
	/**
	 * Works the same as the HttpPost overload: it sets the client-wide default proxy, then the
	 * auth or User-Agent header on this request.
	 */
	public static boolean setProxyGet(HttpClient httpClient, HttpGet get, String domain, String port, String key, String extra){
		if(httpClient != null && get != null && domain!= null && port != null && key != null){
			HttpHost proxy = new HttpHost(domain, Integer.parseInt(port));
			httpClient.getParams().setParameter("http.route.default-proxy", proxy);
			//设置默认user-Agent
			String uaKeyValue = key;
			Header originHeader = get.getFirstHeader("User-Agent");
			String userAgent ="";
			if(originHeader == null){
				userAgent = "";
			}else{
				userAgent = originHeader.getValue();
			}
			if(authHeader.equals("User-Agent")){
				uaKeyValue = replaceUaKey(userAgent, key);
			}else{
				if(!TextUtils.isEmpty(extra)){
					get.setHeader("User-Agent", extra + "#" +userAgent);
				}
			}
			get.setHeader(authHeader, uaKeyValue);
			return true;
		}else{
			AppHelper.log(AppHelper.LogLevel.Warn, "setProxyGet: 存在参数为空或null");
			return false;
		}
	}
	
	/**
	 * 为使用WebView提供的辅助方法
	 * @param webView 目标webView
	 * @param agentInfo 代理服务器信息
	 * @return 如果根据传入参数代理设置失败则返回值为false,成功为true.
	 */
	public static boolean setProxyWebView(WebView webView, AgentInfoBean agentInfo)
	{
		// agentInfo must be non-null; its getters are called before any check.
		return setProxyWebView(webView, agentInfo.getDomain(), agentInfo.getPort(), agentInfo.getUAkey(), agentInfo.getExtra());
		
	}
	public static boolean setProxyWebView(WebView webView,String domain, String port, String key, String extra)
	{
		// The user agent is changed only after the proxy was set.
		if(setWebViewProxy(webView, domain, port))
		{
			//设置只有成功设置才执行
			return applyWebViewUserAgent(webView, key, extra);
		}else{
			return false;
		}
	}
	
	/**
	 * Needs a non-null WebView and a non-empty key. In User-Agent mode the key is merged into the
	 * current agent string; otherwise the agent string is prefixed with extra and "#" only when
	 * extra is non-empty.
	 */
	private static boolean applyWebViewUserAgent(WebView webView, String key, String extra){
		if(webView != null && !TextUtils.isEmpty(key)){
			if(authHeader.equals("User-Agent"))
			{
				String newUserAgent = replaceUaKey(webView.getSettings().getUserAgentString(), key);
				webView.getSettings().setUserAgentString(newUserAgent);
				
			}else{
				if(!TextUtils.isEmpty(extra)){
					String newUserAgent = extra + "#" + webView.getSettings().getUserAgentString();
					webView.getSettings().setUserAgentString(newUserAgent);
				}
				
			}
			return true;
			
		}else{
			AppHelper.log(AppHelper.LogLevel.Warn, "setProxyWebView: 存在参数为空或null");
			return false;
		}
	}
	
	/**
	 * An empty domain or port fails without calling WebViewProxy. A non-numeric port makes
	 * Integer.parseInt throw.
	 */
	private static boolean setWebViewProxy(WebView webView, String domain, String port)
	{
		boolean result = false;
		if(webView != null && !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(port))
		{
			result = WebViewProxy.setProxy(webView, domain, Integer.parseInt(port));
		}else{
			AppHelper.log(AppHelper.LogLevel.Warn, "setWebViewProxy: 存在参数为空或null");
			result = false;
		}
		return result;
	}
	/**
	 * 取消WebView代理
	 * @param webView 需要取消代理的webview
	 * @return
	 */
	public static boolean unsetProxyWebView(WebView webView)
	{
		boolean result = false;
		if(webView != null)
		{
			// Passing an empty host and port 0 is how the proxy is removed.
			result = WebViewProxy.setProxy(webView, "", 0);
			if(result)
			{
				// Replacing with "" removes the marker. For example, "Mozilla zhpticg(a/b/c/1.6)"
				// becomes "Mozilla ". With no marker present, a single space is appended instead.
				String userAgent = replaceUaKey(webView.getSettings().getUserAgentString(), "");
				webView.getSettings().setUserAgentString(userAgent);
			}
		}else{
			AppHelper.log(AppHelper.LogLevel.Warn, "unsetProxyWebView: 参数为null");
			result = false;
		}
		return result;
	}

	/**
	 * 替换原UAkey值,若无历史key则在最后补上带空格的新key
	 */
	private static String replaceUaKey(String orgUA, String key) {
		// A null or empty agent string becomes the key itself. Otherwise the first existing marker
		// is replaced, or the key is appended after a space.
		if (!TextUtils.isEmpty(orgUA)) {
			Pattern pattern = null;
			Matcher matcher = null;
			StringBuffer replaceBuf = null;
			try {
				// zhpticg\(([a-zA-Z0-9]+\/){3}[0-9\.]+\)
				pattern = Pattern.compile("(zhpticg\\(([a-zA-Z0-9]+\\/){3}[0-9\\.]+\\))");
				replaceBuf = new StringBuffer();
				matcher = pattern.matcher(orgUA);
				if (matcher.find()) {
					// Only the first match is replaced. appendReplacement treats "$" and "\" in
					// the key as replacement syntax; if that throws, the catch below appends the
					// key instead.
					matcher.appendReplacement(replaceBuf, key);
					matcher.appendTail(replaceBuf);
					orgUA = replaceBuf.toString();
				} else {
					orgUA = orgUA + " " + key;
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppHelper.log(AppHelper.LogLevel.Error, e.getMessage());
				orgUA = orgUA + " " + key;
			}
		}else{//必须要带key
			orgUA = key;
		}
		return orgUA;

	}
	
	

}
