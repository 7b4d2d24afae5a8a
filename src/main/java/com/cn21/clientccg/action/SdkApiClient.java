/*
 * Sends one numbered API call at a time. The caller passes an index into actionPaths and a JSON
 * body, the class builds a RequestSender from its appId and appSecret on first use, sends the
 * request and turns the raw reply into a JSONObject. switchEnvironment replaces the sender with a
 * fallback or production one, and that choice stays in place for later sendRequest calls. Before
 * every request the JVM proxy properties are reset to the values captured at class load, and an
 * empty reply is mapped to a CCGStatus network error.
 */
package com.cn21.clientccg.action;

import android.text.TextUtils;

import com.cn21.clientccg.CCGStatus;
import com.cn21.clientccg.net.ApiClientFactory;
import com.cn21.clientccg.net.RequestSender;
import com.cn21.clientccg.util.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * SDK接口调用执行类
 * 
 */
public class SdkApiClient
{
    /**
     * Index 0 is a placeholder so that action numbers 1 to 8 match logRequest's cases. An index
     * outside 0 to 8 makes sendRequest throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] actionPaths = { "",                           //0占位
                                                 "sdk/server/v1/7/getToken.do", //获取代理，授权
                                                 "sdk/server/v1/6/getMsg.do",   //消息推送
                                                 "sdk/server/sendCaptcha.do",   //发送短信验证码
                                                 "sdk/server/checkCaptcha.do",  //校验短信验证码
                                                 "sdk/server/expireToken.do",   //注销
                                                 "api/orders/getFlowInfo.do",   //查询用户流量使用情况详情
                                                 "api/orders/getOrdersInfo.do", //查询当前使用流量
                                                 "sdk/server/reportTracffic.do",}; //流量上报

    private String appId = null;
    private String appSecret = null;
    /**
     * These four values are read once at class load, with "" and "0" as defaults when unset.
     * sendRequest writes them back on every call, so proxy settings changed elsewhere after load
     * are overwritten.
     */
    private static String proxyHost = System.getProperty("http.proxyHost", "");
    private static String proxyPort = System.getProperty("http.proxyPort", "0");
    private static String httpsProxyHost = System.getProperty("https.proxyHost", "");
    private static String httpsProxyPort = System.getProperty("https.proxyPort", "0");

    /**
     * Shared by sendRequest and switchEnvironment, and null until the first of them runs.
     */
    private RequestSender client = null;

    public SdkApiClient(String appId, String appSecret)
    {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * 请求接口的方法
     * 
     * @param action 接口序号
     * @param requestJson 请求的参数JSON包
     * @return 返回的JSON包
     */
    public JSONObject sendRequest(int action, JSONObject requestJson)
    {
        // Restores the load-time proxy properties, so each request uses the same proxy
        // configuration whatever was set since class load.
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.proxyPort", proxyPort);
        System.setProperty("https.proxyHost", httpsProxyHost);
        System.setProperty("https.proxyPort", httpsProxyPort);
        logRequest(action);
        // Creates the production client only when no client exists yet. Calling
        // switchEnvironment(true) first therefore keeps the fallback client.
        if (null == client)
        {
            client = ApiClientFactory.createProductionClient(appId, appSecret);
        }
        String actionPath = actionPaths[action];
        String result = client.sendRequest(actionPath, requestJson);
        JSONObject json = null;

        try
        {
            // A null or empty reply is treated as a network failure. The returned object gets
            // result -10024 and its description, so callers still receive JSON.
            if (TextUtils.isEmpty(result))
            {
                json = new JSONObject();
                json.put("result", CCGStatus.NETWORK_WRONG);
                json.put("msg", CCGStatus.getDescription(CCGStatus.NETWORK_WRONG));
            }
            else
            {
                json = new JSONObject(result);
            }

            // Logs result and msg, using 0 and "" when the reply lacks them.
            AppHelper.log(AppHelper.LogLevel.Warn, "请求响应码:" + json.optInt("result", 0)
                                                   + ",结果描述：" + json.optString("msg", ""));
        }
        catch (JSONException e)
        {
            // A non-empty reply that is not valid JSON makes the constructor throw, so json stays
            // null and the method returns null. Callers have to handle a null result.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * 切换测试/生产环境
     * 
     * @param isTestingEnv 是否测试环境
     */
    public void switchEnvironment(boolean isTestingEnv)
    {
        // The new sender replaces the old one at once and is used for every later call.
        if (isTestingEnv)
        {
            client = ApiClientFactory.createFallbackClient(appId, appSecret);
        }
        else
        {
            client = ApiClientFactory.createProductionClient(appId, appSecret);
        }
    }

    /**
     * 打印日志
     * 
     * @param action 请求的方法
     */
    private void logRequest(int action)
    {
        // Actions outside 1 to 8, including 0, are logged with the "unknown request" label.
        String actionDesc = "未知请求";
        switch (action)
        {
            case 1:
            {
                actionDesc = "代理及鉴权请求";
                break;
            }
            case 2:
            {
                actionDesc = "用户推送消息请求";
                break;
            }
            case 3:
            {
                actionDesc = "短信验证码下发请求";
                break;
            }
            case 4:
            {
                actionDesc = "短信验证码校验请求";
                break;
            }
            case 5:
            {
                actionDesc = "代理注销请求";
                break;
            }
            case 6:
            {
                actionDesc = "详细流量使用情况查询请求";
                break;
            }
            case 7:
            {
                actionDesc = "当前使用流量查询请求";
                break;
            }
            case 8:
            {
                actionDesc = "本地流量上报请求";
                break;
            }
        }

        AppHelper.log(AppHelper.LogLevel.Info, actionDesc);
    }
}
