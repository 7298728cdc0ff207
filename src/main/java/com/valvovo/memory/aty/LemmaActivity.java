/*
 * Shows one lemma's page. It has a header image over a blurred copy of itself, a pull-to-refresh
 * list of the lemma's memory fragments loaded four at a time, and a horizontal strip of similar
 * lemmas, each filled by its own AsyncTask started in onCreate. The paging state is shared:
 * alreadyhas is the offset for the next request and totheend marks that a short page arrived.
 * Pull-down resets that state and pull-up reads it. Tapping a fragment fetches its full JSON and
 * opens FragActivity, and onActivityResult later either raises that fragment's shown like count or
 * passes a successful create up the chain and closes.
 */
package com.valvovo.memory.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valvovo.memory.R;
import com.valvovo.memory.aty.create.ChoosepicActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.tools.Tools;
import com.valvovo.memory.view.ViewFragmentInLemma;
import com.valvovo.memory.view.ViewLemmaInMemsqr;
import com.valvovo.memory.wxapi.ShareUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LemmaActivity extends Activity{
	/**
	 * Request code for FragActivity; onActivityResult pairs it with resultCode 1 to update the
	 * like count of the returned fragment.
	 */
	public static final int GO_FRAG_DETAIL_FROM_LEMMA= 3;//前往碎片详情的requestcode
	private PullToRefreshScrollView ptr_whole;//下拉刷新
	private ScrollView sv_whole;
	private HorizontalScrollView sv_similar;//相似词条
	private LinearLayout ll_whole;//本身的相关碎片，可以向下加载
	private LinearLayout ll_nomore;//没有更多碎片了警告
	private LinearLayout ll_similar;//相似词条
	private ImageButton btn_addfrag;
	private TextView tv_info;//头部中部信息展示
	
	private LinearLayout ll_head;//显示头像
	private RelativeLayout rl_head;
	private ImageView iv_head;//头像
	private ImageView iv_headback;//背景图模糊
	
	private String lemma_id=null;
	private String lemma_name=null;
	private String class_name=null;
	private String lemma_img=null;
	
	/**
	 * 0 while more pages may exist, 1 once a page came back with fewer than four items; pull-up
	 * then only shows a toast instead of requesting.
	 */
	int totheend=0;//加载到了底了，没了
	/**
	 * Number of fragment views now in ll_whole, sent as the offset of the next page request; a
	 * refresh task's constructor sets it back to 0.
	 */
	int alreadyhas=0;
	/**
	 * Set while a detail request is running, so repeated taps on fragments start only one
	 * GotoFragDetailTask.
	 */
	boolean openfrag_ing=false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lemma);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The extras read here feed every request: lemma_id goes into all API URLs and lemma_img
		// into the header and share image paths; the name key is "lemmaname".
		lemma_id=getIntent().getStringExtra("lemma_id");
		lemma_name=getIntent().getStringExtra("lemmaname");
		class_name=getIntent().getStringExtra("class_name");
		lemma_img=getIntent().getStringExtra("lemma_img");
		
		getActionBar().setTitle("记忆词条 - "+lemma_name);
		
		ptr_whole = (PullToRefreshScrollView) findViewById(R.id.ptr_whole);
		
		tv_info=(TextView) findViewById(R.id.tv_info);
		tv_info.setText("记忆碎片，与 "+lemma_name+" 有关的美好回忆");
		
		ll_head=(LinearLayout) findViewById(R.id.ll_head);
		rl_head=(RelativeLayout) findViewById(R.id.rl_head);
		iv_head=(ImageView) findViewById(R.id.iv_head);
		iv_headback=(ImageView) findViewById(R.id.iv_headback);
		new TopHotLemmaTask().execute();
		
		ViewGroup.LayoutParams lp=rl_head.getLayoutParams();
		// Header height is 0.616 of the screen width, e.g. a width of 1080 gives (int)665.28 = 665
		// px.
		lp.height=(int)(ENV.ENV_SCR_WIDTH*0.616);
		rl_head.setLayoutParams(lp);

		btn_addfrag=(ImageButton) findViewById(R.id.btn_addfrag);
		btn_addfrag.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without a login the user gets a toast, this screen closes, and if the main
				// activity is known its action bar switches to navigation item 1.
				if(!Login.iflogin){
					Toast.makeText(LemmaActivity.this, "请登录使用！", Toast.LENGTH_LONG).show();
					finish();
					if(ENV.MAINATY!=null){
						ENV.MAINATY.getActionBar().setSelectedNavigationItem(1);
					}
				}else{
//					进入到创建碎片这个界面
					Intent intent= new Intent(LemmaActivity.this,ChoosepicActivity.class);
//					从该词条进入的，直接教第一个参数传过去
					intent.putExtra("lemmaname", lemma_name);
					intent.putExtra("lemma_id", lemma_id);
					intent.putExtra("class_name", class_name);
					// Request code 0 is the one onActivityResult checks for STAT_FRAGCREATEOK.
					startActivityForResult(intent,0);
				}
			}
		});
//		在上下拉的scrollview滚动时，隐藏按钮
		sv_whole=ptr_whole.getRefreshableView();
		// Hides the add button only while a drag moves and shows it on any other action such as
		// the finger lifting; returning false leaves scrolling to the scroll view.
		sv_whole.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_MOVE)
				btn_addfrag.setVisibility(View.GONE);
				else btn_addfrag.setVisibility(View.VISIBLE);
				return false;
			}
		});
		
		ll_whole=(LinearLayout)findViewById(R.id.ll_whole);
		ll_nomore=(LinearLayout)findViewById(R.id.ll_nomore);
		// First page load; type 0 makes the constructor reset the offset to 0.
		new MyAsyncTaskForFrags(0).execute();
		
		sv_similar =(HorizontalScrollView)findViewById(R.id.sv_similar);
		ll_similar=(LinearLayout)findViewById(R.id.ll_similar);
		new MyAsyncTaskForRecomm().execute();
		
		// BOTH enables pull-down to reload from the start and pull-up to load the next page.
		this.ptr_whole.setMode(PullToRefreshBase.Mode.BOTH);
		ptr_whole.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new MyAsyncTaskForFrags(0).execute();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// When the end was already reached no request is made, so onRefreshComplete is
				// called here to stop the pull indicator.
				if(totheend==0){
					new MyAsyncTaskForFrags(1).execute();
				}else{
					Toast.makeText(LemmaActivity.this, "没有更多碎片~", Toast.LENGTH_SHORT).show();
					ptr_whole.onRefreshComplete();
				}
			}
		});
	
	}

//	从详情页面或创建页面返回到该词条主页面
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
//		创建碎片完成之后的返回
		if(requestCode == 0){
			// STAT_FRAGCREATEOK from the create screen, or from a nested LemmaActivity, is passed up and
			// this screen closes, so the whole chain unwinds.
			if (resultCode == API.STAT_FRAGCREATEOK) {
				setResult(API.STAT_FRAGCREATEOK);
				finish();
			}
		}
//		点赞之后的刷新，返回到这个页面，点赞数字加1
		if(requestCode==GO_FRAG_DETAIL_FROM_LEMMA&&resultCode==1){
			Log.d("果然共鸣了", "真的");
			String frag_id=data.getStringExtra("frag_id");
			for(int i=0;i<ll_whole.getChildCount();i++){
				ViewFragmentInLemma view=(ViewFragmentInLemma) ll_whole.getChildAt(i);
				if(view.frag_id.equals(frag_id)){
					view.tv_fraglikecount.setText(Tools.stringAdd(view.frag_likecount, 1)+"共鸣");
				}
			}
		}
		return;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen; any other item goes to the superclass, and the share item first
		// opens a dialog with two targets.
		boolean handled = true;
		if(item.getItemId()==android.R.id.home){
			finish();
		}else{
			if(item.getItemId()==R.id.action_share){
				AlertDialog.Builder ad=new AlertDialog.Builder(this);
				ad.setTitle("分享")
				.setItems(new String[]{"发送给微信好友","分享到微信朋友圈"},nClickListener)
				.setPositiveButton("取消", null).show();
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_lemma_actionbar, menu);
		return true;
	}

//	分享词条到微信，如果有碎片，分享第一个碎片内容的50字，否则内容为空
	private DialogInterface.OnClickListener nClickListener = new DialogInterface.OnClickListener(){

		// which is 0 for a chat friend and 1 for the timeline and is passed on as the last
		// argument; the description is the first listed fragment's content cut to 50 by
		// Tools.getStringRealCut, or "" when the list is empty.
		public void onClick(DialogInterface dialog, int which) {
			String frag_content=""; 
			if(ll_whole.getChildCount()>0){
				frag_content=((ViewFragmentInLemma)ll_whole.getChildAt(0)).frag_content;
			}
			switch (which) {
			case 0:
				ShareUtil.share(LemmaActivity.this,lemma_name,
						Tools.getStringRealCut(frag_content, 50),
						API.API_BASE + API.API_SHARE_LEMMA + "?lemma_id="+lemma_id,
						API.API_BASE_IMG + "/file/"+lemma_img+"_128*128",0);
				break;
			case 1:
				ShareUtil.share(LemmaActivity.this,lemma_name,
						Tools.getStringRealCut(frag_content,50), 
						API.API_BASE + API.API_SHARE_LEMMA + "?lemma_id="+lemma_id,
						API.API_BASE_IMG + "/file/"+lemma_img+"_128*128",1);
				break;
			default:
				break;
			}
		}
	};

//	词条主页面所有碎片列表 （不区分精品、个人主页，加载更多）
	class MyAsyncTaskForFrags extends AsyncTask<String, Integer, JSONArray>{
		int type=0;//0是刷新，1是加载
		/**
		 * The offset is reset at construction, before doInBackground builds the URL, so a refresh
		 * always asks for offset 0 even though the old views are removed only in onPostExecute.
		 */
		public MyAsyncTaskForFrags(int type) {
			if(type==0){
				alreadyhas=0;
			}
			this.type = type;
		}
		@Override
		protected JSONArray doInBackground(String... params){
			// Page size 4 at offset alreadyhas, e.g. after two full pages the request uses
			// limit=4&offset=8.
			return HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_LEMMADETAIL + "/"+lemma_id+"?limit=4&offset="+alreadyhas);
		}
		@Override
		protected void onPostExecute(JSONArray jsonArray) {
			// A failed request returns here and leaves the list, the offset and totheend as they
			// were.
			if(jsonArray==null)return;
			int wwidth=ENV.ENV_SCR_WIDTH;
			if(type==0){
				// Only a refresh clears the old views and the end flag; a load-more appends to
				// them.
				ll_whole.removeAllViews();
				totheend=0;
			}
			
			// A short page marks the end, e.g. 3 items set totheend to 1 and show the no-more
			// notice; a final page of exactly 4 leaves it 0 until the next pull gets an empty
			// page.
			if(jsonArray.length()<4)
			{
				totheend=1;ll_nomore.setVisibility(View.VISIBLE);}
			else{ll_nomore.setVisibility(View.GONE);}
			
			for(int i=0;i<jsonArray.length();i++){
				try {
					ViewFragmentInLemma viewFragmentInLemma=new ViewFragmentInLemma(LemmaActivity.this, null, jsonArray.getJSONObject(i),wwidth);
					ll_whole.addView(viewFragmentInLemma);
					// The layout params are read after addView, so they are the LinearLayout
					// params the parent created; each fragment gets a 16 px bottom margin.
					LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) viewFragmentInLemma.getLayoutParams();
					lp.setMargins(0, 0, 0, 16);
					viewFragmentInLemma.setLayoutParams(lp);
					// An item that throws JSONException is skipped and the rest of the page still
					// loads.
					viewFragmentInLemma.setOnClickListener(onFragClick);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// After a load-more the scroll to the bottom is posted, so it runs after the new
			// children are laid out.
			if(type==1){
				Handler mHandler = new Handler();
				mHandler.post(new Runnable() {
					public void run() {
						sv_whole.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
			ptr_whole.onRefreshComplete();
			// The next offset is the child count after appending, e.g. 4 existing plus 4 new gives
			// 8.
			alreadyhas=ll_whole.getChildCount();
		}
	}//词条下所有碎片
	
//	进入到碎片详情,到FragActivity 
	private View.OnClickListener onFragClick =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The flag is cleared in both exits of GotoFragDetailTask.onPostExecute, on a null
			// reply and after FragActivity starts.
			if(!openfrag_ing){
				openfrag_ing=true;
				ViewFragmentInLemma viewfrag=(ViewFragmentInLemma) v;
				String frag_id=viewfrag.frag_id;
				new GotoFragDetailTask().execute(frag_id);
			}
		}
	};
//	获取碎片详情
	class GotoFragDetailTask extends AsyncTask<String, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(String... params) {
			String frag_id=params[0];
    		// The fragment id is appended straight to the API_FRAGDETAIL path with no separator
    		// added here.
    		return HttpReq.getJsonFromUrl(API.API_BASE + API.API_FRAGDETAIL+frag_id);
		}
		@Override
		protected void onPostExecute(JSONObject json){
			if(json==null){
				openfrag_ing=false;
				return;
			}
//			============FRAG======================
			String frag_id=null;
			String lemma_id=null;
			String lemma_name=null;
			String class_name=null;
			String frag_conntent=null;
			String position=null;
			String like_count=null;
			String ifshowme=null;
			String ifshare=null;
			String ctime=null;
			String utime=null;
//			============USER======================	
			String user_name=null;
			String user_head=null;
			String user_frag_count=null;
			String user_id=null;
			String user_zonepub=null;
//			============IMG=======================
			ArrayList<String> images=new ArrayList<String>();
			
			// Each fragment field has its own try, so a missing key leaves just that extra null
			// while the rest are still read.
			try {
				frag_id=json.getString("memory_id");
			} catch (JSONException e1) {e1.printStackTrace();}
			try {
				lemma_id=json.getString("lemma_id");
			} catch (JSONException e1) {e1.printStackTrace();}
			try {
				lemma_name=json.getString("lemma");
			} catch (JSONException e1) {e1.printStackTrace();}
			try {
				class_name=json.getString("category");
			} catch (JSONException e1) {e1.printStackTrace();}
			try {
				frag_conntent=json.getString("content");
			} catch (JSONException e1) {e1.printStackTrace();}
			try {
				position=json.getString("coordinate");
			} catch (JSONException e1) {e1.printStackTrace();}
			try {
				like_count=json.getString("quote_count");
			} catch (JSONException e1) {e1.printStackTrace();}
			try {
				ifshowme=json.getString("show_author");
			} catch (JSONException e1) {e1.printStackTrace();}
			try {
				ifshare=json.getString("shared");
			} catch (JSONException e1) {e1.printStackTrace();}
			try {
				ctime=json.getString("create_time");
			} catch (JSONException e1) {e1.printStackTrace();}
			try {
				utime=json.getString("update_time");
			} catch (JSONException e1) {e1.printStackTrace();}
			
//			用户的信息
			try {
				// The user fields share one try, so the first missing key leaves it and all later
				// user fields null.
				JSONObject user_json=json.getJSONObject("user");
				user_name=user_json.getString("nickname");
				user_head=user_json.getString("avatar_url");
				user_frag_count=user_json.getString("memory_count");
				user_id=user_json.getString("user_id");
				user_zonepub=user_json.getString("zone_public");
			} catch (JSONException e) {e.printStackTrace();}
//			图片们
			try {
				// Entries are read with optString, and a missing images array leaves the list
				// empty.
				JSONArray images_json=json.getJSONArray("images");
				for(int i=0;i<images_json.length();i++){
					images.add(images_json.optString(i));
				}
			} catch (JSONException e) {e.printStackTrace();}
			Intent intent= new Intent(LemmaActivity.this,FragActivity.class);
			intent.putExtra("frag_id",frag_id);
			intent.putExtra("lemma_id",lemma_id);
			intent.putExtra("lemma_name",lemma_name);
			intent.putExtra("class_name",class_name);
			// The extra key is spelled "frag_conntent" exactly as written.
			intent.putExtra("frag_conntent",frag_conntent);
			intent.putExtra("position", position);
			intent.putExtra("like_count",like_count);
			intent.putExtra("ifshowme",ifshowme);
			intent.putExtra("ifshare",ifshare);
			intent.putExtra("ctime",ctime);
			intent.putExtra("utime",utime);
			intent.putExtra("user_name",user_name);
			intent.putExtra("user_head",user_head);
			intent.putExtra("user_frag_count",user_frag_count);
			intent.putExtra("user_id",user_id);
			intent.putExtra("user_zonepub",user_zonepub);
			intent.putStringArrayListExtra("images", images);
			LemmaActivity.this.startActivityForResult(intent,GO_FRAG_DETAIL_FROM_LEMMA);
			openfrag_ing=false;
		}
	}
	
//	相似词条
	class MyAsyncTaskForRecomm extends AsyncTask<String, Integer, JSONArray>{
		@Override
		protected JSONArray doInBackground(String... params) {
			// Similar lemmas are requested with this lemma's id as the lemma query parameter.
			return HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_LEMMASIMILAR + "?lemma="+lemma_id);
		}
		@Override
		protected void onPostExecute(JSONArray json) {
			if(json==null)return ;
			int wwidth=ENV.ENV_SCR_WIDTH;
			// Any earlier tiles are removed before the new ones are added.
			ll_similar.removeAllViews();
			for(int i=0;i<json.length();i++){
				try {
					// Each tile is 0.3213 of the screen width, e.g. 1080 gives (int)347.0 = 347
					// px, with a 16 px right margin between tiles.
					ViewLemmaInMemsqr viewLemmaInMemsqr= new ViewLemmaInMemsqr(LemmaActivity.this, json.getJSONObject(i), (int)(wwidth*0.3213),1);
					ll_similar.addView(viewLemmaInMemsqr);
					LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) viewLemmaInMemsqr.getLayoutParams();
					lp.setMargins(0, 0, 16, 0);
					viewLemmaInMemsqr.setLayoutParams(lp);
					viewLemmaInMemsqr.setOnClickListener(onLemmaClick);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ptr_whole.onRefreshComplete();
		}
	}//相似词条
//  相似的词条，去词条
	private View.OnClickListener onLemmaClick =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewLemmaInMemsqr aview=(ViewLemmaInMemsqr) v;
			if(aview!=null)
			{
				// Opens another instance of this screen for the tapped lemma, using the extra keys
				// onCreate reads.
				Intent intent= new Intent(LemmaActivity.this,LemmaActivity.class);
				intent.putExtra("lemmaname", aview.lemma_name);
				intent.putExtra("lemma_id", aview.lemma_id);
				intent.putExtra("class_name", aview.class_name);
				intent.putExtra("lemma_img", aview.lemma_img);
				// Request code 0 is used here too, so STAT_FRAGCREATEOK from the opened lemma also
				// closes this one.
				startActivityForResult(intent,0);
			}
		}
	};
	
	/**
	 * Loads the 200*200 version of the lemma image; on success it shows the bitmap in the header
	 * and a blurred copy from Tools.convertToBlur as the backdrop, and a null bitmap leaves both
	 * views unchanged.
	 */
	class TopHotLemmaTask extends AsyncTask<String, Integer, Bitmap>{
		@Override
		protected Bitmap doInBackground(String... params) {
			return Img.loadImageFromNetwork(API.API_BASE_IMG + "/file/"+lemma_img+"_200*200");
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if(bitmap!=null){
				iv_head.setImageBitmap(bitmap);
				
				Bitmap newbitmap=Tools.convertToBlur(bitmap, LemmaActivity.this);//执行模糊化
				if(newbitmap!=null){
					iv_headback.setImageBitmap(newbitmap);
				}
			}
		}
	}
	
	
	protected void onDestroy() {
		super.onDestroy();
	}	
}
