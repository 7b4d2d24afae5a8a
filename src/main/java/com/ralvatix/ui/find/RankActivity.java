/*
 * Shows a ranking of invitations: a background task fetches a JSON leaderboard, and the task's
 * completion fills a pull-disabled list and a label showing the user's own rank. onCreate binds
 * views, then starts the load, which shows a progress dialog until onPostExecute hides it. The
 * parsed records and the user's rank are kept in fields that the inner adapter and the completion
 * step read.
 */
package com.ralvatix.ui.find;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvatix.chat.App;
import com.ralvatix.chat.hx.R;
import com.ralvatix.common.Common;
import com.ralvatix.custom.TopBackActivity;
import com.ralvatix.data.ScoreRecord;
import com.ralvatix.score.zone.AboutUsActivity;
import com.yixia.camera.demo.log.Logger;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankActivity extends TopBackActivity {
   private XListView recordListView;
   /**
    * Rows for IndexAdapter; stays null until the load finishes, which getCount treats as an empty
    * list.
    */
   private List<ScoreRecord> invateIndexs;
   private TextView srName, srInfo;
   /**
    * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread;
    * remains null if parsing fails before the "my" key is read.
    */
   private String myIndex;

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_recommend_rank);
      findView();
      initData();
   }

   private void findView() {
      recordListView = (XListView) findViewById(R.id.socre_record_list);
      // Both pull gestures are off here and again after loading, so the listener's empty callbacks
      // are not expected to run.
      recordListView.setPullLoadEnable(false);
      recordListView.setPullRefreshEnable(false);
      recordListView.setXListViewListener(new XListView.IXListViewListener() {

         @Override public void onRefresh() {

         }

         @Override public void onLoadMore() {

         }
      });
      srName = (TextView) findViewById(R.id.sr_info_name);
      srInfo = (TextView) findViewById(R.id.record_total);
   }

   private void initData() {
      getInvateIndex();
      this.initTop("邀请排行榜");
   }


   private void getInvateIndex() {
      // The dialog stays up until onPostExecute calls hideProgressDialog.
      this.showProgressDialog("加载中……", true);
      new AsyncTask<Void, Void, List<ScoreRecord>>() {
         @Override protected List<ScoreRecord> doInBackground(Void... params) {
            String invateString = Common.getNetString(App.getInstance(),
                "http://api.service.example/member.aspx", new String[] {"action", "getlinksort"});
            Logger.d("invate index = " + invateString);
            JSONObject json;
            List<ScoreRecord> result = new ArrayList<>();
            // A JSONException stops parsing but keeps the rows already added, e.g. if the third
            // list entry lacks "Amount", two rows are shown.
            try {
               json = new JSONObject(invateString);
               myIndex = json.getString("my");
               JSONArray array = json.getJSONArray("list");
               for (int i = 0; i < array.length(); i++) {
                  json = array.getJSONObject(i);
                  result.add(new ScoreRecord(json.getString("Name"), json
                      .getInt("v"), json.getInt("Amount")));
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
            return result;
         }

         @Override protected void onPostExecute(List<ScoreRecord> result) {
            hideProgressDialog();
            // Runs on the UI thread; each load installs a fresh adapter over the new list.
            invateIndexs = result;
            recordListView.setAdapter(new IndexAdapter());
            srName.setText("我的排名:");
            srInfo.setText(myIndex);
            srName.setTextColor(getResources().getColor(R.color.black66));
            srInfo.setTextColor(getResources().getColor(R.color.top_color));
            // Removes any compound drawables from the rank label so only the text is shown.
            srInfo.setCompoundDrawables(null, null, null, null);

            recordListView.setPullLoadEnable(false);
            recordListView.setPullRefreshEnable(false);
         }

      }.execute();
   }

   class IndexAdapter extends BaseAdapter {

      @Override public int getCount() {
         return invateIndexs == null ? 0 : invateIndexs.size();
      }

      @Override public Object getItem(int paramInt) {
         return null;
      }

      @Override public long getItemId(int paramInt) {
         return 0;
      }

      @Override public View getView(int position, View converView, ViewGroup arg2) {
         TextView timeView = null;
         // The right-hand drawable is attached only when a row is inflated; a recycled row already
         // carries it.
         if (converView == null) {
            converView = getLayoutInflater().inflate(R.layout.score_record_item, null);
            timeView = (TextView) converView.findViewById(R.id.score_record_time);
            Drawable right = getResources().getDrawable(
                R.drawable.score_small);
            right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
            timeView.setCompoundDrawables(null, null, right, null);
         }
         TextView recordView = (TextView) converView.findViewById(R.id.score_redcord_name);
         recordView.setText(invateIndexs.get(position).getRecordName());
         int score = invateIndexs.get(position).getScoreRecord();
         TextView scoreRecordView = (TextView) converView
             .findViewById(R.id.score_record_number);
         // the first three places use medal drawables instead of a number
         if (position < 3) {
            // Recycled views can still hold a rank number from a lower row, so the text is cleared
            // before the medal background is set.
            scoreRecordView.setText(null);
            // The drawable is looked up by name, e.g. position 1 resolves "invate_index1"; if no
            // such drawable exists, the id is 0 and no background is set.
            scoreRecordView.setBackgroundResource(getResources().getIdentifier(
                "invate_index" + position, "drawable", getPackageName()));
         } else {
            // Clears a medal left on a recycled row; position 3 then shows "4  ", ranks being
            // one-based.
            scoreRecordView.setBackgroundResource(0);
            scoreRecordView.setText(String.valueOf(position + 1) + "  ");
            scoreRecordView.setTextColor(getResources().getColor(R.color.top_color));
         }
         if (timeView == null)
            timeView = (TextView) converView.findViewById(R.id.score_record_time);
         // With getTime() of 5 and a score of 30, the text becomes "邀请:5人   收益:30".
         StringBuffer sb = new StringBuffer();
         sb.append("邀请:");
         sb.append(invateIndexs.get(position).getTime());
         sb.append("人");
         sb.append("   收益:");
         sb.append(score);
         timeView.setText(sb.toString());
         return converView;
      }
   }

   /**
    * The superclass handles the click first; only the about_us view then opens AboutUsActivity.
    */
   @Override public void onClick(View v) {
      super.onClick(v);
      switch (v.getId()) {
         case R.id.about_us:
            Intent auintent = new Intent(v.getContext(), AboutUsActivity.class);
            v.getContext().startActivity(auintent);
            break;
         }
   }

}
