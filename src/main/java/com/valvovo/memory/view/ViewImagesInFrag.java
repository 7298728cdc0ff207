/*
 * Shows one photo of a memory at a fixed height, downloading it in the background and then setting
 * the width so the photo keeps its own aspect ratio. The downloaded bitmap is freed either when
 * the view leaves the window or when the owner calls recy, whichever comes first.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.Img;

public class ViewImagesInFrag extends LinearLayout 
{
	/**
	 * Target height in pixels, applied once the bitmap arrives.
	 */
	private int height;//自定义查看碎片详情时view里面放置图片的高度
	private ImageView iv_image;//view里面的图片控件
	private Bitmap image_loaded;// the layout's placeholder is shared, so only this one is recycled
	
	public ViewImagesInFrag(Context context,String image_url,int _height) 
	{
		super(context);
		
		LayoutInflater mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_images_in_frag, this);
        
        Log.d("view image in frag:", "height="+_height);
        
        height=_height;
        
        iv_image=(ImageView) findViewById(R.id.iv_image);
        
        new MyAsyncTask().execute(image_url);
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		Log.d("In ViewImagesInFrag:","onDetachedFromWindow");
		// Both this method and recy free the same bitmap. The isRecycled check keeps the second
		// call from freeing it again.
		BitmapDrawable drawable = (BitmapDrawable) iv_image.getDrawable();
     	Bitmap bmp = drawable.getBitmap();
     	// Before the download ends image_loaded is null, so the placeholder fails this test and is
     	// left alone.
     	if(bmp==image_loaded&&bmp!=null&&!bmp.isRecycled())
     	{
     		bmp.recycle();
     	}
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * 回收图片内存
	 */
	public void recy()
	{
		Log.d("In ViewImagesInFrag:","in recy()");
		BitmapDrawable drawable = (BitmapDrawable) iv_image.getDrawable();
	     Bitmap bmp = drawable.getBitmap();
	     if(bmp==image_loaded&&bmp!=null&&!bmp.isRecycled())
	     {
		     bmp.recycle();
	     }
	}
	
    /**
     * 下载图片的内部类
     */
    class MyAsyncTask extends AsyncTask<String, Integer,Bitmap>
	{
        protected Bitmap doInBackground(String... params) 
        {
			// The file name given to the constructor is joined to the image base with a fixed size
			// suffix.
			return Img.loadImageFromNetwork(API.API_BASE_IMG + "/file/"+params[0]+"_300*300");
        }
        
        protected void onPostExecute(Bitmap result) 
        {
        	if(result!=null)
        	{
        		image_loaded = result;
        		iv_image.setImageBitmap(result);
        		LayoutParams lp=(LayoutParams) iv_image.getLayoutParams();
        		
        		//根据用户指定的高度来调整图片的大小
        		int _h=result.getHeight();
        		int _w=result.getWidth();
        		lp.height=height;
        		// Width scales with the height, multiplying before dividing so integer division
        		// loses less: a height of 200 on a 600 by 300 bitmap gives a width of 400.
        		lp.width=(height*_w)/_h;
        		
        		iv_image.setLayoutParams(lp);
        		Log.d("after load class pic:","height is "+lp.height+";width is "+lp.width);
        	}
        }
	}
}
