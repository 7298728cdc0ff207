/*
 * Lets the user pick one to nine pictures for an entry from three sources: recommended images
 * fetched for lemma_id, device gallery images, and new camera shots. Recommended images are loaded
 * by an AsyncTask into gl_top, and their selection is kept in choosen_pic_recomm. Gallery paths
 * are read from MediaStore on a background thread and then handed to mHandler, which builds the
 * MyAdapter grid; that selection lives in the static MyAdapter.mSelectedImage. The next button
 * merges both selections and starts CreateActivity with request code 0. A camera shot (request 1)
 * is saved to disk, put at the front of the gallery list and preselected.
 */
package com.valvovo.memory.aty.create;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.view.ViewPicChooseItem;
import com.zhy.imageloader.MyAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**创建词条找图片是参考界面*/
public class ChoosepicActivity extends Activity {
	
	private ImageButton ibtn_camera;
	private Button btn_next;

	private GridLayout gl_top;
	private GridView gv_whole;
	private ProgressDialog mProgressDialog; 
	/** 储存所有图片路径 */
	private List<String> mImgs = new ArrayList<String>();
	private MyAdapter mAdapter;
	/**
	 * Rebuilt from the adapter's static selection each time next is pressed.
	 */
	private ArrayList<String> choosen_pic_path = new ArrayList<String>();
	/**
	 * Paths of recommended images the user has toggled on, kept up to date by each item's click
	 * listener.
	 */
	private ArrayList<String> choosen_pic_recomm = new ArrayList<String>();
	
	/**
	 * These three intent values are only logged and forwarded unchanged to CreateActivity;
	 * lemma_id is also the key for the recommended-image lookup.
	 */
	private String lemma_id = null;
	private String lemma_name = null;
	private String class_name = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosepic);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		lemma_id = getIntent().getStringExtra("lemma_id");
		lemma_name = getIntent().getStringExtra("lemmaname");
		class_name = getIntent().getStringExtra("class_name");
		Log.d("After Create Lemma:", lemma_id+"_"+lemma_name+"_"+class_name);
		
		ibtn_camera = (ImageButton) this.findViewById(R.id.ibtn_camera);
		ibtn_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// No output location is given, so the camera returns only a small bitmap in the
				// "data" extra, which onActivityResult saves.
				Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
				startActivityForResult(getImageByCamera, 1);
				
			}
		});
		GridLayout.LayoutParams ibtn_lp = (GridLayout.LayoutParams) ibtn_camera.getLayoutParams();
		// Square of 180/750 of the screen width, the same size as each recommended-image item.
		ibtn_lp.height = ENV.ENV_SCR_WIDTH*180/750;
		ibtn_lp.width = ENV.ENV_SCR_WIDTH*180/750;
		ibtn_lp.setMargins(0, 0, ENV.ENV_SCR_WIDTH*10/750, ENV.ENV_SCR_WIDTH*10/750);
		ibtn_camera.setLayoutParams(ibtn_lp);
		
		btn_next = (Button) this.findViewById(R.id.btn_next);
		btn_next.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Gallery picks are copied afresh on every press, while recommended picks build up
				// through their own click handler.
				List<String> selected = MyAdapter.mSelectedImage;
				choosen_pic_path.clear();
				if(selected!=null){
					for( int i = 0; i < selected.size(); i++ ){
						choosen_pic_path.add( selected.get(i) );
					}
				}
				int choose_ct = choosen_pic_path.size()+choosen_pic_recomm.size(); 
				// Allows 1 to 9 pictures in total. For example, 6 gallery picks plus 4 recommended
				// ones gives 10, which shows the nine-picture limit toast.
				if(choose_ct > 0 && choose_ct < 10){
					Intent intent = new Intent(ChoosepicActivity.this, CreateActivity.class);
					intent.putExtra("lemmaname", lemma_name);
					intent.putExtra("lemma_id", lemma_id);
					intent.putExtra("class_name", class_name);
					intent.putStringArrayListExtra("choosen_pic_path", choosen_pic_path);
					intent.putStringArrayListExtra("choosen_pic_recomm", choosen_pic_recomm);
					startActivityForResult(intent, 0);
				}
				else if(choose_ct==0){
					Toast.makeText(ChoosepicActivity.this, "未选中图片！", Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(ChoosepicActivity.this, "最多可以选择9张照片！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		gl_top = (GridLayout) findViewById(R.id.gl_top);
		// Both loads run asynchronously and independently, so the top row and the grid can fill in
		// either order.
		new LoadRecommPicTask().execute();
		gv_whole = (GridView) this.findViewById(R.id.gv_whole);
		getImages();
		
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The selection list is static and shared, so it is cleared here so that the next time
		// this screen opens it starts with nothing selected.
		MyAdapter.mSelectedImage.clear();
		if(mProgressDialog!=null)
			mProgressDialog.dismiss();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// STAT_FRAGCREATEOK from CreateActivity is passed up the same way, so the earlier screens close as
		// well.
		if( requestCode == 0 && resultCode == API.STAT_FRAGCREATEOK){
			setResult(API.STAT_FRAGCREATEOK);
			finish();
		}
		else if (requestCode == 1
				&& resultCode == RESULT_OK) {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// The file name is a timestamp down to the second, such as 20240102_030405.jpg.
			String _pic_name = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
			Toast.makeText(this, _pic_name, Toast.LENGTH_LONG).show();

			Bitmap bitmap =(Bitmap)data.getExtras().get("data");
			FileOutputStream outputStream = null;
			String dir = Environment.getExternalStorageDirectory().getPath();
			Log.d("dir is :",dir);
			// mkdirs creates the app home folder and its Camera subfolder when missing, so the
			// FileOutputStream below can open the path.
			new File(dir + "/" + API.APP_HOMEDIR).mkdirs();
			new File(dir + "/" + API.APP_HOMEDIR + "/Camera").mkdirs();
			String _path = dir + "/" + API.APP_HOMEDIR + "/Camera/" + _pic_name;
			

			try {
				outputStream = new FileOutputStream(_path);
				// JPEG quality 60 out of 100.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
				// Inserted at index 0 so the new shot comes first, matching the newest-first order
				// of the gallery query.
				mImgs.add(0, _path);
				// Preselecting the shot means it is counted the next time next is pressed.
				MyAdapter.mSelectedImage.add(_path);
				// The handler ignores the message code and rebuilds the adapter, so the grid shows
				// the new list.
				mHandler.sendEmptyMessage(0x11);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					bitmap.recycle();
					// the stream stays null when the file could not be opened
					if (outputStream != null) {
						outputStream.flush();
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			}
			else{
				Log.i("TestFile",
                     "SD card is not avaiable/writeable right now.");
			}
		}
	}
	
	// ActionBar中的item listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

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

	/**获取手机内存里的图片*/
	private void getImages() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog stays up until mHandler receives the message sent at the end of the query
		// thread.
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = ChoosepicActivity.this
						.getContentResolver();

				// Only JPEG and PNG files of at least 51200 bytes are returned, newest-modified
				// first.
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						MediaStore.Images.Media.MIME_TYPE + " in ('image/jpeg','image/png') and "
								+ MediaStore.Images.Media.SIZE + " >=50*1024",
						null,
						MediaStore.Images.Media.DATE_MODIFIED+" desc");
				Log.e("pics count:", String.valueOf(mCursor.getCount()));
				while (mCursor.moveToNext()) {
					// The DATA column holds the file path that MyAdapter loads.
					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
						mImgs.add(path);
				}
				mCursor.close();
				mHandler.sendEmptyMessage(0x110);
			}
		}).start();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message dismisses the dialog and builds a new adapter over the whole of mImgs;
			// both 0x110 and 0x11 come here.
			mProgressDialog.dismiss();
			mAdapter = new MyAdapter(getApplicationContext(), mImgs,
					R.layout.item_pic_choose);
			gv_whole.setAdapter(mAdapter);
		}
	};
	
	class LoadRecommPicTask extends AsyncTask<String, Integer, List<String>>{

		@Override
		protected List<String> doInBackground(String... arg0) {		
			// Runs off the UI thread; a null result adds no items.
			return Img.getDefaultImg(lemma_id);
		}
		@Override
		protected void onPostExecute(final List<String> ret) {
			if( ret!=null ){
				for( int i = 0; i < ret.size(); i++ ){
					// Each item is a square of 180/750 of the screen width, e.g. 259 px on a 1080
					// px screen.
					ViewPicChooseItem item = new ViewPicChooseItem(ChoosepicActivity.this,ENV.ENV_SCR_WIDTH*180/750,ret.get(i));
					item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
					item.showPic(1);
					gl_top.addView(item);
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ViewPicChooseItem img = (ViewPicChooseItem)arg0;
							// changeChoose flips the item's state. A false result removes its path
							// from the recommended selection and a true result adds it, so the
							// list follows what is currently chosen.
							if( !img.changeChoose() )
								choosen_pic_recomm.remove(img.imgpath);
							else
								choosen_pic_recomm.add(img.imgpath);
						}
					});
				}
			}
		}
	}
}
