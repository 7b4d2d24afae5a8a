/*
 * Shows the user's followed contacts in a searchable list, each row with a cached or downloaded
 * head image, a signature and a button to unfollow. The list lives in the App singleton. onCreate
 * first shows whatever App already holds. A background task then refetches the list from the
 * member endpoint, replaces App's list and points the adapter at the new one. Typing in the search
 * box swaps the adapter to a filtered copy. Tapping a row opens chat through App's main activity,
 * and confirming an unfollow removes the entry, queues a network request and updates the local
 * database.
 */
package com.ralvatix.chat;

import android.app.Dialog;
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
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.CareJishi;
import com.ralvatix.db.ChatDB;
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

public class CareActivity extends TopBackActivity {

	private ListView careList;
	/**
	 * Holds the count of followed contacts; it is set from App's list at start, after the refresh
	 * and after each unfollow.
	 */
	private TextView caresNumber;

	private CareAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_care);
		super.onCreate(savedInstanceState);
		initTop("我的关注");

		TextView search = (TextView) findViewById(R.id.care_search);
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// empty search text shows the full list
				if (s.length() == 0) {
					mAdapter.update(App.getInstance().getCareJishis());
				} else {
					// A non-empty query shows a newly built filtered list and leaves App's list
					// untouched.
					mAdapter.update(search(s.toString()));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		careList = (ListView) findViewById(R.id.care_list);
		final App app = App.getInstance();
		caresNumber = (TextView) findViewById(R.id.cares_number);
		// On first launch App may hold no list yet, so the count is only filled in when one
		// exists; the refresh fills it in later.
		if (app.getCareJishis() != null) {
			caresNumber.setText(String.valueOf(app.getCareJishis().size()));
		}

		// Refreshes the list off the main thread; when it finishes the adapter is handed the new
		// list App now holds.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				initCareJishi();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Shows 0 when App still has no list after the refresh, as happens when no
				// response has ever parsed.
				caresNumber
						.setText(String
								.valueOf((app.getCareJishis() == null) ? 0
										: app.getCareJishis().size()));
				mAdapter.update(app.getCareJishis());
			}

		}.execute();

		// The adapter is created after the task starts, but onPostExecute runs on the main thread
		// only after onCreate returns, so mAdapter is set before it is used there.
		mAdapter = new CareAdapter(app.getCareJishis());
		careList.setAdapter(mAdapter);

		careList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Nothing happens when App has no main activity to route the chat through.
				if (app.getMainActivity() != null) {
					CareJishi care = mAdapter.getItem(arg2);
					app.getMainActivity().toChatActivity(CareActivity.this,
							care.getFriendGuid(), care.getFriendName(),
							care.getFriendID(), care.getVideoPath(),
							care.getWorkID(), "");
				}
			}
		});

	}

	/**
	 * Builds a new list of App's entries whose friend name contains the query as a case-sensitive
	 * substring. For names Lina and Bo, the query "in" yields only Lina. With no list in App it
	 * returns an empty list.
	 */
	private List<CareJishi> search(String search) {
		List<CareJishi> cares = new ArrayList<CareJishi>();
		if (App.getInstance().getCareJishis() != null) {
			for (CareJishi jishi : App.getInstance().getCareJishis()) {
				if (jishi.getFriendName().contains(search)) {
					cares.add(jishi);
				}
			}
		}
		return cares;
	}

	/**
	 * Runs on the background thread. It fetches the followed list with action concernlist and
	 * turns each JSON object into a CareJishi. Only after the loop does it store the whole list in
	 * App. A malformed response or a missing key throws JSONException before setCareJishis is
	 * reached, so App keeps its previous list.
	 */
	private void initCareJishi() {
		String careString = Common.getNetString(getApplication(),
				"http://api.chatapp.example/member.aspx", new String[] { "action",
						"concernlist" });
		Logger.d("care jishi" + careString);
		try {
			JSONArray array = new JSONArray(careString);
			if (array != null) {
				List<CareJishi> cares = new ArrayList<CareJishi>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					CareJishi care = null;
					if (json != null) {
						care = new CareJishi(
								json.getInt("concern_id"),
								json.getInt("member_id"),
								json.getInt("friend_id"),
								json.getString("friend_name"),
								json.getString("friend_guid"),
								json.getString("friend_video"),
								json.getString("friend_photo"),
								json.getString("friend_shop"),
								json.getString("work_id"),
								json.getString("friend_signature"), Common
										.getNetTime(json
												.getString("create_time")));
					}
					if (care != null) {
						cares.add(care);
					}
				}
				App app = App.getInstance();
				app.setCareJishis(cares);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Displays whatever list it is given. update swaps the reference and redraws, so callers can
	 * alternate between App's list and a filtered copy.
	 */
	class CareAdapter extends BaseAdapter {

		private List<CareJishi> cares;

		public CareAdapter(List<CareJishi> cares) {
			this.cares = cares;
		}

		@Override
		public int getCount() {
			// A null list, as before the first refresh, shows as empty.
			return cares == null ? 0 : cares.size();
		}

		public void update(List<CareJishi> cares) {
			this.cares = cares;
			notifyDataSetChanged();
		}

		@Override
		public CareJishi getItem(int position) {
			return cares.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks and the unfollow dialog look entries up by position.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row is reused when the list supplies one, and every field below is
			// rebound.
			if (convertView == null) {
				convertView = getLayoutInflater()
						.inflate(R.layout.care_item, null);
			}
			final App app = App.getInstance();
			final CareJishi care = cares.get(position);
			TextView careName = (TextView) convertView
					.findViewById(R.id.care_item_name);
			careName.setText(care.getFriendName());

			ImageView head = (ImageView) convertView
					.findViewById(R.id.care_head);
			// Head images are cached per contact, with the file named by the friend guid in the
			// head cache directory.
			File headFile = new File(Common.getCacheDir(app, "head"),
					care.getFriendGuid());
			// A cached file is used as it is. If it fails to decode, the placeholder is shown and
			// no download is tried.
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
				if (headBmp != null) {
					head.setImageBitmap(headBmp);
				} else {
					head.setImageResource(R.drawable.temp_head_rect);
				}
			} else {
				String path = care.getImagePath();
				if (path != null && path.length() != 0) {
					// Relative image paths are prefixed with the media host before the download.
					if (!path.startsWith("http")) {
						path = "http://media.chatapp.example" + path;
					}
					// Common.getAndSetImageBitmap is handed the row's ImageView, the cache file
					// and the full URL.
					Common.getAndSetImageBitmap(App.getInstance(), head,
							headFile, path, 128);
				} else {
					head.setImageResource(R.drawable.temp_head_rect);
				}
			}

			TextView sign = (TextView) convertView
					.findViewById(R.id.care_sign);
			sign.setText(care.getSign());

			convertView.findViewById(R.id.care_cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position is captured now, and the entry is looked up again
							// through mAdapter only when the user confirms.
							final int id = position;
							final Dialog sureDialog = new Dialog(
									v.getContext(), R.style.Dialog);
							sureDialog.setContentView(R.layout.dialog_sure_cancel);
							sureDialog.show();
							TextView message = (TextView) sureDialog
									.findViewById(R.id.dialog_message);
							message.setText("你确定要取消关注 ‘" + care.getFriendName() + "’?");
							sureDialog.findViewById(R.id.dialog_cancel)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											sureDialog.dismiss();
										}
									});
							sureDialog.findViewById(R.id.dialog_sure)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Removal takes the adapter's entry at the captured
											// position and removes the matching element from App's
											// list. After update the adapter shows App's full
											// list, so any search filter is dropped from the view.
											sureDialog.dismiss();
											final CareJishi care = mAdapter
													.getItem(id);
											List<CareJishi> cares = app
													.getCareJishis();
											cares.remove(care);
											app.setCareJishis(cares);
											caresNumber.setText(String
													.valueOf(app
															.getCareJishis()
															.size()));
											update(cares);

											// The unfollow is sent by queueing a concern request
											// with isconcern false. updateCare is then called with
											// false for this friend guid in the local database.
											app.addNetPoll(
													"http://api.chatapp.example/member.aspx",
													new String[] {
															"action",
															"concern",
															"friendid",
															String.valueOf(care
																	.getFriendID()),
															"isconcern",
															"false" });
											ChatDB
													.getInstance(
															getApplicationContext())
													.updateCare(
															care.getFriendGuid(),
															false);
										}
									});
						}
					});
			return convertView;
		}
	}

}
