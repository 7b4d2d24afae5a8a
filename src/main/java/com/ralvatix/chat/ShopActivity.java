/*
 * Shows one shop's details from the launching intent, a swipeable strip of shop photos and a grid
 * of the shop's technicians. onCreate fills the text views from the ShopInfo and fills the grid
 * from a per-shop cache file. It then starts two background tasks: one fetches the technician
 * list, rewrites that cache and swaps the grid's data; the other fetches photo paths and builds
 * the pager. The grid adapter reads the jishis field on every call, and that field is replaced on
 * the UI thread and cleared in onDestroy. Each click handler records a short UI string through
 * App.
 */
package com.ralvatix.chat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.JishiInfo;
import com.ralvatix.data.ShopInfo;
import com.ralvatix.hx.chat.BaiduMapActi;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.view.PagePointView;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ShopActivity extends BaseActivity {
	private GridView grid;
	private ShopInfo shopInfo;
	/**
	 * JishiAdapter and the grid click listener read this field directly, so assigning a new list
	 * changes what the grid shows once the adapter is notified.
	 */
	private List<JishiInfo> jishis;
	
	/**
	 * Used as the address extra key when opening the map activity.
	 */
	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_PHONE = "phone";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yuzu_shop);

		View.OnClickListener listener = new ClickListener();
		View phoneParent = findViewById(R.id.yuzu_shop_phone);
		phoneParent.setOnClickListener(listener);
		
		grid = (GridView) findViewById(R.id.yuzu_shop_jishi);

		// The text views are filled only when the "shop_info" extra is present; the other views
		// stay as the layout defines them.
		shopInfo = getIntent().getParcelableExtra("shop_info");
		
		if(shopInfo != null) {
			TextView title = (TextView) findViewById(R.id.top_title);
			title.setText(shopInfo.getShopName());
			TextView phone = (TextView) findViewById(R.id.yuzu_phone);
			phone.setText(shopInfo.getPhone());
			
			TextView address = (TextView) findViewById(R.id.yuzu_address);
			address.setText(shopInfo.getShopAddress());
		}
		
		findViewById(R.id.yuzu_address).setOnClickListener(listener);

		initShopInfo();

		findViewById(R.id.top_right).setOnClickListener(listener);
		findViewById(R.id.top_back).setOnClickListener(listener);
		
		// Opens a chat through the main activity held by App, passing the shop name and address
		// joined by a comma as the last argument. If no main activity is registered, only the UI
		// string is saved.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				App app = (App)getApplication();
				app.saveUIString("06,5,");
				if(app.getMainActivity() != null) {
					JishiInfo jishi = jishis.get(position);
					app.getMainActivity().toChatActivity(parent.getContext(), jishi.getGuid(), jishi.getJishiName()
						, jishi.getId(), jishi.getVideoPath(), jishi.getWorkNumber(),
						shopInfo.getShopName() + "," + shopInfo.getShopAddress());
				}
			}
		});
		
		// The path is the "shop" cache dir plus "shop_jishi" and the shop id, the same file
		// initShopJishis writes. A list saved on an earlier visit is therefore shown at once,
		// before the network answers. An adapter is set only for a non-empty list.
		File cache = new File(Common.getCacheDir(App.getInstance(), "shop")
				, "shop_jishi" + shopInfo.getShopID());
		
		if(cache.exists()) {
			String jishiString = Common.getStringFromFile(cache);
			jishis = NearServiceActivity.getJishiList(jishiString);
			if(jishis.size() > 0) {
				grid.setAdapter(new JishiAdapter());
			}
		}
		
		// Runs after the cache read, so a fresh list replaces the cached one rather than the
		// reverse.
		initShopJishis();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Recorded after super.onBackPressed, which finishes the activity.
		App.getInstance().saveUIString("06,0,");
	}

	/**
	 * Fetches the technicians with the parameters action=getalltech and shopid in the background,
	 * using the same parser as the cache. The raw reply is written to the cache only when it
	 * parses to a non-empty list, so an empty or unparsable reply leaves the previous cache file
	 * untouched.
	 */
	private void initShopJishis() {
		new AsyncTask<Void, Void, List<JishiInfo>>() {

			@Override
			protected List<JishiInfo> doInBackground(Void... params) {
				String jishiString = Common.getNetString(
						App.getInstance(),
						"http://server.example/shop.aspx",
						new String[]{"action", "getalltech", "shopid", 
						String.valueOf(shopInfo.getShopID())});

				Logger.d(jishiString);
				List<JishiInfo> jishis = NearServiceActivity
						.getJishiList(jishiString);
				if (jishis != null && jishis.size() > 0) {
					File cache = new File(Common.getCacheDir(
							App.getInstance(), "shop"), "shop_jishi" + shopInfo.getShopID());
					try {
						Common.saveBuffer(cache, jishiString.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return jishis;
			}

			@Override
			protected void onPostExecute(List<JishiInfo> result) {
				
				// A null or empty result keeps whatever the cache put on screen. With no data
				// shown yet, a new adapter is created. Otherwise the existing adapter is notified,
				// and since it reads the field, it picks up the new list.
				if(result != null && result.size() > 0) {
					if(jishis == null || jishis.size() == 0) {
						jishis = result;
						grid.setAdapter(new JishiAdapter());
					} else {
						jishis.clear();
						jishis = result;
						((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
					}
				}
			}

		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drops the technician list when the activity goes away.
		if(jishis != null) {
			jishis.clear();
			jishis = null;
		}
	}

	/**
	 * getItem and getItemId return fixed placeholders; the grid click listener looks the
	 * technician up in jishis by position instead.
	 */
	class JishiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return jishis.size();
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
			// A recycled item view is reused and only a null convertView is inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.yuzu_shop_jishi_item, null);
			}
			
			App app = (App)getApplication();
			JishiInfo jishiInfo = jishis.get(position);
			
			ImageView headView = (ImageView)convertView.findViewById(R.id.shop_jishi_pic);
			// The head picture is cached per technician, named by guid, under the "head" cache
			// dir. Common.getAndSetImageBitmap receives that file, the remote image path and 128.
			File head = new File(Common.getCacheDir(app,
						"head"), jishiInfo.getGuid());
			
			TextView workView = (TextView)convertView.findViewById(R.id.shop_jishi_id);
			workView.setText(jishiInfo.getWorkNumber());
			
			TextView jishiName = (TextView)convertView.findViewById(R.id.shop_jishi_name);
			jishiName.setText(jishiInfo.getJishiName());

			Common.getAndSetImageBitmap(app, headView,
						head, jishiInfo.getImagePath(), 128);
			return convertView;
		}
	}

	/**
	 * Asks the server for action=getphotos and the shop id, then reads "image_path" from each
	 * object of the JSON array reply. If the reply is not an array, the task returns null and no
	 * pager is built. An object without that key leaves a null entry, which instantiateItem shows
	 * as an empty ImageView.
	 */
	private void initShopInfo() {
		new AsyncTask<Void, Void, String[]>() {
			int wait;

			@Override
			protected String[] doInBackground(Void... voids) {
				String shopIDLabel = "shopid";
				String shopID = String.valueOf(shopInfo.getShopID());
				
				String allPic = Common
						.getNetString(getApplication(),
								"http://server.example/shop.aspx"
								, new String[]{"action", "getphotos", shopIDLabel, shopID});
				
				Logger.d("all pic = " + allPic);
				JSONArray array = null;
				
				try {
					array = new JSONArray(allPic);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String[] picPaths = null;
				
				if(array != null) {
					picPaths = new String[array.length()];
					
					for(int i = 0 ; i < array.length() ; i++) {
						try {
							picPaths[i] = array.getJSONObject(i).getString("image_path");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				return picPaths;
			}

			@Override
			protected void onPostExecute(String[] result) {
				if(result != null && result.length > 0) {
					initShopPicture(result);
				}
			}

		}.execute();
	}
	
	/**
	 * Set by whichever picture is decoded first, from disk or network; that picture alone decides
	 * the pager height, and later pictures leave it unchanged.
	 */
	private boolean setPagerHeight;

	// Scales the pager container to the picture's aspect ratio at the current width
	private void setPagerHeight(int width, int height) {
		View parent = findViewById(R.id.pager_parent);
		int screenWidth = parent.getWidth();
		// Multiplies before dividing to keep integer precision. For example, a 1080-pixel-wide
		// container and an 800x600 picture give 1080*600/800 = 810.
		int screenheight = screenWidth * height / width;
		
		ViewGroup.LayoutParams params = parent.getLayoutParams();
		params.height = screenheight;
		parent.setLayoutParams(params);
	}

	class ShopPictureAdapter extends PagerAdapter {
		private String[] pics;
		
		public ShopPictureAdapter(String[] pics) {
			this.pics = pics;
		}
		
		@Override
		public int getCount() {
			return pics == null ? 0 : pics.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the ImageView returned by instantiateItem itself, so identity is
			// the test.
			return view.equals(object);
		}
		
		public void destroyItem(ViewGroup container, int position, Object object) {
			if(object != null) {
				container.removeView((View) object);
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final File picDir = Common.getCacheDir(getApplicationContext(), "shop_pic");
			final ImageView img = new ImageView(container.getContext());
			if(pics[position] != null) {
				// The cache file name is the text after the last '/'. For example,
				// ".../photos/a.jpg" gives "a.jpg"; a path with no '/' gives lastIndexOf -1, so
				// the whole string is used.
				String name = pics[position].substring(pics[position].lastIndexOf('/') + 1);
				
				final File pic = new File(picDir, name);
				// A cached picture is decoded straight from disk on the UI thread. Otherwise it is
				// requested through Volley and written to this same file, so the next visit takes
				// this branch.
				if(pic.exists()) {
					Bitmap bmp = null;
					
					try {
						bmp = BitmapFactory.decodeStream(new FileInputStream(pic));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
					if (bmp != null && !setPagerHeight) {
						setPagerHeight = true;
						setPagerHeight(bmp.getWidth(), bmp.getHeight());
					}
					
					img.setImageBitmap(bmp);
				} else {
					// Max width and height of 0 ask Volley for the image unscaled, decoded as
					// ARGB_4444. On success the bitmap fills the already-added ImageView and may
					// set the pager height. It is then saved as a quality-100 JPEG for later
					// visits.
					ImageRequest request = new ImageRequest(pics[position], new Response.Listener<Bitmap>() {

						@Override
						public void onResponse(Bitmap response) {
							if(response != null) {
								if (!setPagerHeight) {
									setPagerHeight = true;
									setPagerHeight(response.getWidth(), response.getHeight());
								}
								img.setImageBitmap(response);
								OutputStream out = null;
								try {
									out = new FileOutputStream(pic);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									return;
								}
								response.compress(Bitmap.CompressFormat.JPEG, 100, out);
							}
						}
					}
					, 0, 0, Bitmap.Config.ARGB_4444, new Response.ErrorListener() {

						// Failures are ignored and the page stays blank.
						@Override
						public void onErrorResponse(VolleyError error) {
							
						}
					});
					
					App app = (App)getApplication();
					// The request is queued through App rather than a queue owned by this
					// activity.
					app.addRequest(request);
				}
			}
			// The view is added and returned at once, even while its picture is still loading, so
			// the pager always gets a page for each position.
			container.addView(img);
			return img;
		}
		
	}

	/**
	 * Draws one page dot per picture with two drawables and moves the highlighted dot as pages are
	 * selected.
	 */
	private void initShopPicture(String[] pics) {
		ViewPager shopPage = (ViewPager) findViewById(R.id.shop_picture_page);
		final PagePointView pointView = (PagePointView) findViewById(R.id.shop_page_point);
		pointView.drawPagePoint(pics.length, R.drawable.hand_point1,
				R.drawable.hand_point2);
		
		shopPage.setAdapter(new ShopPictureAdapter(pics));

		shopPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int currIndex) {
				pointView.updateCurrentPoint(currIndex);
			}
		});
	}

	private void showPagePicDialog() {
		Dialog dialog = new Dialog(this, R.style.Dialog);
		ViewPager pager = new ViewPager(this);
		dialog.setContentView(pager);
		dialog.show();

		Window win = dialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// The dialog spans the full width, and its height is set to the display width in pixels,
		// so on screen it is as tall as the display is wide.
		params.height = getResources().getDisplayMetrics().widthPixels;
		dialog.onWindowAttributesChanged(params);

		pager.setAdapter(new ShopPicAdapter());
	}

	class ShopPicAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}
		
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView img = new ImageView(container.getContext());
			container.addView(img);
			return img;
		}
		
	}
	
	/**
	 * Shared by the phone row, the address text and the two title-bar buttons; each branch records
	 * its own UI string.
	 */
	class ClickListener implements android.view.View.OnClickListener {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_back:
				finish();
				// The UI string is recorded after finish(), which only schedules the activity to
				// close.
				App.getInstance().saveUIString("06,1,");
				break;
			// The top-right button and the address text open the same map activity with latitude,
			// longitude and address extras; they differ only in the UI string recorded.
			case R.id.top_right:
				App.getInstance().saveUIString("06,2,");
				if (shopInfo != null) {
					Intent intent = new Intent(v.getContext(),
							BaiduMapActi.class);
					intent.putExtra("latitude", shopInfo.getLatitude());
					intent.putExtra("longitude", shopInfo.getLongitude());
					intent.putExtra(EXTRA_ADDRESS, shopInfo.getShopAddress());
					v.getContext().startActivity(intent);
				}
				break;
			case R.id.yuzu_address:
				App.getInstance().saveUIString("06,3,");
				if (shopInfo != null) {
					Intent intent = new Intent(v.getContext(),
							BaiduMapActi.class);
					intent.putExtra("latitude", shopInfo.getLatitude());
					intent.putExtra("longitude", shopInfo.getLongitude());
					intent.putExtra(EXTRA_ADDRESS, shopInfo.getShopAddress());
					v.getContext().startActivity(intent);
				}
				break;
			case R.id.yuzu_shop_phone:
				if (shopInfo != null && shopInfo.getPhone() != null
						&& shopInfo.getPhone().trim().length() > 0) {
					// API 11 and later use the content ClipboardManager with a ClipData labelled
					// "text/plain"; older versions use the text ClipboardManager. The untrimmed
					// number is copied, but only when it is not blank.
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setPrimaryClip(ClipData
								.newPlainText("text/plain",
										shopInfo.getPhone()));
					} else {
						android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(shopInfo.getPhone());
					}
					Toast.makeText(v.getContext(), "电话号码已经复制成功！",
							Toast.LENGTH_LONG).show();
				}
				// Recorded whether or not a number was copied.
				App.getInstance().saveUIString("06,4,");
				break;
			}
		}
	}
}
