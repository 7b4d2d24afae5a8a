/*
 * Shows a reward message in a square dialog that plays an entry animation and closes itself after
 * 10 seconds. The content view stays invisible while the animation runs and is made visible when
 * it ends.
 */
package com.ralvatix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;

public class SendGiftRewardDialog {

    public void showRewardDialog(Context context, String txt) {
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        final View mainView = LayoutInflater.from(context).inflate(R.layout.dialog_send_gift_reward, null);
        dialog.setContentView(mainView);
        dialog.show();
        // Hidden right after show; onAnimationEnd makes it visible again.
        mainView.setVisibility(View.INVISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.dialog_enter_anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mainView.startAnimation(animation);
        TextView textView = (TextView) dialog.findViewById(R.id.send_gift_reward_text);
        textView.setText(txt);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Width and height both use dialog_width, so the window is square.
        layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        dialog.onWindowAttributesChanged(layoutParams);
        // new Handler() binds to the calling thread's looper, so this method must run on a thread
        // with a Looper. The delay is 10000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismisses only while the dialog is still showing and its view still has a
                // window, for example when the user has not closed it and its window has not been
                // removed.
                if(dialog.isShowing() && mainView.getWindowToken() != null){
                    dialog.dismiss();
                }
            }
        }, 10000);
    }

}
