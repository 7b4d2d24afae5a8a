/*
 * Shows the signed-in user's profile and today/yesterday/week/month figures in one of two modes,
 * chosen by the "comeFrom" intent extra: 1 loads income totals and deal counts, 2 loads session
 * counts and rank positions. Each onResume fills the header and date labels, picks the mode, sends
 * one GET whose reply arrives on mhandler, and shows a progress dialog. mhandler matches the reply
 * by its request URL, parses the "data" array into noteSumBeanList or notePHBeanList and calls the
 * matching update method, which writes the first entry into one shared set of text views. Tapping
 * a period opens a detail screen for that period, and the mode decides which screen.
 */
package com.ralvatix.ui.newui.myincome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.ralvatix.ui.newui.myincomeold.TakeOrderActivity;
import com.ralvatix.util.SharedPreferencesUtil;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 我的收入
 */
public class MyIncomeActivity extends BaseActivity {
    private static final String TAG = "MyIncomeActivity";

    RoundImageView iv_imghead;//头像
    TextView tv_username;//代言人名字
    TextView tv_usercode;//代言人ID
    TextView tv_today_sum;//今日综合收入
    TextView tv_y_sum;//昨日综合收入
    TextView tv_week_sum;//本周综合收入
    TextView tv_month_sum;//本月综合收入
    TextView tv_today_count;//今日成交数
    TextView tv_y_count;//昨日成交数
    TextView tv_week_count;//本周成交数
    TextView tv_month_count;//本月成交数
    TextView tv_yesterday;//从哪天到哪天
    TextView tv_this_week;//第几周
    TextView tv_this_month;//哪个月
    RelativeLayout rl_select_yesterday;//查看昨日详情
    RelativeLayout rl_select_week;//查看本周详情
    RelativeLayout rl_select_month;//查看本月详情
    Button btn_custom_search;//自定义查询
    Button btn_take_order;
    TextView tv_from;//单位

    LinearLayout ll_income_today;//今日综合收入

    /**
     * Each successful reply replaces these lists whole; the update methods display only the entry
     * at index 0.
     */
    List<NoteSumBean> noteSumBeanList = new ArrayList<NoteSumBean>();
    List<NotePHBean> notePHBeanList = new ArrayList<NotePHBean>();

    /**
     * Read once when the activity object is built and read again in initData, so a flag stored
     * between visits is picked up on resume; parseBoolean yields false for any text other than
     * "true" (ignoring case).
     */
    boolean installms = Boolean.parseBoolean(SharedPreferencesUtil.getInstance(App.getInstance()).getData("installms"));

    /**
     * Mode taken from the launching intent: 1 for income, 2 for rankings, 0 when the extra is
     * absent; onClick uses it to choose the detail screen.
     */
    int comeFrom;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_income);
        findView();
    }

    @Override
    protected void onResume() {
        // Reloading here instead of in onCreate refreshes the header and figures each time the
        // user returns from a detail screen.
        super.onResume();
        initData();
    }

    /**
     * Looks up the views once after setContentView and must run before initData, which writes into
     * these fields. The three period rows are not wired here: the update methods attach their
     * listeners once data has arrived.
     */
    private void findView() {
        btn_take_order = (Button) findViewById(R.id.btn_take_order);
        btn_take_order.setOnClickListener(this);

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
        btn_custom_search = (Button) findViewById(R.id.btn_custom_search);

        findViewById(R.id.ll_income_today).setOnClickListener(this);
    }

    /**
     * Wires the back arrow to finish this screen and sets the title text; it is called from
     * initData, so it runs again on every resume.
     */
    protected void initTop(String title) {
        findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // The yesterday row is labelled with a 10:00-to-10:00 window rather than a calendar day;
        // see getTodayString.
        tv_yesterday.setText(getTodayString());

        tv_this_week.setText(TimeUtil.getWeekDay());
        // Joins the month's first day (with a two-digit year) and last day (without the year) with
        // a dash.
        tv_this_month.setText(getFirstDayOfMonth("") + "-" + getLastDayOfMonth(""));

        comeFrom = getIntent().getIntExtra("comeFrom", 0);
        // Any value other than 1 or 2 leaves the unit, title and search button as they are and
        // sends no request.
        switch (comeFrom) {
            case 1:
                tv_from.setText("元");
                btn_custom_search.setVisibility(View.VISIBLE);
                excuteGetNote();
                initTop("我的收入");
                break;
            case 2:
                tv_from.setText("钟");
                btn_custom_search.setVisibility(View.GONE);
                excuteGetRank();
                initTop("上钟排行");
                break;
        }
        // Refreshes the stored flag; when it is true the take-order button is hidden, otherwise it
        // is shown.
        installms = Boolean.parseBoolean(SharedPreferencesUtil.getInstance(App.getInstance()).getData("installms"));

        if (installms) {
            btn_take_order.setVisibility(View.GONE);
        } else {
            btn_take_order.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets a calendar for now to day 1 of its own month and formats it with a two-digit year;
     * adding zero months leaves the month unchanged.
     */
    public String getFirstDayOfMonth(String formatStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yy年MM月dd日");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);// 设置为1号,当前日期既为本月第一天
        String first = sdf.format(c.getTime());
        return first;
    }

    /**
     * getActualMaximum returns the length of the current month (28 to 31, e.g. 29 in a leap-year
     * February), so setting that day gives the month's last date.
     */
    public String getLastDayOfMonth(String formatStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");

        Calendar ca = Calendar.getInstance();
        ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DAY_OF_MONTH));
        String last = sdf.format(ca.getTime());
        return last;
    }

    /**
     * Builds the 24-hour window that ends at the most recent 10:00. Before 10 o'clock it runs from
     * two days ago at 10:00 to yesterday at 10:00; otherwise it runs from yesterday at 10:00 to
     * today at 10:00. For example, at 09:30 both ends sit one day earlier than they would at
     * 10:30. Each end subtracts whole multiples of DAYMILL (86,400,000 ms, i.e. 24 h) from the
     * current time, and t.hour is the local hour from 0 to 23.
     */
    public String getTodayString() {
        final long DAYMILL = 86400000;
        long startTime = (System.currentTimeMillis());/*起始时间*/
        Time t = new Time();
        t.setToNow();
        int year = t.year;
        int month = t.month;
        int monthDay = t.monthDay;
        String dateString = "";
        if (t.hour < 10) {
            dateString = DateFormat.format("yy年MM月dd号", startTime - 2 * DAYMILL).toString() + "10:00-" + DateFormat.format("MM月dd号", startTime - 1 * DAYMILL).toString() + "10:00";
        } else {
            dateString = DateFormat.format("yy年MM月dd号", startTime - 1 * DAYMILL).toString() + "10:00-" + DateFormat.format("MM月dd号", startTime - 0 * DAYMILL).toString() + "10:00";
        }
        return dateString;
    }

    /**
     * Fills income mode from the first NoteSumBean: today's total as raw text, the other totals
     * through the income_y format and the four counts through income_z. The period-row listeners
     * are attached afterwards, so those rows react to taps only after a successful load.
     */
    private void updateUINote() {
        tv_today_sum.setText(noteSumBeanList.get(0).getToday());
        tv_y_sum.setText(getString(R.string.income_y, noteSumBeanList.get(0).getYestody()));
        tv_week_sum.setText(getString(R.string.income_y, noteSumBeanList.get(0).getWeek()));
        tv_month_sum.setText(getString(R.string.income_y, noteSumBeanList.get(0).getMonth()));
        tv_today_count.setText(getString(R.string.income_z, noteSumBeanList.get(0).getTodaycount()));
        tv_y_count.setText(getString(R.string.income_z, noteSumBeanList.get(0).getYestodycount()));
        tv_week_count.setText(getString(R.string.income_z, noteSumBeanList.get(0).getWeekcount()));
        tv_month_count.setText(getString(R.string.income_z, noteSumBeanList.get(0).getMonthcount()));

        rl_select_yesterday = (RelativeLayout) findViewById(R.id.rl_select_yesterday);
        rl_select_yesterday.setOnClickListener(this);
        rl_select_week = (RelativeLayout) findViewById(R.id.rl_select_week);
        rl_select_week.setOnClickListener(this);
        rl_select_month = (RelativeLayout) findViewById(R.id.rl_select_month);
        rl_select_month.setOnClickListener(this);
    }

    /**
     * Rank mode reuses the same views: the sum views show session counts (income_z) and the count
     * views show rank positions (income_mc), all taken from the first NotePHBean.
     */
    private void updateUIRank() {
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
     * Each period tap passes a dateType extra of today, yesterday, week or month, which
     * MyRankNewActivity maps to a spinner position; in mode 1 the target is ShZDetailActivity, and
     * in any other mode it is MyRankNewActivity.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_income_today:
                Intent intentt;
                if (comeFrom == 1) {
                    intentt = new Intent(this, ShZDetailActivity.class);
                } else {
                    intentt = new Intent(this, MyRankNewActivity.class);
                }
                intentt.putExtra("dateType", "today");
                startActivity(intentt);
                break;
            case R.id.btn_take_order:
                intent = new Intent(this, TakeOrderActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_select_yesterday://查看昨日详情
                Intent intenty;
                if (comeFrom == 1) {
                    intenty = new Intent(this, ShZDetailActivity.class);
                } else {
                    intenty = new Intent(this, MyRankNewActivity.class);
                }
                intenty.putExtra("dateType", "yesterday");
                startActivity(intenty);
                break;
            case R.id.rl_select_week://查看本周详情
                Intent intentw;
                if (comeFrom == 1) {
                    intentw = new Intent(this, ShZDetailActivity.class);
                } else {
                    intentw = new Intent(this, MyRankNewActivity.class);
                }
                intentw.putExtra("dateType", "week");
                startActivity(intentw);
                break;
            case R.id.rl_select_month://查看本月详情
                Intent intentm;
                if (comeFrom == 1) {
                    intentm = new Intent(this, ShZDetailActivity.class);
                } else {
                    intentm = new Intent(this, MyRankNewActivity.class);
                }
                intentm.putExtra("dateType", "month");
                startActivity(intentm);
                break;
            // Custom search always opens ShZDetailActivity with "none"; its button is visible only
            // in mode 1.
            case R.id.btn_custom_search://自定义搜索
                Intent intentc = new Intent(this, ShZDetailActivity.class);
                intentc.putExtra("dateType", "none");
                startActivity(intentc);
                break;
        }
    }

    /**
     * Sends the member string and the installms flag as "true"/"false" text; the reply comes back
     * asynchronously through mhandler, which also closes the progress dialog opened here.
     */
    private void excuteGetNote() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("memberdes", App.getInstance().getDesString());
        params.put("installms", "" + installms);
        /*    
         1、本日本周本月 收入 成交数信息接口
         */
        HttpAPIRequester.executeGet(params, "http://income.api.example/income.aspx?action=getnotecommission", mhandler);
        showProgressDialog("加载中……", true);
    }

    /**
     * Takes the same parameters as excuteGetNote but requests the ranking figures; mhandler tells
     * the two replies apart only by the request URL.
     */
    private void excuteGetRank() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("memberdes", App.getInstance().getDesString());
        params.put("installms", "" + installms);
        /*       
         2、本日本周本月 排行信息接口
         */
        HttpAPIRequester.executeGet(params, "http://income.api.example/income.aspx?action=getrank", mhandler);
        showProgressDialog("加载中……", true);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so handleMessage may update views directly.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                // Only a what of 200 is parsed; the dialog is hidden below for every what value,
                // so any other code just ends loading and leaves the old figures on screen.
                case 200:
                    Log.i(TAG, msg.obj.toString());
                    // The requester puts the requested URL into the message data, and comparing it
                    // decides which bean type the body is parsed into.
                    String url = msg.getData().getString("url");
                    String dataString = msg.obj.toString();
                    if (url.equals("http://income.api.example/income.aspx?action=getnotecommission")) {
                        String success = JsonHelper.getString(dataString, "success");
                        // A reply whose success field is not "true" leaves the list and the screen
                        // unchanged.
                        if (success.equals("true") || success == "true") {
                            noteSumBeanList = JsonHelper.getList(dataString, new TypeToken<List<NoteSumBean>>() {
                            }.getType(), "data");
                            updateUINote();
                        }
                    }
                    if (url.equals("http://income.api.example/income.aspx?action=getrank")) {
                        String success = JsonHelper.getString(dataString, "success");
                        if (success.equals("true") || success == "true") {
                            notePHBeanList = JsonHelper.getList(dataString, new TypeToken<List<NotePHBean>>() {
                            }.getType(), "data");
                            updateUIRank();
                        }
                    }
                    break;
            }
            hideProgressDialog();
        }
    };
}
