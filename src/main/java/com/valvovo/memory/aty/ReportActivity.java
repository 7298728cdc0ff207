/*
 * Sends a free-text report about one memory, named by the frag_id extra, as a message through
 * Msg.SendMsg with the login token. The send button passes the typed text to a background task. On
 * success it shows a toast and closes the screen; on failure it shows a toast and stays open.
 */
package com.valvovo.memory.aty;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.net.Msg;

public class ReportActivity extends Activity {
	private String frag_id;
	private Button btn_send;
	private EditText et_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("举报");
		
		frag_id = getIntent().getStringExtra("frag_id");
		
		btn_send = (Button) findViewById(R.id.btn_send);
		et_content = (EditText) findViewById(R.id.et_content);
		
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String content = et_content.getText().toString();
				// The text is sent exactly as typed, even when empty, and each tap starts its own
				// task.
				new SendReportTask().execute(content);	
			}
		});
	}

	/**
	 * 点击左上角时back
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsume = false;
		// Home closes the screen and consumes the item; any other item goes to the default
		// handling.
		if (item.getItemId() == android.R.id.home) {
			isConsume = true;
			this.finish();
		} else {
			isConsume = super.onOptionsItemSelected(item);
		}
		return isConsume;
	}

	class SendReportTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// The frag id and the user's text are joined into a single message body. The second
			// argument, "0", is passed through unchanged.
			return Msg.SendMsg(Login.token, "0", "举报回忆id:"+frag_id+"举报内容:"+params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(ReportActivity.this, "举报成功~", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(ReportActivity.this, "举报失败！", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
