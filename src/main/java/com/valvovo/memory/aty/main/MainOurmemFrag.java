/*
 * Shows the user's feed as a grid of ViewFragmentOurmem cards, loaded eight at a time from the
 * API_OURFRAG endpoint using a timestamp cursor. A pull down, or a call to refreshFeed, runs
 * MyAsyncTask type 0, which starts from a fixed stamp and replaces the grid. A pull up runs type
 * 1, which passes the ctime of the last card and appends. The pull listener and the task share
 * taskbusy and totheend to block overlapping pages and to stop paging after a short page.
 * onActivityResult takes results from the create and detail screens, and removeDeletedFrag drops a
 * card that was hidden.
 */
package com.valvovo.memory.aty.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valvovo.memory.R;
import com.valvovo.memory.aty.create.ChooseclassActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.tools.Tools;
import com.valvovo.memory.view.ViewFragmentOurmem;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class MainOurmemFrag extends Fragment 
{
	TextView tv_test;
	Button btn_http;
	ImageView iv_guy;
	View view_to_return;
	private ImageButton ibtn_add;
	private PullToRefreshScrollView sv_ourmem;
	private ScrollView sv_real;
	/**
	 * Static, so every instance shares the time of the latest full refresh; only the MyAsyncTask
	 * constructor sets it, for type 0.
	 */
	static public String newRefreshTime = null;
	/**
	 * Holds 1 from the start of a background load until its onPostExecute; the pull-up listener
	 * reads it to avoid requesting a second page at once.
	 */
	private int taskbusy = 0;
	/**
	 * Set to 1 when a page returns fewer than 8 items and reset to 0 by each type 0 load; while it
	 * is 1, a pull up only ends the refresh.
	 */
	private int totheend = 0;
	private GridLayout gl_whole;
	private LinearLayout ll_nomore;
	boolean open_frag_ing = false;

	@Override   
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{   
        view_to_return = inflater.inflate(R.layout.activity_main_ourmem, container, false);   
    
        ibtn_add = (ImageButton)view_to_return.findViewById(R.id.ibtn_add);
        ibtn_add.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(view_to_return.getContext(),ChooseclassActivity.class);
				startActivityForResult(intent,0);
			}	
		});
        
        sv_ourmem = (PullToRefreshScrollView)view_to_return.findViewById(R.id.sv_ourmem);
        // BOTH enables pull down for a fresh first page and pull up for the next page.
        sv_ourmem.setMode(PullToRefreshBase.Mode.BOTH);
        sv_ourmem.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
        	@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				//拉倒最上，刷新，并显示更新的进度
				new MyAsyncTask(0).execute();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView)
			{
				if(taskbusy==0 && totheend==0)
					new MyAsyncTask(1).execute();
				else
				{
					// No task is started on this path, so the refresh indicator has to be ended
					// here or it would stay shown.
					sv_ourmem.onRefreshComplete();
					// A load still running is no end of the feed.
					if(totheend==1)
						Toast.makeText(view_to_return.getContext(), "无更多内容~", Toast.LENGTH_SHORT).show();
				}
			}
        });
        sv_real = sv_ourmem.getRefreshableView();
        sv_real.setOnTouchListener(new View.OnTouchListener()
        {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				// Hides the add button while the finger moves and shows it for any other action;
				// returning false leaves scrolling to the view.
				if(arg1.getAction()==MotionEvent.ACTION_MOVE)
					ibtn_add.setVisibility(View.GONE);
				else
					ibtn_add.setVisibility(View.VISIBLE);
				return false;
			}   	
        });
        
        gl_whole = (GridLayout)view_to_return.findViewById(R.id.gl_whole);
        ll_nomore = (LinearLayout)view_to_return.findViewById(R.id.ll_nomore);
              
        int wwidth = ENV.ENV_SCR_WIDTH;
        //请求列表
    	new MyAsyncTask(0).execute();
    	
    	//调整布局
    	LinearLayout.LayoutParams lp_whole = (LinearLayout.LayoutParams)gl_whole.getLayoutParams();
    	// Margins scale with screen width: at 1080 px this gives 28 px left and top and 50 px
    	// bottom after truncation.
    	lp_whole.leftMargin = (int)(wwidth*0.0267);
    	lp_whole.topMargin = (int)(wwidth*0.0267);
    	lp_whole.bottomMargin = (int)(wwidth*0.0467);
    	gl_whole.setLayoutParams(lp_whole);
    	
        return view_to_return;   
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("MainOurmemFrag onActivityResult:","req:"+requestCode+";ret:"+resultCode);
		// Request code 0 is the ChooseclassActivity launch above; on STAT_FRAGCREATEOK the main
		// activity's action bar switches to navigation item 2.
		if(requestCode==0 && resultCode==API.STAT_FRAGCREATEOK)
		{
			//新了创建
			ENV.MAINATY.getActionBar().setSelectedNavigationItem(2);
		}
		if(requestCode==ViewFragmentOurmem.GO_FRAG_DETAIL_FROM_OURMEM && resultCode==1)
		{
			Log.d("果然共鸣了", "真的");
			String frag_id = data.getStringExtra("frag_id");
			// The loop does not break, so every card with the returned frag_id gets its like count
			// raised by one and its label updated without a reload.
			for(int i=0;i<gl_whole.getChildCount();i++)
			{
				ViewFragmentOurmem view = (ViewFragmentOurmem)gl_whole.getChildAt(i);
				if(view.frag_id.equals(frag_id))
				{
					//主页刷新
					view.like_count = Tools.stringAdd(view.like_count, 1);
					view.tv_fraglikecount.setText(view.like_count+"个共鸣");
				}
			}
		}
	}

	public void removeDeletedFrag()
	{
		int count = gl_whole.getChildCount();
		// Stops after the first hidden card, because removing a child shifts the later indices and
		// leaves count stale.
		for(int i=0;i<count;i++)
		{
			if(gl_whole.getChildAt(i).getVisibility()==View.GONE)
			{
				gl_whole.removeViewAt(i);
				Toast.makeText(view_to_return.getContext(), "取消订阅成功！", Toast.LENGTH_SHORT).show();
				Log.d("in ourmen gridlayout:","remove "+i);
				break;
			}
		}		
	}
	
	public void refreshFeed()
	{
		new MyAsyncTask(0).execute();
	}
	
	class MyAsyncTask  extends AsyncTask<String,Integer,JSONArray>
    {
		int type=0;
		public MyAsyncTask(int type)
		{
			this.type=type;
			// Constructing a type 0 task, even before it runs, stamps newRefreshTime and calls
			// setRed on the main activity when one is set.
			if(type==0)
			{
				newRefreshTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				if(ENV.MAINATY!=null)
					ENV.MAINATY.setRed(1, 0);
			}
		}

		@Override
    	protected JSONArray doInBackground(String... params1) 
    	{
			taskbusy=1;
			String offset = "";
			// Type 0 sends a fixed far-future stamp. Type 1 uses the ctime of the last card as the
			// cursor, so the grid must hold at least one card.
			if(type==0)
			{
				totheend = 0;
				offset = "2099-12-31 11:02:33";
			}
			else
			{
				ViewFragmentOurmem o = (ViewFragmentOurmem)gl_whole.getChildAt(gl_whole.getChildCount()-1);
				offset = o.ctime;
			}
			
			return HttpReq.getJsonArrayFromUrl(
									API.API_BASE + API.API_OURFRAG + "?token="+Login.token
									+"&limit=8&stamp="+offset);
    	}	
        @Override
        protected void onPostExecute(JSONArray ret) 
        {
	        //请求封面并显示
	        if(ret!=null)//返回有效
	        {
	        	int wwidth = ENV.ENV_SCR_WIDTH;
	        	// Only type 0 clears the grid, and only after a non-null reply, so a failed
	        	// refresh keeps the old cards.
	        	if(type==0)
	        		gl_whole.removeAllViews();
	        	// A full page is 8 items, matching limit=8; a reply of 5 items, for example, marks
	        	// the end and shows the no-more row.
	        	if(ret.length()<8)
	        	{
		        	totheend = 1;
		        	ll_nomore.setVisibility(View.VISIBLE);
	        	}
		        else
		        	ll_nomore.setVisibility(View.GONE);
	        	for(int i=0;i<ret.length();i++)
	        	{
	        		try {
						// Each card gets 0.4573 of the screen width for its content and 0.4893 as
						// its cell width, which is 493 and 528 px at 1080 px; a JSON error skips
						// only that item.
						ViewFragmentOurmem viewFragmentOurmem = new ViewFragmentOurmem(
									view_to_return.getContext(),
									MainOurmemFrag.this,
									ret.getJSONObject(i),
									(int)(wwidth*0.4573));
						gl_whole.addView(viewFragmentOurmem);
						GridLayout.LayoutParams lp = (GridLayout.LayoutParams)viewFragmentOurmem.getLayoutParams();
						lp.width = (int)(wwidth*0.4893);
						viewFragmentOurmem.setLayoutParams(lp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}

	        	//往下滚动一次
	        	if(type==1)
	        	{
		        	// Posted rather than run at once, so the scroll happens in a later main-loop
		        	// message after the appended cards have been added.
		        	Handler mHandler = new Handler();
		        	mHandler.post(new Runnable() {
		        		@Override
		        		public void run() {
		        			sv_real.fullScroll(ScrollView.FOCUS_DOWN);
		        		}
		        	});
	        	}
	        	// The refresh is ended and taskbusy cleared on both the success path and the null
	        	// path.
	        	sv_ourmem.onRefreshComplete();
	        	taskbusy=0;
	        }
	        else
	        {
	        	//不做任何反应
		        sv_ourmem.onRefreshComplete();
		        taskbusy=0;
	        }
        }
    }
}
