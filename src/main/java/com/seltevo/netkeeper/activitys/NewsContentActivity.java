/*
 * Shows one news item's title, time and content from the "news" bundle extra that NewsActivity
 * puts in its click intent. Back, from the system key or the mNc_Llback view, starts a new
 * NewsActivity with the area code stored under "areaCode" in the "AREACODE" preferences, then
 * finishes this screen. This is needed because NewsActivity finished itself when it opened this
 * screen.
 */
package com.seltevo.netkeeper.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltevo.netkeeper.R;

public class NewsContentActivity extends Activity {

	private TextView mTvnewstitle;
	private TextView mTvnewstime;
	private TextView mTvnewscontent;
	private LinearLayout mNc_Llback;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newscontent);
		
				
		mTvnewstitle=(TextView) findViewById(R.id.tv_newsTitle);
		mTvnewstime=(TextView) findViewById(R.id.tv_newsTime);
		mTvnewscontent=(TextView) findViewById(R.id.tv_newsContent);
		mNc_Llback=(LinearLayout) findViewById(R.id.mNc_Llback);
		
		// getBundleExtra returns null when the activity is started without the "news" extra, so
		// this screen depends on being opened from NewsActivity.
		Bundle bundle=getIntent().getBundleExtra("news");
		mTvnewstitle.setText(bundle.getString("title"));
		mTvnewstime.setText(bundle.getString("time"));
		mTvnewscontent.setText(bundle.getString("content"));
		
		
		mNc_Llback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	@Override
    public void onBackPressed() {
    	SharedPreferences sp=getSharedPreferences("AREACODE", MODE_PRIVATE);
    	// A null area code makes NewsActivity show its "未设置校区信息" toast instead of loading news.
    	String areaCode=sp.getString("areaCode", null);
    	
    	Intent intent=new Intent();
    	intent.putExtra("areaCode", areaCode);
    	intent.setClass(this, NewsActivity.class);
    	startActivity(intent);
    	
    	
            finish();

    }
	
	
}
