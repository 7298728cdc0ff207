/*
 * Builds a card for a popular lemma in the memory square. It sizes itself from the width given,
 * parses the lemma's name, id, image, category and memory count, fills two text views and loads
 * the lemma image in the background. The public name, id, image and category fields, plus
 * getLemmaId, can be read from outside to learn which lemma a card stands for.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.Img;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewHotLemmaInMemsqr extends RelativeLayout 
{
	private int width;//view的宽度
	private int height;//view的高度
	
	public String lemma_name=null;//词条的名称
	
	private String frag_num=null;//携带该词条的碎片个数
	
	public String lemma_img=null;//词条的照片
	public String lemma_id=null;//词条的id
	
	public String class_name=null;//词条的分类
	
	private RelativeLayout rl_whole;//整个view的布局
	private LinearLayout ll_tag;//词条分类的颜色块
	private ImageView iv_image;//显示词条的照片

	/**
	 * Inflates no layout and parses nothing, so every field stays null.
	 */
	public ViewHotLemmaInMemsqr(Context context) 
	{
		super(context);
	}
	
	/**
	 * 创建热门词条的view，用@_width来定义其大小
	 * @param context父亲环境引用
	 * @param lemma_obj热门词条的数据信息
	 * @param _width自己的宽度
	 */
	public ViewHotLemmaInMemsqr(Context context,JSONObject lemma_obj,int _width) 
	{
		super(context);
		
		LayoutInflater mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_hotlemma_in_memsqr, this);
        
        rl_whole=(RelativeLayout) this.findViewById(R.id.rl_whole);//设置该view的宽度和高度

        ll_tag=(LinearLayout) this.findViewById(R.id.ll_tag);
        
        LayoutParams lp=(LayoutParams)rl_whole.getLayoutParams();
        lp.width=_width;		
		// Height is 0.5764 of the width, truncated: a width of 500 gives 288.
		lp.height=(int)(_width*0.5764);
		rl_whole.setLayoutParams(lp);
		
		// Parsing and view setup share one try block, so a missing key stops both: later fields
		// stay null, the text views keep the layout's text and no image is loaded.
		try 
        {
			lemma_name=lemma_obj.getString("lemma");//解析词条的名称
			lemma_id=lemma_obj.getString("lemma_id");//解析词条的id
			lemma_img=lemma_obj.getString("image");//解析词条的照片
			class_name=lemma_obj.getString("type");//解析词条的分类
			frag_num=lemma_obj.getString("memory_count");//解析携带该词条的碎片个数
			
			TextView tv_lemmaname=(TextView) this.findViewById(R.id.tv_lemmaname);
			tv_lemmaname.setText(lemma_name);//加入词条名称
			
			TextView tv_fragnum=(TextView) this.findViewById(R.id.tv_fragnum);
			tv_fragnum.setText(frag_num+"记忆碎片");//携带该词条的碎片个数
			
			iv_image=(ImageView) this.findViewById(R.id.iv_image);	
			new MyAsyncTask().execute(lemma_img);//加入词条的照片
		} 
        catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * @return获取该词条的id
	 */
	public String getLemmaId()
	{
		// Null when the one-argument constructor was used, or when parsing failed before the id
		// was read.
		return lemma_id;
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		// No loaded bitmap is kept by this class, so nothing is freed on detach.
		super.onDetachedFromWindow();
	}

    /**
     * 下载图片的线程
     */
    class MyAsyncTask extends AsyncTask<String, Integer,Bitmap>
	{
        protected Bitmap doInBackground(String... params) 
        {
        	Bitmap pet=null;
        	
        	// A null, empty or text null name skips the download and leaves the placeholder.
        	if(params[0]!=null&&params[0].length()!=0&&!params[0].equals("null"))//如果词条照片有效
        	{
            	// Built the same way as the other cards: image base, file path, name and a fixed
            	// size suffix.
            	pet=Img.loadImageFromNetwork(API.API_BASE_IMG + "/file/"+params[0]+"_300*300");
        	}
			
			return pet;
        }
        
        protected void onPostExecute(Bitmap bitmap)
        {
        	if(bitmap!=null)
        	{
        		iv_image.setImageBitmap(bitmap);
        	}
        }
	}
}
