/*
 * Detects phone shakes from the accelerometer and, for each accepted shake, asks a server for one
 * random nearby member, then shows that member as a card the user can tap. onCreate starts a Baidu
 * location lookup whose callback fills longitude, latitude, position and detailaddr, and these are
 * later sent as request parameters. onResume and onPause register and unregister the sensor
 * listener. onSensorChanged turns acceleration changes into a speed and calls getNearCustomer,
 * which sets the shake flag so further shakes are ignored until onPostExecute clears it. The
 * card's head image comes from memory, a cached file or a Volley download in getHeadImageAndSave,
 * and tapping the card opens a chat.
 */
package com.ralvatix.ui.tools;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.LocationUtil;
import com.ralvatix.custom.MyToast;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.JishiInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.hx.chat.ImageCache;
import com.ralvatix.hx.chat.MyChatCopy;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShakeFindActivity extends TopBackActivity implements
		SensorEventListener {

	private SensorManager mSensorManager;
	/**
	 * Compared with the scaled speed from onSensorChanged: a total change of 8 over 100 ms gives 8
	 * / 100 * 10000 = 800, which just reaches it.
	 */
	private int mSpeedShreshold = 800; // 触发摇一摇的速度阀值

	/**
	 * Minimum milliseconds between two accepted shakes, measured against mLastShakeTime.
	 */
	private int mShakeInterval = 1000; // 两次摇动的间隔
	/**
	 * Starts at 0, so the first sample's interval spans the whole epoch time and its speed is near
	 * zero; the first reading therefore never triggers a shake and only seeds the last values.
	 */
	private long mLastUpdateTime; // 上次检测时间
	private long mLastShakeTime; // 上次摇晃事件
	private float mLastX = 0.0f, mLastY = 0.0f, mLastZ = 0.0f; // 记录摇动状态

	private Vibrator vibrator;

	private View shakeHand;

	private View shakeFind;

	private ImageView shakeFindHead;
	private TextView shakeFindName, shakeFindDistance;

	private Drawable careDrawable;

	private View waitView;

	private Animation animation;

	/**
	 * Number of getNearCustomer calls; onDestroy reports it if it is above zero.
	 */
	private int shakeCount;
	
	/**
	 * 0 while idle, 1 from an accepted shake until onPostExecute; while it is 1, samples still
	 * update the last values but no speed is checked.
	 */
	private int shake;

	/**
	 * Filled by the location callback; a shake before the first fix sends the defaults (0.0 and
	 * null).
	 */
	private double longitude;
	private double latitude;
	private String position;
	private String detailaddr;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shake);
        initTop("摇一摇");
        
        // 初始化服务  
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        careDrawable = getResources().getDrawable(R.drawable.mp_care);
        careDrawable.setBounds(0, 0, careDrawable.getIntrinsicWidth(), careDrawable.getIntrinsicHeight());
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        
        final LocationUtil locUtil = new LocationUtil();
        locUtil.doLocation(this, new BDLocationListener() {
        	// Counts callbacks without a valid fix; the seventh such callback (count 7 > 6) stops
        	// location updates.
        	int count;
        	
        	@Override
				public void onReceiveLocation(BDLocation location) {
					longitude = location.getLongitude();
					// A longitude of Double.MIN_VALUE is treated as "no fix", and the other fields
					// are left unchanged.
					if (longitude != Double.MIN_VALUE) {
						latitude = location.getLatitude();
						detailaddr = location.getAddrStr();
						// Sent to the server as "province,city,district".
						position = location.getProvince() + "," + location.getCity() + "," + location.getDistrict();
						if (App.getInstance().getMainActivity() != null) {
							App.getInstance().getMainActivity().setLocation(longitude, latitude);
						}
						// One good fix is enough, so updates stop here.
						locUtil.stopLocation(this);
					} else {
						count++;
						if (count > 6) {
							locUtil.stopLocation(this);
						}
					}
				}
			});
        
        shakeHand = findViewById(R.id.shake_hand);
        shakeFind = findViewById(R.id.find_chat_to);
        shakeFindHead = (ImageView) findViewById(R.id.shake_find_head);
        shakeFindName = (TextView) findViewById(R.id.shake_find_name);
        shakeFindDistance = (TextView) findViewById(R.id.shake_find_distance);
        shakeFind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag is set to the found member in onPostExecute; before the first result it
				// is null and a tap does nothing.
				JishiInfo jishi = (JishiInfo) v.getTag();
				if (jishi != null) {
					if (App.getInstance().getMainActivity() != null) {
						App.getInstance().getMainActivity().toChatActivity(v.getContext(), jishi.getGuid(), jishi.getJishiName(), jishi.getId(), jishi.getVideoPath(),
								jishi.getWorkNumber(), jishi.getShopAddr());
					} else {
						toChatActivity(v.getContext(), jishi.getGuid(), jishi.getJishiName(), jishi.getId(), jishi.getVideoPath(),
								jishi.getWorkNumber(), jishi.getShopAddr());
					}
				}
			}
		});
        waitView = findViewById(R.id.shake_loading);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {  
           
    }  
    @Override  
    public void onSensorChanged(SensorEvent event) {  
        long currentUpdateTime = System.currentTimeMillis();
        long timeInterval = currentUpdateTime - mLastUpdateTime;
        // 判断是否达到了检测时间间隔  
        if (timeInterval < 100){
        	return;
        }
            
        // 现在的时间变成last时间  
        mLastUpdateTime = currentUpdateTime;  
        // 获得x,y,z坐标  
        float x = event.values[0];  
        float y = event.values[1];  
        float z = event.values[2];  
        // 获得x,y,z的变化值  
        float deltaX = x - mLastX;  
        float deltaY = y - mLastY;  
        float deltaZ = z - mLastZ;  
            
        // 将现在的坐标变成last坐标  
        mLastX = x;  
        mLastY = y;  
        mLastZ = z;  
        if (shake == 0) {
        	// Example: deltas (6, 6, 0) over 100 ms give sqrt(72) ≈ 8.49, then / 100 * 10000 ≈
        	// 849, which is at least 800.
        	double speed = Math.sqrt(deltaX*deltaX + deltaY*deltaY + deltaZ*deltaZ)/ timeInterval * 10000;
        	// 达到速度阀值，发出提示  
        	if (speed >= mSpeedShreshold && currentUpdateTime - mLastShakeTime > mShakeInterval) {
        		// Set before the request starts so that samples arriving during the request skip
        		// this check.
        		shake = 1;
        		vibrator.vibrate(400);
        		getNearCustomer();

        		// 记录这次的摇晃事件
        		mLastShakeTime = currentUpdateTime;
        	}
        }
    }
    
    public void toChatActivity(Context context, String chatTo, String chatToName, int memberID, String videoPath, String workID, String jishiAddress) {
		// Refuses a chat with the user's own guid; chatTo must not be null, because equals is
		// called on it.
		if (chatTo.equals(Common.getGuid(context))) {
			MyToast.showToast(context, "自己和自己聊没意思吧！", Toast.LENGTH_LONG);
		} else {
			Intent intent = new Intent();
			intent.setClass(context, MyChatCopy.class);
			intent.putExtra("userId", chatTo);
			intent.putExtra("chat_name", chatToName);
			intent.putExtra("member_id", memberID);
			intent.putExtra("work_id", workID);
			intent.putExtra("address", jishiAddress);
			intent.putExtra("video_path", videoPath);
			context.startActivity(intent);
		}

	}
    
    private void getNearCustomer() {
    	// Starts two jobs at once: a thread that wobbles the hand image and an AsyncTask that
    	// fetches the member.
    	shakeCount++;
    	new Thread() {
			public void run() {
				// r moves in steps of 4 and reverses when |r| reaches 8, giving 4, 8, 4, 0, -4,
				// -8, -4, 0, and so on; 80 steps with 10 ms sleeps take about 0.8 s.
				float r = 0;
				float increment = 4;
				for (int i = 0; i < 80; i++) {
					// Stops the wobble if the activity is closing; the final reset to 0 is then
					// skipped.
					if (isFinishing()) {
						return;
					}
					r = r + increment;
					if (Math.abs(r) >= 8) {
						increment = -increment;
					}
					final float rotaion = r;
					// setRotation exists only from API 11; on older devices the loop still runs
					// but nothing moves.
					if (Build.VERSION.SDK_INT >= 11) {
						runOnUiThread(new Runnable() {
							@TargetApi(Build.VERSION_CODES.HONEYCOMB)
							@Override
							public void run() {
								shakeHand.setRotation(rotaion);
							}
						});
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (Build.VERSION.SDK_INT >= 11) {
					runOnUiThread(new Runnable() {
						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public void run() {
							shakeHand.setRotation(0);
						}
					});
				}
			};
		}.start();
    	
    	new AsyncTask<Void, Void, JishiInfo>() {
    		
    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			// Hides the previous card and puts the placeholder back in the head view; the
    			// placeholder is decoded once and shared through ImageCache under "temp_head", the
    			// same key getHeadImageAndSave uses.
    			if (shakeFind.getVisibility() != View.INVISIBLE) {
    				shakeFind.setVisibility(View.INVISIBLE);
    				Bitmap tempHead = ImageCache.getInstance().get("temp_head");
    				if (tempHead == null) {
    					tempHead = BitmapFactory.decodeResource(getResources(), R.drawable.temp_head_rect);
    					ImageCache.getInstance().put("temp_head", tempHead);
    				}
        			shakeFindHead.setImageBitmap(tempHead);
    			}
    			waitView.setVisibility(View.VISIBLE);
    		}
			@Override
			protected JishiInfo doInBackground(Void... params) {
				// Asks for one record (page 1, size 1) near the current location, tagged with the
				// logged-in user's type.
				String customerString = Common.getNetString(getApplication(), "http://api.shake.example/member.aspx", new String[] {
		    			"action", "getrandcustom",
		    			"longitude", String.valueOf(longitude),
		    			"latitude", String.valueOf(latitude),
		    			"position", position,
		    			"detailaddr", detailaddr,
		    			"guid", Common.getGuid(ShakeFindActivity.this),
		    			"page", "1",
		    			"size", "1",
		    			"type", String.valueOf(App.getInstance().getUserInfo().getUserType())
		    	}, false);
				Logger.d(longitude + "  " + latitude + " customer = " + customerString);
				JSONObject json;
				JishiInfo customer = null;
				// A malformed body or a missing field raises JSONException and leaves customer
				// null, which onPostExecute reports with a toast.
				try {
					json = new JSONObject(customerString);
					// distance is read as a double and truncated, so 150.7 becomes 150.
					customer = new JishiInfo(json.getInt("member_id"), json.getString("member_name"), json.getString("mobile_guid"),
		    		json.getString("image_path"), json.getString("video_path"), "", 0, (int) json.getDouble("distance"), "");
		    		// isfocus true becomes state 1, which onPostExecute shows with careDrawable
		    		// next to the name.
		    		customer.setJishiState(json.getBoolean("isfocus") ? 1 : 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return customer;
			}
			
			@Override
			protected void onPostExecute(JishiInfo jishi) {
				// When the activity is finishing, the views are left untouched and shake stays 1.
				if (isFinishing()) {
					return;
				}
				waitView.setVisibility(View.INVISIBLE);
				// Shake detection is enabled again whether or not a member was found.
				shake = 0;
				if (jishi != null) {
	    			// The 500 ms fade-in is built once and reused; its listener makes the card
	    			// visible only when the fade ends.
	    			if (animation == null) {
	    				animation = new AlphaAnimation(0, 1);
	    				animation.setDuration(500);
	    				animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) { }
							@Override
							public void onAnimationRepeat(Animation animation) { }
							@Override
							public void onAnimationEnd(Animation animation) {
								shakeFind.setVisibility(View.VISIBLE);
							}
						});
	    			}
	    			shakeFind.startAnimation(animation);
	    			shakeFind.setTag(jishi);
		    		shakeFindName.setText(jishi.getJishiName());
		    		if (jishi.getJishiState() == 1) {
		    			shakeFindName.setCompoundDrawables(null, null, careDrawable, null);
		    		} else {
		    			shakeFindName.setCompoundDrawables(null, null, null, null);
		    		}
		    		shakeFindDistance.setText(getDistance(jishi.getDistance()));
		    		String path = jishi.getImagePath();
		    		// An empty path keeps the placeholder head; relative paths get the media host
		    		// prefix.
		    		if (path.length() > 0) {
		    			if (!path.startsWith("http")) {
							path = "http://media.shake.example" + path;
						}
		    			// The timestamp tags the head view with this result; the download callback
		    			// draws only while the tag still matches, so a slow download for an older
		    			// shake cannot replace a newer head.
		    			long time = System.currentTimeMillis();
		    			shakeFindHead.setTag(time);
		    			getHeadImageAndSave(App.getInstance(), path, jishi.getGuid(), jishi.getJishiName(), shakeFindHead, jishi.getId(), jishi.getVideoPath(),
		    					jishi.getWorkNumber(), jishi.getType(), jishi.getShopAddr(), jishi.getShopName(), time);
		    		}
	    		} else {
	    			Toast.makeText(getApplicationContext(), "抱歉！没有找到用户", Toast.LENGTH_LONG).show();
	    		}
			}
		}.execute();
    }
    
    /**
     * Buckets a distance in meters: up to 100, 200 or 500, otherwise whole kilometers rounded up
     * through integer division (501 gives 1, 1500 gives 2, 2000 gives 3). From 1,000,000 upward,
     * way exceeds 1000 and the text is empty.
     */
    private String getDistance(int distance) {
    	String s;
    	if (distance < 101) {
    		s = "100米以内";
    	} else if (distance < 201) {
			s = "200米以内";
		} else if (distance < 501) {
			s = "500米以内";
		} else {
			int way = (distance / 1000) + 1;
			if (way > 1000) {
				s = "";
			} else {
				s = way + "千米";
			}
		}
    	
    	return s;
    }
    
	private void getHeadImageAndSave(final App app, String url, final String guid, String userName,
			final ImageView headImage, final int memberID, final String videoPath, final String workID, int type, String address, String shopName, final long time) {
		// The guid is used as a file name only when it is a single plain name; otherwise head is
		// null, no file is read or written, and the image always comes from the network.
		final File head = isPlainFileName(guid) ? new File(Common.getCacheDir(app, "head"), guid) : null;
		ChatDB db = ChatDB.getInstance(app);
		String imgPath = null;
		int userType = type;
		SQLiteDatabase sql = db.getDatabase();
		Cursor cursor = sql.rawQuery("select image_name , user_type from head_image where guid=?", new String[]{guid});
		// If several rows match, the last one wins; with no row, userType stays equal to type, so
		// no update is made.
		while (cursor.moveToNext()) {
			imgPath = cursor.getString(0);
			userType = cursor.getInt(1);
		}
		// Brings the stored user type and shop fields in line with the current member when the
		// type differs.
		if (userType != type) {
			ContentValues values = new ContentValues();
			values.put("user_type", type);
			values.put("shop_name", shopName);
			values.put("shop_address", address);
			sql.update("head_image", values, "guid=?", new String[]{ guid });
		}
		cursor.close();
		final String dbName = imgPath;
		// Takes the text from the last "/" (inclusive) up to the last ".", so ".../img/a12.jpg"
		// gives "/a12"; the url needs a "." after its last "/".
		final String name = url.substring(url.lastIndexOf("/"), url.lastIndexOf("."));// 图片文件名
		// The memory cache keyed by guid is checked first; a hit skips the file and the network.
		Bitmap jishiHeadBmp = ImageCache.getInstance().get(guid);
		if (jishiHeadBmp != null) {
			headImage.setImageBitmap(jishiHeadBmp);
		} else {
			boolean getNet = true;
			// A cached file is used as it is, even if the server's url has changed, and it adds
			// the database row if none exists.
			if (head != null && head.exists()) {// 如果本地已经存在图片
				if (dbName == null) {// 如果没有存储相应信息，则需要做相应的存储
					db.insertImageInfo(guid, userName, name, memberID, videoPath, workID, type, shopName, address);
				}
				getNet = false;
				InputStream is = null;
				try {
					is = new FileInputStream(head);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				jishiHeadBmp = BitmapFactory.decodeStream(is);
				if (jishiHeadBmp != null) {
					ImageCache.getInstance().put(guid, jishiHeadBmp);
				}
				headImage.setImageBitmap(jishiHeadBmp);
			} else {
				// The placeholder shows until the download finishes.
				jishiHeadBmp = ImageCache.getInstance().get("temp_head");
				if (jishiHeadBmp == null) {
					jishiHeadBmp = BitmapFactory.decodeResource(headImage.getResources(), R.drawable.temp_head_rect);
					ImageCache.getInstance().put("temp_head", jishiHeadBmp);
				}
				headImage.setImageBitmap(jishiHeadBmp);
			}
			if (getNet) {// 如果本地不存在图片文件，从网络上获取
				int size = app.getResources().getDimensionPixelSize(R.dimen.head_size);
				Logger.d("head image size = " + size);
				if (!url.startsWith("http")) {
					url = "http://media.shake.example" + url;
				}
				// Requests at most 256 by 256 pixels, whatever the head dimension is.
				if (size > 256) {// 如果图片比256大则统一获取256*256大小的图片
					size = 256;
				}
				// The error listener is null, so a failed download just leaves the placeholder.
				ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>(){

					@Override
					public void onResponse(Bitmap response) {
						if (response != null) {
							long tag = (Long) headImage.getTag();
							if (time == tag) {
								headImage.setImageBitmap(response);
							}
							// Updates image_name if the row existed before this call; otherwise
							// inserts a new row.
							if (dbName != null) {// 如果数据库中有相应的字段则执行更新，否则执行插入
								db.updateImageInfo(guid, "image_name", name);
							} else {
								db.insertImageInfo(guid, userName, name, memberID, "", workID, type, shopName, address);
							}
							// Stores the bitmap under the guid in memory and, when a file path is
							// allowed, as a PNG file so later calls find it locally.
							ImageCache.getInstance().put(guid, response);
							OutputStream out = null;
							if (head != null) {
								try {
									out = new FileOutputStream(head);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							if (out != null) {
								response.compress(Bitmap.CompressFormat.PNG, 100, out);
							}
						}
					}}, size, size, Bitmap.Config.ARGB_8888, null);
				app.addRequest(request);
			}
		}
	}
    
	/**
	 * File.getName returns only the last path component, so any name with a separator fails ("a/b"
	 * gives "b"); null, empty, "." and ".." are rejected explicitly.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer is only listened to while the screen is in the foreground; on top of
		// SENSOR_DELAY_NORMAL, onSensorChanged applies its own 100 ms throttle.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reports only if at least one shake was accepted, on a background thread because the call
		// uses the network; ver stays null if the package lookup fails.
		if (shakeCount > 0) {
			new Thread() {
				public void run() {
					PackageInfo info = null;
					try {
						info = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(),
								PackageManager.GET_CONFIGURATIONS);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					String ver = null;
					if (info != null) {
						ver = info.versionName;
					}
		    		String[] params = new String[] {
		    				"action", "error",
		    				"appname", "gzy",
		    				"osname", "android",
		    				"osversion", String.valueOf(Build.VERSION.SDK_INT),
		    				"modelnumber", Build.MODEL,
		    				"app", "gzy",
		    				"appver", ver,
		    				"error", App.getInstance().getUserInfo().getUserName() + " 摇了" + shakeCount + "次"
		    		};
		    		Common.getNetString(App.getInstance(), "http://log.shake.example/api/log/adderrlog", params);
				};
			}.start();
		}
	}
}
