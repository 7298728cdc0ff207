/*
 * First registration step: checks a phone number, texts it a six-digit code, and unlocks Next once
 * the same code is typed back. Each edit of the phone field asks the server through MyAsyncTask
 * whether the number is taken, which enables or disables the send button. After a send,
 * counting_down is set to 60 and a CountDownThread posts one message per second to handler, whose
 * CountDown updates the button on the main thread. Next opens Regi2Activity with the phone number,
 * and its RESULT_OK closes this screen.
 */
package com.valvovo.memory.aty.regist;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Majesty.sms.SmsSender;
import com.valvovo.memory.R;
import com.valvovo.memory.net.Reg;

import java.security.SecureRandom;

public class RegiActivity extends Activity 
{
	Button btn_getcode;
	Button btn_next;
	EditText et_phone;
	EditText et_code;
	String phone;
	TextView tv_policy;
	/**
	 * Holds the last generated code; the code field is compared against it in full on every edit.
	 */
	String code = "you cannot guess it";
	/**
	 * Seconds left before another send, where 0 means no countdown; the thread, the handler and
	 * MyAsyncTask all read it.
	 */
	private int counting_down = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regi);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("注册(1/2)");
		btn_getcode = (Button)findViewById(R.id.btn_getcode);
		btn_next = (Button)findViewById(R.id.btn_next);
		et_phone = (EditText)findViewById(R.id.et_phone);
		et_code = (EditText)findViewById(R.id.et_code);
		btn_next.setEnabled(false);
		
		countDownTask = new CountDownThread();
		
		btn_getcode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				phone = et_phone.getText().toString().trim();
        		// Accepts 11 characters starting with 1 after trimming; the number stays in phone
        		// for the next step.
        		if(phone.length()==11 && phone.startsWith("1"))
        		{
					// Zero-padded to six digits, so a draw of 4821 becomes 004821; the text sent
					// adds ,15 after it. The button stays disabled until the countdown ends.
					code = String.format("%06d",new SecureRandom().nextInt(1000000));
					new SendSMSTask().execute(phone,code+",15");
					btn_getcode.setEnabled(false);
				}
				else
				{
        			Toast.makeText(RegiActivity.this, "手机号格式错误", Toast.LENGTH_SHORT).show();
        		}			
			}
		});
		
		btn_next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
	    		Intent intent = new Intent(RegiActivity.this,Regi2Activity.class);
	    		intent.putExtra("phone", phone);
    			startActivityForResult(intent, 0);
			}
		});
		
		tv_policy = (TextView)findViewById(R.id.tv_policy);
		tv_policy.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(RegiActivity.this,PolicyActivity.class);
    			startActivity(intent);
			}
			
		});
		
		et_phone.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				//call http
				String phone = et_phone.getText().toString();
				// A check runs on every change, so several can be queued, and the last one to
				// finish sets the button state.
				new MyAsyncTask().execute(phone);
			}   	
		});
		
		et_code.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String user_code = et_code.getText().toString();
				// Next is enabled only while the field equals the code exactly; any further edit
				// disables it again.
				if(user_code.equals(code))
				{
					Toast.makeText(RegiActivity.this, "验证码正确~", Toast.LENGTH_SHORT).show();
					btn_next.setEnabled(true);
				}
				else
				{
					btn_next.setEnabled(false);
				}
			}   	
		});
	}
	
	class MyAsyncTask extends AsyncTask<String,Integer,Boolean>
    {
		@Override
    	protected Boolean doInBackground(String... arg0) 
    	{
			// An empty field counts as registered, which keeps the send button disabled.
			if(arg0[0].length()==0)
				return true;
			else
				return Reg.IsRegisted(arg0[0]);
    	}
		@Override
		protected void onPostExecute(Boolean ret)
		{
			if(ret==false)
			{
				// An unregistered number enables sending only when no countdown is running, so
				// editing the phone cannot skip the wait.
				if(counting_down==0)
					btn_getcode.setEnabled(true);
			}
			if(ret==true)
			{
				btn_getcode.setEnabled(false);
			}
				
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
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
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		counting_down = 0;// ends the countdown thread at its next tick
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		super.onActivityResult(requestCode, resultCode, data);
		// Regi2Activity returns RESULT_OK after a successful registration, so both steps close
		// together.
		if(requestCode==0 && resultCode==RESULT_OK)
			finish();
	}
	
	class SendSMSTask extends AsyncTask<String,Integer,Boolean>
    {
		@Override
    	protected Boolean doInBackground(String... arg0) 
    	{
			return SmsSender.SendSMS(arg0[0], arg0[1]);
    	}
		@Override
		protected void onPostExecute(Boolean ret)
		{
			if(ret==true)
			{
				Toast.makeText(RegiActivity.this, "短信发送成功~", Toast.LENGTH_SHORT).show();
			}
			// The countdown starts whether or not the SMS was sent; only the toast depends on the
			// result.
			counting_down = 60;
			btn_getcode.setEnabled(false);
			// a thread can only be started once, so each countdown gets a new one
			countDownTask = new CountDownThread();
			countDownTask.start();	
		}
    }
	
	private void CountDown()
	{
		// Trace from 60: the button shows 60秒后重新发送 and counting_down drops by one per tick; the
		// tick that finds 0 restores the send label and re-enables the button.
		if (counting_down > 0)
		{
			btn_getcode.setText(counting_down + "秒后重新发送");
			counting_down--;
		}
		else
		{
			btn_getcode.setText("发送验证码");
			btn_getcode.setEnabled(true);
		}
	}
	
	private CountDownThread countDownTask;
	
	/**
	 * Created on the main thread with the activity, so handleMessage and CountDown run there and
	 * may change the button.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			CountDown();
		}
	};

	private class CountDownThread extends Thread
	{
		@Override
		public void run()
		{
			// Each loop sends a tick and then stops if counting_down is already 0, so the last
			// tick reaches CountDown's reset branch; otherwise it waits one second.
			while (true)
			{
				Message msg = new Message();
				handler.sendMessage(msg);
				if (counting_down <= 0)
				{
					break;
				}
				try
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
}
