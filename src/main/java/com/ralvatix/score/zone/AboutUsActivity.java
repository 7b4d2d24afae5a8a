/*
 * An about screen with two actions: joining or leaving a test program, and checking for a newer
 * app build. The test toggle flips the user's joinTest flag, relabels the view and queues a
 * network call carrying the new value. The update button starts Umeng's forced update check and
 * also runs getUpdate, which fetches version data in the background and compares it with the
 * installed versionCode. A newer forced build is returned to onPostExecute, which shows a blocking
 * exit-or-download dialog. A newer optional build is passed through publishProgress to
 * onProgressUpdate, which offers a cancellable download.
 */
package com.ralvatix.score.zone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.TopBackActivity;
import com.umeng.update.UmengUpdateAgent;
import com.yixia.camera.demo.log.Logger;

import org.czy.download.Download;

public class AboutUsActivity extends TopBackActivity {
	private ProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.about_us);
		initTop("关于我们");
		
		TextView insideUpdate = (TextView) findViewById(R.id.about_us_inside_update);
		// The layout's own text is kept unless the user has already joined, in which case the
		// label offers leaving instead.
		if(App.getInstance().getUserInfo().isJoinTest()) {
			insideUpdate.setText("取消内测计划");
		}
		insideUpdate.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read before it is flipped, so the label is set to the action that
				// becomes available after this click.
				boolean b = App.getInstance().getUserInfo().isJoinTest();
				boolean joinTest = b ;
				if(joinTest) {
					((TextView) v).setText("加入内测计划");
				}
				else {
					((TextView) v).setText("取消内测计划");
				}
				// The flipped value !b is stored locally and also sent as the "type" parameter, so
				// the server receives the state after the click.
				App.getInstance().getUserInfo().setJoinTest(!b);
				App.getInstance().addNetPoll("http://api.example/member.aspx",
						new String[]{"action","jointest","type",String.valueOf(!b)});
			}
		});
		
		findViewById(R.id.about_us_update).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengUpdateAgent.forceUpdate(v.getContext());
				getUpdate(AboutUsActivity.this, "http://oss.aliyuncs.com/example-bucket/chat_update.txt");
			}
		});
	}
	
	private void getUpdate(final Context context,final String url) {
		
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String updateTxt = Common.getNetString(App.getInstance(), "https://api.example/member.aspx", "action","getupver");
				// An empty response skips all checks and returns null, so no dialog appears.
				if(updateTxt.length() > 0) {
					int versionCode = 0;
					try {
						// If the lookup fails, versionCode stays 0 and any positive server version
						// counts as newer.
						versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					Logger.d(versionCode + " update txt = " + updateTxt + "   =" + versionCode);
					
					try {
						JSONObject upver = JSONObject.parseObject(updateTxt);
						if(upver.getBooleanValue("success")) {
							upver = upver.getJSONObject("item");
							if(upver != null) {
								System.out.println("json version = " +upver.getIntValue("version"));
								// For example, server version 12 against installed 11 offers an
								// update, while 11 or lower does nothing.
								if(upver.getIntValue("version") > versionCode) {
									boolean forceUpdate = upver.getBoolean("force_update");
									boolean autoUpdate = upver.getBoolean("auto_update");
									// In the forced case the url is returned for onPostExecute. In
									// the optional case the content and url go to
									// onProgressUpdate, and the task then returns null.
									if(forceUpdate) {
										return upver.getString("url");
									}
									else {
										publishProgress(upver.getString("content"),upver.getString("url"));
									}
								}
							}
						}else {
							final String msg = upver.getString("msg");
							// doInBackground runs off the UI thread, so the server's msg is
							// toasted through runOnUiThread.
							AboutUsActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(AboutUsActivity.this, msg, Toast.LENGTH_SHORT).show();								
								}
							});
							
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(final String result) {
				// result is non-null only for a forced update.
				if(result != null) {
					final Dialog dialog = new Dialog(context,R.style.Dialog);
					dialog.setContentView(R.layout.dialog_sure_cancel);
					// The dialog cannot be cancelled, so the user must choose exit or update.
					dialog.setCancelable(false);
					dialog.show();
					final TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
					message.setText("应用需要更新才能使用");
					final TextView cancel = (TextView) dialog.findViewById(R.id.dialog_cancel);
					cancel.setText("退出");
					cancel.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							System.exit(0);
						}
					});
					final TextView sure = (TextView) dialog.findViewById(R.id.dialog_sure);
					sure.setText("更新");
					sure.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Hiding the update button stops a second download from being started
							// while the dialog stays open.
							v.setVisibility(View.INVISIBLE);
							message.setText("正在下载，请稍候...");
							Download.getInstance(AboutUsActivity.this).download(result, R.drawable.icon, "过足瘾");
						}
					});
				}
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				final AlertDialog.Builder updateConfirm = new AlertDialog.Builder(context);
				// values[0] is the content and values[1] the url, in the order publishProgress
				// passed them.
				final String url = values[1];
				updateConfirm.setTitle("应用需要更新").setMessage(values[0]).setNegativeButton("取消",null).setCancelable(false).setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Download.getInstance(AboutUsActivity.this).download(url, R.drawable.icon, "过足瘾");
					}
				});
				updateConfirm.create().show();
			};
		}.execute();
	}
}
