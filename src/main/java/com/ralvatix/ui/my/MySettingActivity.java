/*
 * Settings screen with links to help and about pages, a message-notification checkbox and the app
 * version label. A long press on the version label starts an update check on a worker thread. The
 * worker compares the server's version with the installed versionCode. A mandatory update
 * downloads at once. An optional update is passed as message 2 to the handler, which shows a
 * confirm dialog on the main thread.
 */
package com.ralvatix.ui.my;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.SharedUtils;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.UserInfo;
import com.ralvatix.score.zone.AboutUsActivity;
import com.ralvatix.web.WebHelpActivity;
import com.easemob.chat.EMChatManager;
import com.yixia.camera.demo.log.Logger;

import org.czy.download.Download;

/**
 * Click routing for both rows is done in onClick below, which first lets TopBackActivity handle
 * the click.
 */
public class MySettingActivity extends TopBackActivity {

	// UserInfo
	UserInfo user;

/**
 * The layout must be set before findView and initData, since both look up views by id.
 */
@Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_my_setting);
      findView();
      initData();
   }

   private void findView() {
      // Both rows use this activity as their listener, so a new clickable row also needs a case in
      // onClick.
      findViewById(R.id.about_us).setOnClickListener(this);
      findViewById(R.id.rl_help).setOnClickListener(this);
   }

   private void initData() {
      this.initTop("设置");
      App app = (App) getApplication();
      // The user must be set here, because getUserType is called on it straight away.
      user = app.getUserInfo();
      CheckBox msgState = (CheckBox) findViewById(R.id.my_page_msg_control);
      // The saved flag is read per user type and applied at once, so the chat options match the
      // checkbox before the user touches it.
      boolean isChecked = SharedUtils.getMsgNotify(this,user.getUserType());
      if (isChecked) {
         msgState.setChecked(isChecked);
         setMessageNotify(isChecked);
      } else {
         msgState.setChecked(isChecked);
         setMessageNotify(isChecked);
      }
      // The listener is attached after setChecked, so the initial setChecked call does not fire
      // it; the state was already applied explicitly above.
      msgState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override public void onCheckedChanged(CompoundButton arg0, boolean checkState) {
            setMessageNotify(checkState);
         }
      });

      TextView version = (TextView) findViewById(R.id.version);

      PackageManager manager;
      PackageInfo info = null;
      manager = getPackageManager();
      try {
         // If the package lookup fails, the label keeps whatever text the layout gives it.
         info = manager.getPackageInfo(this.getPackageName(), 0);
         version.setText("版本:" + info.versionName);
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
      // a long click on the version label triggers an update check
      version.setOnLongClickListener(new View.OnLongClickListener() {
         // Returning true consumes the long press, so no ordinary click is also delivered.
         @Override public boolean onLongClick(View v) {
            App app = App.getInstance();
            app.saveUIString("22,10,");
            Logger.d("version long click ... ");
            String url = "http://oss.aliyuncs.com/app-bucket/chat_temp.txt";
            getUpdate(url);
            return true;
         }
      });

   }

   /**
    * The handler is created during field initialisation on the main thread, so handleMessage runs
    * on the UI thread; only what == 2 is handled.
    */
   private Handler handler = new Handler() {
      @SuppressLint("NewApi") public void handleMessage(android.os.Message msg) {
         switch (msg.what) {

            // optional update: ask the user before downloading
            case 2:
               // The dialog is skipped while the activity is finishing, because it could not be
               // shown on a window that is going away.
               if(!isFinishing())
               {
                  // A null negative listener just dismisses the dialog, and setCancelable(false)
                  // means the back key cannot close it.
                  AlertDialog.Builder builder = new AlertDialog.Builder(MySettingActivity.this);
                  Bundle data = msg.getData();
                  final String url = data.getString("url");
                  System.out.println("show update dialog ...." + url);
                  builder.setTitle("应用需要更新").setMessage(data.getString("content"))
                  .setNegativeButton("取消", null).setCancelable(false)
                  .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                           Download.getInstance(MySettingActivity.this).download(url,
                              R.drawable.icon, "过足瘾");
                        }
                     });
                  builder.create().show();
               }
               break;
         }
      }
   };

private void getUpdate(final String url)
{
   // The network call runs off the main thread; results reach the UI only through the handler or
   // runOnUiThread.
   new Thread() {
      public void run() {
         String result = Common.getNetString(App.getInstance(), 
            "https://api.service.example/member.aspx", new String[]{
               "action","getupver"
         });

         // An empty result does nothing: no dialog, no toast.
         if (result.length() > 0) {
            int version = 0;
            try {
               PackageInfo info = null;
               PackageManager manager = getPackageManager();
               info = manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
               // versionCode stays 0 if the lookup fails, so any positive server version counts as
               // newer.
               version = info.versionCode;
            } catch (PackageManager.NameNotFoundException e1) {
               e1.printStackTrace();
            }
            Logger.d(version + " update txt = " + result + "   =" + version);
            try {
               
               JSONObject json = JSONObject.parseObject(result);
               // A response with success false shows its msg text as a long toast.
               if (json.getBooleanValue("success")) {
                  json = json.getJSONObject("item");
                  if (json != null)
                     System.out.println("json version = " + json.getIntValue("version"));
                  // For example, installed versionCode 5 and item version 6 triggers an update,
                  // while an item version of 5 does nothing.
                  if (json != null && json.getIntValue("version") > version) {
                     // A mandatory update starts the download straight from this worker thread
                     // without asking the user.
                     if (json.getBoolean("must")) {
                        Download.getInstance(MySettingActivity.this).download(
                           json.getString("url"), R.drawable.icon, "过足瘾");
                     } else {
                        // obtainMessage(2) binds the message to handler, and sendToTarget queues
                        // it for the main thread with the content and url in its bundle.
                        Message msg = handler.obtainMessage(2);
                        Bundle data = new Bundle();
                        data.putString("content", json.getString("content"));
                        data.putString("url", json.getString("url"));
                        msg.setData(data);
                        msg.sendToTarget();
                     }
                  }

               } else {
                  final String msg = json.getString("msg");
                  // The toast is posted to the UI thread because this code runs on the worker
                  // thread.
                  runOnUiThread(new Runnable() {
                     @Override public void run() {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                     }
                  });
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      };
   }.start();
}


   /**
    * A checked box means notifications are muted: the app flag is set to checkState. Only for user
    * type 2 are the chat SDK's background notification and vibration turned off, and unchecking
    * turns them back on. Other user types change only the app flag.
    */
   private void setMessageNotify(boolean checkState) {
      App.getInstance().setNoMsgNotify(checkState);
      if (checkState) {
         if (App.getInstance().getUserInfo().getUserType() == 2) {
            // 关闭消息推送
            EMChatManager.getInstance().getChatOptions()
            .setShowNotificationInBackgroud(false);
            EMChatManager.getInstance().getChatOptions().setNoticedByVibrate(false);

         }
      } else {
         if (App.getInstance().getUserInfo().getUserType() == 2) {
            // 开通消息推送
            EMChatManager.getInstance().getChatOptions()
            .setShowNotificationInBackgroud(true);
            EMChatManager.getInstance().getChatOptions().setNoticedByVibrate(true);

         }
      }
   }

   

   @Override public void onClick(View v) {
      super.onClick(v);
      switch (v.getId()) {
         case R.id.rl_help:
            Intent lIntent = new Intent(v.getContext(), WebHelpActivity.class);
            // The help page gets the app's getDesString value as the memberdes query parameter.
            lIntent.putExtra("url", "http://mobile.service.example/help.html?memberdes="
               + App.getInstance().getDesString());
            v.getContext().startActivity(lIntent);
            break;
         case R.id.about_us:
            Intent auintent = new Intent(v.getContext(), AboutUsActivity.class);
            v.getContext().startActivity(auintent);
            break;
         }
   }
}
