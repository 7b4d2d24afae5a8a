/*
 * Shows the craft-certification screen for the current user: a header scaled to the screen width,
 * a star rating taken from the user's level, and four status rows for the phone, shop, photo and
 * video checks. onCreate builds the views once, and initState repaints the four status labels from
 * App's user info on every onResume and whenever a launched screen returns RESULT_OK. A single
 * ClickListener routes all taps to the help page, the registration flow, phone verification or
 * personal settings. doCustomerRef sends a customer-registration request on a background thread,
 * stores the returned member ID in shared preferences and then moves on to NearServiceActivity.
 */
package com.ralvatix.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.UserInfo;
import com.ralvatix.score.zone.AuthPhoneActivity;
import com.ralvatix.score.zone.PersonSettingActivity;
import com.ralvatix.view.StarView;
import com.ralvatix.web.WebHelpActivity;
import com.yixia.camera.demo.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends TopBackActivity{

    /**
     * Status labels bound in onCreate and repainted by initState; Android calls onCreate before
     * onResume, so they are set before initState first reads them.
     */
    private TextView authPhoneState;
    private TextView authPhotoState;
    private TextView authShopState;
    private TextView authVideoState;
    private StarView starView;
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register);
        initTop("手艺认证");
        
        // One listener instance serves every clickable view on this screen and tells them apart by
        // view ID in onClick.
        View.OnClickListener l = new ClickListener();
        
        View authTopParent = findViewById(R.id.auth_top_parent);
        Resources resources = getResources();
        Drawable d = resources.getDrawable(R.drawable.auth_bg);
        int width = resources.getDisplayMetrics().widthPixels;
        // scale the header to the screen width, keeping the background's aspect ratio
        int height = width*d.getIntrinsicHeight()/d.getIntrinsicWidth();

        // Multiplying before dividing keeps precision: a 1080-pixel-wide screen and a 720x360
        // drawable give 1080*360/720 = 540, whereas dividing first would give 360/720 = 0 and a
        // zero-height header.
        ViewGroup.LayoutParams params = authTopParent.getLayoutParams();
        params.height = height;
        authTopParent.setLayoutParams(params);
        authTopParent.setOnClickListener(l);
        // setBackground exists only from API 16; older devices need the deprecated
        // setBackgroundDrawable, which is why onCreate carries the NewApi suppression.
        if (Build.VERSION.SDK_INT>=16)
            authTopParent.setBackground(d);
        else
            authTopParent.setBackgroundDrawable(d);
        
        View startAuth = findViewById(R.id.auth_start);
        startAuth.setOnClickListener(l);
        
        starView = (StarView)findViewById(R.id.auth_star);
        starView.setStarStateImageResource(R.drawable.star_level_full2, 0, R.drawable.star_level);
        starView.setHaveHalf(false);
        starView.setOnClickListener(l);
        // The level is read once here, so the star score and the button label do not change on
        // resume; only the status rows are refreshed. A level above 0 relabels the start button to
        // raising the star level instead of starting certification.
        int level = App.getInstance().getUserInfo().getLevelID();
        starView.setStarScore(level);
        if(level>0){
            ((TextView)startAuth).setText("提升星级");
        }else{
            ((TextView)startAuth).setText("开始认证");
        }
        findViewById(R.id.auth_phone).setOnClickListener(l);
        findViewById(R.id.auth_photo).setOnClickListener(l);
        findViewById(R.id.auth_shop).setOnClickListener(l);
        findViewById(R.id.auth_video).setOnClickListener(l);
        authPhoneState = (TextView)findViewById(R.id.auth_phone_state);
        authShopState = (TextView)findViewById(R.id.auth_shop_state);
        authPhotoState = (TextView)findViewById(R.id.auth_photo_state);
        authVideoState = (TextView)findViewById(R.id.auth_video_state);
    }

    private void initState(){
        // Three colours encode each row's state: top_color for verified, red for not verified,
        // black66 for pending.
        int colorAuthed = getResources().getColor(R.color.top_color);
        int colorNotAuth = getResources().getColor(R.color.red);
        int colorAuthing = getResources().getColor(R.color.black66);
        
        UserInfo info = App.getInstance().getUserInfo();
        // A phone counts as verified only when it is non-null and longer than six characters:
        // "123456" is shown in red as not verified, while an 11-digit number is shown itself in
        // the verified colour.
        if(info.getPhone()!=null&&info.getPhone().length()>6){
            authPhoneState.setTextColor(colorAuthed);
            authPhoneState.setText(info.getPhone());
        }else{
            authPhoneState.setTextColor(colorNotAuth);
            authPhoneState.setText(R.string.not_auth);
        }
        
        Logger.d("init register state = "+info.getShopVerify()
                +"  "+info.getImageVerify()+"  "+info.getVideoVerify());
        
        // verify states: 2 = verified, 1 = pending, otherwise not verified
        if(info.getShopVerify()==2){
            authShopState.setTextColor(colorAuthed);
            // A verified shop shows its name, three spaces and its work ID followed by 号, e.g.
            // "Lotus   12号".
            authShopState.setText(info.getShopName()+"   "+info.getWorkID()+"号");
        }else if(info.getShopVerify()==1){
            authShopState.setTextColor(colorAuthing);
            authShopState.setText(R.string.authing);
        }else{
            authShopState.setTextColor(colorNotAuth);
            authShopState.setText(R.string.not_auth);
        }
       
        // The photo and video rows follow the same 2/1/other mapping as the shop row but show
        // fixed strings instead of user data.
        if(info.getImageVerify()==2){
            authPhotoState.setTextColor(colorAuthed);
            authPhotoState.setText(R.string.authed);
        }else if(info.getImageVerify()==1){
            authPhotoState.setTextColor(colorAuthing);
            authPhotoState.setText(R.string.authing);
        }else{
            authPhotoState.setTextColor(colorNotAuth);
            authPhotoState.setText(R.string.not_auth);
        }
        
        if(info.getVideoVerify()==2){
            authVideoState.setTextColor(colorAuthed);
            authVideoState.setText(R.string.authed);
        }else if(info.getVideoVerify()==1){
            authVideoState.setTextColor(colorAuthing);
            authVideoState.setText(R.string.authing);
        }else{
            authVideoState.setTextColor(colorNotAuth);
            authVideoState.setText(R.string.not_auth);
        }

    }
    
    @Override
    public void onResume(){
        super.onResume();
        // Refreshing here picks up changes made in screens started without a result, such as
        // PersonSettingActivity for the photo and video rows, because this activity resumes when
        // they close.
        initState();
    }
    
    class ClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            Intent intent;
            int id = view.getId();
            switch(id){
                // The header and the star row share one branch: both open WebHelpActivity, passing
                // the page address in the "url" extra.
                case R.id.auth_top_parent:
                case R.id.auth_star:
                    intent = new Intent(view.getContext(), WebHelpActivity.class);
                    intent.putExtra("url", "http://mobile.service.example/techLevel.html");
                    view.getContext().startActivity(intent);
                    break;
                // The start button launches JiShiRegActivity without extras and without waiting
                // for a result, unlike the shop row below, which sets "end" to true and waits.
                case R.id.auth_start:
                    intent = new Intent();
                    intent.setClass(RegisterActivity.this, JiShiRegActivity.class);
                    startActivity(intent);
                    break;
                case R.id.auth_phone:
                    Intent phoneIntent = new Intent(view.getContext(),AuthPhoneActivity.class);
                    // Request codes 2 here and 1 for the shop row are not checked in
                    // onActivityResult; any RESULT_OK triggers a full refresh.
                    startActivityForResult(phoneIntent, 2);
                    break;
                // Photo and video both open PersonSettingActivity without a result; their new
                // states are shown by onResume instead.
                case R.id.auth_photo:
                    Intent personIntent = new Intent(view.getContext(),PersonSettingActivity.class);
                    view.getContext().startActivity(personIntent);
                    break;
                case R.id.auth_shop:
                    Intent shopIntent = new Intent(view.getContext(),JiShiRegActivity.class);
                    shopIntent.putExtra("end", true);
                    startActivityForResult(shopIntent,1);
                    break;
                case R.id.auth_video:
                    Intent personIntent2= new Intent(view.getContext(),PersonSettingActivity.class);
                    view.getContext().startActivity(personIntent2);
                    break;
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the labels are repainted here and again in the onResume that follows, both
        // from the same user info; other result codes leave the repaint to onResume alone.
        if(resultCode==RESULT_OK){
            initState();
        }
    }

    /**
     * Runs the network call off the UI thread and navigates only after it ends, whether or not it
     * succeeded.
     */
    private void doCustomerRef(){
        new AsyncTask<Void, Void, Void>(){
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            protected Void doInBackground(Void... params) {
                String linkman = Common.getLinePersonName(getBaseContext());
                Logger.d("link man = "+linkman);
                // Parameters go to Common.getNetString as alternating name/value pairs; the user
                // GUID comes from the "guid" extra of the intent that launched this activity, and
                // the link person comes from Common.getLinePersonName.
                String result = Common.getNetString(getApplication(), 
                        "http://api.service.example/member.aspx",
                        new String[]{
                            "action","addcustomer",
                            "userguid", getIntent().getStringExtra("guid"),
                            "linkguid",linkman,
                            "osname","android",
                            "osversion",String.valueOf(Build.VERSION.SDK_INT),
                            "modelnumber",Build.MODEL});
                Logger.d("reg customer = "+result);
                try {
                    // A response that is not JSON, or that lacks "success" or "memberid", throws
                    // JSONException, which is only logged, so the preferences stay unchanged.
                    JSONObject json = new JSONObject(result);
                    boolean success = json.getBoolean("success");
                    if(success){
                        int regId = json.getInt("memberid");
                        // Mode 0 is MODE_PRIVATE; commit writes synchronously, which is acceptable
                        // here because this runs on the background thread.
                        SharedPreferences.Editor editor = getSharedPreferences(
                                "shared_cache", 0).edit();
                        editor.putInt("is_customer", 1);
                        editor.putInt("reg_id", regId);
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void v){
                // onPostExecute runs on the UI thread; finishing after starting
                // NearServiceActivity takes this screen off the back stack.
                Intent intent = new Intent();
                intent.setClass(RegisterActivity.this, NearServiceActivity.class);
                startActivity(intent);
                finish();
            }
        }.execute();
    }
}
