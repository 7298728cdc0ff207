/*
 * Shows a two-entry menu of received and sent messages and opens MsglistActivity for the chosen
 * entry; the Up button closes it.
 */
package com.valvovo.memory.aty;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvovo.memory.R;

import java.util.ArrayList;

public class MsgActivity extends Activity {

	private ListView lv_msgmain;
	private ArrayList<String> list = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("我的消息");
		
		lv_msgmain = (ListView) findViewById(R.id.lv_msgmain);
		
		// Order matters here: the row index is passed on as the list type, so received must stay
		// at 0 and sent at 1 to match what MsglistActivity accepts.
		list.add("接收到的消息");
		list.add("发出的消息");
		
		lv_msgmain.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, list));
		lv_msgmain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent t_intent = new Intent(MsgActivity.this,MsglistActivity.class);
				// arg2 is the clicked position, so tapping the second row sends type 1.
				t_intent.putExtra("type", arg2);
				startActivity(t_intent);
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
}
