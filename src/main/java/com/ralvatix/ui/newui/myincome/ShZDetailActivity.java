/*
 * Shows a list of income note records, with their commission total and count, for a period chosen
 * in a spinner, and lets the user delete single records. Picking a spinner entry or confirming a
 * custom date range calls excuteGetNoteList. Its GET response comes back to mhandler, which parses
 * it into jiShiNoteListBean; updateUI then refreshes the totals and NoteListAdapter, which reads
 * that same field. Deleting goes from the row icon to a confirm dialog, then to delNote, and on
 * success the list is fetched again for the current spinner position. The custom range text views
 * are filled through dateandtimeHandler, the managed date dialog and mDateSetListener.
 */
package com.ralvatix.ui.newui.myincome;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralvatix.adapter.TimeSpinnerAdapter;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.custom.MyToast;
import com.ralvatix.data.bean.JiShiNoteListBean;
import com.ralvatix.data.bean.TimeSelectBean;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.network.http.HttpAPIRequester;
import com.ralvatix.ui.newui.myincomeold.TakeOrderActivity;
import com.ralvatix.util.SharedPreferencesUtil;
import com.ralvatix.util.jsonutil.JsonHelper;
import com.ralvatix.util.log.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Screen backed by activity_shz_detail, whose views are bound in findView before initData runs.
 */
public class ShZDetailActivity extends BaseActivity {
	private static final String TAG = "MyRankActivity";

	TextView tv_money_sum, tv_count;
	Spinner spinner;
	ListView ls_note_detail;
	RelativeLayout rl_select_time;
	TextView tv_select_time_from, tv_select_time_to;
	Button btn_time_sure;

	/**
	 * The order of entries fixes the spinner positions: 0 today, 1 yesterday, 2 week, 3 month, 4
	 * custom ("none").
	 */
	List<TimeSelectBean> timeList = new ArrayList<TimeSelectBean>();
	TimeSpinnerAdapter timeSpinnerAdapter;
	NoteListAdapter noteListAdapter;

	/**
	 * Shared by mhandler, updateUI and NoteListAdapter; it is replaced as a whole, so the adapter
	 * must be notified after each replacement.
	 */
	JiShiNoteListBean jiShiNoteListBean = new JiShiNoteListBean();

	/**
	 * Key passed in the launching intent; initData maps it to a spinner position.
	 */
	String dateType;

	// 从本地配置读取 installms 标志
	boolean installms = Boolean.parseBoolean(SharedPreferencesUtil.getInstance(App.getInstance()).getData("installms"));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shz_detail);
		findView();
		initData();
	}

	private void findView() {
		tv_money_sum = (TextView) findViewById(R.id.tv_money_sum);
		tv_count = (TextView) findViewById(R.id.tv_count);
		spinner = (Spinner) findViewById(R.id.spinner);
		ls_note_detail = (ListView) findViewById(R.id.ls_note_detail);
		initTop("我的排行");
		rl_select_time = (RelativeLayout) findViewById(R.id.rl_select_time);
		tv_select_time_from = (TextView) findViewById(R.id.tv_select_time_from);
		tv_select_time_from.setOnClickListener(this);
		tv_select_time_to = (TextView) findViewById(R.id.tv_select_time_to);
		tv_select_time_to.setOnClickListener(this);
		btn_time_sure = (Button) findViewById(R.id.btn_time_sure);
		btn_time_sure.setOnClickListener(this);
	}


	/**
	 * 设置顶部返回按钮
	 */
	protected void initTop(String title){
		findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The list must be filled and the listener attached before setSelection, so that the selection
	 * change is the thing that triggers the first load.
	 */
	private void initData() {
		dateType = getIntent().getStringExtra("dateType");

		initTimeName();

		noteListAdapter = new NoteListAdapter();
		ls_note_detail.setAdapter(noteListAdapter);

		timeSpinnerAdapter = new TimeSpinnerAdapter(timeList, this);
		spinner.setAdapter(timeSpinnerAdapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				LogUtil.i("i", i + "    --------------");
				// Position 4 is the custom range: the date row is shown, and a fresh bean replaces
				// the last period's rows and totals until the user confirms a range.
				if (i == 4) {
					rl_select_time.setVisibility(View.VISIBLE);
					// 清空数据
					jiShiNoteListBean = new JiShiNoteListBean();
					updateUI();
				} else {
					rl_select_time.setVisibility(View.GONE);
					// Other positions fetch at once with the entry's key; position 2, for example,
					// sends dateType "week".
					excuteGetNoteList(timeList.get(i).getDateType());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});

		// 设置spinner的值
		if (dateType == "today" || dateType.equals("today")) {
			// The intent must carry dateType, because equals is called on it; a value that matches
			// none of the five keys leaves the spinner's default selection.
			spinner.setSelection(0);
		} else if (dateType == "yesterday" || dateType.equals("yesterday")) {
			spinner.setSelection(1);
		} else if (dateType == "week" || dateType.equals("week")) {
			spinner.setSelection(2);
		} else if (dateType == "month" || dateType.equals("month")) {
			spinner.setSelection(3);
		} else if (dateType == "none" || dateType.equals("none")) {
			spinner.setSelection(4);
		}

		// 初始化日期和时间
		initDateAndTime();
	}

	/**
	 * 获取当前日期的实现方法
	 */
	private void initDateAndTime() {
		// 初始化当前日期
		Calendar c = Calendar.getInstance();
		// mHour and mMinute are read only when preparing the time dialog; setDateTime then sets
		// year, month and day to today again.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		// 更新日期和时间
		setDateTime();
	}

	private void initTimeName() {
		timeList.add(new TimeSelectBean("today", "今天"));
		timeList.add(new TimeSelectBean("yesterday", "昨天"));
		timeList.add(new TimeSelectBean("week", "本周"));
		timeList.add(new TimeSelectBean("month", "本月"));
		timeList.add(new TimeSelectBean("none", "自定义查询"));
	}

	/**
	 * 更新UI
	 */
	private void updateUI() {
		// The total is shown as the raw value, and the count gets the 钟 unit appended.
		tv_money_sum.setText(jiShiNoteListBean.getCommission_total() + "");
		tv_count.setText(jiShiNoteListBean.getCount() + "钟");

		noteListAdapter.notifyDataSetChanged();
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_select_time_from:
			// Records which text view the picked date is written into; both fields share the one
			// date dialog and the same mYear/mMonth/mDay.
			current_date_view = tv_select_time_from;
			Message msg1 = new Message();
			msg1.what = SHOW_DATAPICK;
			dateandtimeHandler.sendMessage(msg1);
			break;

		case R.id.tv_select_time_to:
			current_date_view = tv_select_time_to;
			Message msg = new Message();
			msg.what = SHOW_DATAPICK;
			dateandtimeHandler.sendMessage(msg);
			break;
		case R.id.btn_take_order:
			Intent intent = new Intent(this, TakeOrderActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_time_sure:
			// Always queries with the "none" key, which makes excuteGetNoteList send whatever text
			// the two range views hold as starTime and endTime.
			excuteGetNoteList(timeList.get(4).getDateType());
			break;
		default:
			break;
		}
	}

	/**
	 * 以下是返回日期和时间的功能开发
	 */
	private static final int SHOW_DATAPICK = 0;
	private static final int DATE_DIALOG_ID = 1;
	private static final int SHOW_TIMEPICK = 2;
	private static final int TIME_DIALOG_ID = 3;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private int mYear2;
	private int mMonth2;
	private int mDay2;
	AlertDialog.Builder builderDate;
	AlertDialog.Builder builderTime;
	DatePicker datePicker;
	TimePicker timePicker;

	TextView current_date_view;// 用于记录当前的日期view

	/**
	 * 设置为当前日期
	 */
	private void setDateTime() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 将日期和时间显示在相应控件上
	 */
	private void updateDateDisplay() {
		// Builds a yyyy-MM-dd string with zero padding; mMonth is zero-based, so mMonth=2 and
		// mDay=5 append "-03-05" after the year.
		current_date_view.setText(new StringBuilder().append(mYear).append("-")
				.append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
				.append((mDay < 10) ? "0" + mDay : mDay));
	}

	/**
	 * 日期控件的事件
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Storing the picked date back into the fields lets onPrepareDialog reopen the dialog
			// at that date the next time.
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
		}

	};

	Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only code 200 is handled. Both requests share this handler, so the request URL kept
			// in the message data decides which branch parses the body.
			case 200:
				Log.i(TAG, msg.obj.toString());
				String url = msg.getData().getString("url");
				String json = msg.obj.toString();

				if (url.equals("http://api.example/income.aspx?action=getnotelist&appid=0&ostype=android")) {
					hideProgressDialog();

					// The bean is replaced even when success is false, but the views are refreshed
					// only on success.
					jiShiNoteListBean = JsonHelper.getData(json, JiShiNoteListBean.class);
					if (jiShiNoteListBean.isSuccess()) {
						updateUI();
					}

				}

				// 删除记录
				if (url.equals("http://api.example/income.aspx?action=deletenote&appid=0&ostype=android")) {
					hideProgressDialog();
					String success = JsonHelper.getString(json, "success");
					// success is read as the string "true". On success the list is reloaded for
					// the current spinner position; for position 4 that reuses the range text
					// views.
					if (success.equals("true") || success == "true") {
						// 删除成功，重新加载列表
						excuteGetNoteList(timeList.get(spinner.getSelectedItemPosition()).getDateType());
					} else {
						String mString = JsonHelper.getString(json, "msg");
						if (mString != null && mString.length() > 0) {
							MyToast.showToast(ShZDetailActivity.this, mString, Toast.LENGTH_SHORT);
						}
					}

				}
				break;
			}
		}
	};

	Handler dateandtimeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 显示日期
			case SHOW_DATAPICK:
				// showDialog builds the dialog through onCreateDialog on the first call; later
				// calls reuse it and pass through onPrepareDialog.
				showDialog(DATE_DIALOG_ID);
				break;
			// 显示时间
			case SHOW_TIMEPICK:
				showDialog(TIME_DIALOG_ID);
				break;
			}
		}
	};

	/**
	 * 创建日期选择对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// Only the date dialog is built here; any other id returns null.
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Resets the reused dialog to the current field values each time it is shown.
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
		}
	}

	/**
	 * Builds an alert builder holding a date picker that is set to the current day.
	 */
	private void dateInit() {
		builderDate = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_date_dialog, null);
		datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		builderDate.setView(view);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
	}

	/**
	 * 加载记账本信息列表
	 */
	private void excuteGetNoteList(String _dateType) {
		// memberdes comes from App; installms is sent as the text "true" or "false".
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("memberdes", App.getInstance().getDesString());
		params.put("dateType", _dateType);
		params.put("installms", "" + installms);
		if (_dateType == "none" || _dateType.equals("none")) {
			params.put("starTime", tv_select_time_from.getText().toString());
			params.put("endTime", tv_select_time_to.getText().toString());
		}
		HttpAPIRequester.executeGet(params, "http://api.example/income.aspx?action=getnotelist&appid=0&ostype=android", mhandler);
		// The progress dialog is hidden in mhandler when the getnotelist response arrives.
		showProgressDialog("加载中……", true);
	}

	/**
	 * 弹出确认删除记录对话框
	 */
	private void delNoteDialog(final String note_id) {
		// note_id is captured as final so that the confirm click can hand it to delNote.
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_sure_del_note);
		dialog.show();
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView delSure = (TextView) dialog.findViewById(R.id.dialog_sure);
		delSure.setText("确定");
		delSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				delNote(note_id);
			}
		});
	}

	/**
	 * 删除记录
	 */
	private void delNote(String note_id) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("memberdes", App.getInstance().getDesString());
		// This request takes installms from the user info, not from the preferences-based field.
		params.put("installms", "" + App.getInstance().getUserInfo().isInstallms());

		params.put("note_id", note_id);

		HttpAPIRequester.executeGet(params, "http://api.example/income.aspx?action=deletenote&appid=0&ostype=android", mhandler);
		showProgressDialog("删除中……", true);
	}

	class NoteListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null data list is shown as zero rows, which keeps getView from being called.
			return jiShiNoteListBean.getData() == null ? 0 : jiShiNoteListBean.getData().size();
		}

		@Override
		public Object getItem(int i) {
			return jiShiNoteListBean.getData().get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			// View-holder reuse: a new view gets a holder stored in its tag, while a recycled view
			// gets its holder back from the tag.
			ViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_shz_detail_note_list_item, null);
				holder = new ViewHolder();
				holder.tv_note_time = (TextView) view.findViewById(R.id.tv_note_time);
				holder.tv_note_name_money = (TextView) view.findViewById(R.id.tv_note_name_money);
				holder.iv_del_note = (ImageView) view.findViewById(R.id.iv_del_note);
				view.setTag(holder);
			}
			if (holder == null) {
				holder = (ViewHolder) view.getTag();
			}

			// installms 为 true 时隐藏删除按钮
			if (installms) {
				holder.iv_del_note.setVisibility(View.INVISIBLE);
			}

			holder.tv_note_time.setText(jiShiNoteListBean.getData().get(i).getNote_date());
			// note_type must parse as an integer. Type 2 with note_sum 0.5 shows "加半钟" in place of
			// the type name, for example "<project> 加半钟   <commission>元".
			if (Integer.parseInt(jiShiNoteListBean.getData().get(i).getNote_type()) == 2) {
				if (jiShiNoteListBean.getData().get(i).getNote_sum() == 0.5) {
					holder.tv_note_name_money.setText(jiShiNoteListBean.getData().get(i).getProject_name() + " 加半钟   "
							+ jiShiNoteListBean.getData().get(i).getNote_commission() + "元");
				} else {
					holder.tv_note_name_money.setText(jiShiNoteListBean.getData().get(i).getProject_name() + " "
							+ jiShiNoteListBean.getData().get(i).getNote_type_name() + "   "
							+ jiShiNoteListBean.getData().get(i).getNote_commission() + "元");
				}
			} else {
				holder.tv_note_name_money.setText(jiShiNoteListBean.getData().get(i).getProject_name() + " "
						+ jiShiNoteListBean.getData().get(i).getNote_type_name() + "   "
						+ jiShiNoteListBean.getData().get(i).getNote_commission() + "元");
			}

			// 点击删除
			holder.iv_del_note.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// i is captured, so the note_id is read from the bean as it is at click time.
					delNoteDialog(jiShiNoteListBean.getData().get(i).getNote_id() + "");
				}
			});

			return view;
		}

	}

	/**
	 * Caches the three child views of a row so that getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		TextView tv_note_time;
		TextView tv_note_name_money;
		ImageView iv_del_note;
	}

}
