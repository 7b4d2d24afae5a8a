/*
 * Lets the user add a project by entering a name, price, duration and commission, then sends it to
 * the income service. Tapping the confirm button runs doAddPro, which checks the fields in turn
 * and either shows a toast for the first bad one or issues a GET with the member's credentials and
 * the field values. The reply comes back to mhandler on the main thread, which shows a success or
 * failure toast, closes the screen on success, and hides the progress dialog that was shown when
 * the request went out. The focus listeners swap field hints so the focused field shows no prompt.
 */
package com.ralvatix.ui.newui.myincome;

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

public class NewProjectActivity extends BaseActivity implements View.OnFocusChangeListener {
    /**
     * The four inputs are read as raw strings in doAddPro and sent unchanged; finView binds them
     * once, so any method that touches them needs onCreate to have run first.
     */
    EditText et_pro_name,et_pro_price,et_pro_time,et_pro_deduct;
    Button btn_sure;
    private static final String TAG ="NewProjectActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_project);
        // finView must run before initData, because initData attaches a listener to btn_sure and
        // would fail on a null field.
        finView();
        initData();
    }
    private void finView(){
        et_pro_name = (EditText) findViewById(R.id.et_pro_name);
        et_pro_price= (EditText) findViewById(R.id.et_pro_price);
        et_pro_time=(EditText) findViewById(R.id.et_pro_time);
        et_pro_deduct=(EditText) findViewById(R.id.et_pro_deduct);
        btn_sure=(Button) findViewById(R.id.btn_sure);
    }
    @Override
    public void onFocusChange(View view, boolean b) {
        // Only gaining focus does anything; the view is cast to EditText, so this listener suits
        // the four text fields only.
        if(b){
            hintText((EditText) view);
        }
    }

    private void initData(){
        // Passing this works because the activity is a click listener through BaseActivity; taps
        // reach the onClick override below.
        btn_sure.setOnClickListener(this);
        initTop("添加项目");
    }

    protected void initTop(String title) {
        findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView)findViewById(R.id.top_title);
        titleView.setText(title);
    }
    @Override
    public void onClick(View v) {
        // BaseActivity's own click handling runs first, then the confirm button is routed to
        // doAddPro; other ids are ignored here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_sure:
                doAddPro();
                break;
            default:
                break;
        }
    }
    /**
     * Clears the hint of the focused field and puts the fixed prompt back on the other three, so
     * only the field being edited loses its prompt; an unknown id changes nothing.
     */
    private void hintText(EditText view){
        switch (view.getId()) {
            case R.id.et_pro_name:
                et_pro_name.setHint("");
                et_pro_price.setHint("点击输入您的项目价格");
                et_pro_time.setHint("点击输入您的项目时长");
                et_pro_deduct.setHint("点击输入您的项目提成");
                break;
            case R.id.et_pro_price:
                et_pro_name.setHint("点击输入您的项目");
                et_pro_price.setHint("");
                et_pro_time.setHint("点击输入您的项目时长");
                et_pro_deduct.setHint("点击输入您的项目提成");
                break;
            case R.id.et_pro_time:
                et_pro_name.setHint("点击输入您的项目");
                et_pro_price.setHint("点击输入您的项目价格");
                et_pro_time.setHint("");
                et_pro_deduct.setHint("点击输入您的项目提成");
                break;
            case R.id.et_pro_deduct:
                et_pro_name.setHint("点击输入您的项目");
                et_pro_price.setHint("点击输入您的项目价格");
                et_pro_time.setHint("点击输入您的项目时长");
                et_pro_deduct.setHint("");
                break;

            default:

                break;
        }

    }
    private void doAddPro(){

        // The checks run in order and stop at the first failure, so each tap shows at most one
        // toast and nothing is sent until all four pass.
        if(et_pro_name.getText().toString().isEmpty()){
            Toast.makeText(NewProjectActivity.this,"项目名称不能为空",Toast.LENGTH_SHORT).show();
        }else if(!et_pro_price.getText().toString().matches("-?[0-9]+\\.?[0-9]*")){
            Toast.makeText(NewProjectActivity.this,"请输入正确的价格",Toast.LENGTH_SHORT).show();
        }else if(!et_pro_time.getText().toString().matches("-?[0-9]+\\.?[0-9]*")){
            Toast.makeText(NewProjectActivity.this,"请输入正确的时长",Toast.LENGTH_SHORT).show();
        }else if(!et_pro_deduct.getText().toString().matches("-?[0-9]+\\.?[0-9]*")){
            Toast.makeText(NewProjectActivity.this,"请输入正确的提成",Toast.LENGTH_SHORT).show();
        }else {
            // The request carries the member's credential string and install flag from App, plus
            // the four field values as typed; the URL below is also the key the handler matches
            // on.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("memberdes", App.getInstance().getDesString());
            map.put("installms", App.getInstance().getUserInfo().isInstallms() + "");
            map.put("project_name", et_pro_name.getText().toString());
            map.put("project_commission", et_pro_deduct.getText().toString());
            map.put("project_money", et_pro_price.getText().toString());
            map.put("project_length", et_pro_time.getText().toString());
            HttpAPIRequester.executeGet(map, "http://api.example/income.aspx?action=addproject", mhandler);
            // The dialog opens after the request is queued; the handler hides it when the add
            // response comes back.
            showProgressDialog("添加中……",true);
        }

    }
    /**
     * Created on the main thread, so replies from the requester are handled there; status 200
     * means a body arrived, with the body in obj and the request URL under "url" in the data
     * bundle.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200:
                    Log.i(TAG,msg.obj.toString());
                    String url = msg.getData().getString("url");
                    String data = msg.obj.toString();
                    if (url.equals("http://api.example/income.aspx?action=addproject")) {
                        String success = JsonHelper.getString(data,"success");
                        // success is the string value of the response's "success" field; on "true"
                        // the screen closes, otherwise it stays open so the user can try again.
                        if(success.equals("true")||success=="true"){
                            Toast.makeText(NewProjectActivity.this,"添加成功",Toast.LENGTH_SHORT).show();
                            finish();
                        }else{
                            Toast.makeText(NewProjectActivity.this,"添加失败",Toast.LENGTH_SHORT).show();
                        }
                        hideProgressDialog();
                    }
                default:
                    break;
            }
        }
    };
    /**
     * Keeps a field's hint in its tag while it has focus and puts it back on blur; the blur branch
     * relies on an earlier focus gain having set the tag, since getTag() is read without a check.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        //获得焦点时隐藏提示文字，失去焦点时恢复
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText textView = (EditText) v;
            String hint;
            if (hasFocus) {
                hint = textView.getHint().toString();
                textView.setTag(hint);
                textView.setHint("");
            } else {
                hint = textView.getTag().toString();
                textView.setHint(hint);
            }
        }
    };
}
