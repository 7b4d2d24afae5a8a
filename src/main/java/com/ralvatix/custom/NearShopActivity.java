/*
 * Lists shops near a location passed in by the opening screen, filtered by a chosen trade.
 * onCreate reads the location extras and wires up the list, the trade picker and the search
 * button, then calls getNearShops. getNearShops fetches off the main thread, parses the reply with
 * getNearShopList and swaps the result into shops, which ShopAdapter draws. chooseBusiness changes
 * businessType and fetches again; tapping a row opens that shop, and search carries the same
 * location and type forward.
 */
package com.ralvatix.custom;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.chat.App;
import com.ralvatix.chat.ShopActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.data.HangYe;
import com.ralvatix.data.ShopInfo;
import com.ralvatix.dialog.AllBusinessDialog;
import com.yixia.camera.demo.log.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的店：所选行业在附近的店(shop.aspx getnearshop)，点一家进店铺，也可搜索；
 * 位置由打开它的界面给(extra longitude、latitude、position、detailaddr)
 */
public class NearShopActivity extends TopBackActivity {
	private double longitude, latitude;
	private String position, detailaddr;
	// 所选的行业，0为全部
	private int businessType;
	/**
	 * Replaced as a whole, not edited, when a fetch finishes; the adapter reads this field on
	 * every call, so notifying it is enough to show the new list.
	 */
	private List<ShopInfo> shops = new ArrayList<ShopInfo>();
	private ShopAdapter adapter = new ShopAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_shop);
		initTop("附近的店");
		// Missing extras give 0 for the coordinates and null for the text fields, and these are
		// sent to the server unchanged.
		longitude = getIntent().getDoubleExtra("longitude", 0);
		latitude = getIntent().getDoubleExtra("latitude", 0);
		position = getIntent().getStringExtra("position");
		detailaddr = getIntent().getStringExtra("detailaddr");

		ListView list = (ListView) findViewById(R.id.shop_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				Intent intent = new Intent(view.getContext(), ShopActivity.class);
				// The row index maps straight into shops because the list has no header rows.
				intent.putExtra("shop_info", shops.get(index));
				startActivity(intent);
			}
		});
		findViewById(R.id.main_business_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AllBusinessDialog().show(NearShopActivity.this, App.getInstance().getHangyes());
			}
		});
		findViewById(R.id.near_shop_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), SearchActivity.class);
				intent.putExtra("longitude", longitude);
				intent.putExtra("latitude", latitude);
				intent.putExtra("position", position);
				intent.putExtra("detailaddr", detailaddr);
				intent.putExtra("type", businessType);
				startActivity(intent);
			}
		});
		getNearShops();
	}

	/**
	 * 选了行业(null为没有选)
	 */
	public void chooseBusiness(HangYe hangYe) {
		// A null choice keeps the current filter and list and makes no request.
		if (hangYe != null) {
			businessType = hangYe.getId();
			((TextView) findViewById(R.id.main_business_name)).setText(hangYe.getName());
			getNearShops();
		}
	}

	/**
	 * Each call starts an independent task, so when two overlap, the one that finishes last
	 * decides what is shown.
	 */
	private void getNearShops() {
		new AsyncTask<Void, Void, List<ShopInfo>>() {
			@Override
			protected List<ShopInfo> doInBackground(Void... params) {
				// Always asks for the first page of 20 shops; no later pages are requested.
				String shopString = Common.getNetString(getApplication(), "http://api.shopzone.example/shop.aspx", new String[] {
						"action", "getnearshop",
						"longitude", String.valueOf(longitude),
						"latitude", String.valueOf(latitude),
						"position", position,
						"detailaddr", detailaddr,
						"page", "1",
						"size", "20",
						"type", String.valueOf(businessType)}, false);
				return getNearShopList(shopString);
			}

			@Override
			protected void onPostExecute(List<ShopInfo> result) {
				shops = result;
				adapter.notifyDataSetChanged();
				// An empty list clears the rows and shows the "none of this kind" toast; this
				// includes a list from a failed request or an unreadable response.
				if (result.size() == 0) {
					Toast.makeText(getApplicationContext(), "暂时无此类店铺!", Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	/**
	 * 解析附近的店(shop.aspx getnearshop的应答)，读不了时为空
	 */
	public static List<ShopInfo> getNearShopList(String shopString) {
		List<ShopInfo> list = new ArrayList<ShopInfo>();
		try {
			// If parsing fails at some element, the shops parsed before it are still returned,
			// since each one is added as soon as it is built.
			JSONArray array = new JSONArray(shopString);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// Name, id and address are required, and a missing one stops parsing of the rest;
				// the other fields fall back to 0 or empty text, and missing coordinates become
				// NaN.
				ShopInfo shop = new ShopInfo(obj.getString("shop_name"), obj.getInt("shop_id"), obj.getString("addr"),
						obj.optInt("distance"), obj.optInt("tech_num"), obj.optString("tel"), obj.optString("image_path"));
				shop.setLatitude(obj.optDouble("latitude"));
				shop.setLongitude(obj.optDouble("longitude"));
				list.add(shop);
			}
		} catch (JSONException e) {
			Logger.e("near shop " + e.getMessage());
		}
		return list;
	}

	class ShopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shops.size();
		}

		@Override
		public Object getItem(int index) {
			return shops.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated only when there is no recycled row to reuse.
				convertView = getLayoutInflater().inflate(R.layout.yuzu_shop_item, null);
			}
			ShopInfo shop = shops.get(index);
			((TextView) convertView.findViewById(R.id.yuzu_shop_name)).setText(shop.getShopName());
			((TextView) convertView.findViewById(R.id.zuyu_shop_introduce)).setText(shop.getShopAddress());
			((TextView) convertView.findViewById(R.id.yuzu_shop_distance)).setText(new DecimalFormat("0.00").format(shop.getDistance() / 1000f) + "km");
			return convertView;
		}
	}
}
