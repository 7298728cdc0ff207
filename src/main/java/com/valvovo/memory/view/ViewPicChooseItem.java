/*
 * Square thumbnail cell for a picture picker. Its side is the given width, with right and bottom
 * margins scaled from 10 units on a 750-wide screen. setChoose, changeChoose and clearChoose drive
 * the check icon and the dark overlay. showPic loads the bitmap on a plain thread, from a local
 * path for type 0 or from the network otherwise, then hands it to a Handler to display on the
 * thread that built the view.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.Img;

public class ViewPicChooseItem extends RelativeLayout {
	public int type = 0;
	/**
	 * Tracks selection state for callers; only setChoose changes it.
	 */
	public boolean ifchoose = false;
	public String imgpath;
	private Bitmap bitmap;

	private ImageView id_item_select;
	private ImageView id_item_image;
	private RelativeLayout rl_main;
	private LinearLayout ll_corver;

	public ViewPicChooseItem(Context context, int width, String path) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_pic_choose, this);
		this.imgpath = path;
		Log.d("in ViewPicChooseItem:", "" + type + "_" + path);

		id_item_select = (ImageView) findViewById(R.id.id_item_select);
		id_item_image = (ImageView) findViewById(R.id.id_item_image);
		rl_main = (RelativeLayout) findViewById(R.id.rl_main);
		ll_corver = (LinearLayout) findViewById(R.id.ll_corver);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl_main
				.getLayoutParams();
		lp.height = width;
		lp.width = width;
		// On a 1080-pixel-wide screen, 10 * 1080 / 750 gives a 14-pixel gap, using integer
		// division.
		lp.setMargins(0, 0, 10 * ENV.ENV_SCR_WIDTH / 750, 10 * ENV.ENV_SCR_WIDTH / 750);
		rl_main.setLayoutParams(lp);
	}

	public void setChoose(boolean arg) {
		if (arg) {// 设置为选中
			ifchoose = true;
			id_item_select.setImageResource(R.drawable.pictures_selected);
			// 0x77 alpha gives a semi-transparent black overlay on a selected cell; unselected
			// cells get a fully transparent overlay.
			ll_corver
					.setBackgroundColor(Color.argb(0x77, 0, 0, 0));
		} else {// 设置为未选中
			ifchoose = false;
			id_item_select.setImageResource(R.drawable.picture_unselected);
			ll_corver.setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
	}

	/**
	 * Flips the state and returns the new value, so a caller can update its own count of selected
	 * cells.
	 */
	public boolean changeChoose() {
		setChoose(!ifchoose);
		return ifchoose;
	}

	/**
	 * 清除对勾
	 */
	public void clearChoose() {
		// Removes only the check icon; ifchoose and the overlay keep their current state.
		id_item_select.setImageBitmap(null);
	}
	public void showPic(int type){
		loadPic(type);
	}
	/**
	 * The message content is ignored; it shows whatever the bitmap field holds once the loader
	 * thread sends its signal.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (bitmap != null) {
				id_item_image.setImageBitmap(bitmap);
			}
		}
		
	};
	private void loadPic(final int type){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (type == 0) {
					// The field is written on the loader thread and read later in the Handler,
					// after the message is sent.
					bitmap = Img.loadImgFromLocal(imgpath);
				} else {
					// Network thumbnails ask for the 80*80 size of the stored image id.
					String imgurl = API.API_BASE_IMG + "/file/" + imgpath+ "_80*80";
					bitmap = Img.loadImageFromNetwork(imgurl);
				}
				mHandler.sendEmptyMessage(0x110);
			}
		}).start();
	}
	/**
	 * 图片异步加载
	 * 
	 *
	 */
	class MyAsyncTask extends AsyncTask<Integer, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(Integer... params) {
			if (params[0] == 0) {
				return Img.loadImgFromLocal(imgpath);
			} else {
				String imgurl = API.API_BASE_IMG + "/file/" + imgpath+ "_80*80";
				return Img.loadImageFromNetwork(imgurl);
			}
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				id_item_image.setImageBitmap(result);
			}
		}
	}
}
