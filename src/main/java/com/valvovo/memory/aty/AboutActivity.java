/*
 * Shows the about layout with an up arrow in the action bar; tapping that arrow closes the screen.
 */
package com.valvovo.memory.aty;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.valvovo.memory.R;

/**
 * 关于
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home (up) item is handled here; every other item goes to the default handling,
		// which returns false.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
}
