/*
 * Shows a bottom-anchored, full-width list of business categories for the user to pick from. When
 * the list passed in is empty, it loads the categories on a worker thread and refreshes the
 * adapter on the UI thread if the dialog is still open. Selecting an item, pressing cancel and
 * dismissing the dialog each route through endDialog. endDialog hands the result to a registered
 * callback or, when none is set, to the hosting activity. Because a dismissal also reports null,
 * the receiver can get a null call as well as the chosen item.
 */
package com.ralvatix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvatix.adapter.HangYeAdapter;
import com.ralvatix.chat.App;
import com.ralvatix.chat.StartActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.custom.NearShopActivity;
import com.ralvatix.data.HangYe;

import java.util.List;

public class AllBusinessDialog {

    /**
     * When null, results go to the hosting activity instead.
     */
    private EndCallback mCallback;

    /**
     * Without a callback, the activity must be a NearServiceActivity or a NearShopActivity, or the
     * cast in endDialog throws ClassCastException.
     */
    public void show(final Activity context, List<HangYe> data) {
        final Dialog dialog = new Dialog(context, R.style.animation_dialog);
        dialog.setContentView(R.layout.dialog_all_business);

        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_business_list);
        final HangYeAdapter adapter = new HangYeAdapter(data);
        // Null and empty input both trigger a load, and the adapter starts from the given data
        // until refresh replaces it.
        if(data == null || data.size() == 0){
            new Thread(){
                @Override
                public void run() {
                    StartActivity.initAllBusiness();
                    // Posts to the UI thread only when loading produced a non-empty list.
                    // isShowing is checked again on the UI thread because the user may close the
                    // dialog in between.
                    if (App.getInstance().getHangyes() != null &&
                            App.getInstance().getHangyes().size() > 0 &&
                            dialog.isShowing()) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(dialog.isShowing()){
                                    adapter.refresh(App.getInstance().getHangyes());
                                }
                            }
                        });
                    }
                }
            }.start();
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();
                endDialog(context, adapter.getItem(position));
            }
        });

        dialog.findViewById(R.id.dialog_business_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                endDialog(context, null);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                endDialog(context, null);
            }
        });
        // Stretches the window to the screen width and anchors it to the bottom edge.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        lp.gravity = Gravity.BOTTOM;
        dialog.onWindowAttributesChanged(lp);
    }

    /**
     * A null hangYe means no choice was made, from cancel or dismissal.
     */
    private void endDialog(Activity context, HangYe hangYe) {
        if(mCallback == null){
            if(context instanceof NearServiceActivity){
                ((NearServiceActivity) context).chooseBusiness(hangYe);
            }else {
                ((NearShopActivity) context).chooseBusiness(hangYe);
            }
        }else {
            mCallback.endDialog(hangYe);
        }
    }

    /**
     * Read when endDialog runs, so it only needs to be set before the user finishes with the
     * dialog.
     */
    public void setmCallback(EndCallback callback){
        mCallback = callback;
    }

    public interface EndCallback{
        void endDialog(HangYe business);
    }
}
