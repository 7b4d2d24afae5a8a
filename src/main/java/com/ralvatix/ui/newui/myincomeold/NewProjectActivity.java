/*
 * Collects a project's name, price, duration and commission from four input fields, checks them,
 * and sends them as a GET request to the addproject endpoint. onCreate binds the views in finView.
 * It then calls initData, which makes the activity the confirm button's click listener and sets
 * the top bar title. A click goes through onClick to doAddPro, which hands the request and
 * mhandler to HttpAPIRequester and shows a progress dialog. mhandler then handles a what-code 200
 * reply for that URL: it toasts success and closes the screen, or toasts failure, and in both
 * cases hides the dialog.
 */
package com.ralvatix.ui.newui.myincomeold;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.util.jsonutil.JsonHelper;

import java.util.HashMap;

public class NewProjectActivity extends BaseActivity {
    private static final String TAG = "NewProjectActivity";

    Button btn_sure;

    EditText et_pro_name;
    EditText et_pro_price;
    EditText et_pro_time;
    EditText et_pro_deduct;

    /**
     * Acts only on messages with what == 200 whose "url" data entry equals the addproject URL.
     * hideProgressDialog is called only inside that URL branch, so any other message leaves the
     * dialog as it is.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 200:
                    Log.i(TAG, msg.obj.toString());
                    String url = msg.getData().getString("url");
                    String json = msg.obj.toString();

                    if (url.equals("http://api.sample.example/income.aspx?action=addproject")) {

                        // The "success" field is compared as text, so only the exact string "true"
                        // counts as success. Any other value, such as "false" or "True", shows the
                        // failure toast and keeps the form open for another try.
                        String success = JsonHelper.getString(json, "success");
                        if(success.equals("true") || success == "true") {
                            Toast.makeText(NewProjectActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                            // Closing returns to the screen that opened this one.
                            // SelectProjectActivity reloads its list in onResume, so the new
                            // project shows up there.
                            finish();
                        }else {
                            Toast.makeText(NewProjectActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                        }
                        hideProgressDialog();
                    }


                    break;


                default:
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_project);
        finView();
        initData();
    }

    private void finView() {
        et_pro_name = (EditText) findViewById(R.id.et_pro_name);
        et_pro_price = (EditText) findViewById(R.id.et_pro_price);
        et_pro_time = (EditText) findViewById(R.id.et_pro_time);
        et_pro_deduct = (EditText) findViewById(R.id.et_pro_deduct);

        btn_sure = (Button) findViewById(R.id.btn_sure);

    }

    private void initData() {
        // The activity itself is the listener. Clicks reach the onClick override below, which
        // calls the BaseActivity version before dispatching on the view id.
        btn_sure.setOnClickListener(this);

        initTop("添加项目");
    }

    /**
     * Makes the shared top bar's back button close the activity and writes the given title into
     * the top_title view.
     */
    protected void initTop(String title) {
        findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.top_title);
        titleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Only the confirm button is handled here; every other id falls through to default and
        // does nothing more.
        switch (v.getId()) {
            case R.id.btn_sure:
                doAddPro();
                break;
            default:
                break;
        }
    }

    private void doAddPro() {
        // The checks run in order and stop at the first failure with its own toast, so the user
        // sees one message at a time, starting with the name.
        if(et_pro_name.getText().toString().isEmpty()) {
            Toast.makeText(this, "项目名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // matches needs the whole string to fit: an optional minus, one or more digits, at most
        // one dot, then any digits. For example "12.5", "-3" and "7." pass, while ".5", "1,5",
        // "12a" and an empty field fail.
        if(!et_pro_price.getText().toString().matches("-?[0-9]+\\.?[0-9]*")) {
            Toast.makeText(this, "请输入正确的价格", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!et_pro_time.getText().toString().matches("-?[0-9]+\\.?[0-9]*")) {
            Toast.makeText(this, "请输入正确的时长", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!et_pro_deduct.getText().toString().matches("-?[0-9]+\\.?[0-9]*")) {
            Toast.makeText(this, "请输入正确的提成", Toast.LENGTH_SHORT).show();
            return;
        }

        // The values are sent as the raw field text. The commission field goes to
        // project_commission, price to project_money and duration to project_length.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("memberdes", App.getInstance().getDesString());
        params.put("project_name", et_pro_name.getText().toString());
        params.put("project_commission", et_pro_deduct.getText().toString());
        params.put("project_money", et_pro_price.getText().toString());
        params.put("project_length", et_pro_time.getText().toString());

        HttpAPIRequester.executeGet(params, "http://api.sample.example/income.aspx?action=addproject", mhandler);
        // The dialog is shown only after the request is handed off. mhandler hides it when the
        // matching 200 reply arrives.
        showProgressDialog("添加中……", true);
    }

    /**
     * On focus gain it moves the hint into the view's tag and clears the hint; on focus loss it
     * puts the hint back from the tag. It casts to EditText, so it may only be attached to
     * EditText views. The tag must already have been set by an earlier focus gain through this
     * same listener.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener(){
        //hasFocus true 获取焦点；
        //hasFocus false 失去焦点；
        public void onFocusChange(View v, boolean hasFocus){
            EditText temp = (EditText)v;
            if (hasFocus){
                String hint = temp.getHint().toString();
                temp.setTag(hint);
                temp.setHint("");
            }else{
                String hint = temp.getTag().toString();
                temp.setHint(hint);
            }
        }
    };
}
