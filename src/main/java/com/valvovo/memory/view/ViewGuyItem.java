/*
 * Shows one user row from a JSON object holding a time and a nested user object. Anonymous users
 * get a fixed label and no avatar download; others get their name, memory count and an avatar
 * loaded in the background. Tapping the row opens the user's page when the zone is public and the
 * user is not anonymous, and shows a toast otherwise. The loaded avatar is freed through recy,
 * which the owner has to call, since this class has no detach hook.
 */
package com.valvovo.memory.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.aty.GuyActivity;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.superview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewGuyItem extends RelativeLayout 
{
	//下面是传递进来的数据，包括用户名称，用户头像，碎片个数，用户id，发表记忆碎片隐私选项，匿名评论选项，共鸣时间（用户关注我们的界面）
	private String user_name=null;
	private String user_head=null;
	private String user_fragcount=null;
	private String user_id=null;

	public String user_zonepub=null;
	private String user_anon=null;
	
	private String like_time=null;
	private TextView tv_uname;
	private TextView tv_fragcount;
	private TextView tv_time;
	/**
	 * Context kept so the click handler can start the user page and show the toast.
	 */
	private Context father;
	private CircleImageView iv_head;
	private Bitmap head_loaded;// the layout's placeholder is shared, so only this one is recycled
	private LinearLayout ll_whole;
	
	/**
	 * 某条词条下的一个用户界面
	 * @param context传递进来的页面环境引用
	 * @param userobj数据，包括用户名称，用户头像，碎片个数，用户id，发表记忆碎片隐私选项，匿名评论选项，共鸣时间（用户关注我们的界面）
	 */
	public ViewGuyItem(final Context context,JSONObject userobj)
	{
		super(context);
		
		LayoutInflater mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_guy_item, this);
        father=context;
        
        // The time text is shown as received, with no formatting.
        try {
        	like_time=userobj.getString("time");//解析共鸣的时间（用户关注我们的界面）
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        
        // One try block: a missing key leaves that field and the later ones null, and a null
        // is_anonymous sends the row to the anonymous branch below.
        try {
			JSONObject my_userobj=userobj.getJSONObject("user");
			user_id=my_userobj.getString("user_id");//解析用户的id
			user_name=my_userobj.getString("nickname");//解析用户的名称
			user_head=my_userobj.getString("avatar_url");//解析用户的头像
			user_fragcount=my_userobj.getString("memory_count");//解析用户的碎片个数
			user_zonepub=my_userobj.getString("zone_public");//解析用户发表碎片的隐私选项
			user_anon=my_userobj.getString("is_anonymous");//解析用户的匿名评论选项
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
		tv_uname=(TextView) this.findViewById(R.id.tv_uname);//加入用户名称
		tv_fragcount=(TextView) this.findViewById(R.id.tv_fragcount);//加入碎片个数
		tv_time=(TextView) this.findViewById(R.id.tv_time);//加入共鸣时间
		
		tv_time.setText(like_time);
		
		iv_head=(CircleImageView) this.findViewById(R.id.iv_head);
		// The text 0 alone counts as not anonymous; for an anonymous user the memory count view
		// keeps whatever the layout set.
		if(user_anon!=null&&user_anon.equals("0"))
		{
			new LoadHeadTask().execute(user_head);//加载用户头像
			
			tv_uname.setText(user_name);
			tv_fragcount.setText(user_fragcount+"记忆碎片");
		}
		else
		{
			tv_uname.setText("匿名用户");
		}

		ll_whole=(LinearLayout) findViewById(R.id.ll_whole);
		ll_whole.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Constant-first equals keeps a null field from throwing, so it falls
						// through to the toast.
						if("1".equals(user_zonepub)&&"0".equals(user_anon))//用户地盘是开放的、不是匿名的，可以查看到
						{
							Intent mitent=new Intent(father,GuyActivity.class);
							mitent.putExtra("userid", user_id);
							mitent.putExtra("user_name", user_name);
							mitent.putExtra("user_frag_count", user_fragcount);
							mitent.putExtra("user_head",user_head);
							
							father.startActivity(mitent);
						}
						else
						{
							Toast.makeText(father, "不要打扰他，去别地儿看看吧~", Toast.LENGTH_SHORT).show();
						}
						
					}
				}
			);
	}
	
	/**
	 * 回收图片内存
	 */
	public void recy()
	{
		Log.d("In ViewGuyItem:","in recy()");
		// Recycles the bitmap the task stored and not the placeholder; the isRecycled check makes
		// repeat calls do nothing.
		BitmapDrawable drawable = (BitmapDrawable) iv_head.getDrawable();
	     Bitmap bmp = drawable.getBitmap();
	     if(bmp==head_loaded&&bmp!=null&&!bmp.isRecycled())
	     {
		     bmp.recycle();
	     }
	}
	
	/**
     * 网络获取图片线程
     */
    class LoadHeadTask extends AsyncTask<String, Integer,Bitmap>
	{
        protected Bitmap doInBackground(String... params) 
        {
        	// The URL arrives as the task argument, which is the avatar address exactly as parsed.
        	return Img.loadImageFromNetwork(params[0]);
        }
        
        protected void onPostExecute(Bitmap result) 
        {
        	if(result!=null)
        	{
        		head_loaded = result;
        		iv_head.setImageBitmap(result);
        	}
        }
	}
}
