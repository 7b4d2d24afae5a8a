/*
 * Lets a signed-in member choose the shop they work at and submit that choice with a work number.
 * A location fix fills the address fields and triggers one background request for up to 30 nearby
 * shops. The first result is preselected in a spinner whose popup lists all of them. Confirming
 * posts the chosen shop id and work number to the member service; success stores the shop name on
 * the app's user info and closes the screen, while a server message on failure is shown as a
 * toast. A separate button opens a dialog for adding a shop that is not listed.
 */
package com.ralvatix.score.zone;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.LocationUtil;
import com.ralvatix.custom.MyToast;
import com.ralvatix.custom.NearShopActivity;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.ShopInfo;
import com.ralvatix.dialog.AddNewYuzuShopDialog;
import com.ralvatix.view.Spinner;
import com.yixia.camera.demo.log.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InWhichShopActivity extends TopBackActivity {
	private Spinner spinner;
	private String detailaddr;
	private String position;
	private double longitude;
	private double latitude;

	/**
	 * The shop to submit. It is null until the nearby list returns at least one row, and
	 * confirming before then only shows a warning.
	 */
	private ShopInfo chooseShop;
	
	/**
	 * Created on the first confirm and reused for later attempts.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.in_shop_info);

		App app = App.getInstance();

		initTop("门店信息");

		spinner = (Spinner) findViewById(R.id.in_shop_choose_spinner);

		final LocationUtil locUtil = new LocationUtil();
		locUtil.doLocation(this, new BDLocationListener() {
			int count = 0;

			@Override
			public void onReceiveLocation(BDLocation arg0) {

				// A null fix, or a longitude of Double.MIN_VALUE, counts as a failure. Address and
				// province/city/district are stored before the fetch because the background task
				// reads position and detailaddr from these fields.
				if (arg0 != null) {
					longitude = arg0.getLongitude();
					if (longitude != Double.MIN_VALUE) {
						latitude = arg0.getLatitude();
						detailaddr = arg0.getAddrStr();
						position = arg0.getProvince() + "," + arg0.getCity()
								+ "," + arg0.getDistrict();

						getNearShopes(latitude, longitude);
						
						locUtil.stopLocation(this);
						return;
					}
				}
				// Failures are counted after the check, so updates stop on the 21st failed fix and
				// no shops are loaded.
				count++;

				if (count > 20) {
					locUtil.stopLocation(this);
				}

			}
		});

		TextView inputWorkNumber = (TextView) findViewById(R.id.in_shop_worknumber);

		// The hint shows the current work id, which is also the value sent when the field is left
		// blank.
		inputWorkNumber.setHint("当前工号:" + app.getUserInfo().getWorkID());

		View.OnClickListener l = new ClickListener();

		findViewById(R.id.in_shop_sure).setOnClickListener(l);
		findViewById(R.id.in_shop_not_exist).setOnClickListener(l);
	}

	/**
	 * The parameters shadow the fields of the same name, while position and detailaddr come from
	 * the fields set in the location callback. Only page 1 is requested, with size 30 and
	 * checktype all, and the result is parsed by NearShopActivity.getNearShopList.
	 */
	private void getNearShopes(final double latitude, final double longitude) {
		new AsyncTask<Void, Void, List<ShopInfo>>() {

			@Override
			protected void onPostExecute(List<ShopInfo> result) {
				// With no shops, the spinner stays empty and chooseShop stays null.
				if (result != null && result.size() > 0) {
					chooseShop = result.get(0);

					spinner.setText(chooseShop.getShopName());

					spinner.setPopup(new ShopAdapter(result),
							new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {

									spinner.dismissPopup();

									// The cast works because ShopAdapter.getItem returns the
									// ShopInfo at that row.
									chooseShop = (ShopInfo) arg0
											.getItemAtPosition(arg2);
									spinner.setText(chooseShop.getShopName());
								}
							}, getResources().getDrawable(
									R.drawable.draw_input_white_tc_focus));

				}
			}

			@Override
			protected List<ShopInfo> doInBackground(Void... params) {

				String shopString = Common
						.getNetString(
								InWhichShopActivity.this.getApplication(),
								"http://api.shopzone.example/shop.aspx",
								new String[] { "action", "getnearshop",
										"longitude", String.valueOf(longitude),
										"latitude", String.valueOf(latitude),
										"position", position, "detailaddr",
										detailaddr, "page", String.valueOf(1),
										"size", "30", "checktype", "all" },
								false);

				Logger.d("shopString=\t" + shopString);

				List<ShopInfo> yuzuShopList = NearShopActivity
						.getNearShopList(shopString);

				return yuzuShopList;
			}
		}.execute();
	}

	class ShopAdapter extends BaseAdapter {
		private List<ShopInfo> shopInfos;

		public ShopAdapter(List<ShopInfo> infos) {
			shopInfos = infos;
		}

		@Override
		public int getCount() {
			return shopInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return shopInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.shop_list_item, null);
			}

			TextView name = (TextView) convertView
					.findViewById(R.id.shop_item_name);
			name.setText(shopInfos.get(position).getShopName());

			TextView addr = (TextView) convertView
					.findViewById(R.id.shop_item_addr);
			addr.setText(shopInfos.get(position).getShopAddress());

			return convertView;
		}
	}

	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_back:
				// Any open spinner popup is dismissed before the activity finishes.
				if (spinner != null) {
					spinner.dismissPopup();
				}
				finish();
				break;
			case R.id.in_shop_sure:

				if (chooseShop == null) {
					Toast.makeText(v.getContext(), R.string.not_choose_you_shop,
							Toast.LENGTH_LONG).show();
				} else {
					if(progressDialog == null){
						progressDialog = new ProgressDialog(InWhichShopActivity.this);
						progressDialog.setMessage("更换中，请稍候...");
					}
					progressDialog.show();
					
					TextView inputWorkNumber = (TextView) findViewById(R.id.in_shop_worknumber);

					String workNumber = inputWorkNumber.getText().toString().trim();

					// A blank entry falls back to the user's current work id; input of only spaces
					// counts as blank because the text is trimmed.
					if (workNumber.length() == 0) {
						App app = App.getInstance();

						workNumber = String
								.valueOf(app.getUserInfo().getWorkID());
					}

					new AsyncTask<String, String, Boolean>() {

						@Override
						protected Boolean doInBackground(String... params) {

							// The work number travels as params[0] of execute, and the shop id is
							// read from chooseShop when the task runs.
							String changeShop = Common.getNetString(
									App.getInstance(),
									"http://api.shopzone.example/member.aspx",
									new String[] { "action", "addtech",
											"shopid",
											String.valueOf(chooseShop.getShopID()),
											"workid", params[0] });
							Logger.d("change shop ..." + changeShop);

							try {
								JSONObject json = new JSONObject(changeShop);
								// Success copies the shop name onto the in-memory user info before
								// returning. A refusal with a msg goes through publishProgress, so
								// its toast is shown on the UI thread.
								if (json.getBoolean("success")) {
									App.getInstance()
											.getUserInfo()
											.setShopName(
													chooseShop.getShopName());
									return true;
								} else {
									String msg = json.getString("msg");

									if (msg != null) {
										publishProgress(msg);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// A server refusal and an unparseable response both end here, and the
							// screen stays open for another try.
							return false;
						}

						@Override
						protected void onProgressUpdate(String... values) {
							Toast.makeText(InWhichShopActivity.this, values[0],
									Toast.LENGTH_LONG).show();
						}

						@Override
						protected void onPostExecute(Boolean result) {
							
							// The dialog is dismissed whatever the result, so a failed attempt can
							// be retried.
							if(progressDialog != null){
								progressDialog.dismiss();
							}
							
							if (result) {
								MyToast.makeText(
										InWhichShopActivity.this, "更换店铺成功！",
										Toast.LENGTH_LONG);
								finish();
							}
						}
					}.execute(new String[] { workNumber });
				}
				break;
			case R.id.in_shop_not_exist:// 添加新店铺
				// The dialog is built with this activity and not kept, and nothing here waits on
				// its outcome.
				new AddNewYuzuShopDialog(InWhichShopActivity.this);
				break;
			}
		}
	}
}
