/*
 * Shows memories for one class name passed in the intent: a swipeable gallery of hot lemmas with a
 * row of dot indicators, above a pull-to-refresh grid of lemma cards loaded eight at a time.
 * onCreate wires the listeners and starts two background tasks, MyHotAsyncTask for the gallery and
 * MyAsnycTask for the grid. The grid's paging state lives in alreadyhas (the offset) and totheend
 * (the end flag), shared by the task constructor, doInBackground and onPostExecute. Pulling down
 * reloads from the start and pulling up appends the next page. Tapping a gallery item or a card
 * opens LemmaActivity with that lemma's id, name, class name and image.
 */
package com.valvovo.memory.aty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valvovo.memory.R;
import com.valvovo.memory.aty.create.ChooseclassActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.view.ViewHotLemmaInMemsqr;
import com.valvovo.memory.view.ViewLemmaInMemsqr;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ClassActivity extends Activity {
	private Gallery gl_main;
	private LinearLayout ll_pot;
	private List<ViewHotLemmaInMemsqr> sqr_hot_view;
	private PullToRefreshScrollView sv_mainsqr;
	private GridLayout gl_whole;
	private ImageButton ibtn_add;
	private LinearLayout ll_nomore;
	public String class_name=null;
	// 1 once the last page has been loaded
	private int totheend=0;
	// number of items already shown, used as the paging offset
	private int alreadyhas=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// This must be set before either task runs, because both doInBackground methods put it
		// into their request URLs.
		class_name=getIntent().getStringExtra("class_name");
		getActionBar().setTitle("有关 "+class_name+" 的回忆");

		ll_pot=(LinearLayout)findViewById(R.id.ll_pot);
	    gl_main=(Gallery)findViewById(R.id.gallery1);	
	    
	    // Until this task's onPostExecute sets an adapter, the gallery has no items and
	    // sqr_hot_view stays null.
	    new MyHotAsyncTask().execute();
	    
	    gl_main.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Keeps the dot row in step with the gallery item now centred.
				refreshPot(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    
	    gl_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent(ClassActivity.this,LemmaActivity.class);
				// The cast holds because ImageAdapter.getView returns the ViewHotLemmaInMemsqr
				// instances themselves.
				intent.putExtra("lemma_id", ((ViewHotLemmaInMemsqr)view).lemma_id);
				intent.putExtra("lemmaname", ((ViewHotLemmaInMemsqr)view).lemma_name);
				intent.putExtra("class_name", ((ViewHotLemmaInMemsqr)view).class_name);
				intent.putExtra("lemma_img", ((ViewHotLemmaInMemsqr)view).lemma_img);
				
				startActivity(intent);
			}
		});
	    
	    
	    ibtn_add=(ImageButton)findViewById(R.id.ibtn_add);
	    ibtn_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When logged out, this switches the main activity to navigation item 1 instead of
				// opening the create flow, and it does nothing if ENV.MAINATY is null.
				if(Login.iflogin){
					Intent intent=new Intent(ClassActivity.this,ChooseclassActivity.class);
					startActivity(intent);
				}
				else{
					if(ENV.MAINATY!=null){
						ENV.MAINATY.getActionBar().setSelectedNavigationItem(1);	
					}
				}
			}
		});
	    sv_mainsqr=(PullToRefreshScrollView)findViewById(R.id.sv_mainsqr);
		sv_mainsqr.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the add button while the user drags the list and shows it again on any
				// other touch action. Returning false leaves the event to the scroll view.
				if(event.getAction()==MotionEvent.ACTION_MOVE){
					ibtn_add.setVisibility(View.GONE);
				}
				else{
					ibtn_add.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		sv_mainsqr.setMode(PullToRefreshBase.Mode.BOTH);
		sv_mainsqr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				new MyAsnycTask(0).execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// Once a short page has set totheend, a pull-up makes no request and only ends the
				// refresh animation, which onPostExecute would otherwise stop.
				if(totheend==0){
					new MyAsnycTask(1).execute();
				}
				else{
					Toast.makeText(ClassActivity.this, "没有更多内容~", Toast.LENGTH_SHORT).show();
					sv_mainsqr.onRefreshComplete();
				}
			}
		});
		
		gl_whole=(GridLayout)findViewById(R.id.gl_whole);
		ll_nomore=(LinearLayout)findViewById(R.id.ll_nomore);
		
		new MyAsnycTask(0).execute();
		
		// The margins are a fixed fraction of screen width; for example, a width of 1080 gives
		// 1080*0.0267=28.8, which truncates to 28 px.
		int wwidth=ENV.ENV_SCR_WIDTH;
		LinearLayout.LayoutParams lp_whole=(LinearLayout.LayoutParams) gl_whole.getLayoutParams();
		lp_whole.leftMargin=(int) (wwidth*0.0267);
		lp_whole.topMargin=(int) (wwidth*0.0267);
		lp_whole.bottomMargin=(int) (wwidth*0.0267);
		gl_whole.setLayoutParams(lp_whole);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==0){
			if(resultCode==API.STAT_FRAGCREATEOK){
				ENV.MAINATY.getActionBar().setSelectedNavigationItem(2);
			}
		}
	}

	class MyAsnycTask extends AsyncTask<String, Integer, List<View>> {
		/**
		 * 0 reloads from the first item and replaces the grid; 1 fetches the page after the items
		 * already shown and appends it.
		 */
		int type=0;
		public MyAsnycTask(int type){
			this.type=type;
			// Resetting the offset here, on the UI thread before execute, makes the background
			// request start at offset 0.
			if(type==0){
				alreadyhas=0;
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected List<View> doInBackground(String... params) {
			JSONArray json = HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_SQR + "/" + URLEncoder.encode(class_name)+"?limit=8&offset="+alreadyhas);
			List<View> ret = new ArrayList<View>();
			// A failed request yields an empty list, which onPostExecute treats as the end of the
			// data.
			if (json == null) {
				Log.d("sql load:", "load null...");
			} else {
				for(int i=0;i<json.length();i++){
					try {
						// Each card is 0.4573 of the screen width and gets a 0.032 gap, so two fit
						// per row; at 1080 px that is 493 px per card and a 34 px gap.
						ViewLemmaInMemsqr av=new ViewLemmaInMemsqr(ClassActivity.this,json.getJSONObject(i),(int)(ENV.ENV_SCR_WIDTH*0.4573),1);
						GridLayout.LayoutParams lp=new GridLayout.LayoutParams();
						// Only even positions get a right margin, so the left card of each pair is
						// spaced from the right one. The index counts within the page, but a full
						// page holds 8 items, so it keeps matching the grid column.
						if(i%2==0)
							lp.setMargins(0, 0,(int) (ENV.ENV_SCR_WIDTH*0.032), (int) (ENV.ENV_SCR_WIDTH*0.032));
						else
							lp.setMargins(0, 0, 0, (int) (ENV.ENV_SCR_WIDTH*0.032));
						av.setLayoutParams(lp);
						ret.add(av);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(List<View> views) {
			sv_mainsqr.onRefreshComplete();
			
			// A reload clears the old cards and the end flag before the fresh page is added.
			if(type==0){
				gl_whole.removeAllViews();
				totheend=0;
			}
			// A page of fewer than 8 marks the end; for example, 5 results set totheend to 1 and
			// show the no-more footer, and later pull-ups only show a toast.
			if(views.size()<8){
				totheend=1;
				ll_nomore.setVisibility(View.VISIBLE);
			}
			else{
				ll_nomore.setVisibility(View.GONE);
			}
			
			for(int i=0;i<views.size();i++){
				final View v=views.get(i);
				// The click handler picks its target from the runtime class name. Any view not of
				// that class starts ClassActivity with no extras.
				final String class_type = v.getClass().getName();
				
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View ve) {
						Intent intent;
						if(class_type.equals("com.valvovo.memory.view.ViewLemmaInMemsqr")){
							intent=new Intent(ClassActivity.this,LemmaActivity.class);
							intent.putExtra("lemma_id", ((ViewLemmaInMemsqr)v).lemma_id);
							intent.putExtra("lemmaname", ((ViewLemmaInMemsqr)v).lemma_name);
							intent.putExtra("class_name", ((ViewLemmaInMemsqr)v).class_name);
							intent.putExtra("lemma_img", ((ViewLemmaInMemsqr)v).lemma_img);
						}
						else{
							intent=new Intent(ClassActivity.this,ClassActivity.class);
						}
						
						// Request code 0 is checked in onActivityResult, where STAT_FRAGCREATEOK switches
						// the main activity to navigation item 2.
						startActivityForResult(intent,0);
					}
				});
				gl_whole.addView(views.get(i));
			}
			
			// The next offset is the number of cards shown; after two full pages it is 16.
			alreadyhas=gl_whole.getChildCount();
			
			if(type==1){
				// Posting the scroll defers it until the new cards are laid out, so the view
				// reaches the real new bottom.
				Handler mHandler=new Handler();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						sv_mainsqr.getRefreshableView().fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		}
	}
	
	class MyHotAsyncTask extends AsyncTask<String, Integer, List<ViewHotLemmaInMemsqr>> {
		@SuppressWarnings("deprecation")
		@Override
		protected List<ViewHotLemmaInMemsqr> doInBackground(String... params) {
			JSONArray json = HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_SQRHOT + "/" + URLEncoder.encode(class_name));
			List<ViewHotLemmaInMemsqr> ret = new ArrayList<ViewHotLemmaInMemsqr>();
			if (json == null) {
				Log.d("sql load:", "load null...");
			} else {
				for(int i=0;i<json.length();i++){
					try {
						ret.add(new ViewHotLemmaInMemsqr(ClassActivity.this,json.getJSONObject(i),ENV.ENV_SCR_WIDTH));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			return ret;
		}
		@Override
		protected void onPostExecute(List<ViewHotLemmaInMemsqr> views) {
			if(views==null)
				return;
			// The adapter reads sqr_hot_view, so it must be assigned before setAdapter.
			sqr_hot_view=views;
		    gl_main.setAdapter(new ImageAdapter(ClassActivity.this));
		    
		    ll_pot.removeAllViews();
		    // One dot per hot item, with the first one highlighted to match the gallery's first
		    // position.
		    for(int i=0;i<views.size();i++){
		    	ImageView imageView=new ImageView(ClassActivity.this);
		    	if(i==0)
		    		imageView.setBackgroundResource(R.drawable.feature_point_cur);
		    	else
		    		imageView.setBackgroundResource(R.drawable.feature_point);
		    	ll_pot.addView(imageView);
		    }
		}
	}
	
	private void refreshPot(int pos){
		int ct=ll_pot.getChildCount();
		// Ignores positions that have no dot, for example a selection that arrives before the dots
		// are built.
		if(pos>=ct){return;}
		for(int i=0;i<ct;i++){
			((ImageView)ll_pot.getChildAt(i)).setBackgroundResource(R.drawable.feature_point);
		}
		((ImageView)ll_pot.getChildAt(pos)).setBackgroundResource(R.drawable.feature_point_cur);
	}
	
	/**
	 * Serves the views that MyHotAsyncTask already built. convertView is ignored, and each
	 * position always returns the same view instance with wrap-content gallery layout parameters.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;

	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    @Override
	    public int getCount() {
	        return sqr_hot_view.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        // Both the item and its id are just the position; click handling reads the view
	        // instead.
	        return position;
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHotLemmaInMemsqr rm=sqr_hot_view.get(position);
	 
	        rm.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	        return rm;
	    }

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// The action-bar up button closes this screen instead of navigating to a parent activity.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
