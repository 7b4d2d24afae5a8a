/*
 * Shows a list of nearby posted requests and opens a chat with the person behind one. onCreate
 * reads the detailaddr, position, longitude and latitude extras and starts an AsyncTask. The task
 * fetches a JSON array from the require service off the main thread and parses each element into a
 * WantsInfo appended to the shared wantsInfos list. Back on the main thread, it either installs
 * NearNeedsAdapter or shows a toast when nothing was parsed. The click listener and the adapter
 * both index wantsInfos by row position, so the list must be filled before the adapter is set.
 */
package com.ralvatix.custom;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.data.WantsInfo;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.hx.chat.MyChatCopy;
import com.yixia.camera.demo.log.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 需求广场
 *
 */
public class NeedSquareActivity extends BaseActivity{
	
	private ListView needListView; 
	/**
	 * Filled only by the background task; the row position in the list view maps directly onto an
	 * element here.
	 */
	private List<WantsInfo> wantsInfos;
	private String detailaddr,position;
	@Override
	public void onCreate(Bundle saveState) {
		super.onCreate(saveState);
		setContentView(R.layout.need_square);
        ((TextView) findViewById(R.id.top_title)).setText("需求广场");
        needListView = (ListView) findViewById(R.id.need_list);
        needListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Records a UI event string before navigating to the chat screen.
				App.getInstance().saveUIString("80,8");
				Intent gotoChat = new Intent();
	            gotoChat.setClass(arg0.getContext(), MyChatCopy.class);
	            // The row index matches the element that getView drew at this position, since both
	            // index wantsInfos.
	            WantsInfo wants = wantsInfos.get(position);
	            gotoChat.putExtra("userId", wants.getGuid());
	            gotoChat.putExtra("chat_name", wants.getName());
	            gotoChat.putExtra("member_id",wants.getMemeberID());
	            arg0.getContext().startActivity(gotoChat);
	            
	         // 上报查看需求记录
				App.getInstance().addNetPoll(
						"http://service.example/require.aspx",
						new String[]{"action", "addlog", "requireid",
						wants.getRequireID() + ""});
			}
		});
        findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				App.getInstance().saveUIString("80,9");
			}
		});
        // Created before the fetch starts, so the background task always has a non-null list to
        // append to.
        wantsInfos = new ArrayList<WantsInfo>();
	    detailaddr = getIntent().getStringExtra("detailaddr");
	    position = getIntent().getStringExtra("position");
        // Missing extras default to 0.0; the values reach doInBackground as arg0[0] (longitude)
        // and arg0[1] (latitude), in that order.
        getWantsInfoList(getIntent().getDoubleExtra("longitude", 0),
				getIntent().getDoubleExtra("latitude", 0));
        
	}
	
	private void getWantsInfoList(double longitude,double latitude){
		new AsyncTask<Double, Void, Boolean>(){
			protected Boolean doInBackground(Double... arg0) {
				
				// position and detailaddr were read in onCreate before this task was started.
				String wantString = Common.getNetString(
						App.getInstance(),
						"http://service.example/require.aspx",
						new String[]{"action", "getrequires", "position", position,
						"detailaddr", detailaddr, "longitude",
						String.valueOf(arg0[0]), "latitude", String.valueOf(arg0[1])});
				Logger.d("get want info =" + wantString);
				WantsInfo wantsInfo;
				try {
					JSONArray array = new JSONArray(wantString);
					JSONObject temp;
					for(int i = 0;i<array.length();i++){
						temp = array.getJSONObject(i);
						// A missing key or a wrong type throws JSONException, which ends the loop
						// and returns false; entries added before the bad element stay in
						// wantsInfos.
						wantsInfo = new WantsInfo(temp.getString("member_name"),
								DateFormat.format("yyyy-MM-dd kk:mm", Common.getNetTime(temp.getString("create_time"))).toString()
								,temp.getString("mobile_guid"),temp.getInt("member_id"),temp.getInt("require_id"),temp.getBoolean("is_timeout"));
								// The cast truncates, so a distance of 2560.9 is stored as 2560.
								wantsInfo.setDistance((int)temp.getDouble("distance"));
						wantsInfos.add(wantsInfo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				} 
				// An empty array parses without error but still counts as failure, so the toast is
				// shown instead of an empty list.
				if(wantsInfos.size() == 0)
					return false;
				else
					return true;
			}
			
			// Runs on the main thread, which is why the adapter is attached here rather than in
			// doInBackground.
			protected void onPostExecute(Boolean result) {
				if(result){
					needListView.setAdapter(new NearNeedsAdapter());
				}else{
					Toast.makeText(getApplicationContext(), 
							"附近没有顾客发布需求", Toast.LENGTH_LONG).show();
				}
			}
			
		}.execute(longitude,latitude);
	}
	
	class NearNeedsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return wantsInfos.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Row data is read straight from wantsInfos by position, not through getItem or
			// getItemId.
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup arg2) {
			View v = convertview;
			// Recycled rows are reused; every text and both visibility states are set below, so no
			// values from a previous row remain.
			if(v == null){
				v = getLayoutInflater().inflate(R.layout.wants_square_item, null);
			}
			WantsInfo wantsInfo = wantsInfos.get(position);
			TextView userName = (TextView) v.findViewById(R.id.main_msg_wants_name);
			TextView distance = (TextView) v.findViewById(R.id.main_msg_wants_info);
			TextView time = (TextView) v.findViewById(R.id.main_msg_wants_time);
			userName.setText(wantsInfo.getName());
			DecimalFormat df = new DecimalFormat("0.0");
			// The stored distance is divided by 1000 and shown with one decimal: 2560 becomes
			// "相距2.6km".
			distance.setText("相距" + df.format((float)wantsInfo.getDistance()/1000) + "km");   // 保留一位小数
			time.setText(wantsInfo.getTime());
			View getWants = v.findViewById(R.id.wants_get);
			View wantsClosed = v.findViewById(R.id.wants_closed);
			// Exactly one of the two indicators is visible for each row.
			if(wantsInfo.isTimeOut()){   // 需求已超时
				getWants.setVisibility(View.INVISIBLE);
				wantsClosed.setVisibility(View.VISIBLE);
			}else{
				getWants.setVisibility(View.VISIBLE);
				wantsClosed.setVisibility(View.INVISIBLE);
			}
			return v;
		}
		
	}
}
