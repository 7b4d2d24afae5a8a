/*
 * Shows the shop's fans in a list and opens a chat with the one that is tapped. initCareJishi
 * fetches the list on an AsyncTask, and parseJishi turns the JSON into ShopFans records.
 * onPostExecute then replaces fans, shows the count and sets a new CareAdapter. The click handler
 * reads the same fans list by position. CareAdapter draws each name and avatar, using a cached
 * file named by guid or downloading the image when that file is absent.
 */
package com.ralvatix.buzhang;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.custom.TopBackActivity;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFansActivity extends TopBackActivity {
	private ListView careList;
	private List<ShopFans> fans;
	private TextView caresNumber;
	private CareAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_care);
		initTop("本店粉丝");
		((TextView)findViewById(R.id.total_label)).setText("本店粉丝数 ");
		careList = (ListView)findViewById(R.id.care_list);
		final App app = App.getInstance();
		caresNumber = (TextView)findViewById(R.id.cares_number);
		// arg2 indexes fans directly, and the adapter is built from that same list, so positions
		// match.
		careList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ShopFans care = fans.get(arg2);
				// Uses the main activity to open the chat when it exists; otherwise falls back to
				// the static helper with the same arguments.
				if (app.getMainActivity() != null) {
					app.getMainActivity().toChatActivity(ShopFansActivity.this,
							care.guid, care.name, care.id, null, null, "");
				} else {
					NearServiceActivity.toChatActivityStatic(ShopFansActivity.this,
							care.guid, care.name, care.id, null, null, "");
				}
			}
		});
		initCareJishi();
	}
	
	
	private void initCareJishi(){
		new AsyncTask<Void, Void, List<ShopFans>>() {

			@Override
			protected List<ShopFans> doInBackground(Void... params) {
				String careString = Common.getNetString(
						ShopFansActivity.this.getApplication(),
						"http://service.example/minister.aspx", 
						new String[]{"action","getshopfans"});
				Logger.d("shop fans  jishi" + careString);
				return parseJishi(careString);
			}
			@Override
			protected void onPostExecute(List<ShopFans> result) {
				// Clears the previous list before the reference is replaced; result is always a
				// new list from parseJishi.
				if (fans != null) {
					fans.clear();
				}
				fans = result;
				caresNumber.setText(String
						.valueOf(fans == null ? 0 : fans.size()));
				mAdapter = new CareAdapter(fans);
				careList.setAdapter(mAdapter);
			}
		}.execute();
	}
	
	
	/**
	 * Returns an empty list for malformed JSON or a missing item array. If one element fails, the
	 * fans parsed before it are kept and the rest are dropped; with three items where the second
	 * lacks member_name, only the first is returned.
	 */
	private List<ShopFans> parseJishi(String careString) {
		List<ShopFans> cares = new ArrayList<ShopFansActivity.ShopFans>();
		try {
			JSONObject json = new JSONObject(careString);
			JSONArray array = json.getJSONArray("item");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject jishi = array.getJSONObject(i);
					if (jishi != null) {
						ShopFans fan = new ShopFans();
						fan.id = jishi.getInt("member_id");
						fan.name = jishi.getString("member_name");
						fan.imagePath = jishi.getString("image_path");
						fan.guid = jishi.getString("mobile_guid");
						cares.add(fan);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cares;
	}
	

	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onTopBack() {
		super.onTopBack();
	}
	
	/**
	 * One fan row: member ID, display name, avatar path and the guid used for chat and for the
	 * avatar cache file name.
	 */
	class ShopFans{
		int id;
		String name;
		String imagePath;
		String guid;
	}
	
	/**
	 * getItem and getItemId return placeholders; the click handler takes rows from fans instead.
	 */
	class CareAdapter extends BaseAdapter{

		private List<ShopFans> cares;
		
		public CareAdapter(List<ShopFans> cares){
			this.cares = cares;
		}

		@Override
		public int getCount() {
			return cares == null ? 0 : cares.size();
		}
		
		/**
		 * Swaps in a new list and redraws the rows.
		 */
		public void update(List<ShopFans> cares){
			this.cares = cares;
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.care_item, null);
				// The cancel control is hidden only when a row is inflated; recycled rows keep it
				// hidden.
				convertView.findViewById(R.id.care_cancel).setVisibility(View.INVISIBLE);
			}
			App app = App.getInstance();
			
			ShopFans care = cares.get(position);
			TextView careName = (TextView)convertView.findViewById(R.id.care_item_name);
			careName.setText(care.name);
			ImageView head = (ImageView)convertView.findViewById(R.id.care_head);
			// The avatar cache file lives in the "head" cache directory and is named by the fan's
			// guid.
			File headFile = new File(Common.getCacheDir(app, "head"),care.guid);
			if (headFile.exists()) {
				InputStream is = null;
				try {
					is = new FileInputStream(headFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				Bitmap headBmp = BitmapFactory.decodeStream(is);
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A file that does not decode falls back to the placeholder image.
				if (headBmp != null) {
					head.setImageBitmap(headBmp);
				} else {
					head.setImageResource(R.drawable.temp_head_rect);
				}
			} else {
				String path = care.imagePath;
				if (path == null || path.length()==0) {
					head.setImageResource(R.drawable.temp_head_rect);
				}else{
					if (!path.startsWith("http")) {
						path = "http://files.example"+path;
					}
					// Passes the view, the cache file, the full URL and 128 to the shared image
					// helper.
					Common.getAndSetImageBitmap(App.getInstance(), head, headFile,path ,128);
				}
			}
			return convertView;
		}
		
	}
}
