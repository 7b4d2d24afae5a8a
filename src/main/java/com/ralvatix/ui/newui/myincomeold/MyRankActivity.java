/*
 * Shows the user's ranking grid for one period, picked from a three-entry spinner of yesterday,
 * week and month. initData builds the spinner from timeList and preselects the entry named by the
 * dateType intent extra. Each selection the listener reports sends a ranking request with that
 * entry's key. mhandler parses the reply into userRankBeanList and calls updateUI, which blanks
 * the grid and fills rows keyed by note_type -1, 0, 1 and 2 with a count and shop, city and qg
 * ranks.
 */
package com.ralvatix.ui.newui.myincomeold;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvatix.adapter.TimeSpinnerAdapter;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.data.bean.TimeSelectBean;
import com.ralvatix.data.bean.UserRankBean;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.ralvatix.util.log.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyRankActivity extends BaseActivity {
    private static final String TAG ="MyRankActivity";
    /**
     * Period key from the intent. MyIncomeActivity sends yesterday, week or month, or no value at
     * all from its custom search button.
     */
    String dateType;
    List<UserRankBean> userRankBeanList = new ArrayList<UserRankBean>();
    /**
     * Spinner entries in a fixed order, so positions 0, 1 and 2 match the setSelection calls in
     * initData. Each entry holds the key sent to the server and a display label.
     */
    List<TimeSelectBean> timeList = new ArrayList<TimeSelectBean>();
    /**
     * The grid's rows use the prefixes zzs, lzs, dzs and jzs, which updateUI feeds from note_type
     * -1, 0, 1 and 2. Its columns are the count, shop rank, city rank and qg rank.
     */
    TextView tv_zzs_count, tv_lzs_count, tv_dzs_count, tv_jzs_count;
    TextView tv_zzs_shop_rank, tv_lzs_shop_rank, tv_dzs_shop_rank, tv_jzs_shop_rank;
    TextView tv_zzs_city_rank, tv_lzs_city_rank, tv_dzs_city_rank, tv_jzs_city_rank;
    TextView tv_zzs_qg_rank, tv_lzs_qg_rank, tv_dzs_qg_rank, tv_jzs_qg_rank;
    Spinner spinner;
    TimeSpinnerAdapter timeSpinnerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myrank);
        findView();
        initData();
    }


    private void findView() {
        tv_zzs_count = (TextView) findViewById(R.id.tv_zzs_count);
        tv_lzs_count = (TextView) findViewById(R.id.tv_lzs_count);
        tv_dzs_count = (TextView) findViewById(R.id.tv_dzs_count);
        tv_jzs_count = (TextView) findViewById(R.id.tv_jzs_count);
        tv_zzs_shop_rank = (TextView) findViewById(R.id.tv_zzs_shop_rank);
        tv_lzs_shop_rank = (TextView) findViewById(R.id.tv_lzs_shop_rank);
        tv_dzs_shop_rank = (TextView) findViewById(R.id.tv_dzs_shop_rank);
        tv_jzs_shop_rank = (TextView) findViewById(R.id.tv_jzs_shop_rank);
        tv_zzs_city_rank = (TextView) findViewById(R.id.tv_zzs_city_rank);
        tv_lzs_city_rank = (TextView) findViewById(R.id.tv_lzs_city_rank);
        tv_dzs_city_rank = (TextView) findViewById(R.id.tv_dzs_city_rank);
        tv_jzs_city_rank = (TextView) findViewById(R.id.tv_jzs_city_rank);
        tv_zzs_qg_rank = (TextView) findViewById(R.id.tv_zzs_qg_rank);
        tv_lzs_qg_rank = (TextView) findViewById(R.id.tv_lzs_qg_rank);
        tv_dzs_qg_rank = (TextView) findViewById(R.id.tv_dzs_qg_rank);
        tv_jzs_qg_rank = (TextView) findViewById(R.id.tv_jzs_qg_rank);
        spinner = (Spinner) findViewById(R.id.spinner);

        initTop("我的排行");
    }

    /**
     * Binds the back arrow to close this screen.
     */
    protected void initTop(String title) {
        findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyRankActivity.this.finish();
            }
        });
    }

    private void initData(){
        dateType = getIntent().getStringExtra("dateType");
        initTimeName();
        timeSpinnerAdapter = new TimeSpinnerAdapter(timeList,this);
        spinner.setAdapter(timeSpinnerAdapter);
        // The listener is attached before the setSelection calls below, so a selection change it
        // reports triggers a request for that period.
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                LogUtil.i("i",position +"    --------------");
                // Each period switch sends a fresh request. The views keep the previous period's
                // figures until the new reply arrives and updateUI blanks them.
                excuteGetNote(timeList.get(position).getDateType());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // A null or unrecognised dateType, such as the one from the custom search button, matches
        // no branch and leaves the spinner at its default position.
        if(dateType=="yesterday"||"yesterday".equals(dateType)){
            spinner.setSelection(0);
        } else if(dateType=="week"||"week".equals(dateType)){
            spinner.setSelection(1);
        } else if(dateType=="month"||"month".equals(dateType)){
            spinner.setSelection(2);
        }
    }

    /**
     * Must run before the adapter is built, because the adapter receives this list. It appends, so
     * the list holds three entries only because initData calls it once.
     */
    private void initTimeName() {
        timeList.add(new TimeSelectBean("yesterday","昨天"));
        timeList.add(new TimeSelectBean("week","本周"));
        timeList.add(new TimeSelectBean("month","本月"));
    }

    /**
     * Each entry fills one cell, chosen by note_type (row) and formin (column). Entries with other
     * values are ignored. Cells that no entry matches are left blank.
     */
    private void updateUI() {
        // Blanking all sixteen views first keeps a previous period's figures from lasting when the
        // new reply has no entry for a cell.
        for (TextView tv : new TextView[]{tv_zzs_count, tv_lzs_count, tv_dzs_count, tv_jzs_count,
                tv_zzs_shop_rank, tv_lzs_shop_rank, tv_dzs_shop_rank, tv_jzs_shop_rank,
                tv_zzs_city_rank, tv_lzs_city_rank, tv_dzs_city_rank, tv_jzs_city_rank,
                tv_zzs_qg_rank, tv_lzs_qg_rank, tv_dzs_qg_rank, tv_jzs_qg_rank}) {
            tv.setText("");
        }
        if (userRankBeanList != null) {
            for (int i=0;i<userRankBeanList.size();i++){
                UserRankBean _userRankBean = userRankBeanList.get(i);
                // Each entry writes its row's count and then one rank cell chosen by formin.
                // Entries (note_type 0, formin shop, count 5, row 2) and (0, city, count 5, row 7)
                // give the lzs row 5钟, a shop rank built from 2 and a city rank built from the
                // area name and 7. Had the counts differed, the later entry's count would remain.
                if(_userRankBean.getNote_type()==-1){
                    tv_zzs_count.setText(_userRankBean.getCount() + "钟");
                    if(_userRankBean.getFormin()=="shop"||_userRankBean.getFormin().equals("shop")){
                        tv_zzs_shop_rank.setText(getString(R.string.shop_rank,_userRankBean.getRow()));
                    } else if(_userRankBean.getFormin()=="city"||_userRankBean.getFormin().equals("city")){
                        tv_zzs_city_rank.setText(getString(R.string.city_rank,_userRankBean.getAreaname(),_userRankBean.getRow()));
                    } else if(_userRankBean.getFormin()=="qg"||_userRankBean.getFormin().equals("qg")){
                        tv_zzs_qg_rank.setText(getString(R.string.qg_rank,_userRankBean.getRow()));
                    }
                } else if(_userRankBean.getNote_type()==0){
                    tv_lzs_count.setText(_userRankBean.getCount() + "钟");
                    if(_userRankBean.getFormin()=="shop"||_userRankBean.getFormin().equals("shop")){
                        tv_lzs_shop_rank.setText(getString(R.string.shop_rank,_userRankBean.getRow()));
                    } else if(_userRankBean.getFormin()=="city"||_userRankBean.getFormin().equals("city")){
                        tv_lzs_city_rank.setText(getString(R.string.city_rank,_userRankBean.getAreaname(),_userRankBean.getRow()));
                    } else if(_userRankBean.getFormin()=="qg"||_userRankBean.getFormin().equals("qg")){
                        tv_lzs_qg_rank.setText(getString(R.string.qg_rank,_userRankBean.getRow()));
                    }
                } else if(_userRankBean.getNote_type()==1){
                    tv_dzs_count.setText(_userRankBean.getCount() + "钟");
                    if(_userRankBean.getFormin()=="shop"||_userRankBean.getFormin().equals("shop")){
                        tv_dzs_shop_rank.setText(getString(R.string.shop_rank,_userRankBean.getRow()));
                    } else if(_userRankBean.getFormin()=="city"||_userRankBean.getFormin().equals("city")){
                        tv_dzs_city_rank.setText(getString(R.string.city_rank,_userRankBean.getAreaname(),_userRankBean.getRow()));
                    } else if(_userRankBean.getFormin()=="qg"||_userRankBean.getFormin().equals("qg")){
                        tv_dzs_qg_rank.setText(getString(R.string.qg_rank,_userRankBean.getRow()));
                    }
                } else if(_userRankBean.getNote_type()==2){
                    tv_jzs_count.setText(_userRankBean.getCount() + "钟");
                    if(_userRankBean.getFormin()=="shop"||_userRankBean.getFormin().equals("shop")){
                        tv_jzs_shop_rank.setText(getString(R.string.shop_rank,_userRankBean.getRow()));
                    } else if(_userRankBean.getFormin()=="city"||_userRankBean.getFormin().equals("city")){
                        tv_jzs_city_rank.setText(getString(R.string.city_rank,_userRankBean.getAreaname(),_userRankBean.getRow()));
                    } else if(_userRankBean.getFormin()=="qg"||_userRankBean.getFormin().equals("qg")){
                        tv_jzs_qg_rank.setText(getString(R.string.qg_rank,_userRankBean.getRow()));
                    }
                }
            }
        }
    }

    /**
     * Handles only the btn_take_order id itself, opening TakeOrderActivity. Every other id does
     * nothing beyond the base class's onClick.
     */
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_take_order:
                Intent intent = new Intent(MyRankActivity.this, TakeOrderActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Sends memberdes and the selected period key to the ranking action. The reply is handled in
     * mhandler, which also closes the dialog opened here.
     */
    private void excuteGetNote(String _dateType) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("memberdes", App.getInstance().getDesString());
        params.put("dateType", _dateType);
        HttpAPIRequester.executeGet(params, "https://api.example/income.aspx?action=getrankingall", mhandler);
        showProgressDialog("加载中……", true);
    }

    // 异步加载
    Handler mhandler = new Handler() {
        // Bound to the main thread's looper because the field initializer runs as the activity is
        // constructed. Only code 200 with the ranking url and success equal to true replaces the
        // list and redraws the grid.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200:
                    String url = "";
                    String result = "";
                    Log.i(TAG, msg.obj.toString());
                    url = msg.getData().getString("url");
                    result = msg.obj.toString();
                    if (url.equals("https://api.example/income.aspx?action=getrankingall")) {
                        String success = JsonHelper.getString(result, "success");
                        if (success.equals("true") || success == "true") {
                            // A null list is guarded against in updateUI. An empty list leaves all
                            // views blank.
                            userRankBeanList = JsonHelper.getList(result, new TypeToken<List<UserRankBean>>() {
                            }.getType(), "data");
                            updateUI();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Runs for any message code, not only 200, so a failed reply still closes the dialog.
            hideProgressDialog();
        }

    };

}
