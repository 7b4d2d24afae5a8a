/*
 * Runs as a background Android service that drives a client object's agent session from intents
 * and from its own timers. Incoming action codes go through dispatchMessage, which either updates
 * state itself or hands work to RequestTask on a thread pool. The task calls performAction, which
 * asks the client object to make the server call and, for action 2, moves the state field between
 * idle, requesting, Wi-Fi and mobile. Timed keep-alive (8) and traffic-report (9) messages are
 * posted to a Handler that loops back into dispatchMessage, and a connectivity receiver ends or
 * restarts the session when the network type changes. Received-byte counts for the client app's
 * uid are kept in SharedPreferences between reports.
 */
package com.cn21.clientccg.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cn21.clientccg.MainClientCCG;
import com.cn21.clientccg.beans.AgentInfoBean;
import com.cn21.clientccg.beans.BaseBean;
import com.cn21.clientccg.beans.NotificationBean;
import com.cn21.clientccg.util.AppHelper;
import com.cn21.clientccg.util.AppHelper.LogLevel;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClientCCGService extends Service {

    private Context mContext;
    private Handler mHandler;

    private final int stateIdle = 16;					    //空闲，无代理状态
    private final int stateRequesting = 17;         //发起代理状态
    private final int stateWifi = 18;                  //wifi状态
    private final int stateMobile = 19;              //移动网络状态

    private final int refreshIntervalMs = 10 * 60 * 1000;
    private final int defaultDelayMs = 2 * 60 * 1000;     //默认流量上报间隔
    private final int minuteMs = 60 * 1000;
    private final int safetyMarginMs = 7 * 1000;    //代理时长安全冗余值
    private int appUid = 0;                         //壳应用uid

    /**
     * Volatile because it is read and written both on the main thread and on pool threads running
     * RequestTask.
     */
    private volatile int state = stateIdle;									//当前状态

    private NetworkChangeReceiver networkReceiver;				//网络变化监听器

    private SharedPreferences trafficPrefs = null;              //流量记录
    private ExecutorService executor = null;                    //线程池
    private WeakReference<MainClientCCG> clientRef = null;		//指向壳应用的弱引用
    /**
     * True until the first traffic snapshot after a reset, which triggers an immediate report;
     * later reports are rescheduled from each report's result.
     */
    private boolean initialSync = true;

    public IBinder onBind(Intent arg0) {

        return null;
    }

    public void onStart(Intent intent, int startId) {

        AppHelper.log(LogLevel.Debug, "service onStart");
        handleIntent(intent);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        AppHelper.log(LogLevel.Debug, "service onStartCommand");
        handleIntent(intent);
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    private void handleIntent(Intent intent) {

        Bundle bd = intent.getBundleExtra("data");
        if (bd != null) {

            // A missing "action" reads as 0, which matches no case in dispatchMessage.
            int action = bd.getInt("action");

            // A request already in flight drops the new one; from idle the state first moves to
            // mobile, and any pending keep-alive is cancelled because a fresh request replaces it.
            if (action == 2) {
                //正在发起代理请求，拦截请求
                if (state == stateRequesting) {
                    return;
                }
                if (state == stateIdle) {
                    state = stateMobile;
                }
                //移除代理保持任务
                mHandler.removeMessages(8);
            }

            Message msg = Message.obtain();
            msg.what = action;
            // The inner "data" value travels as msg.obj, for example the package name for action 7
            // or a Boolean for action 5.
            msg.obj = bd.get("data");
            dispatchMessage(msg);
        }
    }

    public void onCreate() {

        super.onCreate();
        mContext = this;
        AppHelper.log(LogLevel.Debug, "service onCreate");
        initComponents();
    }

    public void onDestroy() {

        super.onDestroy();
        AppHelper.log(LogLevel.Debug, "service onDestroy");
        try {

            // Pending keep-alive and report messages are removed, all traffic records are wiped
            // and the pool stops taking new tasks, though tasks already queued may still run.
            state = stateIdle;
            mHandler.removeCallbacksAndMessages(null);
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
            }
            clearTrafficPrefs(0);
            if (executor != null) {
                executor.shutdown();
            }
        } catch (Exception e) {

            AppHelper.log(LogLevel.Error, "service destroy exception : " + e.getMessage(), e);
        }
    }

    private void initComponents() {

        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
        mHandler = new ServiceHandler(this);
        trafficPrefs = mContext.getSharedPreferences("icg_traffic_profile", Context.MODE_PRIVATE);
        // A cached pool starts a thread whenever none is idle, so a RequestTask sleeping between
        // attempts does not hold up the others.
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Returns to idle, cancels both timers and re-arms initialSync; used when a new client starts
     * and when the session ends.
     */
    private void resetState() {

        state = stateIdle;
        mHandler.removeMessages(8);
        mHandler.removeMessages(9);
        initialSync = true;
    }

    /**
     * Runs on whatever thread calls it: the main thread for Handler and intent paths, a pool
     * thread when performAction dispatches action 5.
     */
    private void dispatchMessage(Message msg) {

        int action = msg.what;
        switch (msg.what) {

            case 1:

                AppHelper.log(LogLevel.Debug, "后台service处理代理注销流程");
                //记录流量
                saveTrafficState(false);
                // Deregistration first closes the traffic window with saveTrafficState(false),
                // tells the client, then makes the server call on the pool.
                forwardToClient(1, null);
                executor.execute(new RequestTask(this, action));
                break;
            case 8:

                // A keep-alive timer falls through into case 2 and is handled as a fresh request
                // under action 2, so its result is forwarded as action 2.
                action = 2;
            case 2:

                AppHelper.log(LogLevel.Debug, "后台service处理请求代理及鉴权流程");
                // Set here in every case, so performAction finds the requesting state when the
                // task runs unless the receiver changes it first.
                state = stateRequesting;
                executor.execute(new RequestTask(this, action));
                break;
            case 3:

                //只发起请求
                AppHelper.log(LogLevel.Debug, "后台service处理用户推送消息获取流程");
                executor.execute(new RequestTask(this, action));
                break;
            case 4:

                //壳应用退出代理监听
                AppHelper.log(LogLevel.Debug, "后台service结束代理监听");
                // Unlike case 1, this path neither saves traffic nor notifies the client before
                // deregistering.
                resetState();
                //注销代理
                executor.execute(new RequestTask(this, 1));
                break;
            case 5:

                // msg.obj must be a Boolean; the first snapshot after a reset starts the report
                // cycle at once, and later ones leave the running timer alone.
                saveTrafficState((Boolean) msg.obj);
                if (initialSync) {
                    scheduleTrafficReport(0);
                    initialSync = false;
                }
                break;
            case 7:

                resetState();
                try {

                    // Only a weak reference is held, so once the client object is collected every
                    // later request and forward is skipped.
                    clientRef = new WeakReference<MainClientCCG>(MainClientCCG.getInstance());
                    // 把壳应用的信息记录下来，为后面获取流量使用
                    String packageName = (String) msg.obj;
                    ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(packageName,
                            PackageManager.GET_ACTIVITIES);
                    if (ai != null) {
                        // The uid feeds TrafficStats; if the lookup throws, the previous uid (0 at
                        // first) stays in use.
                        appUid = ai.uid;
                    }
                } catch (Exception e) {

                    AppHelper.log(LogLevel.Debug, "get app uid fail:" + e.getMessage());
                }
                break;
            case 9:

                //上报流量,只发起请求
                AppHelper.log(LogLevel.Debug, "后台service处理本地流量上报流程");
                executor.execute(new RequestTask(this, action));
                break;
        }
    }

    /**
     * 获取代理期间已使用的流量
     */
    private long getCurrentTraffic() {

        long lastRecord = trafficPrefs.getLong("last_traffic_record", -1);
        long lastUsed = trafficPrefs.getLong("last_traffic_used", 0);
        boolean agentState = trafficPrefs.getBoolean("last_agent_state", false);

        long currentTraffic = 0;
        // Outside a session the stored total is the answer; inside one, bytes received since the
        // baseline are added: baseline 1000, stored 500 and counter now 3000 give 2500.
        if (!agentState) {
            currentTraffic = lastUsed;
        } else {

            currentTraffic = TrafficStats.getUidRxBytes(appUid) - lastRecord + lastUsed;
        }
        return currentTraffic;
    }

    /**
     * 代理状态切换时记录流量:
     * 代理状态切换到非代理状态时累计已使用流量,
     * 非代理状态切换到代理状态时记录当前流量
     */
    private void saveTrafficState(boolean agentState) {

        //上次代理状态
        long lastRecord = trafficPrefs.getLong("last_traffic_record", 0);
        long lastUsed = trafficPrefs.getLong("last_traffic_used", 0);
        boolean lastAgentState = trafficPrefs.getBoolean("last_agent_state", false);

        long currentRecord = TrafficStats.getUidRxBytes(appUid);
        long currentTraffic = currentRecord - lastRecord + lastUsed;

        SharedPreferences.Editor editor = trafficPrefs.edit();
        // Only a change of state writes a count: true to false stores the total with this window
        // added (baseline 1000, stored 500, counter 3000 stores 2500), false to true stores the
        // counter as a new baseline, and a repeated state just rewrites the flag.
        if (lastAgentState && !agentState) {

            //当前代理期间的已消耗流量
            editor.putLong("last_traffic_used", currentTraffic);
        } else if (!lastAgentState && agentState) {

            editor.putLong("last_traffic_record", currentRecord);
        }

        editor.putBoolean("last_agent_state", agentState);
        editor.commit();
    }

    /**
     * 清除流量记录(0:全部,1:流量记录,2:已使用流量)
     */
    private void clearTrafficPrefs(int scope) {

        // An unknown scope commits an empty edit and changes nothing.
        SharedPreferences.Editor editor = trafficPrefs.edit();
        switch (scope) {
            case 0:
                editor.clear();
                break;
            case 1:
                editor.remove("last_traffic_record");
                break;
            case 2:
                editor.remove("last_traffic_used");
                break;
        }
        editor.commit();
    }

    /**
     * 更新流量记录
     */
    private void commitTrafficRecord() {

        // After a successful report the baseline moves to now and the stored total is dropped, so
        // the next report counts only bytes received after this one.
        long currentRecord = TrafficStats.getUidRxBytes(appUid);
        SharedPreferences.Editor editor = trafficPrefs.edit();
        editor.putLong("last_traffic_record", currentRecord);
        editor.commit();
        clearTrafficPrefs(2);
    }

    /**
     * 延时发起代理保持请求
     */
    private void scheduleAgentCheck(long timeDelay) {

        // Removing first keeps at most one keep-alive pending, so a new schedule replaces the old
        // deadline instead of adding a second.
        mHandler.removeMessages(8);
        Message msg = mHandler.obtainMessage(8);
        mHandler.sendMessageDelayed(msg, timeDelay);
    }

    /**
     * 延时发起流量上报请求
     */
    private void scheduleTrafficReport(long timeDelay) {

        // Same replacement rule as the keep-alive: one pending report at most.
        mHandler.removeMessages(9);
        Message msg = mHandler.obtainMessage(9);
        mHandler.sendMessageDelayed(msg, timeDelay);
    }

    /**
     * 转发消息到壳应用
     */
    private void forwardToClient(int action, Bundle bd) {

        // With the client object gone, a report result is dropped too, so nothing reschedules the
        // report cycle.
        if (clientRef == null || clientRef.get() == null) {
            return;
        }

        // Report results are not passed on; they only set the next report delay, taken from the
        // bean's data (a Long) when its result is 0 and otherwise the two-minute default, and bd
        // must be non-null here.
        if (action == 9) {

            Long timeMs = (long) defaultDelayMs;
            BaseBean bean = (BaseBean) bd.getSerializable("data");
            if (bean != null && bean.getResult() == 0) {

                timeMs = (Long) bean.getData();
            }
            scheduleTrafficReport(timeMs);
        } else {
            Message msg = Message.obtain();
            msg.what = action;

            if (bd != null) {
                msg.setData(bd);
            }
            // The client object receives a Message whose what is the action code and whose data
            // holds the serialized result bean.
            clientRef.get().sendMessage(msg);
        }
    }

    /**
     * 与server交互处理(注销代理、发起请求、代理保持、获取推送消息、流量上报)
     *
     * @param action 交互动作
     * @param obj    备用参数
     */
    private BaseBean performAction(int action, Object obj) {

        BaseBean resultBean = null;

        // Returns null when the client object is gone; RequestTask treats null as a reason to stop
        // without retrying or forwarding.
        if (clientRef == null || clientRef.get() == null) {
            return resultBean;
        }

        Bundle data = new Bundle();
        data.putInt("action", action);
        switch (action) {

            case 1:
                //注销代理
                resultBean = clientRef.get().doSomething(data);
                break;
            case 2:

                if (state == stateRequesting) {
                    //发起代理请求
                    AgentInfoBean agentResult = (AgentInfoBean) clientRef.get().doSomething(data);
                    resultBean = agentResult;
                    //代理申请成功
                    if (agentResult.getResult() == 0) {

                        state = stateMobile;
                        // Expiry arrives in minutes and becomes milliseconds less 7 seconds, so
                        // the keep-alive fires just before it lapses: 30 gives 1,800,000 − 7,000 =
                        // 1,793,000 ms, while zero or a negative value falls back to ten minutes,
                        // 593,000 ms.
                        int expire = ((AgentInfoBean) resultBean).getExpireInterval();
                        //计算最近的一次代理保持请求时间
                        expire *= minuteMs;
                        if (expire > minuteMs) {
                            //安全冗余
                            expire -= safetyMarginMs;
                        } else if (expire > 0) {
                            expire -= safetyMarginMs;
                        } else {
                            expire = 10 * minuteMs - safetyMarginMs;
                        }
                        scheduleAgentCheck(expire);

                        Message msg = mHandler.obtainMessage();
                        msg.what = 5;
                        msg.obj = true;
                        // This call runs on the pool thread, so the traffic baseline is recorded
                        // at once rather than through the Handler.
                        dispatchMessage(msg);
                    } else {
                        // Result -10024 leaves the state at requesting so RequestTask's retry
                        // passes the check above again; -99997 holds the session in the Wi-Fi
                        // state until the network changes, and any other failure returns to idle.
                        if (agentResult.getResult() != -10024) {

                            if (agentResult.getResult() == -99997) {

                                //等待网络变化后重新申请
                                state = stateWifi;
                            } else {

                                //重置状态
                                state = stateIdle;
                            }
                        }
                    }
                } else if (state == stateWifi) {

                    //WIFI状态下,返回本地错误状态
                    resultBean = new BaseBean();
                    // In the Wi-Fi state a locally built error bean is returned without a server
                    // call; in idle or mobile state the result stays null.
                    resultBean.setError(-99997);
                }
                break;
            //只负责获取推送消息
            case 3:
                resultBean = (NotificationBean) clientRef.get().doSomething(data);
                break;
            //只负责将流量上报
            case 9:
                long traffic = getCurrentTraffic();
                AppHelper.log(LogLevel.Info, "上报流量:" + (traffic / 1024) + "KB");
                // The byte total goes under "data"; the KB figure above uses integer division, so
                // 1,500 bytes logs as 1KB.
                data.putLong("data", traffic);
                resultBean = clientRef.get().doSomething(data);
                if (resultBean != null) {

                    if (resultBean.getResult() == 0) {
                        commitTrafficRecord();
                    } else {
                        AppHelper.log(LogLevel.Debug, "上报流量失败:" + resultBean.getMsg());
                    }
                }
                break;
        }

        return resultBean;
    }

    /**
     * 后台请求任务,失败时重试
     */
    private static class RequestTask implements Runnable {

        /**
         * maxRetries counts every pass, including passes spent waiting for a network.
         */
        private final int maxRetries = 5;

        private WeakReference<ClientCCGService> serviceRef = null;
        private int action = -1;
        private Object payload = null;

        public RequestTask(ClientCCGService handler, int action, Object obj) {


            serviceRef = new WeakReference<ClientCCGService>(handler);
            this.action = action;
            payload = obj;
        }

        public RequestTask(ClientCCGService handler, int action) {

            this(handler, action, null);
        }

        public void run() {

            BaseBean resultBean = null;
            int i = 0;
            // Each pass either waits 1.5 s when there is no network, stops on a null result, ends
            // on result 0, retries at once on -10024, or on any other error sets i to maxRetries
            // to end the loop and mark failure.
            for (; i < maxRetries; i++) {

                ClientCCGService service = serviceRef.get();
                if (service == null || AppHelper.isNetworkConnected(service.mContext)) {

                    if (service != null) {
                        resultBean = service.performAction(action, payload);
                        if (resultBean == null) {
                            return;
                        } else {
                            if (resultBean.getResult() == 0) {
                                break;
                            } else {
                                if (resultBean.getResult() == -10024) {
                                    continue;
                                }
                                i = maxRetries;
                                AppHelper.log(LogLevel.Error, "service request error:" + resultBean.getMsg());
                            }
                        }
                    } else {
                        return;
                    }
                } else {

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            //请求失败
            if (i >= maxRetries) {
                // i reaches maxRetries only when all passes were used or an error ended the loop;
                // a break on success leaves it lower.
                AppHelper.log(LogLevel.Error, "service request fail, give up");
            }

            //将结果转发给壳应用
            if (serviceRef.get() != null && (action == 2
                    || action == 3
                    || action == 9)) {

                // The last result is forwarded even after a failure and may be null if every pass
                // found no network; for action 9 that means the default report delay.
                Bundle data = new Bundle();
                data.putSerializable("data", resultBean);
                serviceRef.get().forwardToClient(action, data);
            }
        }
    }

    /**
     * 网络监听
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            //空闲状态下不做处理
            if (state == stateIdle) {
                return;
            }

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                ConnectivityManager manager = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {

                    if (clientRef != null && clientRef.get() != null) {

                        // The flag is set when the active network is the other type from the
                        // client's mode: mobile in WIFI mode, Wi-Fi in any other mode.
                        boolean isWiFi = false;
                        if (clientRef.get().getMode() == MainClientCCG.WorkMode.WIFI) {

                            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                                isWiFi = true;
                            }
                        } else {

                            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                                isWiFi = true;
                            }
                        }

                        //网络类型变化时注销或重新申请代理
                        if (isWiFi && (state == stateMobile || state == stateRequesting)) {
                            // Leaving a mobile or requesting state cancels the keep-alive and
                            // posts a deregistration through the Handler.
                            state = stateWifi;
                            AppHelper.log(LogLevel.Debug, "network change to wifi");
                            mHandler.removeMessages(8);
                            Message msg = mHandler.obtainMessage();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        } else if (!isWiFi && state == stateWifi) {
                            // Returning from the Wi-Fi state posts a new request straight to
                            // dispatchMessage through the Handler, so handleIntent's in-flight
                            // check is not applied.
                            state = stateMobile;
                            AppHelper.log(LogLevel.Debug, "network change to 2/3G");
                            Message msg = mHandler.obtainMessage();
                            msg.what = 2;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the service weakly so delayed keep-alive and report messages do not keep it alive, and
     * messages arriving after it is collected are dropped; it is bound to the looper of the
     * creating thread, the main thread in onCreate.
     */
    private static class ServiceHandler extends Handler {

        private WeakReference<ClientCCGService> serviceRef;

        public ServiceHandler(ClientCCGService service) {
            serviceRef = new WeakReference<ClientCCGService>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            if (serviceRef.get() != null) {
                ClientCCGService service = serviceRef.get();
                service.dispatchMessage(msg);
            }
        }
    }
}
