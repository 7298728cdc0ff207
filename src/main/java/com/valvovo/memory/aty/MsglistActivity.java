/*
 * Lists received or sent messages, chosen by the "type" extra, in a pull-to-refresh scroll view
 * filled with ViewMsgItem rows. Each MsgLoadTask fetches up to ten rows from the matching API
 * endpoint using Login.token. A pull down reloads from the top and replaces the list. A pull up
 * asks for rows before the last send_time seen and appends them, so last_send_time is the shared
 * cursor between the two.
 */
package com.valvovo.memory.aty;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.view.ViewMsgItem;

import org.json.JSONArray;
import org.json.JSONException;

public class MsglistActivity extends Activity {

	private PullToRefreshScrollView sv_main;
	private LinearLayout ll_main;
	private int opera;
	private String last_send_time;
	private boolean if_to_the_end = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msglist);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// The value is -1 when the extra is missing; only 0 and 1 are handled.
		int int_opera = getIntent().getIntExtra("type", -1);
		
		if(int_opera==0){
			actionBar.setTitle("收到的消息");
			opera = 0;
		}else if(int_opera==1){
			actionBar.setTitle("发送的消息");
			opera = 1;
		}else{
			finish();
		}
		
		ll_main = (LinearLayout) findViewById(R.id.ll_main);
		sv_main = (PullToRefreshScrollView) findViewById(R.id.sv_main);
		
		// The first load uses type 0, so it also sets the first cursor.
		new MsgLoadTask(0).execute();
		
		
		// BOTH lets the user pull from either end, and each end maps to one of the two callbacks
		// below.
		sv_main.setMode(PullToRefreshBase.Mode.BOTH);
		sv_main.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				new MsgLoadTask(0).execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				//直接将数据接到view里面就行了
				new MsgLoadTask(1).execute();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
	
	class MsgLoadTask extends AsyncTask<String, Integer, JSONArray>{

		/**
		 * Type 0 replaces the rows shown and type 1 appends to them.
		 */
		private int type=0;
		public MsgLoadTask(int type){
			this.type = type;
		}
		
		@Override
		protected JSONArray doInBackground(String... params) {
			// A pull up asks for the rows sent before the last one shown.
			String start_ts = type==1 ? last_send_time : "2099-12-31 23:59:59";
			// opera chooses the endpoint. Any other value gives null, which onPostExecute handles
			// like an empty page.
			if(opera==0){
				return HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_MSGGET + "?token="+Login.token+"&count=10&start_ts="+start_ts);
			}else if(opera==1){
				return HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_MSGSEND + "?token="+Login.token+"&count=10&start_ts="+start_ts);
			}
			return null;
		}
		@Override
		protected void onPostExecute(JSONArray ret) {
			// An empty or failed page leaves the current rows and cursor untouched, so pulling up
			// at the end only stops the spinner.
			if(ret==null || ret.length()==0){
				sv_main.onRefreshComplete();
				return;
			}
			else{
				
				if(type==0){
					ll_main.removeAllViews();
				}
				
				for(int i=0;i<ret.length();i++){
					try {
						// A row that fails to parse is skipped and the rest still show.
						ll_main.addView(new ViewMsgItem(MsglistActivity.this,ret.getJSONObject(i),opera));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The cursor becomes the send_time of this page's last row. For example, after a
				// ten-row page the next pull up starts from the tenth row's time.
				last_send_time = ret.optJSONObject(ret.length()-1).optString("send_time");
			}
			sv_main.onRefreshComplete();
		}
		
	}

}
