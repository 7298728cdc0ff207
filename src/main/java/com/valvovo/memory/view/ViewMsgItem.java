/*
 * Shows one message row: sender or receiver details, the content and the elapsed time since
 * sending. The user fields come from the "sender" object when oper is 0 and from "receiver"
 * otherwise. The avatar loads in the background. Tapping the avatar opens GuyActivity with that
 * user's id, name, count and avatar, unless the user id is empty or "0" or the zone is not public,
 * in which case a toast is shown.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.aty.GuyActivity;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.superview.CircleImageView;
import com.valvovo.memory.tools.Tools;

import org.json.JSONObject;

public class ViewMsgItem extends RelativeLayout {
	private TextView tv_uname;
	private TextView tv_content;
	private TextView tv_time;
	private CircleImageView iv_head;

	/**
	 * Defaults stay in place for every field not reached when parsing throws; the default zone
	 * value "1" counts as public.
	 */
	private String msg_content = "";
	private String msg_ctime = "";
	private String msg_userid = "";
	private String msg_username = "";
	private String msg_userhead = "";
	private String msg_userfragcount = "";
	private String msg_user_zonepub = "1";
	/**
	 * Kept for the click listener, which needs it to show the toast and start the activity.
	 */
	Context father;

	/*
	 * oper : 0: 显示发送者
	 * 
	 * 其他: 显示接收者
	 */
	public ViewMsgItem(final Context context, JSONObject json, int oper) {
		super(context);
		this.father = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_msg_item, this);
		// 将JSON数据封装起来
		try {
			msg_content = json.getString("content");
			msg_ctime = json.getString("send_time");
			if (oper == 0) {
				JSONObject user_sender_json = (JSONObject) json.get("sender");
				msg_userid = user_sender_json.getString("user_id");
				msg_username = user_sender_json.getString("nickname");
				msg_userhead = user_sender_json.getString("avatar_url");
				msg_userfragcount = user_sender_json.getString("memory_count");
				msg_user_zonepub = user_sender_json.getString("zone_public");
			} else {
				JSONObject user_receiv_json = (JSONObject) json.get("receiver");
				msg_userid = user_receiv_json.getString("user_id");
				msg_username = user_receiv_json.getString("nickname");
				msg_userhead = user_receiv_json.getString("avatar_url");
				msg_userfragcount = user_receiv_json.getString("memory_count");
				msg_user_zonepub = user_receiv_json.getString("zone_public");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		tv_uname = (TextView) findViewById(R.id.tv_uname);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_time = (TextView) findViewById(R.id.tv_time);
		// The user with id "0" gets a blue name (0, 182, 255), and taps on its avatar are refused
		// below.
		if (msg_userid.equals("0")) {
			tv_uname.setTextColor(Color.rgb(0, 182, 255));
		}
		tv_uname.setText(msg_username);
		tv_content.setText(msg_content);
		tv_time.setText(Tools.getTimeGap(msg_ctime));

		iv_head = (CircleImageView) findViewById(R.id.iv_head);
		new LoadHeadTask().execute(this.msg_userhead);

		iv_head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Any one of these conditions blocks opening the profile: no id, id "0", or a
				// zone_public value other than "1".
				if (msg_userid == null || msg_userid.equals("")
						|| msg_userid.equals("0")
						|| !msg_user_zonepub.equals("1")) {
					Toast.makeText(father, "不要打扰他，去别地儿看看吧~",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(father, GuyActivity.class);
					intent.putExtra("userid", msg_userid);
					intent.putExtra("user_name", msg_username);// 用户姓名
					intent.putExtra("user_frag_count", msg_userfragcount);
					intent.putExtra("user_head", msg_userhead);
					father.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Loads the avatar URL as given, with no size suffix, and keeps the layout's default image
	 * when the result is null.
	 */
	class LoadHeadTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... arg0) {
			return Img.loadImageFromNetwork(arg0[0]);
		}

		@Override
		protected void onPostExecute(Bitmap ret) {
			if (ret != null) {
				iv_head.setImageBitmap(ret);
			}
		}

	}
}
