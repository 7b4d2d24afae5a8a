/*
 * Shows the user's coupons in a list that is fetched again from a coupon service each time the
 * screen resumes. excuteGetMyCard sends a GET with the session token and the coordinates from the
 * launching Intent. The response comes back to mhandler, which replaces myCardBeanList and
 * switches between the list and an empty-state layout. MyCardAdapter reads that shared field
 * directly, so it is notified after each replacement. Tapping a row opens MyCardDetailActivity
 * with that card and the same coordinates.
 */
package com.ralvatix.ui.mycard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.bean.MyCardBean;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.ralvatix.util.log.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class MyCardActivity extends TopBackActivity {

    XListView xlv_my_code;
    /**
     * Read once from the launching Intent; both default to 0 when the extra is absent, and they
     * are forwarded to every request and to the detail screen.
     */
    private double longitude, latitude;
    private static final String TAG = "MyCardActivity";
    private int page = 0;
    MyCardAdapter myCardAdapter;
    /**
     * Shared by the handler, which reassigns it, and the adapter, which reads it on every call; it
     * may become null after a response.
     */
    List<MyCardBean> myCardBeanList = new ArrayList<>();
    LinearLayout ll_no_card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_card);
        // findView must run first, because initData configures and attaches the adapter to the
        // views it looks up.
        findView();
        initData();

    }

    private void findView() {

        xlv_my_code = (XListView) this.findViewById(R.id.xlv_my_code);
        ll_no_card = (LinearLayout) this.findViewById(R.id.ll_no_card);

    }

    private void initData() {
        // Sets the top bar title through TopBackActivity before the list is wired up.
        initTop("劵包");
        Intent intent = getIntent();
        longitude = intent.getDoubleExtra("longitude", 0);
        latitude = intent.getDoubleExtra("latitude", 0);
        myCardAdapter = new MyCardAdapter();
        xlv_my_code.setPullLoadEnable(false);
        xlv_my_code.setPullRefreshEnable(false);

        xlv_my_code.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

                page = 0;
                excuteGetMyCard();
            }

            @Override
            public void onLoadMore() {
                excuteGetMyCard();
            }
        });

        xlv_my_code.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // The adapter is attached while the list is still empty; rows appear only after the first
        // response triggers notifyDataSetChanged.
        xlv_my_code.setAdapter(myCardAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching here rather than in onCreate reloads the list whenever the user returns, for
        // example from the detail screen, so card states shown are current.
        excuteGetMyCard();
    }

    /**
     * Created as a field on the main thread, so handleMessage runs there and may touch views and
     * myCardBeanList without extra locking.
     */
    Handler mhandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only what == 200 is parsed; any other code falls through to hiding the progress
                // dialog with the list left unchanged.
                case 200: {

                    Log.i(TAG, msg.obj.toString());
                    String url = msg.getData().getString("url");

                    String dataString = msg.obj.toString();

                    // The URL in the message data must match the request URL exactly, so a change
                    // to the request address in excuteGetMyCard must be repeated here.
                    if (url.equals("http://coupon.api.example/coupon_v2.aspx?action=getmycoupon&appid=0&ostype=android")) {
                        String success = JsonHelper.getString(dataString, "success");
                        if (success.equals("true") || success == "true") {
                            // Replaces the whole list with the response's "list" array rather than
                            // appending, so every fetch shows a fresh full set of cards.
                            myCardBeanList = JsonHelper.getList(dataString, new TypeToken<List<MyCardBean>>() {
                            }.getType(), "list");
                            // A null or empty result hides the list and shows ll_no_card;
                            // INVISIBLE keeps each hidden view's layout space reserved.
                            if (myCardBeanList == null || myCardBeanList.size() == 0) {
                                xlv_my_code.setVisibility(View.INVISIBLE);
                                ll_no_card.setVisibility(View.VISIBLE);
                            } else {
                                xlv_my_code.setVisibility(View.VISIBLE);
                                ll_no_card.setVisibility(View.INVISIBLE);
                            }
                            myCardAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                default:
                    break;
            }

            // Runs for every message, so the dialog opened by excuteGetMyCard is dismissed even
            // when the response is not parsed.
            hideProgressDialog();
        }
    };

    private void excuteGetMyCard() {
        page++;
        HashMap<String, String> paramsforSubject2 = new HashMap<String, String>();
        // The token comes from App's getDesString, so the app-level session must be set up before
        // this screen loads.
        paramsforSubject2.put("token", App.getInstance().getDesString());
        // String concatenation of a double gives decimal text, e.g. a missing extra is sent as
        // "0.0".
        paramsforSubject2.put("longitude", "" + longitude);
        paramsforSubject2.put("latitude", "" + latitude);
        HttpAPIRequester.executeGet(paramsforSubject2,
                "http://coupon.api.example/coupon_v2.aspx?action=getmycoupon&appid=0&ostype=android", mhandler);
        // Shown after the request is handed off; the handler hides it when the result message
        // arrives.
        showProgressDialog("加载中……", true);
    }

    class MyCardAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Guards against the null list the parser may return, so the ListView sees zero rows
            // instead of failing.
            return myCardBeanList == null ? 0 : myCardBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            return myCardBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            // Standard view-holder reuse: a fresh row gets its children looked up once and stored
            // as the tag, and a recycled row reads them back.
            ViewHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_card_list_item, null);
                holder = new ViewHolder();
                holder.tv_card_name = (TextView) view.findViewById(R.id.tv_card_name);
                holder.tv_card_time = (TextView) view.findViewById(R.id.tv_card_time);
                holder.tv_card_pwd = (TextView) view.findViewById(R.id.tv_card_pwd);
                holder.tv_userable = (TextView) view.findViewById(R.id.tv_userable);
                holder.tv_my_card_price = (TextView) view.findViewById(R.id.tv_my_card_price);
                holder.tv_share_text = (TextView) view.findViewById(R.id.tv_share_text);
                holder.ll_right_bg = (LinearLayout) view.findViewById(R.id.ll_right_bg);
                holder.ll_left_bg = (LinearLayout) view.findViewById(R.id.ll_left_bg);
                holder.ll_use_time = (LinearLayout) view.findViewById(R.id.ll_use_time);
                view.setTag(holder);
            }

            if (holder == null) {
                holder = (ViewHolder) view.getTag();
            }

            // Every bind overwrites text, colors, backgrounds and visibility, because a recycled
            // row still carries whatever the previous card set.
            holder.tv_card_time.setText("截止时间：" + myCardBeanList.get(i).getLimit_time());
            holder.tv_card_pwd.setText(myCardBeanList.get(i).getCoupon_pass());
            holder.tv_card_name.setText(myCardBeanList.get(i).getCoupon_name());

            // Checks run in order enabled, expired, then used, so a card flagged both enabled and
            // expired is shown as unused.
            if (myCardBeanList.get(i).is_enabled()) {//未使用
                holder.tv_userable.setText("未使用");
                holder.ll_left_bg.setBackgroundResource(R.drawable.my_card_enable_bg);
                holder.ll_right_bg.setBackgroundResource(R.drawable.my_card_info_nor);
                holder.ll_use_time.setVisibility(View.VISIBLE);
                holder.tv_share_text.setVisibility(View.GONE);
                holder.tv_card_name.setTextColor(Color.rgb(100, 100, 100));
                // Gray 100 marks active text and lighter gray 204 marks dimmed text across all
                // branches.
                holder.tv_card_time.setTextColor(Color.rgb(204, 204, 204));
                holder.tv_card_pwd.setTextColor(Color.rgb(100, 100, 100));

            } else if (myCardBeanList.get(i).is_expired()) {//已过期
                holder.tv_userable.setText("已过期");
                holder.ll_left_bg.setBackgroundResource(R.drawable.my_card_disable_bg);
                holder.ll_right_bg.setBackgroundResource(R.drawable.my_card_info_pass_time);
                holder.ll_use_time.setVisibility(View.VISIBLE);
                holder.tv_share_text.setVisibility(View.GONE);
                holder.tv_card_name.setTextColor(Color.rgb(204, 204, 204));
                holder.tv_card_time.setTextColor(Color.rgb(204, 204, 204));
                holder.tv_card_pwd.setTextColor(Color.rgb(204, 204, 204));
                holder.tv_share_text.setTextColor(Color.rgb(204, 204, 204));

            } else {//已使用
                // Used cards hide the use-time row and show the share text instead, whose wording
                // and color depend on is_shared.
                holder.tv_userable.setText("已使用");
                holder.ll_right_bg.setBackgroundResource(R.drawable.my_card_info_usered);
                holder.ll_use_time.setVisibility(View.GONE);
                holder.tv_share_text.setVisibility(View.VISIBLE);
                if (myCardBeanList.get(i).is_shared()) {//已分享
                    holder.ll_left_bg.setBackgroundResource(R.drawable.my_card_disable_bg);
                    holder.tv_share_text.setText("已分享");
                    holder.tv_card_name.setTextColor(Color.rgb(204, 204, 204));
                    holder.tv_card_time.setTextColor(Color.rgb(204, 204, 204));
                    holder.tv_card_pwd.setTextColor(Color.rgb(204, 204, 204));
                    holder.tv_share_text.setTextColor(Color.rgb(204, 204, 204));

                } else {//未分享
                    holder.tv_card_name.setTextColor(Color.rgb(100, 100, 100));
                    // Unshared used cards get the purple accent color and a prompt inviting the
                    // user to share for another coupon.
                    holder.tv_share_text.setTextColor(Color.rgb(0x73, 0x57, 0xdc));
                    holder.ll_left_bg.setBackgroundResource(R.drawable.my_card_noshared_bg);
                    holder.tv_share_text.setText("点击分享，再来一张");
                }

            }

            // Price is shown with a yuan sign and a space before the bean's total price value.
            holder.tv_my_card_price.setText("￥ " + myCardBeanList.get(i).getTotle_price());
            // A new listener is set on each bind, capturing this position i, so a recycled row
            // always opens the card it currently displays.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.i(TAG, i + " -");

                    Intent intent_detail = new Intent(MyCardActivity.this, MyCardDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The whole bean is passed as a Serializable extra, with the same coordinates
                    // added as separate extras for the detail screen.
                    bundle.putSerializable("myCardBean", myCardBeanList.get(i));
                    intent_detail.putExtras(bundle);
                    intent_detail.putExtra("longitude", longitude);
                    intent_detail.putExtra("latitude", latitude);
                    startActivity(intent_detail);
                }
            });
            return view;
        }
    }


    /**
     * Holds the child views of one row so getView avoids repeated findViewById calls on recycled
     * rows.
     */
    static class ViewHolder {
        TextView tv_card_name, tv_card_time, tv_card_pwd, tv_userable, tv_my_card_price, tv_share_text;
        LinearLayout ll_left_bg, ll_right_bg, ll_use_time;
    }


}
