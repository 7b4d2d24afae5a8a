/*
 * Tracks a traffic proxy agent for the user's phone. init sets up MainClientCCG and starts
 * monitoring. The listener callbacks set or clear agentInfo. getConnection and setWebViewProxy use
 * the agent while one is held, and exit clears it and shuts the client down.
 */
package com.ralvatix.custom;

import android.webkit.WebView;

import com.cn21.clientccg.MainClientCCG;
import com.cn21.clientccg.beans.AgentInfoBean;
import com.cn21.clientccg.beans.NotificationBean;
import com.ralvatix.chat.App;
import com.yixia.camera.demo.log.Logger;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 电信流量代理：用户的手机号拿到代理后，应用的网络请求和网页都走代理；没有代理时直连
 */
public class ICGApiUtil implements MainClientCCG.OnICGMonitorListener {

	private App app;
	private AgentInfoBean agentInfo;

	public ICGApiUtil(App app) {
		this.app = app;
	}

	public void init(String phone) {
		agentInfo = null;
		MainClientCCG ccg = MainClientCCG.getInstance();
		ccg.initCCG(app, app.getCode(), app.getPassword());
		ccg.setOnICGMonitorListener(this);
		// Without a phone number the client is set up but monitoring does not begin, so agentInfo
		// stays null and connections go direct.
		if (phone != null && phone.length() > 0) {
			ccg.beginAgentMonitor(phone);
		}
	}

	public void exit() {
		agentInfo = null;
		MainClientCCG.getInstance().stopAgentMonitor();
		MainClientCCG.getInstance().closeCCG();
	}

	public URLConnection getConnection(String url) throws IOException {
		// The field is read once into a local, so a callback that clears it cannot change the
		// agent between the check and the call.
		AgentInfoBean agent = agentInfo;
		if (agent != null) {
			try {
				return MainClientCCG.getProxyConnection(url, null, agent);
			} catch (Exception e) {
				Logger.e("icg proxy connection " + e);
			}
		}
		// Reached when there is no agent or the proxy connection threw; in that case a plain
		// connection is opened.
		return new URL(url).openConnection();
	}

	public void setWebViewProxy(WebView webView) {
		if (agentInfo != null) {
			MainClientCCG.setProxyWebView(webView, agentInfo);
		}
	}

	@Override
	public void onAgentInfoReceive(AgentInfoBean bean) {
		Logger.d("icg agent " + bean.getResult() + " " + bean.getMsg());
		// Only result 0 is kept as a usable agent; any other code drops the previous one.
		agentInfo = bean.getResult() == 0 ? bean : null;
	}

	@Override
	public void onAgentInfoCancel() {
		agentInfo = null;
	}

	@Override
	public void onNotificationReceive(NotificationBean bean) {
	}
}
