/*
 * Shows the member's existing projects in a grid and hands the chosen one back to the calling
 * screen. On each resume it binds a new adapter, attaches the item click and requests the project
 * list; mhandler parses a successful reply into JiShiProjectBean objects and passes them to the
 * adapter, which draws the name, price and length in each cell. The list field is shared: the
 * handler replaces it, the adapter reads it, and a tap uses its position to pick the bean returned
 * with RESULT_OK before finishing. The add button opens NewProjectActivity, and the next resume
 * reloads the list.
 */
package com.ralvatix.ui.newui.myincome;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.data.bean.JiShiProjectBean;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.ui.newui.myincomeold.TakeOrderActivity;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 已有项目列表
 */
public class SelectProjectActivity extends BaseActivity {
    private static final String TAG = "TakeOrderActivity";
    GridView gv_search_find_list;
    Button btn_add_project;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_project);
        // Views are bound once here, while loading happens in onResume.
        findView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initData runs on every resume, so the grid is rebuilt and the list fetched again
        // whenever this screen returns, for example after NewProjectActivity closes, which makes a
        // newly added project show up.
        initData();
    }

    private void findView() {
        gv_search_find_list = (GridView) findViewById(R.id.gv_search_find_list);
        btn_add_project = (Button) findViewById(R.id.btn_add_project);
    }

    private void initData() {
        btn_add_project.setOnClickListener(this);

        // A fresh adapter is made each time; it reads the activity's jiShiProjectBeanList field,
        // not a copy of it.
        myAdapter = new MyAdapter();
        gv_search_find_list.setAdapter(myAdapter);
        excuteDownProject();

        gv_search_find_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,final int position, long id) {
                Intent intent = new Intent(SelectProjectActivity.this, TakeOrderActivity.class);
                Bundle bundle = new Bundle();
                // position indexes the same list the adapter draws from, so the tapped cell maps
                // to its bean; the bean goes back under "jiShiProjectBean" to whichever screen
                // started this one for a result.
                bundle.putSerializable("jiShiProjectBean", jiShiProjectBeanList.get(position));
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
        initTop("记一笔");
    }
    protected void initTop(String title) {
        findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView)findViewById(R.id.top_title);
        titleView.setText(title);
    }

    /**
     * Starts empty so the grid shows nothing until the list response arrives; the handler and the
     * adapter both replace and read this one field.
     */
    List<JiShiProjectBean> jiShiProjectBeanList =new ArrayList<>();

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return jiShiProjectBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            return jiShiProjectBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell builds its holder and stores it in the tag, and a recycled cell reads it
            // back, so the findViewById lookups run once per cell view.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectProjectActivity.this).inflate(R.layout.jishi_project_item, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_project_name = (TextView) convertView.findViewById(R.id.tv_project_name);
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);

                convertView.setTag(viewHolder);
            }
            if (viewHolder == null)
                viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.tv_project_name.setText(jiShiProjectBeanList.get(position).getProject_name());
            // The price gets a currency sign in front and the length gets a minutes suffix, so a
            // length of 60 is shown as "60分钟".
            viewHolder.tv_money.setText("￥"+jiShiProjectBeanList.get(position).getProject_money());
            viewHolder.tv_time.setText(jiShiProjectBeanList.get(position).getProject_length()+"分钟");

            return convertView;
        }

        /**
         * Puts the new list into the outer field and turns null into an empty list, so getCount
         * returns 0 instead of failing, then asks the grid to redraw.
         */
        public void notifyDataSetChanged(List<JiShiProjectBean> _jiShiProjectBeanList) {
            jiShiProjectBeanList = _jiShiProjectBeanList;
            if (jiShiProjectBeanList == null)
                jiShiProjectBeanList = new ArrayList<JiShiProjectBean>();
            super.notifyDataSetChanged();
        }

        class ViewHolder {
            TextView tv_project_name, tv_time,tv_money;
        }
    }


    MyAdapter myAdapter;

    /**
     * Sends the member's credential string and install flag; the URL doubles as the key the
     * handler checks. The dialog opened here is hidden by the handler on any reply.
     */
    private void excuteDownProject() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("memberdes", App.getInstance().getDesString());
        map.put("installms", App.getInstance().getUserInfo().isInstallms() + "");
        HttpAPIRequester.executeGet(map, "http://api.example/income.aspx?action=getprojectlist", mhandler);
        showProgressDialog("加载中……",true);
    }

    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200:
                    Log.i(TAG,msg.obj.toString());
                    String url = msg.getData().getString("url");
                    String data = msg.obj.toString();
                    // Replies for other URLs are ignored apart from closing the dialog.
                    if (url.equals("http://api.example/income.aspx?action=getprojectlist")) {
                        String success = JsonHelper.getString(data,"success");
                        // On success the "data" array is parsed into beans and handed to the
                        // adapter; for any other value of success the old list stays in place.
                        if(success.equals("true")||success=="true"){
                            jiShiProjectBeanList = JsonHelper.getList(data, new TypeToken<List<JiShiProjectBean>>() {}.getType(), "data");
                            myAdapter.notifyDataSetChanged(jiShiProjectBeanList);
                        }

                    }

                default:
                    break;
            }
            // Runs after the switch for every message, whatever its status or URL, so the loading
            // dialog closes on any reply.
            hideProgressDialog();
        }
    };


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Opens the add screen without waiting for a result; the new project appears through
            // the reload in onResume.
            case R.id.btn_add_project:
                Intent intent = new Intent(this,NewProjectActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
