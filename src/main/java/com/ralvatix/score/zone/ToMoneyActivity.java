/*
 * Lets the user trade V points for phone credit, Alipay or WeChat payouts: 100 points make one
 * yuan, and the whole-yuan balance limits what can be chosen. Tabs pick the target type and the
 * radio group picks the amount in phoneMoney; the confirm button checks the balance, asks the user
 * to confirm the number, takes the points off locally, then posts the request to the finance
 * endpoint through toMoney. Background threads report back through the Handler, which does UI work
 * by message code. The commiting flag blocks a second submit until a reply comes, and a refusal
 * from the server gives the points back.
 */
package com.ralvatix.score.zone;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatix.chat.App;
import com.ralvatix.chat.RegisterActivity;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.common.DialogUtil;
import com.ralvatix.custom.MyToast;
import com.ralvatix.custom.NearServiceActivity;
import com.ralvatix.data.UserInfo;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.util.StringUtils;
import com.ralvatix.web.WebHelpActivity;
import com.yixia.camera.demo.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ToMoneyActivity extends BaseActivity {
	
	/**
	 * Request codes matched in onActivityResult; each selects which payout request is sent once a
	 * started activity returns RESULT_OK.
	 */
	private static final int TO_PHONE = 4096;
	private static final int TO_BANK = 4097;
	private static final int TO_ALI = 4112;
	private static final int TO_WEIXIN = 4113;

	private View sure;
	private CheckedTextView tab0, tab1, tab2, currentTab;
	private TextView phoneView;
	private ProgressDialog waitDialog;
	private Dialog dialog;
	/**
	 * Whole yuan the user can still take, always the V score divided by 100 with integer division.
	 */
	private int maxGet;
	private TextView canGet;
	private TextView totalScore;
	/**
	 * Set while a payout request is in flight, so the confirm button ignores taps until it is
	 * cleared.
	 */
	private boolean commiting;
	/**
	 * Account typed for an Alipay or WeChat payout, kept so onActivityResult can reuse it in its
	 * request.
	 */
	private String toAccount;
	/**
	 * Amount in yuan for the next request, set by the radio group; it starts at 30 to match the
	 * default radio button.
	 */
	private int phoneMoney = 30;
	/**
	 * Counter raised on each card check; a result is used only if no newer check began while it
	 * was in flight.
	 */
	private int whichCardCheck;

	/**
	 * Created on the main thread, so background threads post here to touch views; every message is
	 * dropped once the activity is finishing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing())
				switch (msg.what) {
				// what 0 shows msg.obj, which must be a String, as a long toast.
				case 0:
					MyToast.showToast(ToMoneyActivity.this, (String) msg.obj, Toast.LENGTH_LONG);
					break;
				
				// what 1 makes the confirm button usable again and fully opaque; before API 11 it
				// sets the background alpha instead, as View.setAlpha does not exist there.
				case 1:
					View view = findViewById(R.id.to_phone_money_sure);
					view.setClickable(true);
					view.setEnabled(true);
					if (Build.VERSION.SDK_INT >= 11)
						view.setAlpha(1.0f);
					else
						view.getBackground().setAlpha(255);
					break;
				// what 2 warns that the chosen amount is not supported; on API 11 and up it warns
				// only while the button is not fully opaque.
				case 2:
					if (Build.VERSION.SDK_INT >= 11) {
						if (sure.getAlpha() != 1.0f) {
							MyToast.showToast(getApplicationContext(), "你选的充值面额不支持，换个吧！", Toast.LENGTH_LONG);
						}
					} else
						MyToast.showToast(getApplicationContext(), "你选的充值面额不支持，换个吧！", Toast.LENGTH_LONG);
					break;
				
				// what 3 reuses one prompt dialog and dismisses it after 3000 ms if it is still
				// showing.
				case 3:
					if (dialog == null) {
						dialog = new Dialog(ToMoneyActivity.this, R.style.Dialog);
						dialog.setContentView(R.layout.dialog_to_money_prompt);
					}
					dialog.show();
					postDelayed(new Runnable() {
						public void run() {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					}, 3000);
					
					break;
					
				// what 6 passes arg1 to updateMaxMoney: a positive value takes points off, a
				// negative one gives them back.
				case 6: 
					updateMaxMoney(msg.arg1);
					break;
				}
		}
	};
	
	/**
	 * Reads the score once to fill the labels and works out maxGet; for example 2599 points give
	 * 25 yuan. It wires the tabs, the radio group and the confirm button, and starts on the phone
	 * tab.
	 */
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.score_to_money);
		((TextView)findViewById(R.id.top_title)).setText("V分兑换");
		
		ClickListener cl = new ClickListener();
		
		canGet = (TextView)findViewById(R.id.to_money_can_get);
		App app = App.getInstance();
		maxGet = app.getUserInfo().getVScore() / 100;
		canGet.setText((maxGet ) + "元");
		
		totalScore = (TextView)findViewById(R.id.total_score);
		totalScore.setText(String.valueOf(app.getUserInfo().getVScore()));
		
		tab0 = (CheckedTextView) findViewById(R.id.score_tab1);
		tab1 = (CheckedTextView) findViewById(R.id.score_tab2);
		tab2 = (CheckedTextView) findViewById(R.id.score_tab3);
		
		View.OnClickListener tcl = new TabClickListener();
		tab0.setOnClickListener(tcl);tab1.setOnClickListener(tcl);tab2.setOnClickListener(tcl);
		
		currentTab = tab0;
		
		phoneView = (TextView) findViewById(R.id.to_money_phone);
		sure = findViewById(R.id.to_phone_money_sure);
		sure.setOnClickListener(cl);
		
		// User type 2 gets a grey, disabled confirm button plus a notice; configOther never
		// enables it again for these users.
		if (app.getUserInfo().getUserType() == 2) {
			sure.setClickable(false);
			sure.setEnabled(false);
			sure.setBackgroundResource(R.drawable.gray);
			findViewById(R.id.only_jishi_can_do).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.top_back).setOnClickListener(cl);
		RadioGroup rg = (RadioGroup) findViewById(R.id.stm_choose);
		
		// check() runs before the listener is attached, so the listener does not fire and
		// phoneMoney has to be set by hand; with 25 yuan the 1-yuan option is picked.
		if (maxGet < 30) {
			rg.check(R.id.stm_radio4);
			phoneMoney = 1;
		}
		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.stm_radio0:
					phoneMoney = 30;
					break;
				
				case R.id.stm_radio1:
					phoneMoney = 50;
					break;
					
				case R.id.stm_radio2:
					phoneMoney = 100;
					break;
					
				case R.id.stm_radio3:
					phoneMoney = 1000;
					break;
				
				case R.id.stm_radio4:
					phoneMoney = 1;
					break;
				}
			}
		});
	}
	
	/**
	 * Turns the confirm button back on for users other than type 2; on API 11 and up it acts only
	 * when the button is not fully opaque, and before that it always resets the background alpha.
	 */
	@SuppressLint("NewApi")
	private void configOther() {
		if (App.getInstance().getUserInfo().getUserType() != 2) {
			if (Build.VERSION.SDK_INT >= 11) {
				if (sure.getAlpha() != 1.0f) {
					sure.setAlpha(1.0f);
					sure.setClickable(true);
					sure.setEnabled(true);
				}
			} else {
				sure.getBackground().setAlpha(255);
				sure.setClickable(true);
				sure.setEnabled(true);
			}
		}
	}
	
	/**
	 * The dialog is shown before setContentView, so its views exist for findViewById; confirming
	 * opens AuthPhoneActivity.
	 */
	private void showToAuthDialog() {    
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        
        dialog.show();
        dialog.setContentView(R.layout.dialog_sure_cancel);
        
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText("保障你的财产安全，请保护你的账号");
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView sure = (TextView)dialog.findViewById(R.id.dialog_sure);
        sure.setText("保护");
        sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // start auth
                Intent i = new Intent(v.getContext(), AuthPhoneActivity.class);
                v.getContext().startActivity(i);
            }
        });  
    }
	
	/**
	 * Asks the server whether the phone number accepts a card of the given value; success posts
	 * what 1 and failure posts what 2, and a reply that will not parse is only logged.
	 */
	private void checkCardSuit(final String phone, final String card) {
		// only the result of the latest check is applied
		whichCardCheck ++;
		new Thread() {
			public void run() {
				// Read when the thread starts; if another check raises the counter during the
				// network call, the two differ and this result is dropped.
				int which = whichCardCheck;
				String msg = Common.getNetString(getApplication(), "http://api.score-service.example/finance.aspx", new String[] {
					"action", "mobilepaycheck", 
					"phoneno", phone,
					"pervalue", card
				});
				Logger.d("check = " + msg);
				if (which == whichCardCheck) {
					try {
						JSONObject obj = new JSONObject(msg);
						if (obj.getBoolean("success")) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}
	
	/**
	 * Handles back and confirm. Confirm does nothing while commiting is set, and for one of the
	 * three tabs it checks the balance and the account, then asks the user to confirm.
	 */
	class ClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_back:
				finish();
				// Records a UI string with the App after finishing.
				App.getInstance().saveUIString("18,1,");
				break;
				
			case R.id.to_phone_money_sure:
				if (!commiting) {
					App.getInstance().saveUIString("18,7,");
					// The balance check uses whole yuan: with maxGet 25 and phoneMoney 30 it shows
					// the low-points dialog, whose help button opens a help page with a timestamp
					// so each URL differs.
					if (maxGet < phoneMoney) {
						DialogUtil.showSureCancelDialog(v.getContext(), "亲    你的v分不够哦", "赚钱技巧", null, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The cast expects DialogUtil to store the dialog in the button's
								// tag.
								Dialog d = (Dialog) v.getTag();
								d.dismiss();
								switch (v.getId()) {
								case R.id.dialog_sure:
									// to help
									Intent int0 = new Intent(v.getContext(), WebHelpActivity.class);
									int0.putExtra("url", "http://mobile.score-service.example/help.html?memberdes=" + App.getInstance().getDesString() + 
											"&rdm=" + System.currentTimeMillis());
									v.getContext().startActivity(int0);
									break;
								}
							}
						});
						return;
					}
					// Only one tab is checked at a time, so one of the three branches runs.
					if (currentTab.equals(tab0)) {
						((EditText)phoneView).selectAll();
						final String phone = phoneView.getText().toString();
						
						// The trimmed text must be exactly 11 characters, but the untrimmed text
						// is what gets sent.
						if (phone.trim().length() == 11) {
							DialogUtil.showSureCancelDialog(v.getContext(), "你输入的号码为" + phone, 
								getString(R.string.sure), getString(R.string.change), new View.OnClickListener() {
								public void onClick(View v) {
									Dialog d = (Dialog) v.getTag();
									d.dismiss();
									switch (v.getId()) {
									case R.id.dialog_cancel:
										phoneView.setText(null);
										break;
										
									case R.id.dialog_sure:
										// The wait dialog is made once and reused; onPostExecute
										// in toMoney hides it.
										if (waitDialog == null) {
											waitDialog = new ProgressDialog(v.getContext());
											waitDialog.setMessage(getString(R.string.waiting));
										}
										waitDialog.show();
										
										// The current time in milliseconds becomes the order id,
										// and a new UUID becomes the sequence id.
										final long time = System.currentTimeMillis();
										
										// Points are taken off before the request is sent; a
										// refusal or a reply that will not parse gives them back.
										updateMaxMoney(phoneMoney);
										
										toMoney("http://api.score-service.example/finance.aspx", new String[] {
												"action", "mobilepay", 
												"cardnum", String.valueOf(phoneMoney),
												"phoneno", phone,
												"orderid", String.valueOf(time), 
												"seqid", StringUtils.getUUID()
										});
										break;
									}
								}
							});
						} else
							MyToast.showToast(v.getContext(), "你在上方输入要充值的手机号码", Toast.LENGTH_LONG);
						return;
					} 
					// Alipay payout uses gettype 1; any non-empty account text is accepted.
					if (currentTab.equals(tab1)) { // ali
						final String aliNumber = phoneView.getText().toString();
						if (aliNumber.length() > 0) {
							if (phoneMoney > 0) {
								DialogUtil.showSureCancelDialog(v.getContext(), "你输入的号码为" + aliNumber, 
									getString(R.string.sure), getString(R.string.change), new View.OnClickListener() {
									public void onClick(View v) {
										Dialog d = (Dialog) v.getTag();
										d.dismiss();
										switch (v.getId()) {
										case R.id.dialog_cancel:
											phoneView.setText(null);
											break;
											
										case R.id.dialog_sure:
											if (waitDialog == null) {
												waitDialog = new ProgressDialog(v.getContext());
												waitDialog.setMessage(getString(R.string.waiting));
											}
											waitDialog.show();
											
											// Stored in the field, not only captured, so a later
											// onActivityResult can send to the same account.
											toAccount = aliNumber;
											
											updateMaxMoney(phoneMoney);
											toMoney("http://api.score-service.example/finance.aspx", new String[] {
													"action", "getmoney", 
													"gettype", "1",
													"account", toAccount,
													"money", String.valueOf(phoneMoney),
													"seqid", StringUtils.getUUID()
										});
									
											break;
										}
									}
								});
							} else {
								Toast.makeText(v.getContext(), "你输入要提取的金额！", 1).show();
							}
						} else {
							MyToast.showToast(v.getContext(), "你在上方输入要充值的支付宝账号", Toast.LENGTH_LONG);
						}
					}
					// WeChat payout uses gettype 2 and follows the same confirm, deduct and send
					// steps as Alipay.
					if (currentTab.equals(tab2)) { // weixin
						final String wxNumber = phoneView.getText().toString();
						if (wxNumber.length() > 0) {
							if (phoneMoney > 0) {
								DialogUtil.showSureCancelDialog(v.getContext(), "你输入的微信号为" + wxNumber, 
									getString(R.string.sure), getString(R.string.change), new View.OnClickListener() {
									public void onClick(View v) {
										Dialog d = (Dialog) v.getTag();
										d.dismiss();
										switch (v.getId()) {
										case R.id.dialog_cancel:
											phoneView.setText(null);
											break;
											
										case R.id.dialog_sure:
											if (waitDialog == null) {
												waitDialog = new ProgressDialog(v.getContext());
												waitDialog.setMessage(getString(R.string.waiting));
											}
											waitDialog.show();
											
											toAccount = wxNumber;
											
											updateMaxMoney(phoneMoney);
											toMoney("http://api.score-service.example/finance.aspx", new String[] {
													"action", "getmoney", 
													"gettype", "2",
													"account", toAccount,
													"money", String.valueOf(phoneMoney),
													"seqid", StringUtils.getUUID()
										});
										break;
										}
									}
								});
							} else {
								Toast.makeText(v.getContext(), "你输入要提取的金额！", 1).show();
							}
						} else {
							MyToast.showToast(v.getContext(), "你在上方输入要充值的微信账号", Toast.LENGTH_LONG);
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Applies use times 100 to the stored score: use 30 on 3050 leaves 50 and maxGet 0, and use
	 * -30 adds 3000. If the result would be negative nothing changes; otherwise both labels and,
	 * if present, the main activity's score view are refreshed.
	 */
	private void updateMaxMoney(int use) {
		UserInfo user = App.getInstance().getUserInfo();
		int s = user.getVScore() - use * 100;
		if (s >= 0) {
			user.setVScore(s);
			maxGet = user.getVScore() / 100;
			canGet.setText(maxGet + "元");
			totalScore.setText(String.valueOf(user.getVScore()));
			
			NearServiceActivity main = App.getInstance().getMainActivity();
			if (main != null) {
				TextView myScore = (TextView) main.findViewById(R.id.my_scroce);
				if (myScore != null) {
					myScore.setText(String.valueOf(user.getVScore()));
				}
			}
		}
	}
	
	/**
	 * Shows msg in a one-button dialog with the cancel button hidden.
	 */
	private void showSureDialog(String msg) {
		final Dialog d = new Dialog(this, R.style.Dialog);
		d.setContentView(R.layout.dialog_sure_cancel);
		d.show();
		TextView text = (TextView) d.findViewById(R.id.dialog_message);
		text.setText(msg);
		d.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
		d.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
	}
	
	/**
	 * Moves the check mark to the tapped tab, records a UI string, then sets the input's hint and
	 * keyboard type; the Alipay and WeChat tabs also call configOther.
	 */
	final class TabClickListener implements View.OnClickListener {
		public void onClick(View v) {
			currentTab.setChecked(false);
			currentTab = (CheckedTextView) v;
			currentTab.setChecked(true);
			switch (v.getId()) {
			case R.id.score_tab1:
				App.getInstance().saveUIString("18,2,");
				phoneView.setHint("手机号码（移动/联通/电信）");
				phoneView.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
				
			case R.id.score_tab2:
				App.getInstance().saveUIString("18,3,");
				configOther();
				phoneView.setHint("支付宝账号");
				phoneView.setHint("支付宝账号（手机号或者邮箱）");
				phoneView.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
				
			case R.id.score_tab3:
				App.getInstance().saveUIString("18,4,");
				configOther();
				phoneView.setHint("微信账号");
				phoneView.setHint("输入您的微信号,并加微信 vs_helper");
				phoneView.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			}
		}
	}
	
	/**
	 * On RESULT_OK it first takes points off for phoneMoney, then sends the request chosen by
	 * requestCode. Other result codes change nothing and go straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			updateMaxMoney(phoneMoney);
			String toMoney = String.valueOf(phoneMoney);
			switch (requestCode) {
				
			// The phone is read on the UI thread before the thread starts. Success posts what 3;
			// failure posts the server message as a toast and then posts what 6 with phoneMoney.
			case TO_PHONE:
				if (!commiting) {
					final String phone = phoneView.getText().toString();
					commiting = true;
					new Thread() {
						public void run() {
							long time = System.currentTimeMillis();
							String toPhoneMoney = Common.getNetString(getApplication(), "http://api.score-service.example/finance.aspx", new String[] {
									"action", "mobilepay", 
									"cardnum", String.valueOf(phoneMoney),
									"phoneno", phone,
									"orderid", String.valueOf(time), 
									"seqid", StringUtils.getUUID()
							});
							Logger.d("to phone money = " + toPhoneMoney);
							try {
								JSONObject obj = new JSONObject(toPhoneMoney);
								if (obj.getBoolean("success")) {
									handler.sendEmptyMessage(3);
								} else {
									String msg = obj.getString("msg");
									if (msg == null || msg.length() == 0) {
										msg = "话费兑换失败！ ";
									}
									
									handler.obtainMessage(0, msg + ",兑换失败！").sendToTarget();
									handler.obtainMessage(6, phoneMoney, 0).sendToTarget();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							commiting = false;
						};
					}.start();
				}
				break;
				
			// Bank payouts use gettype 3; this and the two cases below hand the request to
			// App.addNetPoll rather than waiting for a reply here.
			case TO_BANK:
				App.getInstance().addNetPoll("http://api.score-service.example/finance.aspx", new String[] {
						"action", "getmoney", 
						"gettype", "3",
						"account", toAccount,
						"money", toMoney,
						"realname", "无",
						"seqid", StringUtils.getUUID()
				});
				break;
				
			case TO_ALI: // ali
				App.getInstance().addNetPoll("http://api.score-service.example/finance.aspx", new String[] {
						"action", "getmoney", 
						"gettype", "1",
						"account", toAccount,
						"money", toMoney,
						"seqid", StringUtils.getUUID()
				});
				break;
				
			case TO_WEIXIN: // weixin
				App.getInstance().addNetPoll("http://api.score-service.example/finance.aspx", new String[] {
						"action", "getmoney", 
						"gettype", "2",
						"account", toAccount,
						"money", toMoney,
						"seqid", StringUtils.getUUID()
				});
				break;
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sets commiting, then sends the request off the UI thread. A refusal goes to onProgressUpdate
	 * with the server's msg, a success returns msg for onPostExecute, and a reply that will not
	 * parse gives the points back through the Handler.
	 */
	private void toMoney(final String url, final String[] actions) {
		commiting = true;
		new AsyncTask<Void, String, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				String resStr = Common.getNetString(App.getInstance(), url, actions);
				Logger.d("to money = " + resStr);
				String msg = null;
				try {
					JSONObject obj = new JSONObject(resStr);
					msg = obj.getString("msg");
					if (!obj.getBoolean("success")) {
						// publishProgress moves the refusal to the UI thread; msg is cleared so
						// onPostExecute shows no success dialog.
						publishProgress(new String[] {msg});
						msg = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					msg = null;
					// Still off the UI thread, so the refund and the toast go through the Handler;
					// a reply without msg also lands here, because getString throws.
					handler.obtainMessage(6, -phoneMoney, 0).sendToTarget();
					handler.obtainMessage(0, "兑换失败！").sendToTarget();
				}
				return msg;
			}
			
			// The dialog's main button opens RegisterActivity; the wait dialog stays until
			// onPostExecute.
			protected void onProgressUpdate(String... values) {
				commiting = false;
				// a refusal gives back the points taken when the request was sent
				updateMaxMoney(-phoneMoney);
				if (!isFinishing()) {
					final Dialog d0 = new Dialog(ToMoneyActivity.this, R.style.Dialog);
					d0.show();
					d0.setContentView(R.layout.dialog_sure_cancel);
					TextView message = (TextView) d0.findViewById(R.id.dialog_message);
					message.setText(values[0]);
					d0.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							d0.dismiss();
						}
					});
					TextView sure = (TextView)d0.findViewById(R.id.dialog_sure);
					sure.setText("提高升级");
					sure.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							d0.dismiss();
							Intent i = new Intent(v.getContext(), RegisterActivity.class);
							startActivity(i);
						}
					});  
				}
			};
			
			// Always hides the wait dialog and clears commiting, and shows the server message only
			// on success.
			protected void onPostExecute(String result) {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				commiting = false;
				if (!isFinishing() && result != null) {
					final Dialog d0 = new Dialog(ToMoneyActivity.this, R.style.Dialog);
					d0.show();
					d0.setContentView(R.layout.dialog_sure_cancel);
					TextView text0 = (TextView) d0.findViewById(R.id.dialog_message);
					text0.setText(result);
					d0.findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
					TextView sure0 = (TextView)d0.findViewById(R.id.dialog_sure);
					sure0.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							d0.dismiss();
						}
					});
				}
			};
			
			
			
		}.execute();
	}

    /**
     * Records a UI string with the App after finishing, then lets the superclass handle back.
     */
    public void onBackPressed() {
    	finish();
    	App.getInstance().saveUIString("18,0,");
        super.onBackPressed();
    }
}
