/*
 * Plays a bundled intro video, then asks for a nickname in a modal dialog and registers a new
 * account on the server with that name, device identifiers and the current location. onCreate
 * copies the video asset into private storage once and, when the app holds no first data with a
 * non-zero longitude, starts a location request. That request's callback fills the longitude,
 * latitude, position and detailaddr fields, prefetches a nearby list and nulls locationClient. The
 * confirm button calls doCustomerRef off the UI thread, first polling until locationClient is null
 * if a request is running, and doCustomerRef posts its outcome back through runOnUiThread. A
 * successful registration, or RESULT_OK from LoginActivity, returns RESULT_OK to the caller and
 * deletes the copied video.
 */
package com.ralvatix.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.JishiInfo;
import com.ralvatix.data.LoadFirstData;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册时输入昵称的页面
 *
 */
public class RegInputNameActivity extends Activity {

    /**
     * Name-entry dialog; each doInputName call replaces it, and it is dismissed on confirm or when
     * a login result arrives.
     */
    private Dialog dialog;
    /**
     * Shown while registration runs; every outcome of doCustomerRef dismisses it on the UI thread.
     */
    ProgressDialog waitDialog;
    /**
     * Non-null only while a location request runs; the registration task polls it and sends the
     * request only after the location callback sets it to null.
     */
    private LocationClient locationClient;
    /**
     * Set by the location callback and sent as strings; stays 0.0 if no fix arrives before
     * registration.
     */
    private double longitude;
    private double latitude;
    /**
     * Full address string from a successful fix; null until then.
     */
    private String detailaddr;
    /**
     * Built as "province,city,district" from a successful fix; null until then.
     */
    private String position;
    /**
     * Private copy of the asset video, played on each resume and deleted after a successful
     * registration or login.
     */
    private File video0;
    private VideoView videoView;
    private PowerManager.WakeLock mLock;
    private boolean exit;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_input_name);

        videoView = (VideoView) findViewById(R.id.reg_video_play);
        // Mode 0 is MODE_PRIVATE; the asset is copied only when the file is missing, so later
        // launches reuse it until deleteVideoFile removes it.
        video0 = new File(getDir("video", 0), "video0");
        if (!video0.exists()) {
            try {
                InputStream is = getAssets().open("video0.mp4");
                OutputStream os = new FileOutputStream(video0);
                byte[] buffer = new byte[1024];
                int count;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while (true) {
                    count = is.read(buffer);
                    if (count != -1) {
                        os.write(buffer, 0, count);
                    } else {
                        break;
                    }
                }
                os.flush();
                os.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Tapping anywhere on the root layout opens the name dialog without waiting for the video
        // to end, and records UI code "02,1,".
        findViewById(R.id.reg_input_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInputName();
                App app = App.getInstance();
                app.saveUIString("02,1,");
            }
        });
        // Location is requested only when first data is absent or its longitude is exactly 0;
        // otherwise locationClient stays null and registration starts at once with the fields as
        // they are.
        if (App.getInstance().getFirstData() == null || App.getInstance().getFirstData().getLongtitude() == 0) {
            doLocation();
        }
        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setNavigationBarTintEnabled(true);
        mTintManager.setTintColor(getResources().getColor(R.color.status_bar_color));


    }

    /**
     * Must run off the UI thread because it makes a blocking network call; both callers invoke it
     * from a worker thread, and every UI change is posted with runOnUiThread.
     */
    private void doCustomerRef(String name) {
        // Stays 0 if the package lookup fails.
        int version = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StartActivity.MacUtil util = new StartActivity.MacUtil();
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        String cpuNum = util.getCpuInfo();
        String macNum = util.getMac();

        byte[] secretBytes = null;
        try {
            // MD5 over the concatenated identifiers gives 16 bytes; a null identifier is
            // concatenated as the text "null".
            MessageDigest md = MessageDigest.getInstance("MD5");
            secretBytes = md.digest((imei + cpuNum + macNum).getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] hexChars = "0123456789ABCDEF".getBytes();
        byte[] buff = new byte[secretBytes.length * 2];
        // Each byte becomes two uppercase hex characters, high nibble first; the & 0x0f after the
        // shift removes sign extension, e.g. byte 0xA7 (-89) >> 4 is -6, & 0x0f gives 10, so 'A'
        // then '7'.
        for (int i = 0; i < secretBytes.length; i++) {
            buff[2 * i] = hexChars[(secretBytes[i] >> 4) & 0x0f];
            buff[2 * i + 1] = hexChars[secretBytes[i] & 0x0f];
        }
        byte[] hexChars2 = new byte[buff.length];
        // 按固定顺序重排十六进制串
        int[] mapIndex = new int[]{
                0, 2, 4, 8,
                10, 1, 17, 3,
                31, 7, 9, 5,
                11, 13, 12, 15,
                14, 26, 6, 18,
                16, 19, 30, 20,
                22, 29, 23, 24,
                25, 27, 21, 28};
        // Output position i takes input position mapIndex[i], e.g. output 2 is input 4 and output
        // 5 is input 1; each index 0 to 31 appears once, so all 32 characters are kept, which
        // matches the 32-character hex of a 16-byte digest.
        for (int i = 0; i < buff.length; i++) {
            hexChars2[i] = buff[mapIndex[i]];
        }
        final String tempCode = new String(hexChars2);
        Logger.d((imei + cpuNum + macNum) + " temp code =" + tempCode);
        // Alternating key/value pairs; position and detailaddr are null when no fix arrived.
        String[] params = new String[]{
                "action", "register",
                "guid", Common.getGuid(getApplicationContext()),
                "osname", "android",
                "osversion", String.valueOf(Build.VERSION.SDK_INT),
                "modelnumber", Build.MODEL,
                "username", name,
                "cpuid", cpuNum,
                "netid", macNum,
                "udid", imei,
                "longitude", String.valueOf(longitude),
                "latitude", String.valueOf(latitude),
                "appversion", String.valueOf(version),
                "position", position,
                "detailaddr", detailaddr,
                "temp_code", tempCode
        };
        // Blocking request whose response must be JSON with a boolean "success".
        final String customReg = Common.getNetString(getApplication(), "http://api.example/member.aspx", params, false);
        Logger.e(longitude + "  " + position + " reg customer = " + customReg);
        try {
            // A response that is not valid JSON, or lacks "success" or "msg", throws JSONException
            // and takes the catch branch, which reopens the name dialog.
            final JSONObject resobj = new JSONObject(customReg);

            if (resobj != null && resobj.getBoolean("success")) {

                // Hands the name and location back to the caller in the result intent, then
                // deletes the video so a later onCreate copies it again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        Intent intent = new Intent();
                        intent.putExtra("name", name);
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("position", position);
                        intent.putExtra("detailaddr", detailaddr);

                        setResult(RESULT_OK, intent);
                        deleteVideoFile();
                        finish();
                    }
                });
            } else {
                // Reports the request URL and response to analytics, then shows the server's "msg"
                // and reopens the dialog so the user can try another name.
                MobclickAgent.reportError(App.getInstance(), Common.getURLString("url", params) + " 注册接口失败" + customReg);
                final String msg = resobj.getString("msg");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        doInputName();
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Same recovery as a rejected registration, without a server message.
            MobclickAgent.reportError(App.getInstance(), Common.getURLString("url", params) + " 注册接口" + customReg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    doInputName();
                }
            });
        }
    }

    private void doLocation() {
        // Callbacks where longitude is Double.MIN_VALUE count as failed; receiverCount belongs to
        // this listener only.
        doLocation(new BDLocationListener() {
            private int receiverCount;

            @Override
            public void onReceiveLocation(BDLocation location) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                Logger.e(location.getLocType() + "start =location = " + location.getAddrStr() + "   " + longitude);
                if (longitude == Double.MIN_VALUE) {
                    receiverCount++;
                    // On the seventh failed callback (about 14 seconds at the 2000 ms scan span)
                    // it stores first data with the current values and stops the client, so a
                    // waiting registration can proceed.
                    if (receiverCount > 6) {
                        LoadFirstData loadFirstData = new LoadFirstData(latitude, longitude, detailaddr, position);
                        App.getInstance().setFirstData(loadFirstData);

                        if (locationClient != null) {
                            locationClient.unRegisterLocationListener(this);
                            locationClient.stop();
                            locationClient = null;
                        }
                    }
                } else {
                    // Address parts are stored before locationClient is nulled, so the polling
                    // registration task reads them once it stops waiting; the null check skips
                    // this for callbacks after the client is stopped.
                    if (locationClient != null) {
                        position = location.getProvince() + "," + location.getCity() + "," + location.getDistrict();
                        detailaddr = location.getAddrStr();
                        locationClient.unRegisterLocationListener(this);
                        locationClient.stop();
                        locationClient = null;
                    }
                    // Runs on every valid-fix callback: fetches up to 20 nearby entries for page
                    // 1, caches the raw response as "near_jishi" and stores the parsed list in the
                    // app's first data.
                    new Thread() {
                        @Override
                        public void run() {
                            String jishiResult = Common.getNetString(getApplication(), "http://api.example/member.aspx", new String[]{
                                    "action", "getneartech",
                                    "longitude", String.valueOf(longitude),
                                    "latitude", String.valueOf(latitude),
                                    "page", "1",
                                    "size", "20",
                                    "guid", Common.getGuid(RegInputNameActivity.this)
                            }, false);
                            Logger.d(" start get jishi " + jishiResult);
                            List<JishiInfo> jishis = NearServiceActivity.getJishiList(jishiResult);
                            File cache = new File(Common.getCacheDir(getApplicationContext(), "cache"), "near_jishi");
                            try {
                                Common.saveBuffer(cache, jishiResult.getBytes());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            LoadFirstData loadFirstData = new LoadFirstData(latitude, longitude, detailaddr, position);
                            loadFirstData.setJishis(jishis);
                            App.getInstance().setFirstData(loadFirstData);
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Creates a new client for the given listener, assigns it to locationClient and starts it.
     */
    public void doLocation(BDLocationListener listener) {
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(listener);
        setLocationOption(locationClient);
        locationClient.start();
    }

    private void setLocationOption(LocationClient locationClient) {
        LocationClientOption option = new LocationClientOption();
        // Coordinates come back as "bd09ll"; setScanSpan is called twice and the later 2000 ms
        // value is the one set on the client.
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        option.setProdName("洗脚");
        option.setScanSpan(2000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // GPS is turned on and addresses requested, so province, city, district and address string
        // can be filled on a fix.
        if (!option.isOpenGps()) {
            option.setOpenGps(true);
        }
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
    }

    /**
     * Does nothing once the activity is finishing; called from a layout tap, video completion and
     * failed registration, each call building a new dialog.
     */
    protected void doInputName() {
        if (!isFinishing()) {
            videoView.pause();
            dialog = new Dialog(this, R.style.Dialog);
            final View view = getLayoutInflater().inflate(R.layout.dialog_register_name, null);
            Window win = dialog.getWindow();
            dialog.setContentView(view);
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            WindowManager.LayoutParams params = win.getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            win.setAttributes(params);
            dialog.show();
            // Content stays invisible until the enter animation ends, then is shown.
            view.setVisibility(View.INVISIBLE);
            dialog.setCancelable(false);
            final TextView input = (TextView) dialog.findViewById(R.id.dialog_reg_name);
            Animation enterAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_enter_anim);
            enterAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(enterAnim);
            dialog.findViewById(R.id.dialog_reg_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    App app = App.getInstance();
                    app.saveUIString("03,2,");
                    String intputString = input.getText().toString().trim();
                    // Line breaks are removed after trimming; names shorter than 2 characters are
                    // rejected, e.g. " a " becomes "a" (length 1) and only shows a toast.
                    intputString = intputString.replaceAll("\n", "").replaceAll("\r", "");
                    if (intputString.length() < 2) {
                        Toast.makeText(v.getContext(), "昵称长度需要大于1！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    final String name = intputString;
                    dialog.dismiss();
                    waitDialog = new ProgressDialog(v.getContext());
                    waitDialog.setMessage("请稍候。。。");
                    waitDialog.setCancelable(false);
                    waitDialog.show();
                    // While location is still running, an AsyncTask polls every 100 ms until
                    // locationClient is null before registering; otherwise a plain thread
                    // registers at once.
                    if (locationClient != null) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // 等待定位结束后再注册
                                while (locationClient != null) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                doCustomerRef(name);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {

                            }
                        }.execute();
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                doCustomerRef(name);
                            }
                        }.start();
                    }
                }
            });
            // Opens LoginActivity with request code 111 and records UI code "03,3,"; its result is
            // handled in onActivityResult.
            dialog.findViewById(R.id.dialog_reg_old).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App app = App.getInstance();
                    app.saveUIString("03,3,");
                    Intent intent = new Intent(RegInputNameActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 111);
                }
            });
            // Restarts the paused video if the dialog is cancelled.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    videoView.start();
                }
            });

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume plays the copied video from the start; when it ends, the name dialog opens.
        videoView.setVideoURI(Uri.fromFile(video0));
        videoView.start();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                doInputName();
            }
        });
        // Writes the app icon as a 100-quality PNG to the "admin" file in the "head" cache
        // directory, overwriting it on each resume.
        Bitmap brmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        File adminfile = new File(Common.getCacheDir(this, "head"), "admin");
        OutputStream outa = null;
        try {
            outa = new FileOutputStream(adminfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (outa != null) {
            brmp.compress(Bitmap.CompressFormat.PNG, 100, outa);
            try {
                outa.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exit = true;
    }

    @Override
    public void onBackPressed() {
        // Finishes normally and records UI code "02,0,".
        super.onBackPressed();
        App app = App.getInstance();
        app.saveUIString("02,0,");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK (the only request started here is the login) returns "login" = true to the
        // caller, closes the open dialog and removes the video.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("login", true);
            setResult(RESULT_OK, intent);
            dialog.dismiss();
            finish();
            deleteVideoFile();
        }
    }

    /**
     * Called on success so the copied video does not stay in private storage.
     */
    private void deleteVideoFile() {
        if (video0 != null && video0.exists()) {
            video0.delete();//删除视频文件
        }
    }

}
