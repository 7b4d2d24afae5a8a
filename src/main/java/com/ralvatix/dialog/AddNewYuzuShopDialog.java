/*
 * Collects a new shop's name, address and phone in a dialog and uploads them together with the
 * device's location. A location request starts as soon as the dialog is shown. Its listener fills
 * the shared longitude, latitude, position and detailaddr fields and prefills the address box.
 * When the user confirms, the dialog and the hosting activity close, and a background task polls
 * longitude until the listener has stored a fix or the give-up marker. It then posts the shop and
 * shows a success or failure toast. The context must be an Activity, because it is cast for finish
 * and runOnUiThread.
 */
package com.ralvatix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.LocationUtil;
import com.ralvatix.custom.MyToast;
import com.yixia.camera.demo.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewYuzuShopDialog {

    /**
     * Written by the location listener and read by the upload task: 0 means no fix yet,
     * Double.MIN_VALUE means the listener gave up, and any other value is a real fix.
     */
    private double longitude;
    private double latitude;
    /**
     * Province, city and district joined with commas, for example "P,C,D".
     */
    private String position;
    private String detailaddr;

    /**
     * The dialog is shown right away and the location request starts at the end of this
     * constructor, so a fix may arrive before or after the user presses confirm.
     */
    public AddNewYuzuShopDialog(final Context context) {
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.input_in_shop_info);
        dialog.show();
        final TextView addressView = (TextView) dialog.findViewById(R.id.input_shop_address);
        dialog.findViewById(R.id.input_shop_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String shopName = ((TextView) dialog.findViewById(R.id.input_shop_name)).getText().toString().trim();
                // An empty name does nothing: no message is shown and the dialog stays open.
                if(shopName.length() > 0){
                    final String address = addressView.getText().toString().trim();
                    // After trimming, the address needs at least three characters, so "AB" is
                    // silently ignored. The box is usually filled by the listener once a fix
                    // arrives.
                    if(address.length() > 2){
                        final String phone = ((TextView) dialog.findViewById(R.id.input_shop_phone)).getText().toString().trim();
                        // The inputs are read before dismissing the dialog. The activity is
                        // finished before the upload, and the toasts in onPostExecute still use
                        // this context.
                        dialog.dismiss();
                        ((Activity)context).finish();
                        // doInBackground runs off the UI thread, so the 100 ms polling sleeps do
                        // not block the screen.
                        new AsyncTask<Void, Void, Boolean>(){

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // wait until the location listener has delivered a result or given up
                                while(longitude == 0){
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The give-up marker skips the request and returns false, which
                                // produces the failure toast.
                                if(longitude != Double.MIN_VALUE){
                                    // Parameters are passed as alternating name/value pairs;
                                    // position and detailaddr are whatever the listener stored.
                                    String addShopString = Common.getNetString(App.getInstance(), "http://server.example/shop.aspx", new String[] {
                                            "action", "addshop",
                                            "name", shopName,
                                            "tel", phone,
                                            "addr", address,
                                            "longitude", String.valueOf(longitude),
                                            "latitude", String.valueOf(latitude),
                                            "position", position,
                                            "detailaddr", detailaddr
                                    });
                                    Logger.d(position + "addShopString = " + addShopString);
                                    try {
                                        JSONObject json = new JSONObject(addShopString);
                                        // Only a "success" value of true counts. A body that does
                                        // not parse, or that lacks the key, throws JSONException
                                        // and falls through to false.
                                        if (json.getBoolean("success")) {
                                            return true;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean o) {
                                if(o){
                                    MyToast.showToast(context, "店铺添加成功!", Toast.LENGTH_LONG);
                                }else{
                                    MyToast.showToast(context, "添加失败！",Toast.LENGTH_LONG);
                                }
                            }
                        }.execute();
                    }

                }

            }
        });

        final LocationUtil locUtil = new LocationUtil();
        locUtil.doLocation(context, new BDLocationListener() {

            // Counts every callback, with or without a fix, for the give-up rule below.
            int count = 0;
            @Override
            public void onReceiveLocation(BDLocation bdLoc) {
                Logger.d("add shop location " + bdLoc.getLongitude());
                // This local shadows the field, which is why the field is written through
                // AddNewYuzuShopDialog.this.
                double longitude = bdLoc.getLongitude();
                // The location library reports Double.MIN_VALUE when it has no fix; such callbacks
                // only add to the count.
                if(longitude != Double.MIN_VALUE){
                    AddNewYuzuShopDialog.this.longitude = longitude;
                    latitude = bdLoc.getLatitude();
                    position = bdLoc.getProvince() + "," + bdLoc.getCity() + "," + bdLoc.getDistrict();
                    detailaddr = bdLoc.getAddrStr();
                    // Also pushes the coordinates to the main activity when one is registered.
                    if(App.getInstance().getMainActivity() != null){
                        App.getInstance().getMainActivity().setLocation(AddNewYuzuShopDialog.this.longitude,AddNewYuzuShopDialog.this.latitude);
                    }
                    // A good fix stops further updates; the address text is then set on the UI
                    // thread.
                    locUtil.stopLocation(this);
                    final String addrStr = bdLoc.getAddrStr();
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addressView.setText(addrStr);
                        }
                    });
                }
                // Incremented after a good fix as well, so the limit counts all callbacks
                // received.
                count ++;
                // give up after too many attempts; MIN_VALUE marks the failure for the waiting task
                if(count > 10){
                    locUtil.stopLocation(this);
                    AddNewYuzuShopDialog.this.longitude = Double.MIN_VALUE;
                }
            }
        });
    }
}
