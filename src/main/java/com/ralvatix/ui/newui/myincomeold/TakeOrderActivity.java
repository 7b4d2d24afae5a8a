/*
 * Records one work entry for a technician: on every resume it fetches the list of note types, and
 * the user then picks a project (through SelectProjectActivity), a date, a time, a type and a
 * commission. btn_sure sends the entry as a GET request to the addnote endpoint. Replies from both
 * requests arrive in mhandler, which tells them apart by the url stored in the message data. The
 * type list, the chosen index and the chosen project are shared between the UI callbacks and the
 * handler. A type list must have loaded before a submit is accepted.
 */
package com.ralvatix.ui.newui.myincomeold;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.data.bean.JiShiProjectBean;
import com.ralvatix.data.bean.ShangZhongTypeBean;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 *  记一笔
 */
public class TakeOrderActivity extends BaseActivity{
	private static final String TAG = "TakeOrderActivity"; // log的标示
	
	TextView tv_you_project , tv_pro_time ,tv_pro_time2,tv_work_class ,tv_deduct ;
	Button btn_sure ;
	AlertDialog.Builder ab;
	
	/**
	 * Replaced whole by each successful type reply; its order matches the dialog items, so
	 * shangZhongIndex indexes both.
	 */
	List<ShangZhongTypeBean> shangZhongTypeBeanList = new ArrayList<ShangZhongTypeBean>() ;
	/**
	 * -1 means no type is chosen; doTakeOrder refuses to submit until updateNoteUI or the type
	 * dialog sets it inside the list's range.
	 */
	int shangZhongIndex = -1 ;//上钟index
	/**
	 * Starts empty and is replaced by whatever SelectProjectActivity returns; its commission
	 * fields feed tv_deduct and its id is sent on submit.
	 */
	JiShiProjectBean jiShiProjectBean = new JiShiProjectBean(); //技师当天选定项目;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_order_old);
		findView();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, including the return from SelectProjectActivity, so each
		// successful reply resets the selection to the first type through updateNoteUI.
		excuteType();//获取上钟类型;
	}
	
	private void excuteType(){
		//发起网络请求;
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("memberdes", App.getInstance().getDesString());

		// The reply comes back asynchronously to mhandler, keyed by this url.
		HttpAPIRequester.executeGet(map, "http://api.example/income.aspx?action=getnotetype", mhandler);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only resultCode is checked; requestCode is ignored because only request code 0 is ever
		// started.
		switch (resultCode) {
		case RESULT_OK:
			jiShiProjectBean = (JiShiProjectBean) intent.getSerializableExtra("jiShiProjectBean");
			// The returned bean is stored even when its name is empty, but in that case the labels
			// are left unchanged.
			if(jiShiProjectBean != null && jiShiProjectBean.getProject_name() != null && !jiShiProjectBean.getProject_name().equals("")){
				tv_you_project.setText(jiShiProjectBean.getProject_name());
				// Shows the base project_commission, the same value the type dialog shows for 轮钟;
				// picking 点钟 or 加钟 later swaps in the call or add commission.
				tv_deduct.setText(jiShiProjectBean.getProject_commission()); //默认是点钟;
			}
			break;

		case RESULT_CANCELED:
			Toast.makeText(this, "未正确返回结果.", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 获取系统时间:日期
	 * */
	public static String getSystemDataATime(){
		SimpleDateFormat dateFormat24 = null;
		 // Zero-padded year-month-day pattern, used as the initial note_date.
		 dateFormat24 = new SimpleDateFormat("yyyy-MM-dd");
		 return (dateFormat24.format(Calendar.getInstance().getTime())) ;
		 
	};
	
	/**
	 * 获取系统时间:时间
	 * */
	public static String getSystemATime(){
		SimpleDateFormat dateFormat24 = null;
		// 24-hour, zero-padded hour and minute, used as the initial note_time.
		dateFormat24 = new SimpleDateFormat("HH:mm");
		return (dateFormat24.format(Calendar.getInstance().getTime()));
		 
	};
	
	private void findView(){
		// All of these rows and btn_sure share this activity's onClick(View), which dispatches on
		// the view id.
		findViewById(R.id.rl_select_project_class).setOnClickListener(this);
		findViewById(R.id.rl_select_time2).setOnClickListener(this);
		findViewById(R.id.rl_select_time).setOnClickListener(this);
		findViewById(R.id.rl_select_work_class).setOnClickListener(this);
		findViewById(R.id.rl_ticheng).setOnClickListener(this);
		
		
		
		
		tv_you_project = (TextView) findViewById(R.id.tv_you_project);
        tv_pro_time = (TextView)findViewById(R.id.tv_pro_time);
        tv_pro_time2 = (TextView)findViewById(R.id.tv_pro_time2);
        btn_sure = (Button)findViewById(R.id.btn_sure);
        btn_sure.setOnClickListener(this);
        tv_deduct =(TextView)findViewById(R.id.tv_deduct);
        tv_work_class = (TextView)findViewById(R.id.tv_work_class);
        
        
	}
	
	
	private void initData(){
		// Both labels start at the current moment, so a submit without opening the pickers sends
		// the current date and time.
		tv_pro_time.setText(getSystemDataATime());
		tv_pro_time2.setText(getSystemATime());
		timeInit();
		dateInit();
        initTop("记一笔");
		
	}
	//初始化头部返回
    protected void initTop(String title) {
    	// 返回按钮的响应
		findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleView = (TextView) findViewById(R.id.top_title); // 标题
		titleView.setText(title);
	}
	
	
	
	/**
	 * timeInit and dateInit rebuild these on every picker click, so each dialog opens preset to
	 * the current moment, not to the last value chosen.
	 */
	AlertDialog.Builder builderTime ;
	AlertDialog.Builder builderDate  ;
	TimePicker timePicker ;
	DatePicker datePicker ;
	
	private void timeInit(){
		 //时间初始化
		 builderTime = new AlertDialog.Builder(this); 
         View view = View.inflate(this, R.layout.date_time_dialog, null); 
         timePicker = (TimePicker) view.findViewById(R.id.time_picker); 
         builderTime.setView(view); 
 
         Calendar cal = Calendar.getInstance(); 
         cal.setTimeInMillis(System.currentTimeMillis()); 
         timePicker.setIs24HourView(true); 
         timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY)); 
         timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
	}
	
	/**
	 * Called only when a non-empty type list arrives. It preselects the first type so a submit
	 * without opening the dialog still has a valid index, and builds the dialog shown by the
	 * rl_select_work_class row.
	 */
	private void updateNoteUI(){
		shangZhongIndex = 0 ;
		tv_work_class.setText(shangZhongTypeBeanList.get(0).getTypename()); //初始化defaut选中的选项 , 防止不动被选中的数据;
		// Item positions mirror the list order, so the clicked position i maps straight back to
		// shangZhongTypeBeanList.get(i).
		final String[] szList = new String[ shangZhongTypeBeanList.size() ];
		for(int i = 0 ; i < shangZhongTypeBeanList.size() ; i ++){
	        	szList[i] = shangZhongTypeBeanList.get(i).getTypename();
	     }
		//上钟类型：
        ab = new AlertDialog.Builder(this).setTitle("列表框").setItems(szList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				shangZhongIndex = i ;
				tv_work_class.setText(shangZhongTypeBeanList.get(i).getTypename());
				// Commission depends on the type: 点钟 gives the call commission, 加钟 the add
				// commission, 轮钟 the base commission; any other name leaves tv_deduct unchanged.
				if(shangZhongTypeBeanList.get(i).getTypename() == "点钟" || shangZhongTypeBeanList.get(i).getTypename().equals("点钟")){
					tv_deduct.setText(jiShiProjectBean.getProject_callcommission());
				}
				
				if(shangZhongTypeBeanList.get(i).getTypename() == "加钟" || shangZhongTypeBeanList.get(i).getTypename().equals("加钟")){
					tv_deduct.setText(jiShiProjectBean.getProject_addcommission());
				}
				
				if(shangZhongTypeBeanList.get(i).getTypename() == "轮钟" || shangZhongTypeBeanList.get(i).getTypename().equals("轮钟")){
					tv_deduct.setText(jiShiProjectBean.getProject_commission());
				}
				
				
			}
		}).setPositiveButton("取消",null);
		
	}
	
	private void dateInit(){
		//日期初始化
         builderDate = new AlertDialog.Builder(this); 
         View view = View.inflate(this, R.layout.date_date_dialog, null); 
         datePicker = (DatePicker) view.findViewById(R.id.date_picker); 
         builderDate.setView(view); 
 
         Calendar cal = Calendar.getInstance(); 
         cal.setTimeInMillis(System.currentTimeMillis()); 
         // Calendar.MONTH is zero-based, as DatePicker expects; the confirm handler adds 1 back,
         // so month index 0 is written as 01.
         datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null); 
         
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_select_time:
			//选择日期;
			dateInit();
			builderDate.setTitle("选择日期"); 
            builderDate.setPositiveButton("确  定", new DialogInterface.OnClickListener() { 
					@Override 
					public void onClick(DialogInterface dialog, int which) { 
					StringBuffer sb = new StringBuffer(); 
					sb.append(String.format("%d-%02d-%02d", 
							datePicker.getYear(),  
							datePicker.getMonth() + 1, 
							datePicker.getDayOfMonth()));
					tv_pro_time.setText(sb);
		            dialog.cancel(); 
				} 
			}); 
            builderDate.create().show(); 
			break;

		case R.id.rl_select_time2:
			
			//选择时间;
			timeInit();
			 builderTime.setTitle("选择时间"); 
			 builderTime.setPositiveButton("确  定", new DialogInterface.OnClickListener() { 
				 @Override 
				 		public void onClick(DialogInterface dialog, int which) { 
					 StringBuffer sb = new StringBuffer();
					 // Hour and minute are appended as plain integers, so hour 9 and minute 5 give
					 // 9:5, unlike the zero-padded label set at start.
					 sb.append(timePicker .getCurrentHour()).append(":").append(timePicker.getCurrentMinute()); 
					 tv_pro_time2.setText(sb);
					 dialog.cancel();
				 } 
			 });
			 builderTime.create().show();
			break;
		case R.id.rl_select_project_class:
			//选我的项目跳转;
			Intent intent = new Intent(this,SelectProjectActivity.class);
	        // The result comes back to onActivityResult, which fills in the project and its
	        // commission.
	        startActivityForResult( intent, 0 );
			break;
		case R.id.rl_select_work_class:
			// ab stays null until a non-empty type list has loaded, so a tap before then does
			// nothing.
			if( ab != null ){
				ab.show();
			}
			break;
		case R.id.btn_sure:
			doTakeOrder(); // 网络请求
			break;
		case R.id.rl_ticheng:
            //抽成显示;
			// 显示
			final EditText et_tc = new EditText(this);
			et_tc.setText(tv_deduct.getText().toString());
			et_tc.setInputType(InputType.TYPE_CLASS_NUMBER); // 标记为数字
			new AlertDialog.Builder(this)
			.setTitle("请输入")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(et_tc)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() { // 设置确定按钮

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					tv_deduct.setText(et_tc.getText().toString());
				}

			}).setNegativeButton("取消", null).show();
			
			break;

		default:
			break;
		}
	}
	
	//网络请求
    private void doTakeOrder(){
	  	 //发起网络请求;
         if( shangZhongTypeBeanList == null || shangZhongIndex < 0 || shangZhongIndex >= shangZhongTypeBeanList.size() ){
        	 Toast.makeText(TakeOrderActivity.this, "请选择上钟类型", Toast.LENGTH_SHORT).show();
        	 return;
         }
         // Past the check, a loaded list and an in-range index are guaranteed; the remaining
         // fields are read straight from the labels and jiShiProjectBean.
         HashMap<String,String> map = new HashMap<String, String>();
         map.put("memberdes", App.getInstance().getDesString());
         map.put("project_id", jiShiProjectBean.getProject_id());
         map.put("note_type", shangZhongTypeBeanList.get(shangZhongIndex).getTypeid());
         map.put("note_date", tv_pro_time.getText().toString() );
         map.put("note_time", tv_pro_time2.getText().toString() );
         map.put("note_commission", tv_deduct.getText().toString() );
         HttpAPIRequester.executeGet(  map, "http://api.example/income.aspx?action=addnote"  , TakeOrderActivity.this.mhandler);
    	 // The progress dialog is hidden only in the addnote branch of mhandler.
    	 showProgressDialog( "加载中……" , true);
    }
    
    final public int MyIncomeToTakeOrder = 0; 
    /**
     * Built with the no-argument constructor while the activity is being constructed, so messages
     * are handled on the main thread and may touch views.
     */
    Handler mhandler = new Handler(){
  	  public void handleMessage(android.os.Message msg) {
  			super.handleMessage(msg);
  			switch (msg.what) {
  			case MyIncomeToTakeOrder:
  				//do nothing;
  				break;
  			// For what 200, obj holds the response body and the data bundle's "url" names the
  			// endpoint; any other what value is ignored.
  			case 200:
  				//打印
  				Log.i(TAG , msg.obj.toString());
  				String url = msg.getData().getString("url");
  				String dataString = msg.obj.toString();
  				
  				if( url.equals( "http://api.example/income.aspx?action=getnotetype" ) ){
  					String success = JsonHelper.getString(dataString, "success");
  					if(  success.equals("true") || success == "true"  ){
  						// Parses the "data" array. A null or empty result skips updateNoteUI, so
  						// the dialog and index from an earlier load remain, while doTakeOrder
  						// rejects a null list.
  						shangZhongTypeBeanList = JsonHelper.getList(  dataString, new TypeToken<List<ShangZhongTypeBean>>() {}.getType() , "data" );
                        if( shangZhongTypeBeanList != null && shangZhongTypeBeanList.size() > 0 ){
                        	updateNoteUI(); // 更新上钟List界面
                        }
  					}
  				}
  				//判断是否是添加项目
  				if( url.equals(  "http://api.example/income.aspx?action=addnote" ) ){
  					String success = JsonHelper.getString(dataString, "success");
  					if(  success.equals("true") || success == "true"  ){
  						Toast.makeText(TakeOrderActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
  	                    // On success the activity closes; on failure it stays open so the entry
  	                    // can be resubmitted.
  	                    finish();
  					}else{
  						 Toast.makeText(TakeOrderActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
  					}
  					TakeOrderActivity.this.hideProgressDialog();
  				}
  				
  				break;
  			default:
  				break;
  			}
  	  }
    };
    
    
}
