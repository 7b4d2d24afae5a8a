/*
 * Lists the user's rank lines for one period, chosen from a spinner of four periods. onCreate
 * looks up the views and runs initData, which fills the spinner choices, attaches
 * NoteRankListAdapter to the list and preselects the spinner position that matches the dateType
 * extra. Each spinner selection sends a GET for that period. mhandler parses the reply's "data"
 * array into userRankNewBeanList, which the adapter reads directly, and then refreshes the list.
 */
package com.ralvatix.ui.newui.myincome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvatix.adapter.TimeSpinnerAdapter;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.data.bean.TimeSelectBean;
import com.ralvatix.data.bean.UserRankNewBean;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.ui.newui.myincomeold.TakeOrderActivity;
import com.ralvatix.util.SharedPreferencesUtil;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.ralvatix.util.log.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyRankNewActivity extends BaseActivity {
    private static final String TAG = "MyRankActivity";

    ListView lv_myrank;
    /**
     * Shared between mhandler, which replaces it, and the adapter, which reads it on every call;
     * getCount treats null as an empty list.
     */
    List<UserRankNewBean> userRankNewBeanList = new ArrayList<UserRankNewBean>();
    NoteRankListAdapter noteRankListAdapter;
    Spinner spinner;
    TimeSpinnerAdapter timeSpinnerAdapter;
    /**
     * Spinner choices; the order of this list fixes the positions 0 to 3 that initData selects.
     */
    List<TimeSelectBean> timeList = new ArrayList<TimeSelectBean>();

    String dateType;
    /**
     * Read from preferences once, when the activity object is built, and sent as text with each
     * request.
     */
    boolean installms = Boolean.parseBoolean(SharedPreferencesUtil.getInstance(App.getInstance()).getData("installms"));


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myrank_new);
        findView();
        initData();
    }

    private void findView() {
        lv_myrank = (ListView) findViewById(R.id.lv_myrank);
        spinner = (Spinner) findViewById(R.id.spinner);

        initTop("我的排行");
    }

    /**
     * Wires the back arrow to finish this screen.
     */
    protected void initTop(String title) {
        findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyRankNewActivity.this.finish();
            }
        });
    }

    private void initData() {
        dateType = getIntent().getStringExtra("dateType");

        initTimeName();
        noteRankListAdapter = new NoteRankListAdapter();
        lv_myrank.setAdapter(noteRankListAdapter);

        timeSpinnerAdapter = new TimeSpinnerAdapter(timeList, MyRankNewActivity.this);
        spinner.setAdapter(timeSpinnerAdapter);
        // Each selection, including the initial one, requests rankings again for that choice's
        // dateType; the position indexes timeList directly because the spinner adapter is built
        // from the same list.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                LogUtil.i("i", i + "    --------------");
                excuteGetNote(timeList.get(i).getDateType());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The dateType sent by MyIncomeActivity is today, yesterday, week or month, and each maps
        // to its position in initTimeName's order (e.g. week selects 2). Any other value leaves
        // the spinner at its default position.
        if (dateType == "today" || dateType.equals("today")) {
            spinner.setSelection(0);
        } else if (dateType == "yesterday" || dateType.equals("yesterday")) {
            spinner.setSelection(1);
        } else if (dateType == "week" || dateType.equals("week")) {
            spinner.setSelection(2);
        } else if (dateType == "month" || dateType.equals("month")) {
            spinner.setSelection(3);
        }
    }

    private void initTimeName() {
        timeList.add(new TimeSelectBean("today", "今天"));
        timeList.add(new TimeSelectBean("yesterday", "昨天"));
        timeList.add(new TimeSelectBean("week", "本周"));
        timeList.add(new TimeSelectBean("month", "本月"));
    }

    /**
     * The adapter reads the field itself, so after mhandler swaps in a new list, notifying the
     * adapter is enough to redraw the rows.
     */
    private void updateUI() {
        if (userRankNewBeanList != null) {
            noteRankListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_take_order:
                intent = new Intent(this, TakeOrderActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Sends the member string, the period key and installms as text; the reply reaches mhandler,
     * which hides the dialog shown here.
     */
    private void excuteGetNote(String _dateType) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("memberdes", App.getInstance().getDesString());
        params.put("dateType", _dateType);
        params.put("installms", "" + installms);
        /*
         3、个人 各项目（上钟、下单） 排行信息接口
         */
        HttpAPIRequester.executeGet(params, "http://income.api.example/income.aspx?action=getrankingall1", mhandler);
        showProgressDialog("加载中……", true);
    }


    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                // Only a 200 reply to the getrankingall1 request whose success field is "true"
                // replaces the list; the dialog closes whatever the reply.
                case 200:
                    Log.i(TAG, msg.obj.toString());
                    String url = msg.getData().getString("url");
                    String dataString = msg.obj.toString();
                    if (url.equals("http://income.api.example/income.aspx?action=getrankingall1")) {
                        String success = JsonHelper.getString(dataString, "success");
                        if (success.equals("true") || success == "true") {
                            userRankNewBeanList = JsonHelper.getList(dataString, new TypeToken<List<UserRankNewBean>>() {
                            }.getType(), "data");
                            updateUI();
                        }
                    }

                    break;
            }
            hideProgressDialog();
        }
    };


    class NoteRankListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return userRankNewBeanList == null ? 0 : userRankNewBeanList.size();
        }

        @Override
        public Object getItem(int i) {
            return userRankNewBeanList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycles rows: a new row is inflated and its holder stored as the tag, while a reused
         * row gets its holder back from the tag. Each row shows the type with a 数 suffix, the
         * count with a 钟 suffix, and a city line built by passing the area name and city rank to
         * the city_rank format.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_myrank_new_note_list_item, null);
                holder = new ViewHolder();
                holder.tv_sz_type = (TextView) view.findViewById(R.id.tv_sz_type);
                holder.tv_shop_rank = (TextView) view.findViewById(R.id.tv_shop_rank);
                holder.tv_city_rank = (TextView) view.findViewById(R.id.tv_city_rank);
                holder.tv_qg_rank = (TextView) view.findViewById(R.id.tv_qg_rank);
                holder.tv_sz_count = (TextView) view.findViewById(R.id.tv_sz_count);
                view.setTag(holder);
            }

            if (holder == null) {
                holder = (ViewHolder) view.getTag();
            }

            holder.tv_sz_type.setText(userRankNewBeanList.get(i).getType() + "数");
            holder.tv_city_rank.setText(getString(R.string.city_rank, userRankNewBeanList.get(i).getAreaname(), userRankNewBeanList.get(i).getCity()));
            holder.tv_shop_rank.setText(getString(R.string.shop_rank, userRankNewBeanList.get(i).getShop()));
            holder.tv_qg_rank.setText(getString(R.string.qg_rank, userRankNewBeanList.get(i).getQg()));
            holder.tv_sz_count.setText(userRankNewBeanList.get(i).getCount() + "钟");
            return view;
        }
    }

    /**
     * Caches a row's five text views so getView looks them up only when a row is inflated.
     */
    static class ViewHolder {
        TextView tv_sz_type;
        TextView tv_city_rank;
        TextView tv_shop_rank;
        TextView tv_qg_rank;
        TextView tv_sz_count;
    }
}
