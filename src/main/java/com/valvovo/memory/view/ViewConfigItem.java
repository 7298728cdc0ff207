/*
 * One row of a settings list. It shows a label, and the style number decides which extra widget is
 * made visible and how info is used: as plain text, as an avatar image URL loaded in the
 * background, or as a switch state. Widgets are public so the owning screen can attach listeners
 * or update them later.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valvovo.memory.R;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.superview.CircleImageView;

public class ViewConfigItem extends LinearLayout{
	public TextView tv_configname;
	public TextView tv_name;
	public CircleImageView iv_head;
	public ImageView iv_right;
	public ToggleButton tbtn_switch;
	
	public ViewConfigItem(Context context,String cname,String info,int style){
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_config_item, this);
		this.tv_configname = (TextView) findViewById(R.id.tv_configname);
		this.tv_name = (TextView) findViewById(R.id.tv_name);
		this.iv_head = (CircleImageView) findViewById(R.id.iv_head);
		this.iv_right = (ImageView) findViewById(R.id.iv_right);
		this.tbtn_switch = (ToggleButton) findViewById(R.id.tbtn_switch);
		
		this.tv_configname.setText(cname);
		// Styles 2 and below, including 0 and negative values, show the right-side arrow. Style 4
		// shows only the label.
		if (style<=2) {
			this.iv_right.setVisibility(View.VISIBLE);
		}
		if (style==1) {
			this.tv_name.setText(info);
			this.tv_name.setVisibility(View.VISIBLE);
		}
		if(style==2){
			this.iv_head.setVisibility(View.VISIBLE);
			// For style 2, info is used directly as the image URL. The placeholder stays if the
			// download returns null.
			new LoadHeadcTask().execute(info);
		}
		if (style==3) {
			this.tbtn_switch.setVisibility(View.VISIBLE);
			// The switch is off only for the exact text "0". Any other value, such as "1" or
			// "true", turns it on.
			if (info.equals("0")) {
				this.tbtn_switch.setChecked(false);
			} else {
				this.tbtn_switch.setChecked(true);
			}
		}
		// Style 5 shows no extra widget and centres the label horizontally.
		if (style==5) {
			this.tv_configname.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}
	class LoadHeadcTask extends AsyncTask<String, Integer, Bitmap> {

	    @Override
	    protected Bitmap doInBackground(String... urls) {
			return Img.loadImageFromNetwork(urls[0]);
	    }
	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	if(result!=null){
	    		iv_head.setImageBitmap(result);
	    	}
	    }
	}
	
}
