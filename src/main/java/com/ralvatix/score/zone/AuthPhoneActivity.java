/*
 * Binds a phone number to the current account in two steps: request a four-digit code, then
 * confirm it with the server. Tapping get-code starts a 60-second countdown that blocks repeat
 * requests, builds the code locally and queues a send request carrying the number and the code.
 * Tapping confirm compares the typed code with the stored one, then asks the server on a worker
 * thread to activate the phone. If the server answers with a guid other than the stored one, a
 * dialog offers to switch accounts, which rebuilds the local session for the new guid. Results
 * reach the UI through runOnUiThread or the handler, and success finishes the activity with
 * RESULT_OK.
 */
package com.ralvatix.score.zone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.ralvatix.chat.App;
import com.ralvatix.chat.StartActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.ChatLoginThread;
import com.ralvatix.common.Common;
import com.ralvatix.custom.ICGApiUtil;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.UserInfo;
import com.easemob.chat.EMChatManager;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen whose two click branches share authCode and phoneNumber, so confirming only succeeds
 * after a code was requested in this same instance.
 */
public class AuthPhoneActivity extends TopBackActivity {

    /**
     * Messages are ignored; the code only posts Runnables here, and they run on the main thread
     * where the activity is created.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * False from the moment a code is requested until the countdown's onPostExecute, so taps
     * during those 60 seconds send nothing.
     */
    private boolean canGetAuthCode = true;
    /**
     * Null until the first request; each request replaces it, so only the most recent code
     * matches.
     */
    private String authCode;
    /**
     * Set by the get-code branch and read later by the activation request and the auth_info write,
     * so those use the number the code went to, not whatever the field holds at confirm time.
     */
    private String phoneNumber;
    /**
     * Created on confirm; whichever result path runs is the one that dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Decides in back() whether leaving may first show the gesture password prompt.
     */
    private boolean toPwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth_account);

        initTop("账号保护");

        // One listener instance serves both buttons and dispatches on view id.
        View.OnClickListener clickListener = new ClickListener();

        findViewById(R.id.get_auth_code).setOnClickListener(clickListener);

        findViewById(R.id.auth_sure).setOnClickListener(clickListener);

        // Defaults to false when the starting intent has no "add_pwd" extra.
        toPwd = getIntent().getBooleanExtra("add_pwd", false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;

        // Back is routed through back() rather than the default finish, because back() may show a
        // dialog instead of closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            back();

            // Runs even when back() has already called finish, since finish only schedules the
            // close.
            App.getInstance().saveUIString("30,0,");

            // Returning true consumes the key so the superclass does not also handle it.
            result = true;
        } else {

            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    /**
     * Leaves the screen, showing a prompt first only when toPwd is set and no "pwd" file exists in
     * the "cache" directory.
     */
    private void back() {
        if (toPwd) {
            File file = new File(Common.getCacheDir(getApplicationContext(), "cache"), "pwd");

            // Whether that file exists is the only thing that decides if the prompt appears.
            if (!file.exists()) {

                final Dialog dialog = new Dialog(this, R.style.Dialog);

                dialog.setContentView(R.layout.dialog_sure_cancel);

                // Not cancelable, so the back key cannot dismiss it and one of the two buttons
                // must be chosen.
                dialog.setCancelable(false);

                dialog.show();

                ((TextView) dialog.findViewById(R.id.dialog_message)).setText("是否去设置提现手势密码？");

                // As written, both buttons dismiss the dialog and finish the activity.
                dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();

                        finish();
                    }
                });

                dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();

                        finish();
                    }
                });
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                // Same exit path as the back key, but records a different UI string.
                case R.id.top_back:
                    back();
                    App.getInstance().saveUIString("30,1,");
                    break;
                case R.id.get_auth_code:
                    App.getInstance().saveUIString("30,4,");
                    TextView authPhoneView = (TextView) findViewById(R.id.auth_phone);
                    phoneNumber = authPhoneView.getText().toString().trim();
                    // Only the length is checked: " 13800000000 " trims to 11 characters and
                    // passes, while "138 0000 0000" has 13 and gets the error toast.
                    if (phoneNumber.length() == 11) {
                        // Moves focus to the code field so the user can type the code straight
                        // away.
                        View focused = getCurrentFocus();
                        if (focused != null) {
                            focused.clearFocus();
                        }
                        findViewById(R.id.auth_verify_code).requestFocus();
                        // Taps during the countdown fall through without sending anything or
                        // changing authCode.
                        if (canGetAuthCode) {
                            canGetAuthCode = false;
                            final Button authButton = (Button) v;
                            // The button is made unclickable as well, so the view itself ignores
                            // taps until onPostExecute.
                            authButton.setClickable(false);
                            // 60-second countdown before another code can be requested; on the pool, so that
                            // the app's other tasks do not wait behind it for a minute
                            new AsyncTask<Void, Integer, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {

                                    // Publishes 60, 59, ..., 1, sleeping one second after each, so
                                    // about 60 seconds pass before onPostExecute runs.
                                    int i = 60;

                                    while (i > 0) {
                                        publishProgress(i);
                                        i--;
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    // onPostExecute runs on the main thread, so the flag and
                                    // button are reset there.
                                    canGetAuthCode = true;
                                    authButton.setClickable(true);
                                    authButton.setText("获取验证码");
                                }

                                @Override
                                protected void onProgressUpdate(Integer... values) {
                                    // With 42 left, for example, the label reads "42秒后可再获取".
                                    authButton.setText(values[0] + "秒后可再获取");
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // Four independent digits from 0 to 9, kept as text so leading zeros
                            // survive: draws 0, 7, 3, 0 give "0730", one of 10,000 codes.
                            Random r = new SecureRandom();
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < 4; i++) {
                                int c = r.nextInt(10);
                                sb.append(c);
                            }
                            authCode = sb.toString();
                            App app = App.getInstance();
                            // Parameters go as alternating key and value entries: action, then
                            // mobile with the number, then verifycode with the code just built.
                            app.addNetPoll("http://api.service.example/system.aspx", new String[]{"action", "sendyzm", "mobile", phoneNumber, "verifycode", authCode});
                        }
                    } else
                        Toast.makeText(v.getContext(), "请输入正确的手机号码！ ", Toast.LENGTH_LONG).show();
                    break;
                case R.id.auth_sure:

                    App.getInstance().saveUIString("30,5,");

                    TextView editText = (TextView) findViewById(R.id.auth_verify_code);

                    // Exact comparison with no trim, so "0730 " does not match "0730"; with no
                    // code requested yet, authCode is null and the error toast shows.
                    if (authCode != null && authCode.equals(editText.getText().toString())) {
                        // Not cancelable, so the screen stays blocked until one of the result
                        // paths dismisses it.
                        progressDialog = new ProgressDialog(v.getContext());
                        progressDialog.setMessage("请稍候...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        final App app = App.getInstance();
                        // The request and parsing run on this worker thread; every UI change goes
                        // back through runOnUiThread or handler.post.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                // Parameters are alternating key and value entries: action
                                // activephone, and tel with the stored number.
                                String resultString = Common.getNetString(app, "http://api.service.example/member.aspx", new String[]{"action", "activephone", "tel", phoneNumber});
                                Logger.d("auth string " + resultString);
                                try {
                                    // Text that is not JSON throws JSONException and ends in the
                                    // generic server error toast.
                                    JSONObject resultObject = new JSONObject(resultString);
                                    // A missing "success" key also throws JSONException and lands
                                    // in the catch below.
                                    if (resultObject.getBoolean("success")) {

                                        // Even with success true, a missing "guid" key throws and
                                        // shows the server error.
                                        final String newGuid = resultObject.getString("guid");

                                        final String oldGuid = Common.getGuid(app);

                                        // the phone number is already bound to another account
                                        if (newGuid != null && newGuid.length() > 0 && !oldGuid.equals(newGuid)) {
                                            // The dialog has to be built on the main thread, so
                                            // this branch posts it and the worker thread continues
                                            // at once.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // The progress dialog is hidden while the user
                                                    // decides, then shown again if they choose to
                                                    // replace.
                                                    progressDialog.dismiss();

                                                    final Dialog dialog = new Dialog(AuthPhoneActivity.this, R.style.Dialog);

                                                    dialog.setContentView(R.layout.dialog_sure_cancel);

                                                    dialog.show();

                                                    dialog.setCancelable(false);

                                                    ((TextView) dialog.findViewById(R.id.dialog_message)).setText("当前手机号码已关联一个账号，是否替换当前账号?");

                                                    TextView cancel_TextView = (TextView) dialog.findViewById(R.id.dialog_cancel);

                                                    cancel_TextView.setText("取消");

                                                    cancel_TextView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Cancel only closes the dialog; the stored guid and
                                                            // local user data stay as they were.
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    TextView sure_TextView = (TextView) dialog.findViewById(R.id.dialog_sure);

                                                    sure_TextView.setText("替换");

                                                    sure_TextView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            dialog.dismiss();

                                                            // Shown again because the switch below blocks on
                                                            // network calls.
                                                            if (!progressDialog.isShowing()) {

                                                                progressDialog.show();
                                                            }

                                                            // The account switch runs on its own thread so its
                                                            // network calls stay off the main thread.
                                                            new Thread() {
                                                                @Override
                                                                public void run() {

                                                                    // Cached files named after the old guid in "head"
                                                                    // and "video" are deleted; a false return from
                                                                    // delete() is ignored.
                                                                    File cacheDir = Common.getCacheDir(app, "head");

                                                                    File guidHeadFile = new File(cacheDir, oldGuid);

                                                                    guidHeadFile.delete();

                                                                    cacheDir = Common.getCacheDir(app, "video");

                                                                    guidHeadFile = new File(cacheDir, oldGuid);

                                                                    guidHeadFile.delete();

                                                                    // Stored before the chat re-login and the identity
                                                                    // upload, so the Common.getGuid call at the end
                                                                    // sends the new guid.
                                                                    Common.setGuid(app, newGuid);

                                                                    // The chat session is logged out before
                                                                    // ChatLoginThread logs in again.
                                                                    EMChatManager.getInstance().logout();

                                                                    ChatLoginThread chatLoginThread = new ChatLoginThread();

                                                                    chatLoginThread.chatLogin();

                                                                    ICGApiUtil icgUtil = App.getInstance().getICGApi();

                                                                    // The ICG API object is shut down here and set up
                                                                    // again below with the phone from the new user info.
                                                                    if (null != icgUtil) {
                                                                        icgUtil.exit();
                                                                    }

                                                                    App app = (App) getApplication();

                                                                    // The old head bitmap is recycled and cleared before
                                                                    // the placeholder below replaces it.
                                                                    if (app.getMyHeadImage() != null) {
                                                                        app.getMyHeadImage().recycle();
                                                                        app.setMyHeadImage(null);
                                                                    }

                                                                    // Member data is fetched for the new guid; when
                                                                    // getUserInfo returns null, caching and the head
                                                                    // download are skipped and initICGApi gets a null
                                                                    // phone.
                                                                    String resultString = Common.getMemberString(newGuid, null);

                                                                    UserInfo userInfo = NearServiceActivity.getUserInfo(resultString);

                                                                    final String phone = userInfo != null ? userInfo.getPhone() : null;
                                                                    // the flow proxy's client makes its handler on the main thread
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            App.getInstance().initICGApi(phone);
                                                                        }
                                                                    });

                                                                    Logger.d(newGuid + "near user info = " + (userInfo != null ? userInfo.getUserName() : null) + "   " + resultString);

                                                                    if (userInfo != null) {
                                                                        cacheDir = Common.getCacheDir(getApplicationContext(), "cache");

                                                                        File file = new File(cacheDir, "user_cache");

                                                                        try {
                                                                            // The raw response text is cached as "user_cache"; a
                                                                            // write failure is only logged.
                                                                            Common.saveBuffer(file, resultString.getBytes());
                                                                        } catch (IOException e) {
                                                                            e.printStackTrace();
                                                                        }

                                                                        String headPath = userInfo.getHeadPath();
                                                                        app.setUserInfo(userInfo);

                                                                        // A placeholder head is set first so something shows
                                                                        // while the real image downloads.
                                                                        App.getInstance().setMyHeadImage(BitmapFactory.decodeResource(getResources(), R.drawable.temp_head_rect));

                                                                        if (headPath != null && headPath.length() != 0) {
                                                                            // The request size is capped, so a head_size of 300
                                                                            // px asks for 256 by 256.
                                                                            int size = app.getResources().getDimensionPixelSize(R.dimen.head_size);
                                                                            if (size > 256)
                                                                                size = 256;

                                                                            // A relative path gets the media host prepended; a
                                                                            // path already starting with "http" is used
                                                                            // unchanged.
                                                                            if (!headPath.startsWith("http"))
                                                                                headPath = "http://media.service.example" + headPath;
                                                                            // The error listener is null, so a failed download
                                                                            // leaves the placeholder in place; Volley delivers
                                                                            // onResponse on the main thread.
                                                                            ImageRequest imageRequest = new ImageRequest(headPath, new Response.Listener<Bitmap>() {
                                                                                @Override
                                                                                public void onResponse(Bitmap bitmap) {
                                                                                    if (bitmap != null) {
                                                                                        App.getInstance().setMyHeadImage(bitmap);
                                                                                        // The main activity's head is refreshed only when it
                                                                                        // exists.
                                                                                        if (App.getInstance().getMainActivity() != null)
                                                                                            App.getInstance().getMainActivity().updateHead();
                                                                                    }
                                                                                }
                                                                            }, size, size, Bitmap.Config.ARGB_8888, null);
                                                                            App.getInstance().addRequest(imageRequest);
                                                                        }
                                                                    }

                                                                    // Closes the screen on the main thread while this
                                                                    // worker goes on to the identity upload, which can
                                                                    // finish after the activity is gone.
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (progressDialog != null) {
                                                                                if (progressDialog.isShowing())
                                                                                    progressDialog.dismiss();
                                                                            }

                                                                            Toast.makeText(App.getInstance(), "手机号码绑定成功！ ", Toast.LENGTH_LONG).show();

                                                                            App.getInstance().getUserInfo().setPhone(phoneNumber);

                                                                            setResult(RESULT_OK);
                                                                            finish();
                                                                        }

                                                                    });

                                                                    // CPU info, MAC, device ID and the now-current guid
                                                                    // go in one updateidentity request; the response is
                                                                    // only logged.
                                                                    StartActivity.MacUtil macUtil = new StartActivity.MacUtil();

                                                                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                                                                    String macInfo = Common.getNetString(app, "http://api.service.example/member.aspx", new String[]
                                                                            {
                                                                                    "action", "updateidentity",
                                                                                    "cpuid", macUtil.getCpuInfo(),
                                                                                    "netid",
                                                                                    macUtil.getMac(),
                                                                                    "udid",
                                                                                    telephonyManager.getDeviceId(),
                                                                                    "guid", Common.getGuid(app)
                                                                            });

                                                                    Logger.d("upload mac info .." + macInfo);

                                                                }
                                                            }.start();
                                                        }
                                                    });
                                                }
                                            });
                                            // remember which account this phone number is bound to
                                            resultString = phoneNumber + "##" + Common.getGuid(app);
                                            // Written right after the dialog is posted and before
                                            // the user chooses, so it holds the guid stored at
                                            // that moment, the old one, as "13800000000##<old
                                            // guid>".
                                            File f = new File(Common.getCacheDir(app, "auth"), "auth_info");
                                            try {
                                                // Any exception from opening or writing the file is
                                                // only logged, and the account dialog still appears.
                                                OutputStream outputStream = new FileOutputStream(f);
                                                outputStream.write(resultString.getBytes());
                                                outputStream.flush();
                                                outputStream.close();
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Guid empty or unchanged: no switch is needed, so the
                                            // phone is recorded locally and the screen closes with
                                            // RESULT_OK on the main thread.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                    App.getInstance().getUserInfo().setPhone(phoneNumber);
                                                    Toast.makeText(App.getInstance(), "手机号码绑定成功！ ", Toast.LENGTH_LONG).show();
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                            });
                                        }
                                    } else {

                                        // A missing "msg" key throws here and ends in the generic
                                        // server error toast.
                                        final String msg = resultObject.getString("msg");
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The activity stays open after a failure so the
                                                // user can try again.
                                                if (progressDialog != null)
                                                    progressDialog.dismiss();
                                                Toast.makeText(App.getInstance(), msg, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Every parse failure, including a missing key in any branch
                                    // above, ends here with the generic server error toast.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            Toast.makeText(App.getInstance(), "服务器错误！", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        t.start();
                    } else
                        Toast.makeText(v.getContext(), "请输入正确的验证码！ ", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }


}
