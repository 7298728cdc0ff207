/*
 * Wraps Img.loadImageFromNetwork in an AsyncTask: the URL goes in as the task's parameter, the
 * cache lookup or download runs on a worker thread, and the bitmap reaches the BitmapCallBack in
 * onPostExecute.
 */
package com.valvovo.memory.tools;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.valvovo.memory.net.Img;

/**
 * Downloads one picture (through Img's cache) off the main thread and hands it to a callback on
 * the main thread; nothing is called back when it cannot be had.
 */
public class DownLoadImage {
	private String url;

	public DownLoadImage(String url) {
		this.url = url;
	}

	/**
	 * Each call starts a new task; nothing is cancelled or shared between calls.
	 */
	public void loadBitmap(final BitmapCallBack callBack) {
		new AsyncTask<String, Integer, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				return Img.loadImageFromNetwork(params[0]);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					callBack.getBitmap(bitmap);
				}
			}
		}.execute(url);
	}

	public interface BitmapCallBack {
		void getBitmap(Bitmap bitmap);
	}
}
