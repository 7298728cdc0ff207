/*
 * Signs the user in either with a phone number and password or through WeChat. A background task
 * calls Login while a progress dialog shows, and the screen closes on success. The last phone
 * number typed is kept in the "last_login_user" preferences and restored on open, so a returning
 * user starts on the password field. WeChat sign-in takes two steps: the button sets isWXLogin and
 * hands off to ShareUtil.wxLogin, and a later onResume uses WX_CODE, if it is set, to finish the
 * login. Two links open the forgotten-password and registration screens.
 */
package com.valvovo.memory.aty;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.aty.findpass.ForgetpassActivity;
import com.valvovo.memory.aty.regist.RegiActivity;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.wxapi.ShareUtil;

public class LoginActivity extends Activity {

	private EditText et_phone, et_pass;
	ActionBar actBar;
	private Button btn_login;
	private ImageButton btn_weixin;
	/**
	 * Shared static slot for the WeChat authorization code. onResume treats a non-empty value as a
	 * pending login and resets it to empty after starting the task.
	 */
	public static String WX_CODE = ""; 
	public static boolean isWXLogin = false;

	private TextView tv_forgetpswd;
	private TextView tv_newuser;

	private ProgressDialog pd_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		actBar = getActionBar();
		actBar.setDisplayHomeAsUpEnabled(true);

		et_phone = (EditText) findViewById(R.id.et_phone);
		et_pass = (EditText) findViewById(R.id.et_pass);
		// The phone number saved by the login button is restored here, with empty as the default
		// on first use.
		SharedPreferences preference = getSharedPreferences("last_login_user",
				MODE_PRIVATE);
		et_phone.setText(preference.getString("phone", ""));

		// A restored number means only the password is left to type.
		if (!et_phone.getText().toString().equals("")) {
			et_pass.requestFocus();
		}

		tv_forgetpswd = (TextView) findViewById(R.id.tv_forgetpswd);
		tv_forgetpswd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent t_intent = new Intent(LoginActivity.this,
						ForgetpassActivity.class);
				startActivity(t_intent);
			}
		});

		tv_newuser = (TextView) findViewById(R.id.tv_newuser);
		tv_newuser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent t_intent = new Intent(LoginActivity.this,
						RegiActivity.class);
				startActivity(t_intent);
			}
		});

		pd_login = new ProgressDialog(LoginActivity.this);
		
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The phone number is saved before the attempt, whatever its outcome, so a failed
				// login still fills it in next time.
				SharedPreferences preference = getSharedPreferences(
						"last_login_user", MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();
				editor.putString("phone", et_phone.getText().toString());
				editor.commit();
				// Each attempt gets a fresh dialog, and the task's onPostExecute cancels whichever
				// dialog pd_login holds when it finishes.
				pd_login = new ProgressDialog(LoginActivity.this);
				pd_login.setTitle("登陆中，请稍后...");
				pd_login.show();
				// Phone and password reach doInBackground as params[0] and params[1], in that
				// order.
				new MyAsyncTask().execute(et_phone.getText().toString(), et_pass.getText()
						.toString());
			}
		});
		
		
		btn_weixin = (ImageButton) findViewById(R.id.btn_weixin);
		btn_weixin.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				//登陆微信
				isWXLogin=true;
				ShareUtil.wxLogin(LoginActivity.this);
			}
		});
		// Repeats the focus request after all views are wired, and also makes the field focusable
		// in touch mode.
		if (!et_phone.getText().toString().equals("")) {
			et_pass.setFocusable(true);
			et_pass.setFocusableInTouchMode(true);
			et_pass.requestFocus();
			et_pass.requestFocusFromTouch();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// only log whether a code is present, never the code itself
		Log.d("weixin code is:",">>>"+(WX_CODE.equals("") ? "" : "***"));
		// Runs only when a code is waiting and Login.iflogin is false. Clearing WX_CODE right
		// after means one code starts at most one task, even across later resumes.
		if(!WX_CODE.equals("") && !Login.iflogin){
			pd_login = new ProgressDialog(LoginActivity.this);
			pd_login.setTitle("登陆中，请稍后...");
			pd_login.show();
			new WeixinLoginTask().execute(WX_CODE);
			WX_CODE="";
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs Login.Login off the UI thread, and the Boolean result decides between closing the
	 * screen and showing an error toast.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			return Login.Login(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			if (ret) {
				pd_login.cancel();
				Toast.makeText(LoginActivity.this, "登陆成功，欢迎使用~",
						Toast.LENGTH_SHORT).show();
				// 登陆成功跳转
				finish();
				// finish() only requests the close, so this cache update still runs with this
				// activity as its context.
				Login.UpdateLoginCache(LoginActivity.this);
			} else {
				pd_login.cancel();
				Toast.makeText(LoginActivity.this, "登陆失败，请检查密码，或者网络状态！", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	
	/**
	 * Same flow as MyAsyncTask, but it exchanges the WeChat code through Login.WXLogin and does
	 * not call UpdateLoginCache.
	 */
	class WeixinLoginTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			Log.d("start to login with wx:",">>>>>>>>>>>>>>");
			return Login.WXLogin(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			if(ret){
				pd_login.cancel();
				Toast.makeText(LoginActivity.this, "登陆成功，欢迎使用", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				pd_login.cancel();
				Toast.makeText(LoginActivity.this, "登陆失败，请检查密码，或者网络状态！", Toast.LENGTH_SHORT)
				.show();
			}
		}
		
	}
	

}
