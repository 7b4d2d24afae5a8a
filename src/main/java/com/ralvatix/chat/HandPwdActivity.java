/*
 * Unlocks with a drawn point pattern. PointPwdView reports the drawn point indices, and these are
 * compared one by one with the digit string stored in the cache file "pwd". A match returns
 * RESULT_OK to the caller and closes. A mismatch shows an error toast and clears the drawing. The
 * forget link starts AuthPhoneActivity for a result; when that succeeds, NewHandPwdActivity is
 * opened and this screen also returns RESULT_OK.
 */
package com.ralvatix.chat;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.score.zone.AuthPhoneActivity;
import com.ralvatix.view.PointPwdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HandPwdActivity extends BaseActivity {
	private PointPwdView pwdView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hand_pwd);
		pwdView=(PointPwdView) findViewById(R.id.draw_hand_pwd);
		// Two point bitmaps, a white colour and 20dp converted to pixels; for example, density 2
		// gives 40.
		pwdView.initRes(BitmapFactory.decodeResource(getResources(), R.drawable.hand_pwd1),BitmapFactory.decodeResource(getResources(), R.drawable.hand_pwd2) , getResources().getColor(R.color.white),
				(int)(20*getResources().getDisplayMetrics().density));
		findViewById(R.id.forget_pwd).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(v.getContext(), AuthPhoneActivity.class);
				// Request code 10; onActivityResult checks only the result code.
				startActivityForResult(intent, 10);
			}
		});
		pwdView.setCallback(new PointPwdView.Callback() {
			@Override
			public void postPointsWhenAdd(List<Integer> points) {
				
			}
			
			@Override
			public void postPoints(List<Integer> points) {
				// An empty pattern is ignored without a toast.
				if(points.size()==0){
					return;
				}
				File dir=Common.getCacheDir(getApplicationContext(), "cache");
				File file=new File(dir, "pwd");
				// no password set yet: none drawn matches
				byte[] in=new byte[0];
				try {
					InputStream is=new FileInputStream(file);
					// The buffer is sized by available(), and the whole file becomes the stored
					// pattern string.
					in=new byte[is.available()];
					is.read(in);
					is.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String oldPwd=new String(in);
				// A length mismatch fails without comparing any digits.
				if(points.size()==oldPwd.length()){
					// the stored password is a string of point digits
					for(int j=0;j<points.size();j++){
						// Subtracting 48 turns '0'..'9' into 0..9, so the stored "0347" matches
						// points 0, 3, 4, 7.
						if(points.get(j)!=oldPwd.charAt(j)-48){
							Toast.makeText(getApplicationContext(), "登陆失败,密码错误!", Toast.LENGTH_LONG).show();
							pwdView.clearDrawed();
							pwdView.invalidate();
							return;
						}
					}
					setResult(RESULT_OK);
					finish();
				}else{
					if(points.size()>0)
					Toast.makeText(getApplicationContext(), "登陆失败,密码错误!", Toast.LENGTH_SHORT).show();
					pwdView.clearDrawed();
					pwdView.invalidate();
				}
				
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK){
			Intent intent=new Intent(this, NewHandPwdActivity.class);
			startActivity(intent);
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
