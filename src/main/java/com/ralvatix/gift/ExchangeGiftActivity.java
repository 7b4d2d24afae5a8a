/*
 * Android screen for spending a member's score on physical gifts and for redeeming prize codes.
 * onCreate shows the score and draws the gift list from a cached JSON file. It then refreshes that
 * list from the server, while a second task puts coupon cards at the top of the same container.
 * Each gift image carries its Gift as a tag, so the shared ClickListener can confirm and post an
 * exchange. The code overlay checks a code, keeps it in couponCode and shows the prize; clicking
 * the prize starts one of four redeem tasks chosen by prize type. Those tasks reuse couponCode and
 * the progress dialog created on the first code check, so they only run after a code has been
 * checked.
 */
package com.ralvatix.gift;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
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
import com.ralvatix.data.Gift;
import com.ralvatix.data.UserInfo;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.view.WaterImage;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeGiftActivity extends BaseActivity{
	/**
	 * Container shared by coupon cards, which go in at index 0, and gift images, which are
	 * appended at the end; the refresh in onCreate relies on that split when it removes gift views
	 * from the end.
	 */
	private ViewGroup parent;
	/**
	 * Looked up only on the first click of the enter-code button, so it stays null until then;
	 * every path that touches it is reached after that click.
	 */
	private ViewGroup inputCodeParent;
	private static final String COUPON_URL="/coupon.aspx";
	/**
	 * True while the code overlay is visible; both the back button and the top back view hide the
	 * overlay instead of finishing while it is set.
	 */
	private boolean showPop;
	/**
	 * Progress dialog created lazily on the first code submission and shared by the code check and
	 * every redeem task, which call show or dismiss on it without checking for null.
	 */
	private ProgressDialog dialog;
	/**
	 * Gifts currently drawn in parent; its size tells the refresh task how many trailing views to
	 * remove before drawing the new list.
	 */
	private List<Gift> gifts;
	/**
	 * Code from the last submission; every redeem request sends it, so a later submission changes
	 * which code those requests act on.
	 */
	private String couponCode;
	/**
	 * Filled from the location fix in getCodeNumber and sent with that request, together with
	 * position.
	 */
	private String detailaddr;
	private String position;
	/**
	 * Draws the cached gifts at once so the list is not empty while the network call runs, then
	 * starts the gift refresh and the coupon fetch, which run independently.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_gift);
		parent=(ViewGroup) findViewById(R.id.real_gift_parent);
		OnClickListener clickListener=new ClickListener();
		findViewById(R.id.top_back).setOnClickListener(clickListener);
		TextView scoreTV=(TextView) findViewById(R.id.exchange_score);
		App app=App.getInstance();
		scoreTV.setText(String.valueOf(app.getUserInfo().getVScore()));
		// Gift JSON is cached as a file named real_gift inside the directory that
		// Common.getAppCache returns for "cache"; the background task overwrites this file.
		File realGift=Common.getAppCache(getApplicationContext(), "cache");
		final File realGiftCache=new File(realGift,"real_gift");
		
		if(gifts==null || gifts.size()==0){
			if(realGiftCache.exists()){
				String jsonS=Common.getStringFromFile(realGiftCache);
				if(jsonS!=null){
					gifts=getRealGifts(jsonS);
					// A cached file that parses to no gifts draws nothing, and the screen waits
					// for the network result.
					if(gifts.size()>0)
						addRealGift(app);
				}
			}
		}else{
			addRealGift(app);
		}
		
		AsyncTask<Void,Void,List<Gift>> getReal=new AsyncTask<Void,Void,List<Gift>>(){
			@Override
			protected List<Gift> doInBackground(Void... arg0) {
				Application app=getApplication();
				String result=Common.getNetString(app, "http://gift-api.example/gift.aspx", new String[]{"action","getallgift"});
				Logger.d("real gift = "+result);
				List<Gift> gifts=getRealGifts(result);
				if(gifts.size()>0){
					try {
						Common.saveBuffer(realGiftCache, result.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return gifts;
			}

			@Override
			protected void onPostExecute(List<Gift> gifts) {
				
				// Removal runs only when the new list has entries; if the fetch gives nothing, the
				// views already drawn stay, and only the list behind them is replaced.
				if(gifts.size()>0){
					// The old list's size is the number of gift views appended earlier; removing
					// that many from the end leaves the coupon cards at the top untouched.
					int count=ExchangeGiftActivity.this.gifts==null?0:ExchangeGiftActivity.this.gifts.size();
					for(int i=0;i<count;i++){
						parent.removeViewAt(parent.getChildCount()-1);
					}
				}
				
				if(ExchangeGiftActivity.this.gifts!=null)
					ExchangeGiftActivity.this.gifts.clear();
				// The refreshed list replaces the old one before addRealGift reads the field to
				// draw it.
				ExchangeGiftActivity.this.gifts=gifts;
				addRealGift(App.getInstance());
			}
			
		};
		getReal.execute();
		// Only this button is wired at start; the confirm button inside the overlay is wired when
		// the overlay is first opened.
		findViewById(R.id.input_award_code_button).setOnClickListener(clickListener);
		
		AsyncTask<Void,Void,JSONArray> getCoupon=new AsyncTask<Void,Void,JSONArray>() {

			@Override
			protected JSONArray doInBackground(Void... params) {
				App app=App.getInstance();
				String couponResult=Common.getNetString(app, "http://gift-api.example"+COUPON_URL, new String[]{"action","getgrouponmuzu"});
				Logger.d("my coupon="+couponResult);
				JSONArray muzuArray;
				try {
					muzuArray = new JSONArray(couponResult);
				} catch (JSONException e) {
					muzuArray=null;
					e.printStackTrace();
				}
				return muzuArray;
			}

			@Override
			protected void onPostExecute(JSONArray muzuArray) {
				if(muzuArray!=null){
					for(int i=0;i<muzuArray.length();i++){
						String addr=null;
						String shopName=null;
						String tel=null;
						String cName=null;
						String summary=null;
						String pass=null;
						// Keys are read in this order, so a missing key leaves it and every later
						// field null; a missing groupon_name leaves cName null, and that entry is
						// skipped.
						try {
							JSONObject muzuObj=muzuArray.getJSONObject(i);
							addr=muzuObj.getString("addr");
							shopName=muzuObj.getString("shop_name");
							tel=muzuObj.getString("tel");
							cName=muzuObj.getString("groupon_name");
							summary=muzuObj.getString("summary");
							pass=muzuObj.getString("groupon_pass");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Each card is inserted at index 0, so the last array entry ends up at the
						// top of the container.
						if(cName!=null)
							addCouponInfo(cName, addr, shopName, tel, summary, pass);
					}
				}
			}
			
		};
		getCoupon.execute();
	}
	/**
	 * 从返回的JSON中解析实物礼品列表
	 */
	private List<Gift> getRealGifts(String netStr){
        List<Gift> gifts=new ArrayList<Gift>();
		try {
			JSONArray jsonAry=new JSONObject(netStr).getJSONArray("msg");
			if(jsonAry!=null){
				for(int i=0;i<jsonAry.length();i++){
					JSONObject jso=jsonAry.getJSONObject(i);
					Gift gift=new Gift(jso.getInt("gift_id"),jso.getInt("gift_kind_id"),
							jso.getString("gift_name"),jso.getString("image_path"),jso.getInt("v_money"));
					gifts.add(gift);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gifts;
	}
	/**
	 * Skips null or empty names. Otherwise it inflates one coupon card and inserts it first in
	 * parent with a top margin, fills the shop fields, and adds a fixed label after the code.
	 */
	private void addCouponInfo(String cName,String addr,String shopName,String tel,String summary,String pass){
		if(cName!=null&&cName.length()>0){
			View child=getLayoutInflater().inflate(R.layout.coupon_muzu_info, null);
			LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin=getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
			parent.addView(child, 0, params);
			
			TextView couponTitle=(TextView)child.findViewById(R.id.coupon_title);
			TextView couponShopAddress=(TextView) child.findViewById(R.id.coupon_shop_address);
			TextView couponShopName=(TextView) child.findViewById(R.id.coupon_shop_name);
			TextView couponShopPhone=(TextView) child.findViewById(R.id.coupon_shop_phone);
			TextView couponContent=(TextView) child.findViewById(R.id.coupon_content);
			TextView couponCode=(TextView) child.findViewById(R.id.coupon_code);
			
			couponTitle.setText(cName);
			couponShopAddress.setText(addr);
			couponShopName.setText(shopName);
			couponShopPhone.setText(tel);
			couponContent.setText(summary);
			couponCode.setText(pass+"（消费验证码）");
		}
	}
	/**
	 * Appends one image view per gift, sized to the screen width minus both margins, with a height
	 * at 27/67 of that width. For example, a 1080-pixel screen with 30-pixel margins gives 1020
	 * wide and 1020*27/67 = 411 high.
	 */
	private void addRealGift(App app){
		if(gifts!=null&&gifts.size()>0){
			int horizontalMargin=getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
			int imageWidth=getResources().getDisplayMetrics().widthPixels-(horizontalMargin*2);
			int imageHeight=imageWidth*27/67;
			// One LayoutParams object is shared by every gift view added in this call.
			LayoutParams params=new LayoutParams(imageWidth, imageHeight);
			File giftCache=Common.getCacheDir(ExchangeGiftActivity.this, "gift");
			params.topMargin=horizontalMargin;
			OnClickListener clickListener=new ClickListener();
			for(int i=0;i<gifts.size();i++){
				final String giftUrl=gifts.get(i).getGiftPath();
				// The cache file name is the text after the last slash; a path with no slash, or
				// with its only slash at index 0, skips that gift and adds no view.
				int dotIndex=giftUrl.lastIndexOf('/');
				if(dotIndex>0){
					final WaterImage giftView=new WaterImage(ExchangeGiftActivity.this);
					// The Gift tag lets the default branch of ClickListener know which gift was
					// tapped.
					giftView.setTag(gifts.get(i));
					giftView.setOnClickListener(clickListener);
					parent.addView(giftView, params);
	
					String imageTag=giftUrl.substring(dotIndex+1);
					final File giftPic=new File(giftCache,imageTag);
					// A cached image is decoded from disk. Otherwise Volley fetches it, scaled to
					// fit at most 670 by 260, and the response writes it back as PNG under the
					// same name, so the next visit reads it from disk.
					if(giftPic.exists()){
						InputStream input = null;
						try {
							input = new FileInputStream(giftPic);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						Bitmap bitmap=BitmapFactory.decodeStream(input);
						giftView.setImageBitmap(bitmap);
					}else{
						ImageRequest imageRequest=new ImageRequest(giftUrl, new Response.Listener<Bitmap>() {
	
							@Override
							public void onResponse(Bitmap bitmap) {
								if(bitmap!=null){
									giftView.setImageBitmap(bitmap);
									OutputStream output = null;
									try {
										output = new FileOutputStream(giftPic);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
										return;
									}
									// PNG is lossless, so the quality value of 100 has no effect
									// on the saved file.
									bitmap.compress(CompressFormat.PNG, 100, output);
									try {
										output.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						},670, 260,Config.ARGB_8888,null );
						// The request is queued through App; the listener runs later and sets the
						// bitmap on the view captured here.
						app.addRequest(imageRequest);
					}
				}
			}
		}
	}
	/**
	 * One listener handles the back view, the enter-code button, the code confirm button and every
	 * gift image; any view id not matched falls to the default branch, which looks for a Gift tag.
	 */
	class ClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_back:
				// Records a UI marker through App before acting; each branch saves a different
				// marker.
				App.getInstance().saveUIString("28,1,");
				if(showPop){
					showPop=false;
					inputCodeParent.setVisibility(View.GONE);
				}else
					finish();
				break;
			case R.id.input_award_code_sure:
				TextView codeView=(TextView) findViewById(R.id.input_award_code);
				String codeString=codeView.getText().toString().trim();
				if(codeString.length()>0){
					// The progress dialog is created here once and then reused, which is why the
					// redeem methods can call it directly.
					if(dialog==null){
						dialog=new ProgressDialog(v.getContext());
						dialog.setMessage("验证中...");
					}
					dialog.show();
					// Stored before the task starts because the background call and the later
					// redeem tasks all read this field.
					couponCode=codeString;
					AsyncTask<Void,Void,CouponData> getCouponAsyncTask=new AsyncTask<Void, Void, CouponData>() {
						
						@Override
						protected CouponData doInBackground(Void... params) {
							// Runs off the main thread; the result is a CouponData, or null when
							// the reply is not valid JSON.
							String couponResult = Common.getNetString(App.getInstance(), "http://gift-api.example"+COUPON_URL, new String[]{"action","checkactivecoupon","couponcode",couponCode});
							Logger.d("code .."+couponResult);
							try {
								JSONObject jo=new JSONObject(couponResult);
								CouponData data=new CouponData();
								if(jo.getBoolean("success")){
									jo=jo.getJSONObject("li");
									String imagePath="";
									// image_path is optional; when it is missing the path stays
									// empty and no image is fetched, so the prize is shown as
									// text.
									try {
										imagePath = jo.getString("image_path");
									} catch (JSONException e) {
									}
									int type=jo.getInt("prize_type");
									if(imagePath.length()>0){
										final File giftCache=Common.getCacheDir(ExchangeGiftActivity.this, "gift");
										// Prize images are cached under the prize type number, so
										// one downloaded image serves every code of that type, and
										// an existing file is never fetched again.
										File giftPic=new File(giftCache,String.valueOf(type));
										if(!giftPic.exists()){
											downloadBitmap(imagePath,giftPic);
										}
									}
									data.type=type;
									data.name=jo.getString("prize_name");
								}else{
									// Type -1 marks a rejected code, and name then carries the
									// server's message in place of a prize name.
									data.type=-1;
									data.name=jo.getString("msg");
								}
								return data;
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return null;
						}
						@Override
						protected void onPostExecute(final CouponData result) {
							dialog.dismiss();
							inputCodeParent.setBackgroundColor(Color.WHITE);
							// Clears the previous result before drawing this one, so repeated
							// submissions do not stack views.
							removeCodeAllView();
							if(result==null){
								View child=getLayoutInflater().inflate(R.layout.code_not_exist, null);
								child.startAnimation(AnimationUtils.loadAnimation(ExchangeGiftActivity.this, R.anim.code_gift_in));
								inputCodeParent.addView(child);
							}else if(result.type==-1){
								View child=getLayoutInflater().inflate(R.layout.code_not_exist, null);
								child.startAnimation(AnimationUtils.loadAnimation(ExchangeGiftActivity.this, R.anim.code_gift_in));
								inputCodeParent.addView(child);
								TextView textView=(TextView) child.findViewById(R.id.coupon_not_exist);
								textView.setText(result.name);
								
							}else{
								final File giftCache=Common.getCacheDir(ExchangeGiftActivity.this, "gift");
								File giftPic=new File(giftCache,String.valueOf(result.type));
								// The image is shown only if the cache file exists and decodes;
								// otherwise a text card with the prize name takes its place.
								Bitmap giftBmp=giftPic.exists()?BitmapFactory.decodeFile(giftPic.getAbsolutePath()):null;
								if(giftBmp!=null){
									ImageView muzu=new ImageView(ExchangeGiftActivity.this);
									muzu.setTag(result);
									muzu.setImageBitmap(giftBmp);
									muzu.setBackgroundColor(getResources().getColor(R.color.common_bg));
									muzu.setScaleType(ScaleType.FIT_XY);
									// Keeps the bitmap's aspect ratio at the overlay's width; for
									// example, a 1000-pixel overlay and a 670x260 bitmap give
									// 1000*260/670 = 388.
									int imageHeight=inputCodeParent.getWidth()*giftBmp.getHeight()/giftBmp.getWidth();
									ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
									inputCodeParent.addView(muzu, params);
									muzu.startAnimation(AnimationUtils.loadAnimation(ExchangeGiftActivity.this, R.anim.code_gift_in));
									muzu.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											CouponData data=(CouponData)v.getTag();
											int type=data.type;
											// Prize type picks the redeem step: 1 sends the
											// location, 3 claims score, 4 asks for a phone number
											// and 5 fetches a cash coupon. Other types do nothing
											// on click.
											switch (type) {
											case 1:
												getCodeNumber();
												break;
											case 3:
												getScore();
												break;
											case 4:
												getPhoneCoupon();
												break;
											case 5:
												getMoneyNumber();
												break;
											default:
												break;
											}
										}
									});
								}else{
									TextView muzu=new TextView(ExchangeGiftActivity.this);
									muzu.setTag(result);
									
									muzu.setGravity(Gravity.CENTER);
									muzu.setTextSize(24);
									String muzuName=result.name;
									
									muzu.setBackgroundColor(getResources().getColor(R.color.common_bg));
									muzu.setText(muzuName);
									
									// The text card is one third of the overlay's width in height,
									// for example 1080/3 = 360 pixels.
									ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, inputCodeParent.getWidth()/3);
									inputCodeParent.addView(muzu, params);
									muzu.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											CouponData data=(CouponData)v.getTag();
											int type=data.type;
											switch (type) {
											case 1:
												getCodeNumber();
												break;
											case 3:
												getScore();
												break;
											case 4:
												getPhoneCoupon();
												break;
											case 5:
												getMoneyNumber();
												break;
											default:
												break;
											}
										}
									});
								}
							}
						}
					};
					getCouponAsyncTask.execute();
				}
				break;
			case R.id.input_award_code_button:
				App.getInstance().saveUIString("28,2,");
				// Done once: the first click looks up the overlay and wires its confirm button to
				// this same listener.
				if(inputCodeParent==null){
					inputCodeParent=(ViewGroup) findViewById(R.id.input_code_parent);
					findViewById(R.id.input_award_code_sure).setOnClickListener(this);
				}
				showPop=true;
				inputCodeParent.setVisibility(View.VISIBLE);
				// A click listener makes the overlay clickable, so taps on its empty area are
				// consumed there instead of reaching the views behind it.
				inputCodeParent.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
					}
				});
				break;
			default:
				App.getInstance().saveUIString("28,3,");
				// Only gift images carry a Gift tag; an untagged view yields null and the branch
				// does nothing beyond saving the marker.
				final Gift gift=(Gift) v.getTag();
				if(gift!=null){
					final Dialog confirmDialog=new Dialog(v.getContext(), R.style.Dialog);
					confirmDialog.setContentView(R.layout.dialog_sure_cancel);
					confirmDialog.show();
					TextView message=(TextView) confirmDialog.findViewById(R.id.dialog_message);
					// Builds the prompt as HTML: cost in red, a score icon, then the gift name;
					// Html.fromHtml turns it into styled text.
					StringBuffer htmlSB=new StringBuffer();
					htmlSB.append("<html>");
					htmlSB.append("确定要使用  ");
					htmlSB.append("<font color=\"#fa2222\">");
					htmlSB.append(gift.getMoney());
					htmlSB.append("</font>");
					htmlSB.append("<img src=\"score_small\"/>");
					htmlSB.append("兑换");
					htmlSB.append("<font color=\"#ff8888\">");
					htmlSB.append(gift.getGiftName());
					htmlSB.append("</font>");
					htmlSB.append("</html>");
					message.setText(Html.fromHtml(htmlSB.toString(), new Html.ImageGetter() {
	
						@Override
						public Drawable getDrawable(String source) {
							Logger.d("get drawable ..."+source);
							Drawable topDr=getResources().getDrawable(R.drawable.score_small);
							topDr.setBounds(0, 0, topDr.getIntrinsicWidth(), topDr.getIntrinsicHeight());
							return topDr;
						}
					}, null));
					confirmDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					});
					confirmDialog.findViewById(R.id.dialog_sure).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
							AsyncTask<Void,String,Boolean> exchange=new AsyncTask<Void, String, Boolean>() {
	
								@Override
								protected Boolean doInBackground(Void... params) {
									App app=App.getInstance();
									
									String exchangeResult=Common.getNetString(app, "http://gift-api.example/gift.aspx", 
											new String[]{"action","exchange","memberid",String.valueOf(app.getUserInfo().getMemberID()),"giftid",gift.getId()+""});
									Logger.d(gift.getId()+"  exchange gift = "+exchangeResult);
									Boolean exchanged;
									try {
										JSONObject exchangeObj=new JSONObject(exchangeResult);
										if(exchangeObj.getBoolean("success")){
											publishProgress("兑换成功！");
											exchanged=true;
										}else{
											publishProgress(exchangeObj.getString("msg"));
											exchanged=false;
										}
									} catch (JSONException e) {
										e.printStackTrace();
										exchanged=null;
										publishProgress("兑换失败，网络故障!");
									}
									return exchanged;
								}

								@Override
								protected void onPostExecute(Boolean result) {
									// Only a confirmed exchange lowers the local score, by the
									// gift's cost; for example, 500 minus a 120-point gift shows
									// 380.
									if(result!=null&&result){
										UserInfo user=App.getInstance().getUserInfo();
										user.setVScore(user.getVScore()-gift.getMoney());
										((TextView) findViewById(R.id.exchange_score)).setText(String.valueOf(user.getVScore()));
									}
								}

								@Override
								protected void onProgressUpdate(String... values) {
									MyToast.showToast(ExchangeGiftActivity.this,values[0], Toast.LENGTH_LONG);
									
								}

								
								
							};
							exchange.execute();
						}
					});
				}
				break;
			}
		}
		
	}
	@Override
	public void onBackPressed() {
		if(showPop){
			showPop=false;
			inputCodeParent.setVisibility(View.GONE);
		}else 
			super.onBackPressed();
	}
	/**
	 * Claims a score prize for couponCode. Any reply whose text contains true counts as success
	 * and returns null. Otherwise the task returns the server's msg, or a fixed error string when
	 * the reply is not JSON.
	 */
	private void getScore(){
		dialog.show();
		AsyncTask<Void,Void,String> getMyScoreTask=new AsyncTask<Void,Void,String>(){
			@Override
			protected String doInBackground(Void... arg0) {
				String scoreResult = Common.getNetString(App.getInstance(), "http://gift-api.example"+COUPON_URL, new String[]{"action","getcouponv","couponcode",couponCode});
					Logger.d("code number ="+scoreResult);
				String exchangeType=null;
				if(scoreResult.contains("true")){
					
				}else{
					try {
						JSONObject jo=new JSONObject(scoreResult);
						exchangeType=jo.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
						exchangeType="服务器错误，请稍候再试！";
					}
				}
				return exchangeType;
			}
			@Override
			protected void onPostExecute(String result) {
				if(dialog.isShowing())
					dialog.dismiss();
				// On success the code result views are cleared so the prize cannot be clicked
				// again from this overlay.
				if(result==null){
					removeCodeAllView();
					MyToast.showToast(ExchangeGiftActivity.this, "奖励领取成功！", Toast.LENGTH_LONG);
				}else{
					Toast.makeText(ExchangeGiftActivity.this, result, Toast.LENGTH_LONG).show();;
				}
			}
			
		};
		getMyScoreTask.execute();
	}
	/**
	 * Keeps child 0 and removes the rest by deleting index 1 each time. For example, four children
	 * give three removals and leave the first; with one child or none the loop does not run.
	 */
	private void removeCodeAllView(){
		int count=inputCodeParent.getChildCount();
		for(int i=1;i<count;i++){
			inputCodeParent.removeViewAt(1);
			
		}
	}
	/**
	 * Fetches a cash coupon for couponCode. On success the group object is shown in a dialog that
	 * can only be closed with its button, and is also added as a card at the top of the page.
	 */
	private void getMoneyNumber(){
		AsyncTask<Void,String,JSONObject> getMoneyNumber=new AsyncTask<Void,String,JSONObject>(){

			@Override
			protected JSONObject doInBackground(Void... params) {
				String scoreResult = Common.getNetString(App.getInstance(), "http://gift-api.example"+COUPON_URL, new String[]{"action","getcouponcash","couponcode",couponCode});
					Logger.d("money number ="+scoreResult);
				JSONObject exchangeType=null;
					try {
						JSONObject jo=new JSONObject(scoreResult);
						boolean success=jo.getBoolean("success");
						if(success){
							exchangeType=jo.getJSONObject("group");
						}else{
							// A refusal shows the server's msg as a toast and returns null, so
							// onPostExecute shows no dialog; a JSON error also returns null, but
							// without a message.
							publishProgress(jo.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				return exchangeType;
			}
			@Override
			protected void onProgressUpdate(String... values) {
				Toast.makeText(getBaseContext(), values[0], Toast.LENGTH_LONG).show();;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				if(dialog.isShowing())
					dialog.dismiss();
				if(result!=null){
					final Dialog couponDialog=new Dialog(ExchangeGiftActivity.this, R.style.Dialog);
					couponDialog.setContentView(R.layout.dialog_coupon_prompt);
					couponDialog.setCancelable(false);
					couponDialog.show();
					String addr=null;
					String shopName=null;
					String tel=null;
					String cName=null;
					String summary=null;
					String pass=null;
					// Same key order as the coupon list: a missing key leaves it and every later
					// field null, and a null cName keeps addCouponInfo from adding the card.
					try {
						addr=result.getString("addr");
						shopName=result.getString("shop_name");
						tel=result.getString("tel");
						cName=result.getString("groupon_name");
						summary=result.getString("summary");
						pass=result.getString("groupon_pass");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					addCouponInfo(cName, addr, shopName, tel, summary, pass);
					TextView couponTitle=(TextView)couponDialog.findViewById(R.id.coupon_title);
					TextView couponShopAddress=(TextView) couponDialog.findViewById(R.id.coupon_shop_address);
					TextView couponShopName=(TextView) couponDialog.findViewById(R.id.coupon_shop_name);
					TextView couponShopPhone=(TextView) couponDialog.findViewById(R.id.coupon_shop_phone);
					TextView couponContent=(TextView) couponDialog.findViewById(R.id.coupon_content);
					TextView couponCode=(TextView) couponDialog.findViewById(R.id.coupon_code);
					
					couponTitle.setText(cName);
					couponShopAddress.setText(addr);
					couponShopName.setText(shopName);
					couponShopPhone.setText(tel);
					couponContent.setText(summary);
					couponCode.setText(pass+"（消费验证码）");

					couponDialog.findViewById(R.id.coupon_sure).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							couponDialog.dismiss();
						}
					});
				}
			}
			
		};
		getMoneyNumber.execute();
	}
	/**
	 * Waits for a location fix before contacting the server, since the request carries coordinates
	 * and the address; the progress dialog stays up until that request finishes.
	 */
	private void getCodeNumber(){
		dialog.show();
		final LocationUtil locUtil=new LocationUtil();
		locUtil.doLocation(this, new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation arg0) {
				if(arg0!=null){
					final double longitude=arg0.getLongitude();
					// A longitude of Double.MIN_VALUE is treated as no fix, and the listener keeps
					// waiting for the next callback.
					if(longitude!=Double.MIN_VALUE){
						detailaddr=arg0.getAddrStr();
						// Joined as province, city, district with commas, and sent with the
						// address string stored just above.
						position=arg0.getProvince()+","+arg0.getCity()+","+arg0.getDistrict();
						// Location updates stop at the first usable fix, so only one request is
						// sent per click.
						locUtil.stopLocation(this);
						final double latitude=arg0.getLatitude();
						AsyncTask<Void,String,JSONObject> getCodeNumber=new AsyncTask<Void,String,JSONObject>(){

							@Override
							protected JSONObject doInBackground(Void... params) {
								String scoreResult = Common.getNetString(App.getInstance(), "http://gift-api.example"+COUPON_URL, new String[]{"action","getcouponmuzu","couponcode",couponCode,
										"longitude",String.valueOf(longitude),
										"latitude",String.valueOf(latitude),
										"detailaddr",detailaddr,
										"position",position});
									Logger.d("code number ="+scoreResult);
								JSONObject exchangeType=null;
									try {
										JSONObject jo=new JSONObject(scoreResult);
										boolean success=jo.getBoolean("success");
										if(success){
											exchangeType=jo.getJSONObject("group");
										}else{
											publishProgress(jo.getString("msg"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								return exchangeType;
							}
							@Override
							protected void onProgressUpdate(String... values) {
								Toast.makeText(getBaseContext(), values[0], Toast.LENGTH_LONG).show();;
							}

							@Override
							protected void onPostExecute(JSONObject result) {
								if(dialog.isShowing())
									dialog.dismiss();
								if(result!=null){
									final Dialog couponDialog=new Dialog(ExchangeGiftActivity.this, R.style.Dialog);
									couponDialog.setContentView(R.layout.dialog_coupon_prompt);
									couponDialog.setCancelable(false);
									couponDialog.show();
									String addr=null;
									String shopName=null;
									String tel=null;
									String cName=null;
									String summary=null;
									String pass=null;
									try {
										addr=result.getString("addr");
										shopName=result.getString("shop_name");
										tel=result.getString("tel");
										cName=result.getString("groupon_name");
										summary=result.getString("summary");
										pass=result.getString("groupon_pass");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									addCouponInfo(cName, addr, shopName, tel, summary, pass);
									TextView couponTitle=(TextView)couponDialog.findViewById(R.id.coupon_title);
									TextView couponShopAddress=(TextView) couponDialog.findViewById(R.id.coupon_shop_address);
									TextView couponShopName=(TextView) couponDialog.findViewById(R.id.coupon_shop_name);
									TextView couponShopPhone=(TextView) couponDialog.findViewById(R.id.coupon_shop_phone);
									TextView couponContent=(TextView) couponDialog.findViewById(R.id.coupon_content);
									TextView couponCode=(TextView) couponDialog.findViewById(R.id.coupon_code);
									
									couponTitle.setText(cName);
									couponShopAddress.setText(addr);
									couponShopName.setText(shopName);
									couponShopPhone.setText(tel);
									couponContent.setText(summary);
									couponCode.setText(pass+"（消费验证码）");

									couponDialog.findViewById(R.id.coupon_sure).setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											couponDialog.dismiss();
										}
									});
								}
							}
							
						};
						getCodeNumber.execute();
					}
				}
			}
		});
		
	}
	/**
	 * Shows an input dialog limited to 11 phone characters and sends the number with couponCode.
	 * Inside this method, dialog names the input dialog, and the shared progress dialog is reached
	 * through ExchangeGiftActivity.this.
	 */
	private void getPhoneCoupon(){
		final Dialog dialog=new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_input_name);
		dialog.show();
		TextView title=(TextView) dialog.findViewById(R.id.dialog_input_title);
		title.setText("奖券兑话费");
		final TextView input=(TextView) dialog.findViewById(R.id.dialog_input_name);
		input.setHint("手机号码");
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		input.setInputType(EditorInfo.TYPE_CLASS_PHONE);
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.dialog_sure).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String name=input.getText().toString().trim();
				// Exactly 11 characters after trimming are required; because the filter also caps
				// input at 11, padding spaces make the trimmed text shorter and the request is
				// refused.
				if(name.length()==11){
					ExchangeGiftActivity.this.dialog.show();
					AsyncTask<Void,Void,String> convert=new AsyncTask<Void,Void,String>() {

						@Override
						protected String doInBackground(Void... params) {
							String scoreResult = Common.getNetString(App.getInstance(), "http://gift-api.example"+COUPON_URL,
									new String[]{"action","getcoupontel","couponcode",couponCode,"tel",name});
								Logger.d("code number ="+scoreResult);
							String exchangeType=null;
							// Same reply rule as getScore: any text containing true is success and
							// returns null, and otherwise the task returns the msg or a fixed
							// error string.
							if(scoreResult.contains("true")){
								
							}else{
								try {
									JSONObject jo=new JSONObject(scoreResult);
									exchangeType=jo.getString("msg");
								} catch (JSONException e) {
									e.printStackTrace();
									exchangeType="服务器错误，请稍候再试！";
								}
							}
							return exchangeType;
						}

						@Override
						protected void onPostExecute(String result) {
							// Closes the input dialog first, then the shared progress dialog,
							// before reporting the result.
							if(dialog.isShowing())
								dialog.dismiss();
							if(ExchangeGiftActivity.this.dialog.isShowing())
								ExchangeGiftActivity.this.dialog.dismiss();
							if(result==null){
								removeCodeAllView();
								MyToast.showToast(ExchangeGiftActivity.this, "奖励领取成功！", Toast.LENGTH_LONG);
							}else{
								Toast.makeText(ExchangeGiftActivity.this, result, Toast.LENGTH_LONG).show();;
							}
						}
						
					};
					convert.execute();
				}else{
					MyToast.showToast(v.getContext(), "你输入11位的手机号码", Toast.LENGTH_LONG);
				}
			}
		});
	}
	/**
	 * Result of a code check: type holds the prize type, or -1 when the code was rejected, and
	 * name holds the prize name or the server's message.
	 */
	class CouponData{
		String name;
		int type;
	}
	/**
	 * Called from a background task, so the blocking HTTP download stays off the main thread. It
	 * writes the response body to cacheFile in 4096-byte chunks, with a 5-second read timeout, and
	 * errors are only printed.
	 */
	private void downloadBitmap(String imagePath,File cacheFile){
		try {
			URL imageUrl = new URL(imagePath);
			HttpURLConnection conn=(HttpURLConnection) imageUrl.openConnection();
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();
			InputStream input=conn.getInputStream();
			OutputStream output = new FileOutputStream(cacheFile);
			// 读完整个响应流再写入缓存文件
			byte[] data = new byte[4096];
			int len;
			while((len=input.read(data))!=-1){
				output.write(data, 0, len);
			}
			output.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
