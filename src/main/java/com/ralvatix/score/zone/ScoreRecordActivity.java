/*
 * Shows a tabbed screen with two lists in one XListView: the user's score entries, fetched page by
 * page, and a ranking of invite results. Score pages are fetched on a new thread and handed to the
 * handler as message 0. The handler either builds the first list, appends a later page, or
 * replaces the list on page 1. The ranking is fetched once at creation by an AsyncTask. The fields
 * page, scoreRecords, invateIndexs and myIndex are shared by the background work and the UI
 * thread. The checked radio button decides which adapter is set, and both adapters read those
 * fields directly.
 */
package com.ralvatix.score.zone;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.BackActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.data.ScoreRecord;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分记录
 * 激活成员的记录
 */
public class ScoreRecordActivity extends BackActivity {

	/**
	 * Number of the last page requested; requestRecord increments it before each request, so
	 * setting it to 0 makes the next request ask for page 1.
	 */
	private int page;
	/**
	 * Null until the first score response is handled; RecordAdapter reads this field directly, so
	 * it is only set as the adapter after this becomes non-null.
	 */
	private List<ScoreRecord> scoreRecords;
	private TextView srName;
	private TextView srInfo;
	private XListView recordListView;
	/**
	 * Ranking rows; IndexAdapter prints getTime() after the 邀请 label and getScoreRecord() after
	 * the 收益 label.
	 */
	private List<ScoreRecord> invateIndexs;
	/**
	 * The user's own rank, taken from the "my" field; null until the ranking response has been
	 * parsed.
	 */
	private String myIndex;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				switch (msg.what) {
				case 0:
					List<ScoreRecord> rs = (List<ScoreRecord>) msg.obj;
					// An empty first page shows the empty note; an empty page 1 from a refresh
					// clears the list; a later null or empty page only stops the spinners, the
					// current list stays as it is.
					if (rs != null && (rs.size() > 0 || scoreRecords == null || page == 1)) {
						if (scoreRecords != null) {

							// A size that is a multiple of the request size 20 (20, 40, and also
							// 0) turns load-more on; a shorter page, e.g. 13 items, leaves the
							// flag as it was.
							if (rs.size() % 20 == 0) {
								recordListView.setPullLoadEnable(true);
							}
							// Page 1 only happens after page was reset to 0, so the new list
							// replaces the old one instead of being appended.
							if (page == 1) {
								scoreRecords.clear();
								scoreRecords = rs;
								recordListView.stopRefresh();
							} else {
								synchronized (scoreRecords) {
									scoreRecords.addAll(rs);
								}
								recordListView.stopLoadMore();
							}
							((BaseAdapter) ((HeaderViewListAdapter) recordListView
									.getAdapter()).getWrappedAdapter())
									.notifyDataSetChanged();
						} else {
							// First delivery of records, which may be an empty list.
							scoreRecords = (List<ScoreRecord>) msg.obj;
							if (scoreRecords.size() == 0) {
								TextView emptyView = new TextView(
										ScoreRecordActivity.this);
								emptyView.setText("还没有积分记录！");
								emptyView.setGravity(Gravity.CENTER);
								emptyView.setTextColor(Color.BLUE);
								recordListView.addHeaderView(emptyView);
							}
							// First delivery: the adapter is created only now (or when the record
							// tab is chosen again), because RecordAdapter reads scoreRecords
							// directly and needs it non-null.
							if (((RadioGroup) findViewById(R.id.score_record_tab))
									.getCheckedRadioButtonId() != R.id.sr_invate_index) {
								recordListView.setAdapter(new RecordAdapter());
							}
						}
					} else {
						// A null or empty later page only ends any running refresh or load-more
						// animation.
						recordListView.stopLoadMore();
						recordListView.stopRefresh();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.score_record);
		super.onCreate(savedInstanceState);

		recordListView = (XListView) findViewById(R.id.socre_record_list);
		recordListView.setPullLoadEnable(false);
		recordListView.setPullRefreshEnable(false);

		recordListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Resetting to 0 makes requestRecord's increment request page 1, which the handler
				// treats as a replacement.
				page = 0;
				requestRecord(null);
			}

			@Override
			public void onLoadMore() {

				// Page is left as is, so the increment in requestRecord moves on to the next page.
				requestRecord(null);
			}
		});
		srName = (TextView) findViewById(R.id.sr_info_name);
		srInfo = (TextView) findViewById(R.id.record_total);
		RadioGroup group = (RadioGroup) findViewById(R.id.score_record_tab);
		group.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The ranking is loaded only once, so pull gestures are turned off here;
						// myIndex may still be null, and onPostExecute fills it in later.
						if (checkedId == R.id.sr_invate_index) {
							recordListView.setAdapter(new IndexAdapter());
							srName.setText("我的排名:");
							srInfo.setText(myIndex);
							srName.setTextColor(getResources()
									.getColor(R.color.black66));
							srInfo.setTextColor(getResources().getColor(
									R.color.top_color));
							srInfo.setCompoundDrawables(null, null, null, null);
							recordListView.setPullLoadEnable(false);
							recordListView.setPullRefreshEnable(false);
						} else {
							// Any other tab restores the score header and list.
							showScoreRecord();
						}
					}
				});
		showScoreRecord();
		// The ranking is requested at start whichever tab is shown, so it is ready when the user
		// switches to it.
		getInvateIndex();
	}

	/**
	 * Shows the total score from the cached user info next to a small icon, then either reuses the
	 * records already loaded or starts loading again from page 1.
	 */
	private void showScoreRecord() {
		srName.setText("已获得:");
		int red = getResources().getColor(R.color.red_88);
		srName.setTextColor(red);
		srInfo.setTextColor(red);
		Drawable drawable = getResources().getDrawable(R.drawable.score_small);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		srInfo.setCompoundDrawables(null, null, drawable, null);
		srInfo.setText(String.valueOf(App.getInstance().getUserInfo()
				.getVScore()));
		if (scoreRecords != null) {
			recordListView.setAdapter(new RecordAdapter());
		} else {
			page = 0;
			// 获取积分记录
			requestRecord(null);
		}
		recordListView.setPullLoadEnable(true);
		recordListView.setPullRefreshEnable(true);
	}

	// 激活成功排名
	private void getInvateIndex() {
		new AsyncTask<Void, Void, List<ScoreRecord>>() {

			@Override
			protected List<ScoreRecord> doInBackground(Void... params) {
				// Runs on a worker thread; myIndex is written here and read on the UI thread in
				// onPostExecute.
				String invateString = Common.getNetString(App.getInstance(),
						"http://api.example/member.aspx", new String[] {
								"action", "getlinksort" });
				Logger.d("invate index = " + invateString);
				List<ScoreRecord> invates = new ArrayList<ScoreRecord>();
				// On a JSON error the rows parsed so far are returned, e.g. a failure at the third
				// entry gives a list of two.
				try {
					JSONObject jsonObject = new JSONObject(invateString);
					myIndex = jsonObject.getString("my");
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						ScoreRecord record = new ScoreRecord(
								object.getString("Name"), object.getInt("v"),
								object.getInt("Amount"));
						invates.add(record);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

				return invates;
			}

			@Override
			protected void onPostExecute(List<ScoreRecord> result) {
				// The adapter is replaced only if the ranking tab is checked; otherwise the rows
				// are used when that tab is chosen later.
				invateIndexs = result;
				if (((RadioGroup) findViewById(R.id.score_record_tab))
						.getCheckedRadioButtonId() == R.id.sr_invate_index) {
					recordListView.setAdapter(new IndexAdapter());
					srInfo.setText(myIndex);
				}
			}

		}.execute();
	}

	/**
	 * Runs the request on a new thread, so page is changed off the UI thread; an empty response
	 * sends a null page so that any spinner is stopped.
	 */
	private void requestRecord(final File recordCache) {
		// 获取积分记录
		new Thread() {
			public void run() {
				page++;
				String scoreRecord = Common
						.getNetString(getApplication(),
								"http://api.example/member.aspx",
								new String[] { "action", "getvlogs", "page",
										String.valueOf(page), "size", "20" });
				Logger.d("score record .." + scoreRecord);
				// An empty response sends null; otherwise getRecord's list is sent, which may be
				// empty.
				if (scoreRecord.length() > 0) {
					List<ScoreRecord> sr = getRecord(scoreRecord);
					handler.obtainMessage(0, sr).sendToTarget();
				} else {
					handler.obtainMessage(0, null).sendToTarget();
				}
			};
		}.start();
	}

	/**
	 * Parses the "logs" array into records built from summary, v_score and create_time (converted
	 * by Common.getNetTime); null input gives an empty list, and a JSON error keeps the entries
	 * already parsed.
	 */
	private List<ScoreRecord> getRecord(String record) {
		List<ScoreRecord> sr = new ArrayList<ScoreRecord>();
		if (record != null) {
			JSONObject object;
			try {
				object = new JSONObject(record);
				JSONArray array = object.getJSONArray("logs");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						object = array.getJSONObject(i);
						ScoreRecord s = new ScoreRecord(
								object.getString("summary"),
								object.getInt("v_score"), Common
										.getNetTime(object
												.getString("create_time")));
						sr.add(s);
					}

				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return sr;
	}

	class RecordAdapter extends BaseAdapter {
		private String dateFormat;

		public RecordAdapter() {
			this.dateFormat = "yyyy年MM月dd日 kk:mm";
		}

		@Override
		public int getCount() {

			// Relies on scoreRecords being non-null, which holds because this adapter is only set
			// after it is filled.
			return scoreRecords.size();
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
		public View getView(int pos, View child, ViewGroup parent) {
			if (child == null) {
				child = getLayoutInflater().inflate(R.layout.score_record_item,
						null);
			}
			TextView name = (TextView) child
					.findViewById(R.id.score_redcord_name);
			name.setText(scoreRecords.get(pos).getRecordName());
			int record = scoreRecords.get(pos).getScoreRecord();
			TextView sn = (TextView) child.findViewById(R.id.score_record_number);
			// Negative amounts are shown as they are in red, e.g. -5; zero and positive ones get a
			// plus sign, e.g. 10 becomes "+10".
			if (record < 0) {
				sn.setTextColor(getResources().getColor(R.color.red_88));
				sn.setText(String.valueOf(record));
			} else {
				sn.setText("+" + record);
				int color = getResources().getColor(R.color.top_color);
				sn.setTextColor(color);
			}
			TextView time = (TextView) child.findViewById(R.id.score_record_time);
			time.setText(DateFormat.format(dateFormat, scoreRecords.get(pos)
					.getTime()));
			return child;
		}

	}

	class IndexAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// The null check lets this adapter be set before the ranking response arrives.
			return invateIndexs == null ? 0 : invateIndexs.size();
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
		public View getView(int pos, View child, ViewGroup parent) {
			TextView time = null;
			if (child == null) {
				child = getLayoutInflater().inflate(R.layout.score_record_item,
						null);
				// The icon is only attached when a row is inflated; recycled rows already carry
				// it.
				time = (TextView) child.findViewById(R.id.score_record_time);
				Drawable d = getResources().getDrawable(R.drawable.score_small);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				time.setCompoundDrawables(null, null, d, null);
			}

			TextView name = (TextView) child
					.findViewById(R.id.score_redcord_name);
			name.setText(invateIndexs.get(pos).getRecordName());
			int record = invateIndexs.get(pos).getScoreRecord();
			TextView sn = (TextView) child.findViewById(R.id.score_record_number);
			// The first three ranks show the drawables invate_index0 to invate_index2, looked up
			// by name (pos 0 gives invate_index0), with no text. Later ranks show pos+1, e.g. pos
			// 3 gives "4  ". Their background is cleared because rows are recycled.
			if (pos < 3) {
				sn.setText(null);
				sn.setBackgroundResource(getResources().getIdentifier(
						"invate_index" + pos, "drawable", getPackageName()));
			} else {
				sn.setBackgroundResource(0);
				sn.setText((pos + 1) + "  ");
				sn.setTextColor(getResources().getColor(R.color.top_color));
			}
			
			if (time == null) {
				time = (TextView) child.findViewById(R.id.score_record_time);
			}
			StringBuffer invate = new StringBuffer();
			invate.append("邀请:");
			invate.append(invateIndexs.get(pos).getTime());
			invate.append("人");
			invate.append("   收益:");
			invate.append(record);
			time.setText(invate.toString());
			return child;
		}

	}
}
