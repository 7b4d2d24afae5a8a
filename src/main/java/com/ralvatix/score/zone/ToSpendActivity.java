/*
 * Recharge screen that loads a price list in an AsyncTask and builds one selectable row and a
 * one-pixel divider per entry. It then passes the chosen entry's amount and score to Pay or
 * WxGoPay. ClickListener handles the back button, both pay buttons, and clicks on rows, which move
 * the selection. chooseView holds the selected row, whose tag is its index into spends. mHandler
 * shows incoming messages as toasts.
 */
package com.ralvatix.score.zone;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.alipay.Pay;
import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.view.SingleChoiceLayout;
import com.ralvatix.wxpay.WxGoPay;
import com.yixia.camera.demo.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 我要消费
 */
public class ToSpendActivity extends TopBackActivity {
	/**
	 * Null until the list request finishes; empty if the response could not be parsed.
	 */
	private List<Spend> spends;
	/**
	 * Currently selected row; its Integer tag indexes spends. The first row is selected when rows
	 * are built.
	 */
	private View chooseView;
	/**
	 * Messages with these codes carry a string parsed by Result; any other code shows msg.obj
	 * directly.
	 */
	static final private int RQF_PAY = 1;
	static final private int RQF_LOGIN = 2;
	private static final String TAG = "alipay";
	private String traceID;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				switch (msg.what) {
				case RQF_PAY:
				case RQF_LOGIN: {
					com.ralvatix.alipay.Result result = new com.ralvatix.alipay.Result(
							(String) msg.obj);
					Toast.makeText(ToSpendActivity.this, result.getResult(),
							Toast.LENGTH_SHORT).show();

				}
					break;
				default:
					Toast.makeText(ToSpendActivity.this, (String) msg.obj,
							Toast.LENGTH_SHORT).show();
					break;
				}

			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i_want_to_spend);
		ClickListener listener = new ClickListener();
		initTop("我要充值");
		findViewById(R.id.spend_sure_zhifubao).setOnClickListener(listener);
		findViewById(R.id.spend_sure_weixin).setOnClickListener(listener);
		// The request runs in the background, and the rows are built on the UI thread in
		// onPostExecute.
		new AsyncTask<Void, Void, List<Spend>>() {

			@Override
			protected List<Spend> doInBackground(Void... params) {
				String spend = Common
						.getNetString(App.getInstance(),
								"http://api.example/finance.aspx", new String[] {
										"action", "moneylist", "type",
										"android", "tag", "muzu" });
				Logger.d("spend .." + spend);
				List<Spend> spends = initSpend(spend);
				return spends;
			}

			@Override
			protected void onPostExecute(List<Spend> result) {
				spends = result;
				// The loading indicator is hidden even if the list came back empty.
				findViewById(R.id.spend_loading).setVisibility(View.GONE);//进度条消失
				initSpendView();
			}
		}.execute();
	}

	private void initSpendView() {

		if (spends != null) {
			ClickListener listener = new ClickListener();
			ViewGroup parent = (ViewGroup) findViewById(R.id.spend_parent);
			ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			ViewGroup.LayoutParams child_p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (48f * getResources().getDisplayMetrics().density));
			Drawable d = new ColorDrawable(getResources().getColor(
					R.color.gray_bg));
			for (int i = 0; i < spends.size(); i++) {
				SingleChoiceLayout item = (SingleChoiceLayout) getLayoutInflater()
						.inflate(R.layout.spend_item, null);
				item.setMyClickListener(listener);
				View line = new View(this);
				line.setBackgroundResource(R.color.line_color);
				TextView spend1 = (TextView) item
						.findViewById(R.id.spend_item_spend);
				TextView score1 = (TextView) item
						.findViewById(R.id.spend_item_score);

				item.setStateAndroidRes(false, d);
				// The first row starts selected, so a pay button always has a choice once rows
				// exist.
				if (i == 0) {
					chooseView = item;
					item.setState(true);
				}

				Spend spend = spends.get(i);
				parent.addView(item, child_p);
				// The pay buttons read this index back to find the chosen entry.
				item.setTag(Integer.valueOf(i));
				parent.addView(line, p);
				spend1.setText(String.valueOf(spend.spend) + "元");
				score1.setText(String.valueOf(spend.score));
			}
		}
	}

	/**
	 * Parses a JSON array of price entries, reading list_v as the score and list_money as the
	 * amount; a JSON error keeps the entries parsed so far.
	 */
	private List<Spend> initSpend(String spendString) {
		List<Spend> spends = new ArrayList<Spend>();
		try {
			JSONArray spend = new JSONArray(spendString);
			for (int i = 0; i < spend.length(); i++) {
				Spend s = new Spend();
				s.score = spend.getJSONObject(i).getInt("list_v");
				s.spend = (float) spend.getJSONObject(i)
						.getDouble("list_money");
				spends.add(s);
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return spends;
	}

	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Java matches case labels whatever their order, so the default branch catches every
			// id not listed, which covers the rows. Each branch ends with break, so none falls
			// through.
			switch (view.getId()) {
			case R.id.top_back:
				finish();
				App.getInstance().saveUIString("25,1,");
				break;

			default: {
				App.getInstance().saveUIString("25,2,");
				if (chooseView != null) {
					((SingleChoiceLayout) chooseView).setState(false);
				}
				// The clicked row becomes the selection after the previous one is set to
				// unselected.
				chooseView = view;
			}
				break;
			case R.id.spend_sure_zhifubao:
				App.getInstance().saveUIString("25,3,");
				// Nothing happens until at least one entry has loaded.
				if (spends != null && spends.size() > 0) {
					int index = (Integer) chooseView.getTag();
					Pay pay = new Pay();
					pay.pay(ToSpendActivity.this, spends.get(index).spend,
							spends.get(index).score);
				}
				break;
			case R.id.spend_sure_weixin:
				App.getInstance().saveUIString("25,3,");
				if (spends != null && spends.size() > 0) {
					int index = (Integer) chooseView.getTag();
					
					WxGoPay wxGoPay = new WxGoPay();
					wxGoPay.pay(ToSpendActivity.this, spends.get(index).spend,
							spends.get(index).score);
				}
				break;
			}

		}

	}

	/**
	 * One price entry: the amount paid and the score it gives.
	 */
	class Spend {
		float spend;
		int score;
	}

	private String getNewOrderInfo(int index) {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

	/**
	 * Builds "A", then the member ID, then a 12-digit yyMMddHHmmss time, then a random number from
	 * 10 to 99 (always two digits, e.g. 42). It also stores the result in traceID.
	 */
	private String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		Date date = new Date();
		String key = format.format(date);
		key = key + (new Random().nextInt(90) + 10);
		traceID = "A" + App.getInstance().getUserInfo().getMemberID() + key;
		Logger.d("traceid = " + traceID);
		return traceID;
	}

	private String getSignType() {
		// Returns a fixed sign_type parameter with the value in quotes.
		return "sign_type=\"RSA\"";
	}

}
