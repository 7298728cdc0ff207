/*
 * Shows the registration agreement from activity_policy with an up arrow in the action bar, and
 * closes itself when that arrow is pressed.
 */
package com.valvovo.memory.aty.regist;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.valvovo.memory.R;

public class PolicyActivity extends Activity 
{
	private TextView tv_content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policy);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("最终协议");
		tv_content = (TextView)findViewById(R.id.tv_content);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home item is handled here, returning true; every other item goes to the
		// superclass.
		switch (item.getItemId())
        {
				//返回操作
			case android.R.id.home:
				finish();
				break; 
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
