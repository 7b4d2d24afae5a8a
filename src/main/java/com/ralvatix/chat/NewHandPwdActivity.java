/*
 * Creates a gesture password by asking for the same pattern twice. PointPwdView reports each
 * finished drawing through postPoints and each added point through postPointsWhenAdd, which
 * mirrors progress on the small PointView. The first drawing is kept in setPwds. The second must
 * match it in length and order, and then the point indices are joined into a string and written to
 * the pwd file in the app cache.
 */
package com.ralvatix.chat;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.view.PointPwdView;
import com.ralvatix.view.PointView;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class NewHandPwdActivity extends BaseActivity{

	/**
	 * Null means the next drawing is the first entry; non-null holds the first entry waiting to be
	 * confirmed.
	 */
	private List<Integer> setPwds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_hand_pwd);
		final PointPwdView handPwd = (PointPwdView)findViewById(R.id.draw_hand_pwd);
		final PointView showHand = (PointView)findViewById(R.id.show_draw_point);
		showHand.initRes(BitmapFactory.decodeResource(
   				getResources(), R.drawable.hand_point1), BitmapFactory.decodeResource(
           				getResources(), R.drawable.hand_point2));
   		handPwd.initRes(BitmapFactory.decodeResource(
   				getResources(), R.drawable.hand_pwd1), 
   				BitmapFactory.decodeResource(
           				getResources(), R.drawable.hand_pwd2),
           				getResources().getColor(R.color.top_color), 
   				getResources().
           				getDimensionPixelSize(R.dimen.hand_draw_margin));
   		handPwd.setCallback(new PointPwdView.Callback() {
			
			@Override
			public void postPoints(List<Integer> points) {
				TextView notice = (TextView)findViewById(R.id.draw_hand_info);
				if(setPwds == null){
					setPwds = new ArrayList<Integer>();
					setPwds.addAll(points);
					
					notice.setTextColor(notice.getResources().getColor(R.color.white));
					
					notice.setText("再绘制相同的手势");
					handPwd.clearDrawed();
				}else{
					String pwdString = "";
					// Elements are compared in step with ==; a length difference or the first
					// unequal pair leaves pwdString empty. For example, [0, 4, 8] drawn twice
					// gives "048".
					if(setPwds.size() == points.size()){
						for(int i = 0; i<setPwds.size(); i++){
							if(setPwds.get(i) ==  points.get(i)){
								pwdString += setPwds.get(i);
							}else{
								pwdString = "";
								break;
							}
						}
					}
					Logger.d("new pwd = " + pwdString);
					// An empty string counts as a mismatch, so two empty drawings also return to
					// the first step with the red notice.
					if(pwdString.length() > 0){
						File pwdCache = new File(Common.getCacheDir(getApplicationContext(), "cache"), "pwd");
						try {
							OutputStream out = new FileOutputStream(pwdCache);
							out.write(pwdString.getBytes());
							out.flush();
							out.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Toast.makeText(getApplicationContext(), "新建密码成功！", Toast.LENGTH_LONG).show();
						finish();
					}else{
						setPwds.clear();
						setPwds = null;
						notice.setTextColor(notice.getResources().getColor(R.color.red));
						notice.setText("两次输入的手势不一致,请重新输入！");
						handPwd.clearDrawed();
					}
				}
			}

			@Override
			public void postPointsWhenAdd(List<Integer> points) {
				Logger.d("add new ..." + points.size());
				showHand.updateShowHandPoint(points);
			}
		});
	}
}
