/*
 * A splash screen that posts a delayed finish on a Handler made on the creating thread's looper,
 * so the close runs on the main thread two seconds after onCreate.
 */
package com.valvovo.memory.aty;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.valvovo.memory.R;

/**
 * 启动画面: shown on top of MainActivity, it closes itself after two seconds.
 */
public class StartupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}
}
