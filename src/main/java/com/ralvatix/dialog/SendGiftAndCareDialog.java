/*
 * Sends a gift to another member and reports the outcome, routing every UI update through one
 * Handler. sendGiftAndShow records the gift's price, plays a sound and starts a worker thread that
 * calls the gift endpoint. On success the thread waits for the chat connection, may show a reward
 * dialog, and sends a chat message describing the gift. It may also follow the chat partner and
 * reload the follow list. It then posts a message that opens a success dialog, where the price is
 * deducted from the local score and the user can follow the recipient. The handler is shared by
 * both the worker threads and the follow thread, and costScore links the send to that deduction.
 */
package com.ralvatix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.PlaySound;
import com.ralvatix.custom.MyToast;
import com.ralvatix.data.CareJishi;
import com.ralvatix.data.Gift;
import com.ralvatix.data.UserInfo;
import com.ralvatix.hx.chat.MyChatCopy;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.receiver.BootReceiver;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.yixia.camera.demo.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGiftAndCareDialog {

    private AnimationSet animation;
    /**
     * The price of the most recent gift sent; message 1 deducts it from the cached score.
     */
    private int costScore;
    /**
     * Created lazily by initHandler and used by all worker threads to get back to its looper's
     * thread.
     */
    private Handler handler;

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, so the first call
     * must come from a thread with a Looper, normally the UI thread. Later calls do nothing.
     */
    private void initHandler(){
        if(handler == null){
            handler = new Handler(){

                @Override
                public void handleMessage(Message msg) {
                    // Message codes: 0 is the follow result, with arg1 0 for success and 1 for
                    // failure; 1 opens the success dialog from the bundle data; 2 is the
                    // send-failure toast; 3 is the send-success toast. In every case obj carries
                    // the context.
                    switch (msg.what) {
                        case 0:
                            String text = "成功关注！";
                            if(msg.arg1 == 1){
                                text = "关注失败！";
                            }
                            Toast.makeText((Context) msg.obj, text, Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            final Activity act = (Activity) msg.obj;
                            // Skips the dialog when the activity is closing, which also skips the
                            // score deduction and the follow option.
                            if(!act.isFinishing()){
                                final Bundle data = msg.getData();
                                final String toName = data.getString("to_name");
                                final int memberID = data.getInt("member_id");
                                final Dialog dialog = new Dialog(act, R.style.Dialog);
                                dialog.setContentView(R.layout.send_gift_care_dialog);
                                dialog.show();
                                String path = data.getString("gift_path");
                                // Only the part after the last '/' is used, so "a/b/rose.png"
                                // becomes "rose.png" under the "gift" cache directory. A path with
                                // no '/' gives lastIndexOf -1, so the whole string is used.
                                String fileName = path.substring(path
                                        .lastIndexOf('/') + 1);
                                File file = new File(Common.getCacheDir(act, "gift"), fileName);
                                InputStream in = null;
                                try {
                                    in = new FileInputStream(file);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                // A missing cached file leaves the image view with its layout
                                // default.
                                if (in != null) {
                                    ImageView imageView = (ImageView) dialog.findViewById(R.id.send_gift_success_gift);
                                    imageView.setImageBitmap(BitmapFactory.decodeStream(in));
                                }
                                TextView textView = (TextView) dialog.findViewById(R.id.send_gift_info);
                                textView.setText("你已成功赠送礼物给‘" + toName + "’");

                                App app = (App) act.getApplication();
                                UserInfo info = app.getUserInfo();
                                // Adjusts only the locally cached score; nothing happens when no
                                // user info is loaded.
                                if(info != null){
                                    info.setVScore(info.getVScore() - costScore);
                                }

                                dialog.findViewById(R.id.send_gift_care).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // The handler already exists here, so this call has no
                                        // effect.
                                        initHandler();
                                        new Thread(){
                                            @Override
                                            public void run() {
                                                App app = (App) act.getApplication();
                                                Logger.d("care id = " + memberID);

                                                // Follow request: memberid is the current user and
                                                // friendid is the gift recipient.
                                                String care = Common
                                                        .getNetString(
                                                                app,
                                                                "http://server.example/member.aspx",
                                                                new String[] {
                                                                        "action",
                                                                        "concern",
                                                                        "memberid",
                                                                        String.valueOf(app
                                                                                .getUserInfo()
                                                                                .getMemberID()),
                                                                        "friendid",
                                                                        String.valueOf(memberID) });
                                                Logger.d("care = " + care);
                                                JSONObject json;
                                                try {
                                                    json = new JSONObject(care);
                                                    if (json.getBoolean("success")) {
                                                        // arg1 0 selects the success toast in case 0; a
                                                        // failure or unparsable response posts arg1 1 below.
                                                        handler.obtainMessage(0, 0, 0, act).sendToTarget();
                                                        return;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                handler.obtainMessage(0, 1, 0, act).sendToTarget();
                                            }
                                        }.start();
                                    }
                                });
                            }
                            break;
                        case 2:
                            MyToast.showToast((Context)msg.obj, "赠送礼物失败！", Toast.LENGTH_SHORT);
                            break;
                        case 3:
                            MyToast.showToast((Context)msg.obj, "赠送礼物成功！", Toast.LENGTH_SHORT);
                            break;
                    }
                }
            };
        }
    }

    /**
     * chatTo addresses the chat message, memberID identifies the recipient to the server, and
     * toName is shown in the success dialog. A null gift does nothing.
     */
    public void sendGiftAndShow(final Activity activity, final Gift gift, final String chatTo, final int memberID, final String toName){
        Logger.d("care id = " + memberID);
        if(gift != null){
            costScore = gift.getMoney();
            final App app = (App) activity.getApplication();
            // This toast is shown before the server has answered; the real outcome arrives later
            // as message 2 or 3.
            Toast.makeText(app, "礼物已送出！", Toast.LENGTH_LONG).show();
            initHandler();
            new PlaySound().playReceiverGift(activity, gift.getId());

            new Thread(){
                @Override
                public void run() {
                    HashMap<String, String> map1 = new HashMap<String, String>();
                    map1.put("action", "sendv");
                    map1.put("to", String.valueOf(memberID));
                    map1.put("giftid", String.valueOf(gift.getId()));
                    map1.put("to", String.valueOf(memberID));
                    map1.put("memberdes", app.getDesString());
                    // Each request carries a fresh UUID and the current time in milliseconds.
                    map1.put("seqid", UUID.randomUUID().toString());
                    map1.put("you_never_know", String.valueOf(System.currentTimeMillis()));
                    String result = "";
                    // On an exception, result keeps its initial empty value and the check below
                    // reports failure.
                    try {
                        result = HttpAPIRequester
                                .httpGet("http://server.example/gift.aspx", map1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A null or empty result posts message 2. A body that does not parse ends in
                    // the JSONException handler, which posts the same message.
                    if (result == null | result == "") {
                        handler.obtainMessage(2, activity).sendToTarget();
                        return;
                    }
                    Logger.d(result);
                    JSONObject obj;
                    try {
                        obj = new JSONObject(result);
                        if (obj.getBoolean("success")) {
                            // wait for the chat connection, re-logging in once before giving up
                            int time = 0;
                            while (!EMChatManager.getInstance().isConnected()) {
                                // Each pass sleeps 100 ms. At pass 100 (about 10 s) the chat login
                                // is retried once, and at pass 200 (about 20 s) the thread returns
                                // without sending the chat message or posting any result.
                                time++;
                                if (time == 100) {
                                    BootReceiver.chatLogin();
                                } else if (time == 200) {
                                    return;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Both values stay 0 when the "result" object or its keys are absent,
                            // because that JSONException is ignored.
                            int num = 0;
                            int rate = 0;
                            try {
                                obj = obj.getJSONObject("result");
                                num = obj.getInt("v");
                                rate = obj.getInt("rate");
                            } catch (JSONException e) {
                            }
                            // The text places the rate on the first line and the number of points
                            // on the second; with rate 2 and v 50, "2" and "50" are inserted.
                            if (rate > 0 || num > 0){
                                final StringBuffer sb = new StringBuffer();
                                sb.append("恭喜你中得");
                                sb.append(rate);
                                sb.append("倍奖励\n");
                                sb.append(num);
                                sb.append("V分");
                                final String txt = sb.toString();
                                // Runs on the handler's thread, because the dialog cannot be
                                // created on this worker thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!activity.isFinishing()){
                                            new SendGiftRewardDialog().showRewardDialog(activity, txt);
                                        }
                                    }
                                });
                            }
                            // The "0001gift" attribute joins name, id and price with ';'; for
                            // example "Rose", 7 and 10 give "Rose;7;10".
                            EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
                            msg.setAttribute("0001gift", gift.getGiftName() + ";" + gift.getId() + ";"
                                    + gift.getMoney());
                            msg.setReceipt(chatTo);
                            msg.isAcked = false;
                            msg.isDelivered = true;
                            String chatName = app.getUserInfo()
                                    .getUserName();
                            msg.setAttribute("chat_name", chatName);
                            TextMessageBody body = new TextMessageBody(
                                    chatName + "  " + "送给你一 ‘" + gift.getGiftName() + "’");

                            msg.addBody(body);

                            // When a chat screen is registered, the message goes through it;
                            // otherwise it is sent directly with EMChatManager.
                            MyChatCopy chatActivity = (MyChatCopy) App.getInstance()
                                    .getChatActivity();
                            if(chatActivity != null){
                                chatActivity.sendMessage(msg);
                                // Auto-follow runs only when the partner is not yet followed and
                                // the current user's type is 2.
                                if(!chatActivity.isAlreadyCare() && app.getUserInfo().getUserType() == 2){
                                    String care = Common.getNetString(App.getInstance(), "http://server.example/member.aspx", new String[] {
                                            "action", "concern",
                                            "memberid", String.valueOf(App.getInstance().getUserInfo().getMemberID()),
                                            "friendid", String.valueOf(chatActivity.getMemberID())
                                    });
                                    Logger.d(String.valueOf(chatActivity.getMemberID()) +" care = " + care);
                                    try {
                                        JSONObject json = new JSONObject(care);
                                        if (json.getBoolean("success")) {
                                            chatActivity.setAlreadyCare(true);
                                            // After a successful follow, the full follow list is
                                            // fetched again.
                                            care = Common.getNetString(app, "http://server.example/member.aspx", new String[] {
                                                    "action", "concernlist"
                                            });
                                            Logger.d("care jishi" + care);
                                            JSONArray array = null;
                                            try {
                                                // A body that does not parse leaves array null, so
                                                // the app's stored list is left unchanged.
                                                array = JSONArray
                                                        .parseArray(care);
                                            } catch (Exception e) {
                                            }
                                            if (array != null) {
                                                com.alibaba.fastjson.JSONObject object;
                                                CareJishi j;
                                                List<CareJishi> info = new ArrayList<CareJishi>();
                                                for (int i = 0; i < array.size(); i++) {
                                                    object = array.getJSONObject(i);
                                                    j = null;
                                                    // Null entries are skipped, and the app's stored
                                                    // list is replaced only when the array parsed.
                                                    if (object != null)
                                                        j = new CareJishi(
                                                                object.getIntValue("concern_id"),
                                                                object.getIntValue("member_id"),
                                                                object.getIntValue("friend_id"),
                                                                object.getString("friend_name"),
                                                                object.getString("friend_guid"),
                                                                object.getString("friend_video"),
                                                                object.getString("friend_photo"),
                                                                object.getString("friend_shop"),
                                                                object.getString("work_id"),
                                                                object.getString("friend_signature"),
                                                                Common.getNetTime(object.getString("create_time")));
                                                    if (j != null)
                                                        info.add(j);
                                                }
                                                app.setCareJishis(info);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }else{
                                try {
                                    EMChatManager.getInstance().sendMessage(msg);
                                } catch (EaseMobException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The bundle keys set here are the ones read by case 1 of the handler.
                            Message done = handler.obtainMessage(1, activity);
                            Bundle data = new Bundle();
                            data.putString("to_name", toName);
                            data.putInt("member_id", memberID);
                            data.putString("gift_path", gift.getGiftPath());
                            done.setData(data);
                            done.sendToTarget();
                            // Both messages go to the same handler, so the success dialog is
                            // handled before the success toast.
                            handler.obtainMessage(3, activity).sendToTarget();

                        } else {
                            // success false from the server is reported the same way as a network
                            // failure.
                            handler.obtainMessage(2, activity).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.obtainMessage(2, activity).sendToTarget();
                    }
                }
            }.start();
        }
    }
}
