/*
 * Shows the logged-in user's profile together with income sums and counts for today, yesterday,
 * this week and this month, fetched from the getrank endpoint. onCreate calls findView to bind
 * views and click listeners, then initData, which fills the header from App's user info and sends
 * the request. mhandler parses the "data" array into notePHBeanList and calls updateUI, which
 * writes fields of the first entry into eight text views. Tapping the yesterday, week or month
 * rows opens MyRankActivity with a "dateType" extra, and the order button opens TakeOrderActivity.
 * No progress dialog is used on this screen.
 */
package com.ralvatix.ui.newui.myincomeold;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.component.RoundImageView;
import com.ralvatix.data.bean.NotePHBean;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的收入
 */
public class ShZPHActivity extends BaseActivity {
    private static final String TAG = "ShZPHActivity";

    TextView tv_usercode;
    RoundImageView iv_imghead;
    TextView tv_username;
    TextView tv_today_sum;
    TextView tv_today_count;
    TextView tv_y_sum;
    TextView tv_y_count;
    TextView tv_week_sum;
    TextView tv_week_count;
    TextView tv_month_sum;
    TextView tv_month_count;

    RelativeLayout rl_select_yesterday;
    RelativeLayout rl_select_week;
    RelativeLayout rl_select_month;

    /**
     * Replaced by each successful reply. updateUI reads only the element at index 0.
     */
    List<NotePHBean> notePHBeanList = new ArrayList<NotePHBean>();

    /**
     * Acts only on a 200 reply for the getrank URL with "success" equal to "true". Nothing is
     * hidden here because excuteGetNote shows no progress dialog.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 200:
                    Log.i(TAG, msg.obj.toString());
                    String url = msg.getData().getString("url");
                    String json = msg.obj.toString();

                    if (url.equals("http://api.sample.example/income.aspx?action=getrank")) {
                        String success = JsonHelper.getString(json, "success");
                        if(success.equals("true") || success == "true") {
                            notePHBeanList = JsonHelper.getList(json, new TypeToken<List<NotePHBean>>(){}.getType(), "data");
                            updateUI();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_income);
        findView();
        initData();
    }

    private void findView() {

        // The order button is registered directly and is not kept in a field, since only its id is
        // needed in onClick.
        findViewById(R.id.btn_take_order).setOnClickListener(this);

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

        rl_select_yesterday = (RelativeLayout) findViewById(R.id.rl_select_yesterday);
        rl_select_yesterday.setOnClickListener(this);
        rl_select_week = (RelativeLayout) findViewById(R.id.rl_select_week);
        rl_select_week.setOnClickListener(this);
        rl_select_month = (RelativeLayout) findViewById(R.id.rl_select_month);
        rl_select_month.setOnClickListener(this);

    }

    private void initData() {

        // The header is filled once from App's user info in onCreate and is not refreshed when the
        // screen resumes.
        iv_imghead.load(App.getInstance().getUserInfo().getHeadPath());
        tv_username.setText(App.getInstance().getUserInfo().getUserName());
        tv_usercode.setText(App.getInstance().getUserInfo().getInvateCode());
        excuteGetNote();
    }

    private void updateUI() {
        // A null or empty list returns early, so the views keep their layout text instead of
        // failing on get(0).
        if (notePHBeanList == null || notePHBeanList.isEmpty()) {
            return;
        }
        // Today's sum is set directly. The other three sums are formatted through the income_z
        // string resource, and all four counts through income_mc, each with one argument.
        tv_today_sum.setText(notePHBeanList.get(0).getTodaycount());
        tv_y_sum.setText(getString(R.string.income_z, notePHBeanList.get(0).getYestodycount()));
        tv_week_sum.setText(getString(R.string.income_z, notePHBeanList.get(0).getWeekcount()));
        tv_month_sum.setText(getString(R.string.income_z, notePHBeanList.get(0).getMonthcount()));
        tv_today_count.setText(getString(R.string.income_mc, notePHBeanList.get(0).getTodayrow()));
        tv_y_count.setText(getString(R.string.income_mc, notePHBeanList.get(0).getYestodyrow()));
        tv_week_count.setText(getString(R.string.income_mc, notePHBeanList.get(0).getWeekrow()));
        tv_month_count.setText(getString(R.string.income_mc, notePHBeanList.get(0).getMonthrow()));

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btn_take_order:
                Intent intent = new Intent(this, TakeOrderActivity.class);
                startActivity(intent);
                break;

            // MyRankActivity receives "yesterday", "week" or "month" as dateType. Today's figures
            // have no row that opens it.
            case R.id.rl_select_yesterday:
                Intent intentt = new Intent(ShZPHActivity.this, MyRankActivity.class);
                intentt.putExtra("dateType", "yesterday");
                startActivity(intentt);
                break;

            case R.id.rl_select_week:
                Intent intentw = new Intent(ShZPHActivity.this, MyRankActivity.class);
                intentw.putExtra("dateType", "week");
                startActivity(intentw);
                break;

            case R.id.rl_select_month:
                Intent intentm = new Intent(ShZPHActivity.this, MyRankActivity.class);
                intentm.putExtra("dateType", "month");
                startActivity(intentm);
                break;

            default:
                break;
        }
    }

    /**
     * The request sends only the member value from App. It runs once per onCreate, so the figures
     * are not reloaded when the user returns from another screen.
     */
    private void excuteGetNote() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("memberdes", App.getInstance().getDesString());

        HttpAPIRequester.executeGet(params, "http://api.sample.example/income.aspx?action=getrank", mhandler);
    }
}
