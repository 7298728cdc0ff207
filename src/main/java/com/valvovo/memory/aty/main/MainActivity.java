package com.valvovo.memory.aty.main;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.net.Msg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class MainActivity extends FragmentActivity
{
	private ActionBar mActionBar;
	public  ViewPager mViewPager;
	private String[] titles={ "记忆广场", "一起回忆", "我的记忆"};
	/**
	 * The tab array follows the number of titles, while myFragment is fixed at 3. Both must stay
	 * equal to getCount.
	 */
	private ActionBar.Tab[] mTabs=new ActionBar.Tab[titles.length];
		
	public 	Fragment[] myFragment = new Fragment[3]; //保存当前ViewPager中的fragment，以便在需要时回调
	public 	Fragment notLogFragment = null;
	private boolean thread_run = false;
	private volatile WorkThread worker = null; //当前的推送信息获取线程，旧的线程见到不是自己就退出
	/***
	 * 这里重要的是position 选择到那个tab，否则的话会出现不同步的问题
	 */
	private OnPageChangeListener mPageChangeListener = new OnPageChangeListener()  
	{

		@Override
		public void onPageScrollStateChanged(int arg0) 
		{

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) 
		{
		}

		@Override
		public void onPageSelected(int position) 
		{
			// Keeps the selected tab at the same index as the page, and onTabSelected moves the
			// page to match.
			mActionBar.setSelectedNavigationItem(position);
			
			// Opening page 1 while its red dot shows refreshes the feed and clears the dot. The
			// cast needs myFragment[1] to be a MainOurmemFrag.
			LinearLayout ll=(LinearLayout) mTabs[1].getCustomView().findViewById(R.id.ll_redpot);
			if(position==1 && ll.getVisibility()==View.VISIBLE && myFragment[1]!=null){
				((MainOurmemFrag)myFragment[1]).refreshFeed();
				setRed(1, 0);
			}
		}
	};

	private TabListener mTabListener = new TabListener() 
	{
		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) 
		{
			((TextView) tab.getCustomView().findViewById(R.id.tv_tabname)).setTextColor(Color.parseColor("#b2b2b2"));
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft)
		{
			
			((TextView) tab.getCustomView().findViewById(R.id.tv_tabname)).setTextColor(Color.parseColor("#fa5048"));
			if (tab == mTabs[0])
			{
				mViewPager.setCurrentItem(0);
			}
			else if (tab == mTabs[1])
			{
				mViewPager.setCurrentItem(1);
			}
			else if (tab == mTabs[2])
			{
				mViewPager.setCurrentItem(2);
			}
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) 
		{
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_main);
		ENV.MAINATY = MainActivity.this;
		Img.makeImgCacheDir();
		
		// Login failures are only printed, and startup continues.
		try{ Login.Login(this); }catch(Exception e){e.printStackTrace();}

		mViewPager = (ViewPager) findViewById(R.id.viewPager1);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		// With three pages, a limit of 3 keeps every page alive.
		mViewPager.setOffscreenPageLimit(3); //这里限制将所有的fragment都预先加载，预先缓存起来，防止在切换的时候产生的卡顿现象。
		mViewPager.setBackgroundResource(R.drawable.theme_bg);

		mActionBar = getActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		for (int i = 0; i < titles.length; i++)
		{
			mTabs[i] = mActionBar.newTab().setText(titles[i]).setTabListener(mTabListener);
			mTabs[i].setCustomView(R.layout.view_tab);
			((TextView) mTabs[i].getCustomView().findViewById(R.id.tv_tabname)).setText(titles[i]);
			mActionBar.addTab(mTabs[i]);
		}
		
		// onPostExecute runs on the main thread after onCreate returns, so ImageLoader is already
		// initialised before any fragment is created.
		new MyAsyncTask().execute("");
		
		
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		ENV.ENV_SCR_WIDTH = wm.getDefaultDisplay().getWidth();
		ENV.ENV_SCR_HEIGHT = wm.getDefaultDisplay().getHeight();
		
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 5;
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.blocks) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.blocks) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(false) // 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565) //设置图片解码配置
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
		
		//真正保存APP级别的配置，包括onMemory与OnSD，都是通过这里来操作的。
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(options)
				.discCacheSize(50*1024 *1024) // 缓存大小
				.discCacheFileCount(100) //缓存文件数目
				.writeDebugLogs()
				.build();
		
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		thread_run = false; //退出推送信息获取线程～
		if(worker!=null)worker.interrupt(); //叫醒正在睡眠的线程，让它退出
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(mViewPager.getAdapter()!=null){
			mViewPager.getAdapter().notifyDataSetChanged();
		}
		System.out.println("<<<<<<<<<<<<<<<<<on main resume");
		// The flag starts false, so the first resume starts a worker, and so does each resume
		// after onStop has cleared it.
		if(thread_run==false){ //当后台线程停止的话，一但切回到Activity，则需要重新后台线程
			thread_run=true;
			worker=new WorkThread();
			worker.start();
		}
	}

	
	@Override
	public void onBackPressed()
	{
		// Back asks for confirmation before finish().
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton("取消", new OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	
	class MyAsyncTask extends AsyncTask<String, Integer, String>//这里三个参数（传入参数 ，提示进程 ，返回参数）
	{
		@Override
		protected String doInBackground(String...params)
		{
			ClassMemory.InitClass();
			return null;
		}

		@Override
		protected void onPostExecute(String ret)
		{
			// The adapter is set only when the class list loaded and is non-empty. Otherwise the
			// pager stays without an adapter, and onResume's null check skips the refresh.
			if( ClassMemory.ALL_CLASS!=null  && ClassMemory.ALL_CLASS.size()>0 )
			{
				Toast.makeText(MainActivity.this, "欢迎使用~", Toast.LENGTH_SHORT).show();
				mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
			}
		}
	}
	
	
	
	public class MyPagerAdapter extends FragmentStatePagerAdapter 
	{
		public MyPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}
		
		/**
		 * Pages are matched by the string form of their class, which carries a "class " prefix, so
		 * renaming or moving these fragment classes silently changes the result. POSITION_NONE
		 * makes the adapter rebuild that page through getItem on the next notifyDataSetChanged,
		 * which swaps the not-logged-in page for the real one, or back, when login state changes.
		 */
		@Override
		public int getItemPosition(Object object) 
		{
			Fragment temp_frag=(Fragment)object;
			String temp_frag_clsname=temp_frag.getClass().toString();
			if (temp_frag_clsname.equals("class com.valvovo.memory.aty.main.MainMemsqrFrag"))   
			{   
				return POSITION_UNCHANGED;
			}   
			else
			{
				if(Login.iflogin &&  temp_frag_clsname.equals("class com.valvovo.memory.aty.main.MainNotloginFrag")){
					return POSITION_NONE;
				}else if(!Login.iflogin && !temp_frag_clsname.equals("class com.valvovo.memory.aty.main.MainNotloginFrag")){
					return POSITION_NONE;
				}
				return POSITION_UNCHANGED; 
			}
		}  
		@Override
		public Fragment getItem(int position) //每个Item都是一个Fragment对象
		{
			// Only page 0 is reused once built. Pages 1 and 2 are rebuilt on every call, and a
			// MainNotloginFrag is never stored in myFragment.
			Fragment af=null;
			if(position==0 && myFragment[0]!=null){
				af=myFragment[0];
			}else{
				switch (position) {
				case 0:
					myFragment[0]= new MainMemsqrFrag(); //在未登录和登录切换的时候，这里是不会动的。
					af=myFragment[0];
					break;
				case 1: //一起回忆
					if(Login.getLoginState()){
						myFragment[1] = new MainOurmemFrag();
						af=myFragment[1];
					}else{
						af= new MainNotloginFrag();
					}
					break;
				case 2: //我的记忆
					if(Login.getLoginState()){
						myFragment[2] = new MainMymemFrag();
						af=myFragment[2];
					}else{				
						af= new MainNotloginFrag();
					}
					break;
	
				default:
					af= new MainMemsqrFrag(); 
					break;
				}
			}
			return af;
		}


		@Override
		public int getCount() {
			return titles.length;
		}
		
	}
	

	public void setRed(int pos,int count){ //0，推荐广场，1.我们的一起回忆 2. 消息
		// An index past the tab array is ignored. A negative index is not checked.
		if(mTabs==null || mTabs.length <= pos )return ;
		View view=mTabs[pos].getCustomView();
		LinearLayout ll=(LinearLayout) view.findViewById(R.id.ll_redpot);
		TextView     tv=(TextView) view.findViewById(R.id.tv_count);
		if(ll==null || tv==null)return;
		// INVISIBLE keeps the dot's layout space. Counts 1-9 show as digits and 10 or more as
		// "..". A negative count falls into the digit branch, so -1 shows "-1".
		if(count==0){
			ll.setVisibility(LinearLayout.INVISIBLE);
		}else{
			ll.setVisibility(LinearLayout.VISIBLE);
			if(count<10)tv.setText(count+"");
			else tv.setText("..");
		}
		//消息，必须传递给fragment
		if(pos==2){
			if(myFragment[2]!=null){
				((MainMymemFrag)myFragment[2]).setMessageRed(count);
			}
		}
	}
	
	
	
	private class WorkThread extends Thread {
		@Override
		public void run () {				
			while(true){
				Message msg=new Message();
				if(Login.iflogin && Login.token!=null && Login.token.length()!=0){
					int msgct=Msg.getNewMsgCount(Login.token);
					int feedct=Frag.getNewFeedCount(Login.token, MainOurmemFrag.newRefreshTime);
					msg.arg1=msgct;
					msg.arg2=feedct;
					
				}else{
					msg.arg1=0;
					msg.arg2=0;
				}
				handler.sendMessage(msg);
				// The flag is checked after sending, so a stopped worker still posts one more
				// count before it exits. A worker that a later resume replaced exits too.
				if(!thread_run || worker!=this)break;
				try {
					// 3*60*1000 = 180000 ms between polls.
					Thread.sleep(3*60*1000);  //每三分钟刷新一次消息条数
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	/**
	 * This handler is created with the activity on the main thread, so setRed changes the tab
	 * views on the UI thread.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.d("MainAty Thread:", "new msg:"+msg.arg1+";new feed:"+msg.arg2);
			//消息数
			MainActivity.this.setRed(2, msg.arg1);
			MainActivity.this.setRed(1, msg.arg2);
		}
	};
	
	

}
