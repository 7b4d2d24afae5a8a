/*
 * Shows the gifts the user sent this week, with a summary line of total count and score above a
 * list of gift rows. One background request fetches the send log and parses each entry into a Gift
 * while summing amounts and scores. On success it replaces the list and sets a new adapter. Each
 * row loads its picture through a file cached under the gift cache directory.
 */
package com.ralvatix.score.zone;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.TopBackActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGiftActivity extends TopBackActivity {
	private ListView listView;
	private List<Gift> gifts;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.my_gifts);

		listView = (ListView) findViewById(android.R.id.list);

		initTop("我的礼物");

		initDate();
	}

	private void initDate() {
		new AsyncTask<Void, Void, List<Gift>>() {
			// The running totals are fields of the task. They are summed in doInBackground and
			// read in onPostExecute, which AsyncTask runs after the background work finishes.
			int giftNum;
			int giftScore;

			@Override
			protected List<Gift> doInBackground(Void... params) {

				String myGiftString = Common.getNetString(getApplication(),
						"http://api.shopzone.example/gift.aspx", new String[] {
								"action", "sendlog", "type", "week" });
				List<Gift> list = null;
				try {
					// Any JSON error discards the whole list, so a partly readable response shows
					// nothing and leaves the screen as it was. For example, a bad third entry also
					// drops the first two.
					JSONArray array = new JSONArray(myGiftString);
					list = new ArrayList<Gift>();

					Gift gift;
					JSONObject json;
					for (int i = 0; i < array.length(); i++) {

						json = array.getJSONObject(i);

						gift = new Gift();
						gift.id = json.getInt("gift_v_id");
						gift.name = json.getString("gift_v_name");
						gift.imagePath = json.getString("image_path");
						gift.number = json.getInt("totle_amount");
						gift.score = json.getInt("sum_real_get");

						// For example, two entries with totle_amount 3 and 2 and sum_real_get 10
						// and 5 give a summary of 5 gifts and a score of 15.
						giftNum += gift.number;
						giftScore += gift.score;

						list.add(gift);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					list = null;
				}

				return list;
			}

			@Override
			protected void onPostExecute(List<Gift> result) {
				if (result != null) {
					// The old list is cleared before the new one replaces it, and a fresh
					// GiftAdapter is set instead of notifying the old one.
					if (gifts != null) {
						gifts.clear();
					}
					gifts = result;

					TextView giftInfo = (TextView) findViewById(R.id.my_gift_info);

					giftInfo.setText(getResources().getString(
							R.string.my_gift_info, giftNum, giftScore));

					listView.setAdapter(new GiftAdapter());
				}
			}
		}.execute();
	}

	final class Gift {
		int id;
		String name;
		int number;
		int score;
		String imagePath;
	}

	class GiftAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return gifts.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.my_gift_item, null);
			}

			String path = gifts.get(position).imagePath;

			// The cache file name is the part after the last slash, so a path ending in
			// /img/rose.png is cached as rose.png. A path with no slash is used whole, since
			// lastIndexOf gives -1.
			String name = path.substring(path.lastIndexOf('/') + 1);
			File giftFile = new File(Common.getCacheDir(parent.getContext(),
					"gift"), name);

			App app = App.getInstance();
			int margin = getResources().getDimensionPixelSize(
					R.dimen.horizontal_margin);

			int giftWidth = Common.getGiftPicSize(getApplicationContext(),
					margin);
			ImageView img = (ImageView) convertView
					.findViewById(R.id.my_gift_item_pic);
			
			// The picture is requested at half the width that getGiftPicSize returns for the
			// horizontal margin.
			Common.getAndSetImageBitmap(app, img, giftFile, path, giftWidth / 2);

			TextView nameView = (TextView) convertView
					.findViewById(R.id.gift_item_name);

			nameView.setText(parent.getResources().getString(
					R.string.my_gift_name, gifts.get(position).name,
					gifts.get(position).number));

			TextView scoreView = (TextView) convertView
					.findViewById(R.id.gift_item_week);
			// The right-hand label shows the gift count with an x prefix, for example x3.
			scoreView.setText("x" + gifts.get(position).number);

			return convertView;
		}
	}

}
