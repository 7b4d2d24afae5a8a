/*
 * Lists the user's fans with the same row layout as the followed list, but with the unfollow
 * button hidden. The last response saved in the cache directory is parsed and shown first. A
 * background request then fetches the current list, which replaces the shown one, is saved back to
 * the cache and queues a concernread request. The cares field is the very list the adapter holds:
 * getCares and search clear and refill it in place, while allFans keeps every fan for filtering.
 * Tapping a row opens chat and closes this screen.
 */
package com.ralvatix.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.CareJishi;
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

public class FansActivity extends BackActivity {

	private ListView fansListView;
	private TextView fansNumber;

	private CareAdapter mAdapter;

	/**
	 * This is the same object as the adapter's list from the constructor on. getCares and search
	 * mutate it rather than replace it, so notifyDataSetChanged is enough to redraw.
	 */
	private List<CareJishi> cares = new ArrayList<CareJishi>();
	// every fan, which the name filter reads
	private List<CareJishi> allFans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_fans);
		super.onCreate(savedInstanceState);

		fansListView = (ListView) findViewById(R.id.fans_list);
		fansListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				App app = (App) getApplication();
				app.saveUIString("20,2,");
				CareJishi care = mAdapter.getItem(arg2);
				NearServiceActivity main = app.getMainActivity();
				if (main != null) {
					main.toChatActivity(FansActivity.this, care.getFriendGuid(),
							care.getFriendName(), care.getFriendID(),
							care.getVideoPath(), care.getWorkID(), "");
				}
				// The screen closes after any tap, even when App has no main activity and so no
				// chat opens.
				finish();
			}
		});

		TextView search = (TextView) findViewById(R.id.care_search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Unlike the followed list, an empty query needs no special case: every name
				// contains the empty string, so search restores all fans.
				mAdapter.update(search(s.toString()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		fansNumber = (TextView) findViewById(R.id.fans_number);

		// The cache file holds the raw JSON of the last non-empty fans response.
		final File cache = new File(Common.getCacheDir(this, "cache"), "fans");
		if (cache.exists()) {
			// getCares refills this.cares in place. allFans is a separate copy, so clearing cares in
			// search does not wipe the list that search reads from.
			cares = getCares(Common.getStringFromFile(cache));
			List<CareJishi> fansCopy = new ArrayList<CareJishi>();
			for (CareJishi jishi : cares) {
				fansCopy.add(jishi);
			}
			allFans = fansCopy;
			fansNumber.setText(String.valueOf(cares.size()));
		}
		mAdapter = new CareAdapter(cares);
		fansListView.setAdapter(mAdapter);

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Each request carries the current time as its temp value, so no two requests send
				// the same parameters.
				String fans = Common.getNetString(getApplication(),
						"http://api.chatapp.example/member.aspx", new String[] { "action",
								"fans", "temp",
								String.valueOf(System.currentTimeMillis()) });
				Logger.d("fans = " + fans);
				return fans;
			}

			@Override
			protected void onPostExecute(String fans) {
				// An empty response leaves the cached list and count on screen.
				if (fans.length() > 0) {
					cares = getCares(fans);
					List<CareJishi> fansCopy = new ArrayList<CareJishi>();
					for (CareJishi jishi : cares) {
						fansCopy.add(jishi);
					}
					allFans = fansCopy;
					// Only a non-empty list is cached and followed by the concernread request. An
					// empty list deletes the cache, so the next start shows no stale fans.
					if (cares.size() > 0) {
						try {
							Common.saveBuffer(cache, fans.getBytes());
						} catch (IOException e) {
							e.printStackTrace();
						}
						App.getInstance().addNetPoll(
								"http://api.chatapp.example/member.aspx", new String[] {
										"action", "concernread" });
					} else {
						cache.delete();
					}
					fansNumber.setText(String.valueOf(cares.size()));
					super.onPostExecute(fans);
					// The adapter already holds cares, so a redraw notice is all it needs.
					mAdapter.notifyDataSetChanged();
				}
			}

		}.execute();

	}

	/**
	 * Filters in place into the shared cares list, which is also the adapter's list, and updates
	 * the count to the number of matches. Nothing changes before a list was read.
	 */
	private List<CareJishi> search(String search) {
		List<CareJishi> cares2 = allFans;
		if (cares2 != null) {
			if (cares != null) {
				cares.clear();
			}
			// For fans Lina and Bo and the query "o", cares is cleared, refilled with Bo, and the
			// count reads 1.
			for (CareJishi jishi : cares2) {
				if (jishi.getFriendName().contains(search)) {
					cares.add(jishi);
				}
			}
			fansNumber.setText(String.valueOf(cares.size()));
		}
		return cares;
	}

	/**
	 * Clears the shared cares list, refills it from the JSON array and returns that same list;
	 * shop and work id are left null for fans. A JSONException stops parsing where it occurs but
	 * keeps the entries already added. For example, if the third object lacks friend_name, the
	 * list holds the first two. A null string leaves the list empty.
	 */
	private List<CareJishi> getCares(String fans) {
		if (cares != null) {
			cares.clear();
		}
		JSONArray array = null;
		if (fans != null) {
			try {
				array = new JSONArray(fans);
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					CareJishi care = null;
					if (json != null) {
						care = new CareJishi(json.getInt("concern_id"),
								json.getInt("member_id"),
								json.getInt("friend_id"),
								json.getString("friend_name"),
								json.getString("friend_guid"),
								json.getString("friend_video"),
								json.getString("friend_photo"), null, null,
								json.getString("friend_signature"), Common
										.getNetTime(json
												.getString("create_time")));
					}
					if (care != null) {
						cares.add(care);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return cares;
	}

	class CareAdapter extends BaseAdapter {

		private List<CareJishi> cares;

		public CareAdapter(List<CareJishi> cares) {
			this.cares = cares;
		}

		@Override
		public int getCount() {
			return cares == null ? 0 : cares.size();
		}

		@Override
		public CareJishi getItem(int position) {
			return cares.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void update(List<CareJishi> cares) {
			this.cares = cares;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater()
						.inflate(R.layout.care_item, null);
			}
			final CareJishi care = cares.get(position);
			TextView careName = (TextView) convertView
					.findViewById(R.id.care_item_name);
			careName.setText(care.getFriendName());

			ImageView head = (ImageView) convertView
					.findViewById(R.id.care_head);
			// The cache file is named by the friend guid under the head cache directory of the
			// list's context.
			File headFile = new File(Common.getCacheDir(parent.getContext(),
					"head"), care.getFriendGuid());
			// A head is fetched when no cached file exists or the cached one fails to decode.
			Bitmap headBmp = null;
			if (headFile.exists()) {
				InputStream is = null;
				try {
					is = new FileInputStream(headFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				headBmp = BitmapFactory.decodeStream(is);
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Unlike the followed list, a cached file that fails to decode is treated like a
			// missing one and the head is fetched again.
			if (headBmp != null) {
				head.setImageBitmap(headBmp);
			} else {
				String path = care.getImagePath();
				// Relative paths get the media host prefix; with no path the placeholder is shown.
				if (path != null && path.length() != 0) {
					if (!path.startsWith("http")) {
						path = "http://media.chatapp.example" + path;
					}
					Common.getAndSetImageBitmap(App.getInstance(), head,
							headFile, path, 128);
				} else {
					head.setImageResource(R.drawable.temp_head_rect);
				}
			}

			TextView sign = (TextView) convertView
					.findViewById(R.id.care_sign);
			sign.setText(care.getSign());
			// The unfollow button is hidden on every row, recycled ones included.
			convertView.findViewById(R.id.care_cancel).setVisibility(View.GONE);
			return convertView;
		}
	}
}
