/*
 * Shows seven image tiles in a grid, each sized from the screen width, and opens
 * Search2createActivity with the tapped tile's string tag as the "classid" extra. All tiles share
 * one click handler, so the tag set in onCreate is the only thing that tells them apart. The child
 * screen is started with request code 0. When it reports API.STAT_FRAGCREATEOK, this screen passes
 * that result up and closes.
 */
package com.valvovo.memory.aty.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ENV;

/**创建词条找图片是选择*/
public class ChooseclassActivity extends Activity implements View.OnClickListener{

	private GridLayout gl_whole;
	/**
	 * Holds the seven tiles in the order they are wired up in onCreate; an array index is not the
	 * same as the tile's tag value.
	 */
	private ImageView[] iv_class = new ImageView[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chooseclass);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		gl_whole = (GridLayout) findViewById(R.id.gl_whole); 
		// The cast requires gl_whole to sit directly inside a LinearLayout in
		// activity_chooseclass, or it throws ClassCastException.
		LinearLayout.LayoutParams gl_lp = (LinearLayout.LayoutParams) gl_whole.getLayoutParams();
		// Sizes are scaled from a 750-unit design width, multiplying before dividing so integer
		// division rounds only once; with ENV_SCR_WIDTH = 1080 the side margin is 21600/750 = 28
		// px.
		int gl_margin = ENV.ENV_SCR_WIDTH*20/750;
		gl_lp.setMargins(gl_margin, 0, gl_margin, 0);
		gl_whole.setLayoutParams(gl_lp);
		
		iv_class[0] = (ImageView) findViewById(R.id.iv_xinqing);
		// Each tile must be a direct child of a GridLayout for this cast to work. The first tile
		// is 710 by 154 units, which gives 1022 by 221 px on a 1080 px screen.
		GridLayout.LayoutParams iv_lp = (GridLayout.LayoutParams) iv_class[0].getLayoutParams();		
		iv_lp.width = ENV.ENV_SCR_WIDTH*710/750;
		iv_lp.height = ENV.ENV_SCR_WIDTH*154/750;		
		iv_lp.setMargins(0, 0, 0, ENV.ENV_SCR_WIDTH*16/750);
		iv_class[0].setLayoutParams(iv_lp);
		// The tag is the value sent as "classid", and onClick casts it to String, so it has to
		// stay a String.
		iv_class[0].setTag("4");
		iv_class[0].setOnClickListener(ChooseclassActivity.this);
		
		// The other tiles are 348 units wide and either 278 or 154 units high. Some also get a
		// 16-unit right margin on top of the 16-unit bottom margin.
		iv_class[1] = (ImageView) findViewById(R.id.iv_shiwu);
		iv_lp = (GridLayout.LayoutParams) iv_class[1].getLayoutParams();		
		iv_lp.width = ENV.ENV_SCR_WIDTH*348/750;
		iv_lp.height = ENV.ENV_SCR_WIDTH*278/750;		
		iv_lp.setMargins(0, 0, ENV.ENV_SCR_WIDTH*16/750, ENV.ENV_SCR_WIDTH*16/750);
		iv_class[1].setLayoutParams(iv_lp);
		iv_class[1].setTag("5");
		iv_class[1].setOnClickListener(ChooseclassActivity.this);

		iv_class[2] = (ImageView) findViewById(R.id.iv_renwu);
		iv_lp = (GridLayout.LayoutParams) iv_class[2].getLayoutParams();		
		iv_lp.width = ENV.ENV_SCR_WIDTH*348/750;
		iv_lp.height = ENV.ENV_SCR_WIDTH*154/750;		
		iv_lp.setMargins(0, 0, 0, ENV.ENV_SCR_WIDTH*16/750);
		iv_class[2].setLayoutParams(iv_lp);
		iv_class[2].setTag("3");
		iv_class[2].setOnClickListener(ChooseclassActivity.this);

		iv_class[3] = (ImageView) findViewById(R.id.iv_zuji);
		iv_lp = (GridLayout.LayoutParams) iv_class[3].getLayoutParams();		
		iv_lp.width = ENV.ENV_SCR_WIDTH*348/750;
		iv_lp.height = ENV.ENV_SCR_WIDTH*278/750;		
		iv_lp.setMargins(0, 0, 0, ENV.ENV_SCR_WIDTH*16/750);
		iv_class[3].setLayoutParams(iv_lp);
		iv_class[3].setTag("1");
		iv_class[3].setOnClickListener(ChooseclassActivity.this);
	
		iv_class[4] = (ImageView) findViewById(R.id.iv_shijian);
		iv_lp = (GridLayout.LayoutParams) iv_class[4].getLayoutParams();		
		iv_lp.width = ENV.ENV_SCR_WIDTH*348/750;
		iv_lp.height = ENV.ENV_SCR_WIDTH*154/750;		
		iv_lp.setMargins(0, 0, ENV.ENV_SCR_WIDTH*16/750, ENV.ENV_SCR_WIDTH*16/750);
		iv_class[4].setLayoutParams(iv_lp);
		iv_class[4].setTag("6");
		iv_class[4].setOnClickListener(ChooseclassActivity.this);

		iv_class[5] = (ImageView) findViewById(R.id.iv_meishi);
		iv_lp = (GridLayout.LayoutParams) iv_class[5].getLayoutParams();		
		iv_lp.width = ENV.ENV_SCR_WIDTH*348/750;
		iv_lp.height = ENV.ENV_SCR_WIDTH*278/750;		
		iv_lp.setMargins(0, 0, ENV.ENV_SCR_WIDTH*16/750, ENV.ENV_SCR_WIDTH*16/750);
		iv_class[5].setLayoutParams(iv_lp);
		iv_class[5].setTag("2");
		iv_class[5].setOnClickListener(ChooseclassActivity.this);
	
		iv_class[6] = (ImageView) findViewById(R.id.iv_jiti);
		iv_lp = (GridLayout.LayoutParams) iv_class[6].getLayoutParams();		
		iv_lp.width = ENV.ENV_SCR_WIDTH*348/750;
		iv_lp.height = ENV.ENV_SCR_WIDTH*154/750;		
		iv_lp.setMargins(0, 0, ENV.ENV_SCR_WIDTH*16/750, ENV.ENV_SCR_WIDTH*16/750);
		iv_class[6].setLayoutParams(iv_lp);
		iv_class[6].setTag("7");
		iv_class[6].setOnClickListener(ChooseclassActivity.this);
	}

	/**
	 * STAT_FRAGCREATEOK from Search2createActivity (request 0) is passed up and this screen closes, so the
	 * creation chain unwinds in one step. Any other result leaves the user here to pick again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == 0 && resultCode == API.STAT_FRAGCREATEOK){
			setResult(API.STAT_FRAGCREATEOK);
			finish();
		}
	}
	
	// ActionBar中的item listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Starts as true so that the home case reports the item as handled, while any other item
		// takes the superclass's answer.
		boolean res = true;

		switch (item.getItemId()) {
		// 左侧menu键
		case android.R.id.home:
			finish();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	public void onClick(View arg0) {
		// Request code 0 is the value onActivityResult checks before it passes the creation result
		// up.
		Intent intent = new Intent(ChooseclassActivity.this,Search2createActivity.class);
		intent.putExtra("classid", (String) arg0.getTag());
		startActivityForResult(intent, 0);
	}

}
