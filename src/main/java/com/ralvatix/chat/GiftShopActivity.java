/*
 * Shows a grid of virtual gifts from the application's gift list and lets the user pick one and
 * send it to the chat partner whose id arrives in the "chat_to" extra. onCreate trims that id,
 * looks up the partner's member id in the local database, and falls back to a background network
 * lookup when none is found. It then loads a cached head image and builds the grid. One
 * ClickListener type handles back, send, to-money and gift taps. The chosen item view is kept in
 * chooseGift, and its tag is an index into the same gift list, which send reads again.
 */
package com.ralvatix.chat;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.PlaySound;
import com.ralvatix.custom.MyToast;
import com.ralvatix.data.Gift;
import com.ralvatix.data.UserInfo;
import com.ralvatix.db.ChatDB;
import com.ralvatix.dialog.SendGiftAndCareDialog;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.score.zone.ToMoneyActivity;
import com.ralvatix.score.zone.ToSpendActivity;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftShopActivity extends BaseActivity {

	/**
	 * Partner id with everything from the last '@' onward removed. It is the key for head_image
	 * and the chat_to value for chat_message.
	 */
	private String guid;
	/**
	 * Item view currently marked as chosen. It stays null until the first gift tap, and the send
	 * button checks for that.
	 */
	private View chooseGift;
	/**
	 * Partner member id. It stays 0 when neither the local row nor the network lookup supplies
	 * one, and the background thread in onCreate may write it.
	 */
	private int toMemberID;
	/**
	 * Remaining-score label, rewritten when a send is affordable.
	 */
	private TextView leave;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		guid=getIntent().getStringExtra("chat_to");
		setContentView(R.layout.gift_shop);
		int index=guid.lastIndexOf('@');
		// index>0 leaves an id that starts with '@' unchanged; for example "abc@host" becomes
		// "abc".
		if(index>0){
			guid= guid.substring(0, index);
		}
		SQLiteDatabase db=ChatDB.getInstance(this).getDatabase();
		Cursor c=db.rawQuery("select member_id from head_image where guid=?", new String[]{guid});
		// If several rows match, the last row's member_id is kept.
		while(c.moveToNext()){
			toMemberID=c.getInt(0);
		}
		Logger.d("7");
		c.close();
		// 0 means no local row matched, so the id is fetched off the main thread and parsed from
		// the JSON reply's msg.member_id. The rest of onCreate does not wait for it.
		if(toMemberID==0){
			new Thread(){
				public void run() {
					String memberString=Common.getMemberString(guid, null);
					try {
						JSONObject json=new JSONObject(memberString);
						json=json.getJSONObject("msg");
						toMemberID=json.getInt("member_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
		Bitmap otherHead=null;
		File dir=Common.getCacheDir(this, "head");
		// The cached head file is named by Common.getRealGuid of the trimmed id.
		File head=new File(dir, Common.getRealGuid(guid));
		if(head.exists()){
			InputStream is=null;
			try {
				is = new FileInputStream(head);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			otherHead=BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If there is no cached file or decoding fails, the layout's default head image stays.
		if(otherHead!=null){
			ImageView headView=(ImageView) findViewById(R.id.gift_shop_send_head);
			headView.setImageBitmap(otherHead);
		}
		ClickListener listener=new ClickListener();
		findViewById(R.id.gift_back).setOnClickListener(listener);
		findViewById(R.id.gift_shop_send).setOnClickListener(listener);
		findViewById(R.id.gift_shop_to_money).setOnClickListener(listener);
		initGiftView();
		leave=(TextView) findViewById(R.id.gift_leave_score);
		App app=(App) getApplication();
		leave.setText(getString(R.string.my_leave, app.getUserInfo().getVScore()));
	}
	public void updateScore(){
		
	}
	
	
	/**
	 * The outer loop rounds the row count up with (size+2)/3. For example, 7 gifts give 3 rows
	 * holding 3, 3 and 1 items, and the inner break stops at position 7.
	 */
	private void initGiftView() {
		App app=(App) getApplication();
		List<Gift> gifts=app.getVirGifts();
		int margin=getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
		int giftWidth=Common.getGiftPicSize(getApplicationContext(), margin);
		final ViewGroup parent=(ViewGroup) findViewById(R.id.gift_list_gift_parent);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 on each item splits a row's width
		// evenly.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1, -2);
		ClickListener listener=new ClickListener();
		LinearLayout.LayoutParams childParam=new LinearLayout.LayoutParams(-1,-2);
		childParam.weight=1;
		// three gifts per row
		for(int j=0;j<(gifts.size()+2)/3;j++){
			LinearLayout childParent=new LinearLayout(this);
			childParent.setOrientation(LinearLayout.HORIZONTAL);
			for(int i=0;i<3;i++){
				int position=(j*3)+i;
				if(position>=gifts.size()){
					break;
				}
				View view=getLayoutInflater().inflate(R.layout.gift_item, null);
				ImageView img=(ImageView) view.findViewById(R.id.gift_item_img);
				ViewGroup.LayoutParams cparams=img.getLayoutParams();
				// Params can be null for a view inflated without a parent; in that case the image
				// keeps its layout size.
				if(cparams!=null){
					Logger.d("child params not null ");
					cparams.width=giftWidth;
					cparams.height=giftWidth;
					img.setLayoutParams(cparams);
				}
				TextView money=(TextView) view.findViewById(R.id.gift_value);
				money.setText(gifts.get(position).getGiftName()+"  "+String.valueOf(gifts.get(position).getMoney()));
				// The tag is the item's list index, which the send case reads back. Any view id
				// not matched by ClickListener's other cases is handled as a gift tap.
				if(guid!=null){
					view.setOnClickListener(listener);
					view.setTag(position);
				}
				int rate=gifts.get(position).getRate();
				// The reward label is filled only for a positive rate.
				if(rate>0){
					TextView reward=(TextView) view.findViewById(R.id.gift_reward);
					reward.setText("可中"+rate+"倍奖");
				}
				String path=((Gift)app.getVirGifts().get(position)).getGiftPath();
				// The cache file name is the last path segment, e.g. "a/b/rose.png" gives
				// "rose.png". The image is requested at half the cell width.
				String name=path.substring(path.lastIndexOf('/')+1);
				File file=new File(Common.getCacheDir(this, "gift"), name);
				int dsize=giftWidth/2;
				Common.getAndSetImageBitmap(app, img, file, path, dsize);
				childParent.addView(view, childParam);
			}
			parent.addView(childParent, params);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Logger.d("8");
		App.getInstance().saveUIString("11,0,");
	}
	/**
	 * Dispatches on view id; every id other than the three buttons falls to the gift-selection
	 * branch.
	 */
	class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(final View v) {
			switch(v.getId()){
			case R.id.gift_back:
				Logger.d("10");
				finish();
				App.getInstance().saveUIString("11,1,");
				break;
			case R.id.gift_shop_send:
				App.getInstance().saveUIString("11,3,");
				if(chooseGift==null){
					MyToast.showToast(v.getContext(), "你还没有选择礼物丫,太心急了!",Toast.LENGTH_LONG);
					break;
				}
				Logger.d("9");
				// Index stored by initGiftView, so it refers to the same gift list.
				int pos=(Integer)chooseGift.getTag();
				App app=App.getInstance();
				Gift gift=app.getVirGifts().get(pos);
				if(gift!=null){
					UserInfo userInfo=app.getUserInfo();
					// For example, a score of 100 and a price of 30 show 70 and open the send
					// dialog; a price of 120 gives -20 and the insufficient-score dialog. Only the
					// label is changed here, not the stored score.
					int leaveScore=userInfo.getVScore()-gift.getMoney();
					if(leaveScore>=0){
						leave.setText(getString(R.string.my_leave, leaveScore));
						SQLiteDatabase db=ChatDB.getInstance(app).getDatabase();
						final String chatTo=""+guid;
						Cursor cursor=db.rawQuery("select chat_name from chat_message where chat_to = ?", new String[]{chatTo});
						String chatToName="";
						// The last matching chat_name is used; it stays empty when no message row
						// matches.
						while(cursor.moveToNext()){
							chatToName=cursor.getString(0);
						}
						cursor.close();
						SendGiftAndCareDialog sendGiftDialog=new SendGiftAndCareDialog();
						// toMemberID may still be 0 if the background lookup has not finished or
						// failed.
						sendGiftDialog.sendGiftAndShow(GiftShopActivity.this,gift,chatTo,toMemberID,chatToName);
					}else{
						// Insufficient score: plays a sound and asks for confirmation; the confirm
						// button opens ToSpendActivity.
						final Dialog dialog=new Dialog(v.getContext(), R.style.Dialog);
						dialog.setContentView(R.layout.dialog_sure_cancel);
						dialog.show();
						PlaySound playSound=new PlaySound();
						playSound.playScoreNotEncough(v.getContext());
						TextView message=(TextView) dialog.findViewById(R.id.dialog_message);
						message.setText("你的积分不足，是否立即去充值?");
						View cancel=dialog.findViewById(R.id.dialog_cancel);
						cancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						View sure=dialog.findViewById(R.id.dialog_sure);
						sure.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(v.getContext(), ToSpendActivity.class);
								v.getContext().startActivity(intent);
								dialog.dismiss();
							}
						});
					}
				}
				break;
			case R.id.gift_shop_to_money:
				Intent intent=new Intent(v.getContext(), ToMoneyActivity.class);
				v.getContext().startActivity(intent);
				finish();
				App.getInstance().saveUIString("11,4,");
				break;
			default://礼物
				App.getInstance().saveUIString("11,2,");
				// Unmarks the previous choice so only one item shows the chosen marker.
				if(chooseGift!=null){
					chooseGift.findViewById(R.id.gift_shop_choosed).setVisibility(View.INVISIBLE);
				}
				chooseGift=v;
				chooseGift.findViewById(R.id.gift_shop_choosed).setVisibility(View.VISIBLE);
				break;
			}
		}
		
	}
}
