/*
 * Binds a list of local picture paths to the chooser grid and keeps the selection in a static
 * list, so it outlives any one adapter. getView makes a ViewPicChooseItem per path with a click
 * listener that flips the item's tick and adds or removes its path in mSelectedImage, and on every
 * bind it sets the tick from that list.
 */
package com.zhy.imageloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valvovo.memory.net.ENV;
import com.valvovo.memory.view.ViewPicChooseItem;

import java.util.LinkedList;
import java.util.List;

/**
 * The gallery grid of ChoosepicActivity: one ViewPicChooseItem (it inflates item_pic_choose,
 * the layout passed in) per local picture; a tap ticks or unticks it in mSelectedImage.
 */
public class MyAdapter extends BaseAdapter {
	/** Paths of the chosen pictures in the order they were chosen */
	public static List<String> mSelectedImage = new LinkedList<String>();

	private Context mContext;
	private List<String> mDatas;

	public MyAdapter(Context context, List<String> mDatas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = mDatas;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String path = mDatas.get(position);
		ViewPicChooseItem item = (ViewPicChooseItem) convertView;
		// A recycled view is kept only when it already shows the same path; otherwise a new item
		// is built, so other pictures get new views rather than rebound old ones.
		if (item == null || !item.imgpath.equals(path)) {
			// Same size as ChoosepicActivity's camera button: 180/750 of the screen width.
			item = new ViewPicChooseItem(mContext, ENV.ENV_SCR_WIDTH * 180 / 750, path);
			item.showPic(0);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewPicChooseItem img = (ViewPicChooseItem) v;
					// changeChoose's result is taken as the new state: true appends the path,
					// false removes its first occurrence.
					if (img.changeChoose()) {
						mSelectedImage.add(img.imgpath);
					} else {
						mSelectedImage.remove(img.imgpath);
					}
				}
			});
		}
		// Runs on every bind, so the tick always matches mSelectedImage, also for a kept view.
		item.setChoose(mSelectedImage.contains(path));
		return item;
	}
}
