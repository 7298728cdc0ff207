/*
 * Builds one memory card for the shared-memories list from a JSON object. The constructor parses
 * each field into public strings, fills the text views, and starts background tasks that fetch the
 * memory's first photo and the author's avatar. A click on the photo opens the detail screen with
 * every parsed field as an extra. A click on the avatar opens the author's page when their zone is
 * public, and the close button deletes through the server and then tells the parent to redraw. The
 * bitmaps the tasks load are kept in fields so onDetachedFromWindow can free them when the card
 * leaves the window.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.aty.FragActivity;
import com.valvovo.memory.aty.GuyActivity;
import com.valvovo.memory.aty.main.MainOurmemFrag;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Lemma;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.superview.CircleImageView;
import com.valvovo.memory.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewFragmentOurmem extends LinearLayout 
{
	/**
	 * Request code passed with the detail screen launch, so the parent can match the returned
	 * result to a card of this kind.
	 */
	public static final int GO_FRAG_DETAIL_FROM_OURMEM=2;//从我们的记忆跳转到碎片详情界面的请求码
	
	/**
	 * The string fields below start null and keep that value when their JSON key is absent,
	 * because each parse step catches its own exception; the click handlers and tasks read them
	 * later.
	 */
	public String frag_id=null;//碎片id
	public String lemma_id=null;//所属词条id
	
	public String lemma_name=null;//词条名称
	
	public String class_name=null;//词条所属分类
	
	public String frag_conntent=null;//碎片的文字内容
	
	public String position=null;//碎片的坐标
	public String like_count=null;//喜欢碎片的人数
	
	public String ifshowme=null;//发表碎片时是否选择用自己的名字进行发表标记位
	
	public String ifshare=null;//发表碎片时是否选择同时分享到外部的标志位
	
	public String ctime=null;//碎片的创建时间
	public String utime=null;//碎片的修改时间
	public String user_name=null;//用户的名称
	public String user_head=null;//用户的头像url地址
	public String user_frag_count=null;//用户共发表碎片的个数
	public String user_id=null;//用户的id
	public String user_zonepub=null;//用户的隐私选项
	
	/**
	 * Filled in JSON order; the photo task uses index 0 alone, while the detail screen receives
	 * the whole list.
	 */
	public ArrayList<String> images=new ArrayList<String>();//碎片照片的地址列表
	
	public TextView tv_fragcontent;//碎片文字内容
	public TextView tv_fraglikecount;//碎片喜欢人数
	public TextView tv_lemmaname;//词条名称
	public TextView tv_username;//用户名称
	public TextView tv_userfragcount;//用户发表碎片个数
	public TextView tv_time;//用户发表碎片时间
	
	private ImageView iv_fragimg;//碎片照片
	private Bitmap fragimg_loaded;// the layout's placeholder is shared, so only this one is recycled
	private ImageButton ibtn_close;//关闭按钮
	private LinearLayout ll_classcolor;//类别颜色块
	private CircleImageView iv_userhead;//用户头像
	private Bitmap userhead_loaded;// the layout's placeholder is shared, so only this one is recycled
	/**
	 * Parent screen that launches the detail activity for a result and is told to redraw after a
	 * delete.
	 */
	private MainOurmemFrag father;//父亲指针
	private LinearLayout ll_whole;//总布局
	
	/**
	 * width is the card width in pixels and the height is derived from it; frag_obj must hold the
	 * memory fields and a nested user object.
	 */
	public ViewFragmentOurmem(final Context context,MainOurmemFrag _father,JSONObject frag_obj,int width) 
	{
		super(context);
		
		father=_father;
		
		LayoutInflater mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_fragment_ourmem, this);
        
        ll_whole=(LinearLayout) findViewById(R.id.ll_whole);//设置总布局的大小
        LinearLayout.LayoutParams lp_whole=(LayoutParams) ll_whole.getLayoutParams();
        lp_whole.width=width;
        // Height keeps a fixed ratio to the width and is truncated to int: a width of 500 gives a
        // height of 704.
        lp_whole.height=(int) (width*1.408);
        ll_whole.setLayoutParams(lp_whole);
        
        iv_fragimg=(ImageView) findViewById(R.id.iv_fragimg);
        iv_fragimg.setOnClickListener(new View.OnClickListener() //点击图像跳转到碎片的显示界面
			{
				public void onClick(View v) 
				{
					// Every parsed field and the full image list go along as extras under their
					// own key names; fields that are still null are sent as null.
					Intent mIntent=new Intent(context, FragActivity.class);
					mIntent.putExtra("frag_id", frag_id); //把信息通过intent传过去
					mIntent.putExtra("lemma_id", lemma_id);
					mIntent.putExtra("lemma_name", lemma_name);
					mIntent.putExtra("class_name", class_name);
					mIntent.putExtra("frag_conntent", frag_conntent);
					mIntent.putExtra("position",position);
					mIntent.putExtra("like_count",like_count);
					mIntent.putExtra("ifshowme",ifshowme);
					mIntent.putExtra("ifshare",ifshare);
					mIntent.putExtra("ctime",ctime);
					mIntent.putExtra("utime",utime);
					mIntent.putExtra("user_name",user_name);
					mIntent.putExtra("user_head",user_head);
					mIntent.putExtra("user_frag_count",user_frag_count);
					mIntent.putExtra("user_id", user_id);
					mIntent.putExtra("user_zonepub",user_zonepub);
					mIntent.putStringArrayListExtra("images",images);
					
					// Started through the parent with the request code above, so the returned
					// result is handled there rather than by this view.
					father.startActivityForResult(mIntent,GO_FRAG_DETAIL_FROM_OURMEM);//跳转到碎片详情界面
				}
			}
		);
        
        ibtn_close=(ImageButton) findViewById(R.id.ibtn_close);//点击关闭碎片按钮的时候，删除该碎片
        ibtn_close.setOnClickListener
        (
        	new View.OnClickListener() 
        	{	
				public void onClick(View v) 
				{
					// Deletion runs on a background task; the card stays visible until the server
					// call reports success.
					new DeleteFragTash().execute();
				}
			}
        );
        
        // Each key is read in its own try block, so one missing or mistyped key leaves just that
        // field null and the rest are still parsed.
        try {
			frag_id=frag_obj.getString("memory_id");//解析该碎片的id
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        try {
			lemma_id=frag_obj.getString("lemma_id");//解析该碎片的所属词条
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        try {
			lemma_name=frag_obj.getString("lemma");//解析该碎片所属词条的名称
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        try {
			class_name=frag_obj.getString("category");//解析词条所属的分类
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        try {
			frag_conntent=frag_obj.getString("content");//解析碎片的文字内容
		} catch (JSONException e) {
			e.printStackTrace();
		}     
        
        try {
			position=frag_obj.getString("coordinate");//解析碎片的坐标
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        try {
			like_count=frag_obj.getString("quote_count");//解析喜欢该碎片的人数
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        try {
			ifshowme=frag_obj.getString("show_author");//解析用户在发布该碎片的时候是否选择用自己的名字进行发表
		} catch (JSONException e) {
			e.printStackTrace();
		}

        try {
			ifshare=frag_obj.getString("shared");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        try {
			ctime=frag_obj.getString("create_time");//解析该碎片的创建时间
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        try {
			utime=frag_obj.getString("update_time");//解析该碎片的更新时间
		} catch (JSONException e) {
			e.printStackTrace();
		}
       
        // The author's fields share one try block: if the user object or one of its keys is
        // missing, that field and every later one in this block stay null.
        try {
        	JSONObject userobj=frag_obj.getJSONObject("user");
			user_name=userobj.getString("nickname");//解析发表该碎片的人的昵称
			user_head=userobj.getString("avatar_url");//解析发表该碎片的人的头像URL
			user_frag_count=userobj.getString("memory_count");//解析发表该碎片的人一共有多少个碎片
			user_id=userobj.getString("user_id");//解析发表该碎片的人的id
			user_zonepub=userobj.getString("zone_public");//解析发表该碎片的人的隐私选项
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        try
        {
        	// If the array key is missing the list stays empty, and the photo task then loads
        	// nothing.
        	JSONArray images_array=frag_obj.getJSONArray("images");//解析碎片中所拥有的照片
        	for(int i=0;i<images_array.length();i++)
        	{
        		images.add(images_array.optString(i));
        	}
        }
        catch(JSONException e)
        {
        	e.printStackTrace();
        }
        
        
        // Started after images is filled, because the task reads the first entry on its background
        // thread.
        new MyAsyncTask().execute();//启动线程加载碎片图片
        
        tv_fragcontent=(TextView) this.findViewById(R.id.tv_fragcontent);//显示碎片的内容
        // Content, lemma name and user name pass through Tools.getStringRealCut with limits of 61,
        // 19 and 17 before they are shown.
        tv_fragcontent.setText(Tools.getStringRealCut(frag_conntent, 61));
        
        tv_fraglikecount=(TextView) this.findViewById(R.id.tv_fraglikecount);//显示碎片的喜欢人数
        // A missing count shows as the word null, since string concatenation turns a null field
        // into that text.
        tv_fraglikecount.setText(like_count+"个共鸣");
        
        tv_lemmaname=(TextView) this.findViewById(R.id.tv_lemmaname);//显示碎片所属词条的名称
        tv_lemmaname.setText(Tools.getStringRealCut(lemma_name, 19));
        
        tv_username=(TextView) this.findViewById(R.id.tv_username);//显示碎片发表人的昵称
        tv_username.setText(Tools.getStringRealCut(user_name, 17));
        
        tv_userfragcount=(TextView) this.findViewById(R.id.tv_userfragcount);//显示碎片发表人的碎片个数
        tv_userfragcount.setText(user_frag_count+"记忆碎片");
        
        tv_time=(TextView) this.findViewById(R.id.tv_time);//显示碎片的发表时间
        // Creation time is shown through Tools.getTimeGap rather than as the raw value.
        tv_time.setText(Tools.getTimeGap(ctime));
        
        ll_classcolor=(LinearLayout) this.findViewById(R.id.ll_classcolor);//显示碎片所属词条的颜色
        // If no category matches the name, the color block keeps the layout's own background.
        ClassMemory class_obj=ClassMemory.getClassByName(class_name);
        if(class_obj!=null)
        {	        	
        	ll_classcolor.setBackgroundColor(Color.parseColor(class_obj.color));
        }
        
        // The task starts before iv_userhead is looked up; this works because onPostExecute runs
        // on the UI thread, which finishes this constructor first, so the field is set by the time
        // the result arrives.
        new LoadUserHeadTask().execute();//加载碎片发表人的头像
        
        iv_userhead=(CircleImageView) this.findViewById(R.id.iv_userhead);
        
        iv_userhead.setOnClickListener(new View.OnClickListener()//点击碎片发表人的头像，跳转到碎片发表人的个人界面。
			{
		
				public void onClick(View v) 
				{
					// A zone flag of exactly 1 opens the author's page; any other value shows a
					// toast instead.
					if(user_zonepub.equals("1"))
					{
						Intent mitent=new Intent(context,GuyActivity.class);
						mitent.putExtra("userid", user_id);
						mitent.putExtra("user_name", user_name);
						mitent.putExtra("user_frag_count", user_frag_count);
						mitent.putExtra("user_head",user_head);
						
						context.startActivity(mitent);
					}
					else
					{
						Toast.makeText(context, "不要打扰他，去别地儿看看吧~", Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		);
	}
    
    /**
	 * 当该view被从窗口移除的时候，回收该Fragment中所加载的所有图片资源
	 */
    @Override
	protected void onDetachedFromWindow() 
	{
    	// Both loaded bitmaps are freed as soon as the card leaves the window. A card that is attached
    	// again cannot redraw them and needs its images loaded anew. The isRecycled check skips
    	// bitmaps that are already freed.
    	Log.d("in ViewFragmentOurmem","onDetachedFromWindow");
    	if(iv_fragimg!=null)
    	{
    		BitmapDrawable drawable = (BitmapDrawable) iv_fragimg.getDrawable();
        	Bitmap bmp = drawable.getBitmap();
        	// Until the download finishes, fragimg_loaded is null while the drawable holds the
        	// placeholder, so this test fails and nothing is freed.
        	if(bmp==fragimg_loaded&&bmp!=null&&!bmp.isRecycled())
        	{
        	 	bmp.recycle();
        	}
    	}
    	
    	if(iv_userhead!=null)
    	{
    		BitmapDrawable drawable = (BitmapDrawable) iv_userhead.getDrawable();
        	Bitmap bmp = drawable.getBitmap();
        	if(bmp==userhead_loaded&&bmp!=null&&!bmp.isRecycled())
        	{
        	 	bmp.recycle();
        	}
    	}
    		
    	super.onDetachedFromWindow();
	}

	/**
     * 下载碎片图片的线程
     */
    class MyAsyncTask extends AsyncTask<String, Integer,Bitmap>
	{
        protected Bitmap doInBackground(String... params) 
        {
        	Bitmap pet=null;
        	
        	// An empty list, or a first entry equal to the text null, means the card has no photo;
        	// the task returns null and the placeholder stays.
        	if(images!=null && images.size()>0 && !images.get(0).equals("null"))//当碎片有照片的情况
        	{
            	// The URL joins the image base, a file path, the first image name and a fixed size
            	// suffix.
            	pet=Img.loadImageFromNetwork(API.API_BASE_IMG + "/file/"+images.get(0)+"_300*300");//获取到碎片大照片的图片资源
        	}
			
			return pet;
        }
        
        protected void onPostExecute(Bitmap result) 
        {
        	if(result!=null)
        	{
        		// Kept so onDetachedFromWindow can tell this bitmap apart from the placeholder.
        		fragimg_loaded = result;
        		iv_fragimg.setImageBitmap(result);
        	}
        }
	}
    
    /**
     * 删除碎片的线程
     */
    class DeleteFragTash extends AsyncTask<String, Integer,Boolean>
	{
        protected Boolean doInBackground(String... params) 
        {
			// The server call gets the card's lemma_id and the logged-in token; its Boolean result
			// decides whether the card is removed.
			return Lemma.deleteFeed(lemma_id, Login.token);
        }
        
        protected void onPostExecute(Boolean flag) 
        {
        	if(flag)
        	{
        		// GONE rather than INVISIBLE, so the card stops taking space before the parent
        		// redraws; on a false result nothing changes.
        		setVisibility(View.GONE);
            	father.removeDeletedFrag();//执行删除碎片后，绘制界面
        	}
        }
	}
    
    /**
     * 加载碎片发表人的头像的线程
     */
    class LoadUserHeadTask extends AsyncTask<String, Integer,Bitmap>
	{
        protected Bitmap doInBackground(String... params) 
        {
			// user_head is used as a full URL as parsed, unlike the memory photo, whose URL is
			// built from the image base.
			return Img.loadImageFromNetwork(user_head);
        }
        
        protected void onPostExecute(Bitmap result) 
        {
        	if(result!=null)
        	{
        		userhead_loaded = result;
        		iv_userhead.setImageBitmap(result);
        	}
        }
	}
}
