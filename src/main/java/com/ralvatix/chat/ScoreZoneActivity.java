/*
 * Shows the points-center menu: onCreate sets the title and attaches one listener to the back
 * button, the gift-exchange entry and the cash-out entry. The listener either finishes the
 * activity or opens ExchangeGiftActivity or ToMoneyActivity, passing no extras to either screen.
 */
package com.ralvatix.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvatix.chat.hx.R;
import com.ralvatix.gift.ExchangeGiftActivity;
import com.ralvatix.hx.chat.BaseActivity;
import com.ralvatix.score.zone.ToMoneyActivity;

public class ScoreZoneActivity extends BaseActivity{
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.score_zone);
        
        ((TextView)findViewById(R.id.top_title)).setText("V分中心");
        View.OnClickListener l= new ClickListener();
        findViewById(R.id.top_back).setOnClickListener(l);
        findViewById(R.id.score_zone_exchange).setOnClickListener(l);
        findViewById(R.id.to_money_parent).setOnClickListener(l);
    }
    
    class ClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The back arrow only finishes; views whose IDs have no case are ignored.
            switch(v.getId()){
            case R.id.top_back:
                finish();
                break;
            case R.id.score_zone_exchange:
            	Intent intent1 = new Intent();
				intent1.setClass(v.getContext(),
						ExchangeGiftActivity.class);
				v.getContext().startActivity(intent1);
            	break;
            case R.id.to_money_parent:
            	Intent intent2 = new Intent(v.getContext(),ToMoneyActivity.class);
            	v.getContext().startActivity(intent2);
            	break;
            }
        }
        
    }
    
}
