/*
 * Shows the signed-in user's profile and a grid of today, yesterday, week and month figures, in
 * one of two modes chosen by the comeFrom intent extra. On each resume, initData fills the profile
 * and period labels, then mode 1 requests commission totals and mode 2 requests rank data. Both
 * replies come back through the single mhandler, which tells them apart by request URL and parses
 * the data array into noteSumBeanList or notePHBeanList. It then calls updateUINote or
 * updateUIRank, which write the first entry into the same eight text views and only then make the
 * three period rows clickable, each opening MyRankActivity with a dateType extra.
 */
package com.ralvatix.ui.newui.myincomeold;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.component.RoundImageView;
import com.ralvatix.data.bean.NotePHBean;
import com.ralvatix.data.bean.NoteSumBean;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.hx.utils.TimeUtil;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MyIncomeActivity extends BaseActivity {
    private static final String TAG = "MyIncomeActivity";
    /**
     * Mode read from the comeFrom extra on each resume: 1 selects the commission summary, 2 the
     * rank summary, and any other value (0 when the extra is absent) sends no request and leaves
     * the figures as the layout set them.
     */
    int comeFrom;
    TextView tv_username, tv_usercode;
    TextView tv_today_sum, tv_y_sum, tv_week_sum, tv_month_sum, tv_today_count, tv_y_count, tv_week_count, tv_month_count, tv_from;
    TextView tv_yesterday, tv_this_week, tv_this_month;
    RelativeLayout rl_select_yesterday, rl_select_week, rl_select_month;
    RoundImageView iv_imghead;
    /**
     * Replaced as a whole by mhandler after a successful commission reply. Only the entry at index
     * 0 is shown, so the reply must carry at least one entry before updateUINote runs.
     */
    List<NoteSumBean> noteSumBeanList = new ArrayList<NoteSumBean>();
    /**
     * Plays the same role as noteSumBeanList for the rank reply and is read only by updateUIRank.
     */
    List<NotePHBean> notePHBeanList = new ArrayList<NotePHBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_income);
        findView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here instead of in onCreate refreshes the profile, the period labels and the
        // server figures every time the screen returns to the foreground, for example after coming
        // back from MyRankActivity.
        initData();

    }

    private void findView() {
        // Both buttons route to this activity's onClick. The three period rows get their listeners
        // later, in updateUINote or updateUIRank.
        findViewById(R.id.btn_take_order).setOnClickListener(this);
        findViewById(R.id.btn_custom_search).setOnClickListener(this);
        iv_imghead = (RoundImageView) findViewById(R.id.iv_imghead);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_usercode = (TextView) findViewById(R.id.tv_usercode);
        tv_today_sum = (TextView) findViewById(R.id.tv_today_sum);
        tv_y_sum = (TextView) findViewById(R.id.tv_y_sum);
        tv_week_sum = (TextView) findViewById(R.id.tv_week_sum);
        tv_month_sum = (TextView) findViewById(R.id.tv_month_sum);
        tv_today_count = (TextView) findViewById(R.id.tv_today_count);
        tv_y_count = (TextView) findViewById(R.id.tv_y_count);
        tv_week_count = (TextView) findViewById(R.id.tv_week_count);
        tv_month_count = (TextView) findViewById(R.id.tv_month_count);
        tv_yesterday = (TextView) findViewById(R.id.tv_yesterday);
        tv_this_week = (TextView) findViewById(R.id.tv_this_week);
        tv_this_month = (TextView) findViewById(R.id.tv_this_month);
        tv_from = (TextView) findViewById(R.id.tv_from);
        initTop("我的收入");
    }

    /**
     * Binds the back arrow to finish this activity and writes the given title into the top bar.
     */
    protected void initTop(String title) {
        findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyIncomeActivity.this.finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.top_title);
        titleView.setText(title);
    }

    private void initData() {
        iv_imghead.load(App.getInstance().getUserInfo().getHeadPath());
        tv_username.setText(App.getInstance().getUserInfo().getUserName());
        tv_usercode.setText(App.getInstance().getUserInfo().getInvateCode());
        tv_yesterday.setText(getTodayString());
        tv_this_week.setText(TimeUtil.getWeekDay());
        // Joins two differently formatted dates: the first-day part carries a two-digit year and
        // the last-day part does not, so a 30-day month reads like yy年MM月01日-MM月30日.
        tv_this_month.setText(getFirstDayOfMonth("")+"-"+getLastDayOfMonth(""));
        comeFrom = getIntent().getIntExtra("comeFrom",0);
        // Besides choosing the request, each mode sets the unit label in tv_from: 元 for commission
        // and 钟 for rank.
        switch (comeFrom){
            case 1:
                tv_from.setText("元");
                excuteGetNote();
                break;
            case 2:
                tv_from.setText("钟");
                excuteGetRank();
                break;
        }

    }

    /**
     * Formats the current month's first day with the pattern yy年MM月dd日. Adding zero months leaves
     * the month unchanged, and setting DAY_OF_MONTH to 1 moves to its start.
     */
    public  String  getFirstDayOfMonth(String formatStr) {
        SimpleDateFormat sdf =new SimpleDateFormat("yy年MM月dd日");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH,1);
        String first = sdf.format(c.getTime());
        return first;
    }


    public  String getLastDayOfMonth(String formatStr) {
        SimpleDateFormat sdf =new SimpleDateFormat("MM月dd日");
        Calendar ca = Calendar.getInstance();
        // getActualMaximum gives the real length of the current month, 28 to 31, so in a 30-day
        // month this resolves to day 30 and in a leap-year February to day 29.
        ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DAY_OF_MONTH));
        String last = sdf.format(ca.getTime());
        return last;
    }

    /**
     * Returns the label for the latest completed 10:00-to-10:00 window. Before 10:00 the window
     * ending at today's 10:00 has not closed yet, so the code steps one day further back. At 09:30
     * on day 15 the text covers day 13 10:00 to day 14 10:00; at 10:00 or later it covers day 14
     * 10:00 to day 15 10:00.
     */
    public String getTodayString() {

        // One day is 86,400,000 ms. Days are shifted by subtracting whole multiples of it from the
        // current time.
        long DAYMILL = 24 * 60 * 60 * 1000;
        long startTime = System.currentTimeMillis();

        Time t = new Time();
        t.setToNow();
        int year = t.year;
        int month = t.month;
        int monthDay = t.monthDay;
        if (t.hour < 10) {
            String yesterday = DateFormat.format("yy年MM月dd号", startTime - 2 * DAYMILL) + "10:00-"
                    + DateFormat.format("MM月dd号", startTime - 1 * DAYMILL) + "10:00";
            return yesterday;
        } else {
            String today = DateFormat.format("yy年MM月dd号", startTime - 1 * DAYMILL) + "10:00-"
                    + DateFormat.format("MM月dd号", startTime - 0 * DAYMILL) + "10:00";
            return today;
        }
    }

    /**
     * Fills the eight summary views from the first commission entry. The sum views show amounts
     * through income_y and the count views show counts through income_z. Today's sum is the one
     * exception and is set unformatted.
     */
    private void updateUINote(){
        tv_today_sum.setText(noteSumBeanList.get(0).getToday());
        tv_y_sum.setText(getString(R.string.income_y, noteSumBeanList.get(0).getYestody()));
        tv_week_sum.setText(getString(R.string.income_y, noteSumBeanList.get(0).getWeek()));
        tv_month_sum.setText(getString(R.string.income_y, noteSumBeanList.get(0).getMonth()));

        tv_today_count.setText(getString(R.string.income_z, noteSumBeanList.get(0).getTodaycount()));
        tv_y_count.setText(getString(R.string.income_z, noteSumBeanList.get(0).getYestodycount()));
        tv_week_count.setText(getString(R.string.income_z, noteSumBeanList.get(0).getWeekcount()));
        tv_month_count.setText(getString(R.string.income_z, noteSumBeanList.get(0).getMonthcount()));

        // The period rows are wired only here, so they stay unclickable until a successful reply
        // has been shown. Later replies just reassign the same listener.
        rl_select_yesterday = (RelativeLayout) findViewById(R.id.rl_select_yesterday);
        rl_select_yesterday.setOnClickListener(this);
        rl_select_week = (RelativeLayout) findViewById(R.id.rl_select_week);
        rl_select_week.setOnClickListener(this);
        rl_select_month = (RelativeLayout) findViewById(R.id.rl_select_month);
        rl_select_month.setOnClickListener(this);
    }

    /**
     * Reuses the same eight views for rank mode, all from the first rank entry. The sum views show
     * counts through income_z, with today's set unformatted. The count views show ranking
     * positions through income_mc.
     */
    private void updateUIRank(){
        tv_today_sum.setText(notePHBeanList.get(0).getTodaycount());
        tv_y_sum.setText(getString(R.string.income_z, notePHBeanList.get(0).getYestodycount()));
        tv_week_sum.setText(getString(R.string.income_z, notePHBeanList.get(0).getWeekcount()));
        tv_month_sum.setText(getString(R.string.income_z, notePHBeanList.get(0).getMonthcount()));

        tv_today_count.setText(getString(R.string.income_mc, notePHBeanList.get(0).getTodayrow()));
        tv_y_count.setText(getString(R.string.income_mc, notePHBeanList.get(0).getYestodyrow()));
        tv_week_count.setText(getString(R.string.income_mc, notePHBeanList.get(0).getWeekrow()));
        tv_month_count.setText(getString(R.string.income_mc, notePHBeanList.get(0).getMonthrow()));

        rl_select_yesterday = (RelativeLayout) findViewById(R.id.rl_select_yesterday);
        rl_select_yesterday.setOnClickListener(this);
        rl_select_week = (RelativeLayout) findViewById(R.id.rl_select_week);
        rl_select_week.setOnClickListener(this);
        rl_select_month = (RelativeLayout) findViewById(R.id.rl_select_month);
        rl_select_month.setOnClickListener(this);
    }

    /**
     * Each period row opens MyRankActivity with a dateType of yesterday, week or month. The custom
     * search button opens it with no dateType, so that screen makes no initial selection of its
     * own.
     */
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_take_order:
                Intent intent = new Intent(MyIncomeActivity.this, TakeOrderActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_select_yesterday:
                Intent intentt = new Intent(MyIncomeActivity.this, MyRankActivity.class);
                intentt.putExtra("dateType","yesterday");
                startActivity(intentt);
                break;
            case R.id.rl_select_week:
                Intent intentw = new Intent(MyIncomeActivity.this, MyRankActivity.class);
                intentw.putExtra("dateType","week");
                startActivity(intentw);
                break;
            case R.id.rl_select_month:
                Intent intentm = new Intent(MyIncomeActivity.this, MyRankActivity.class);
                intentm.putExtra("dateType","month");
                startActivity(intentm);
                break;
            case R.id.btn_custom_search:
                Intent intentc = new Intent(MyIncomeActivity.this, MyRankActivity.class);
                startActivity(intentc);
                break;
            default:
                break;
        }
    }

    // 抢单总收入情况查询
    private void excuteGetNote() {
        // Sends the memberdes value from App as the only parameter. The reply arrives later in
        // mhandler, which also closes the progress dialog opened below.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("memberdes", App.getInstance().getDesString());
        HttpAPIRequester.executeGet(params, "https://api.example/income.aspx?action=getnotecommission", mhandler);
        showProgressDialog("加载中……", true);
    }

    // 排行情况查询
    private void excuteGetRank() {
        // Builds the same request as excuteGetNote, but for the rank action. mhandler tells the
        // two replies apart by the url stored in the message data.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("memberdes", App.getInstance().getDesString());
        HttpAPIRequester.executeGet(params, "https://api.example/income.aspx?action=getrank", mhandler);
        showProgressDialog("加载中……", true);
    }

    // 异步加载
    Handler mhandler = new Handler() {
        // As a field initializer, this Handler binds to the looper of the thread that constructs
        // the activity, the main thread, so the update methods called here may touch views. Only
        // what == 200 is parsed; any other code goes straight to the dialog dismissal.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200:
                    String url = "";
                    String result = "";
                    Log.i(TAG, msg.obj.toString());
                    url = msg.getData().getString("url");
                    result = msg.obj.toString();
                    // A reply whose success field is not true leaves the list and the views as
                    // they were.
                    if (url.equals("https://api.example/income.aspx?action=getnotecommission")) {
                        String success = JsonHelper.getString(result, "success");
                        if (success.equals("true") || success == "true") {
                            noteSumBeanList = JsonHelper.getList(result, new TypeToken<List<NoteSumBean>>() {
                            }.getType(), "data");
                           updateUINote();
                        }
                    }
                    if (url.equals("https://api.example/income.aspx?action=getrank")) {
                        String success = JsonHelper.getString(result, "success");
                        if (success.equals("true") || success == "true") {
                            notePHBeanList = JsonHelper.getList(result, new TypeToken<List<NotePHBean>>() {
                            }.getType(), "data");
                            updateUIRank();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Placed after the switch, so it runs for any message code, not just 200, and closes
            // the dialog opened by either request.
            hideProgressDialog();
        }

    };
}
