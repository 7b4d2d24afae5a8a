/*
 * Lists shops near a location so the user can pick one, and returns the chosen ShopInfo to the
 * caller as the "shop_info" extra with RESULT_OK. Coordinates, address and business type arrive in
 * the launching Intent. A cached list is shown first if one exists, then pages of 20 are fetched
 * in the background and appended as the user pulls to load more, while a refresh starts again at
 * page 1. A valid Baidu location fix replaces the coordinates and starts another fetch. The search
 * and add-new-shop screens are started for a result, and any OK result from them is passed
 * straight back to this activity's caller.
 */
package com.ralvatix.score.zone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.LocationUtil;
import com.ralvatix.custom.SearchActivity;
import com.ralvatix.data.ShopInfo;
import com.ralvatix.hx.chat.BaseActivity;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthShopActivity extends BaseActivity {
	private double longitude;
	private double latitude;
	private String detailaddr;
	private String position;
	private int businessType;

	private XListView shopListView;

	/**
	 * Rows backing ShopAdapter. It stays null until a cache file or the first non-empty fetch
	 * fills it; after that, later pages are added to the same list instance.
	 */
	private List<ShopInfo> yuzuShopList;

	/**
	 * Next page number to request. Each getNearShopes call takes the current value and advances
	 * it, and pull-to-refresh resets it to 1.
	 */
	private int nearCurrentIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auth_choose_shop);

		((TextView) findViewById(R.id.top_title)).setText("附近门店");

		findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each way out records a different tag through saveUIString: the back arrow here,
				// a shop pick on row click, and the system back key in onBackPressed.
				App.getInstance().saveUIString("05,1,");
				finish();
			}
		});
		// The business type defaults to 1 when the caller passes none. It is sent with every fetch
		// and handed on to the search and add-new screens.
		businessType = getIntent().getIntExtra("type", 1);

		shopListView = (XListView) findViewById(R.id.shop_list);

		longitude = getIntent().getDoubleExtra("longitude", 0D);
		latitude = getIntent().getDoubleExtra("latitude", 0D);
		detailaddr = getIntent().getStringExtra("detailaddr");
		position = getIntent().getStringExtra("position");

		File cache = Common.getCacheDir(getApplicationContext(), "cache");

		File shopCache = new File(cache, "near_shop");

		// A saved list is shown at once so the screen is not empty while the network request runs.
		// If the file is missing, the list stays null until the first fetch returns rows.
		if (shopCache.exists()) {
			String shopString = Common.getStringFromFile(shopCache);
			yuzuShopList = getNearShopList(shopString);

			shopListView.setAdapter(new ShopAdapter());
		}

		// A caller longitude of 0 or Double.MIN_VALUE is treated as no location, so the first
		// fetch waits for the location callback instead.
		if (longitude != 0D && longitude != Double.MIN_VALUE) {
			getNearShopes();
		}

		final LocationUtil locUtil = new LocationUtil();
		locUtil.doLocation(this, new BDLocationListener() {
			int count = 0;

			@Override
			public void onReceiveLocation(BDLocation arg0) {

				AuthShopActivity.this.longitude = arg0.getLongitude();

				// Double.MIN_VALUE marks a fix without a position. Only a real longitude updates
				// latitude, stops further updates and starts a fetch.
				if (AuthShopActivity.this.longitude != Double.MIN_VALUE) {
					AuthShopActivity.this.latitude = arg0.getLatitude();

					locUtil.stopLocation(this);

					getNearShopes();
				}else{
					// give up after a few failed fixes
					if(count++ > 5){
						// The post-increment compares before adding, so the check first passes
						// when count is 6, which is the seventh failed fix.
						locUtil.stopLocation(this);
					}
				}
			}
		});

		shopListView
				.setXListViewListener(new me.maxwin.view.XListView.IXListViewListener() {
					@Override
					public void onRefresh() {
						// Refresh restarts paging, so the page-1 result clears the old rows in
						// onPostExecute.
						nearCurrentIndex = 1;
						getNearShopes();
					}

					@Override
					public void onLoadMore() {
						getNearShopes();
					}
				});

		shopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				App.getInstance().saveUIString("05,2,");

				// the first row is the list header
				int index = arg2 - 1;

				// Rejects taps on the header and footer rows. For example, position 0 gives index
				// -1 and is ignored, while position 1 maps to the first shop.
				if (index >= 0 && index < yuzuShopList.size()) {

					ShopInfo shop = yuzuShopList.get(index);

					if (shop != null) {
						Intent data = new Intent();
						data.putExtra("shop_info", shop);
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}
		});

		findViewById(R.id.common_top_parent).setOnClickListener(
				new View.OnClickListener() {

					private long lastClickTop;

					@Override
					public void onClick(View v) {
						// Two taps on the title bar within one second scroll the list to the top.
						// Resetting lastClickTop to 0 makes a third quick tap start a new pair
						// instead of scrolling again.
						long time = System.currentTimeMillis();

						if (time - lastClickTop < 1000L) {
							lastClickTop = 0L;
							shopListView.setSelection(0);
						} else {
							lastClickTop = time;
						}
					}
				});

		findViewById(R.id.near_shop_search).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(),
								SearchActivity.class);
						intent.putExtra("longitude", longitude);
						intent.putExtra("latitude", latitude);
						intent.putExtra("position", position);
						intent.putExtra("detailaddr", detailaddr);
						intent.putExtra("type", businessType);
						
						// The search screen is told where it was opened from and that it should
						// search shops. Both it and the add-new screen use request code 1, and
						// onActivityResult does not tell them apart.
						intent.putExtra("comefrom", -3);
						intent.putExtra("search_shop", true);
						startActivityForResult(intent, 1);
					}
				});

		findViewById(R.id.auth_choose_new).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(),
								AddNewShopActivity.class);
						intent.putExtra("longitude", longitude);
						intent.putExtra("latitude", latitude);
						intent.putExtra("type", businessType);
						startActivityForResult(intent, 1);
					}
				});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		App.getInstance().saveUIString("05,0,");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result from either child screen carries its chosen shop in data. That data is
		// forwarded unchanged, so the caller receives it as if the shop were picked here; a cancel
		// leaves this list open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void getNearShopes() {
		// The page is captured before the increment so the background request and the page-1 check
		// in onPostExecute see the same number. For example, the first call uses page 1 and leaves
		// the index at 2.
		final int page = nearCurrentIndex++;
		new AsyncTask<Void, Void, List<ShopInfo>>() {

			@Override
			protected void onPostExecute(List<ShopInfo> result) {
				if (result != null && result.size() > 0) {

					// Once rows exist, the adapter is already set and XListView holds it inside a
					// HeaderViewListAdapter. The inner ShopAdapter is unwrapped so it can be
					// notified of the change.
					if (yuzuShopList != null) {
						Adapter adapter = shopListView.getAdapter();
						synchronized (yuzuShopList) {
							// page 1 was just loaded, so replace the old entries
							if (page == 1) {
								yuzuShopList.clear();
							}
							yuzuShopList.addAll(result);

							((BaseAdapter) ((HeaderViewListAdapter) adapter)
									.getWrappedAdapter()).notifyDataSetChanged();
						}
					} else {
						yuzuShopList = result;

						shopListView.setAdapter(new ShopAdapter());
					}

					// With a page size of 20, a total that is not a multiple of 20 marks the last
					// page. For example, 40 rows keeps pull-to-load enabled and 47 disables it.
					if ((yuzuShopList.size() % 20) != 0) {
						shopListView.setPullLoadEnable(false);
					} else {
						shopListView.setPullLoadEnable(true);
					}
				} else {
					// An empty or unparseable response leaves the current rows and the load-more
					// setting as they were.
					Toast.makeText(getApplicationContext(), "暂时无此类店铺!",
							Toast.LENGTH_LONG).show();
				}

				// Both spinners are stopped whatever the outcome, since the same task serves
				// refresh and load-more.
				shopListView.stopLoadMore();
				shopListView.stopRefresh();
			}

			@Override
			protected List<ShopInfo> doInBackground(Void... params) {

				// Parameters are alternating name/value pairs. Coordinates, position and
				// detailaddr are read from the fields when the task runs, while page uses the
				// value captured above.
				String shopString = Common.getNetString(
						AuthShopActivity.this.getApplication(),
						"http://api.shopzone.example/shop.aspx", new String[] {
								"action", "getnearshop", "longitude",
								String.valueOf(longitude), "latitude",
								String.valueOf(latitude), "position", position,
								"detailaddr", detailaddr, "page",
								String.valueOf(page), "size", "20",
								"type", String.valueOf(businessType) }, false);

				Logger.d(page
						+ " shopString=\t" + shopString);

				// A failed or unparseable response yields an empty list, which onPostExecute
				// reports with a toast.
				List<ShopInfo> yuzuShopList = AuthShopActivity
						.getNearShopList(shopString);

				return yuzuShopList;
			}
		}.execute();
	}

	/**
	 * Parses a JSON array of shops, reading shop_name, shop_id and addr from each object. On a
	 * JSON error it prints the trace and returns the entries parsed before the failing one. A
	 * string that is not an array gives an empty list, never null.
	 */
	public static List<ShopInfo> getNearShopList(String shopString) {
		List<ShopInfo> yuzuShopList = new ArrayList<ShopInfo>();
		try {
			JSONArray array = new JSONArray(shopString);

			for (int i = 0; i < array.length(); i++) {

				JSONObject obj = array.getJSONObject(i);

				ShopInfo shop = new ShopInfo(obj.getString("shop_name"),
						obj.getInt("shop_id"), obj.getString("addr"), null);

				yuzuShopList.add(shop);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return yuzuShopList;
	}

	private String getDistanceLabel(int distance) {
		// Divides by 1000 and keeps one decimal place, showing anything under 10 as 0.1km. For
		// example, 1234 becomes 12.34, then 1.234, formatted as 1.2km.
		float d = distance / 100f;
		if (d < 0.1f) {
			d = 0.1f;
		} else {
			d = d / 10f;
		}
		DecimalFormat df = new DecimalFormat("0.0");

		return df.format(d) + "km";
	}

	class ShopAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// The count allows a null list because the list view can be laid out before any rows
			// exist.
			return yuzuShopList == null ? 0 : yuzuShopList.size();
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
			// Rows are recycled, so the name and address views are looked up and set again on
			// every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.auth_shop_item, null);
			}
			TextView name = (TextView) convertView
					.findViewById(R.id.auth_shop_item_name);
			name.setText(yuzuShopList.get(position).getShopName());
			TextView address = (TextView) convertView
					.findViewById(R.id.auth_shop_item_address);

			address.setText(yuzuShopList.get(position).getShopAddress());
			return convertView;
		}
	}
}
