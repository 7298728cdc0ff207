/*
 * Shows a hot-lemma gallery at the top of the page and a paged grid of lemma and class tiles below
 * it. onCreateView builds all of this: MyHotAsyncTask fetches the hot list once, and MyAsnycTask
 * loads pages of eight lemmas when the fragment starts, on pull-down (type 0, which replaces the
 * grid) and on pull-up (type 1, which appends). The refresh listener and the grid task share the
 * taskbusy and totheend flags, which stop a second load-more from starting and block load-more
 * once the end is reached. WorkThread sleeps and posts empty messages to handler, which advances
 * the gallery. onStop and onResume switch the ticks off and on through gallary_run, and
 * onDestroyView ends the thread by clearing workthread.
 */
package com.valvovo.memory.aty.main;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valvovo.memory.R;
import com.valvovo.memory.aty.ClassActivity;
import com.valvovo.memory.aty.LemmaActivity;
import com.valvovo.memory.aty.create.ChooseclassActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.tools.Tools;
import com.valvovo.memory.view.ViewClassInMemsqr;
import com.valvovo.memory.view.ViewHotLemmaInMemsqr;
import com.valvovo.memory.view.ViewLemmaInMemsqr;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

//in memsqr, show Handpick on top
//scroll down to load lemmas
public class MainMemsqrFrag extends Fragment {
    /**
     * Root of the inflated layout; its context is used to build every tile and Intent, including
     * inside the async tasks.
     */
    private View view_to_return;

    //flip page container
    private LinearLayout ll_pot;
    /**
     * Gets its adapter only when the hot list arrives; until then its count is zero, which
     * gallaryNext checks for.
     */
    private Gallery gl_main;
    //handpick view
    private List<ViewHotLemmaInMemsqr> sqr_hot_view;

    //use asynctask to fill gridlayout which contains lemmas and classes
    private GridLayout gl_whole;
    /**
     * Made visible when a batch yields fewer than 10 views, as explained at that check.
     */
    private LinearLayout ll_nomore;
    private RelativeLayout rl_whole;
    /**
     * Pull-to-refresh wrapper; every path through a load must end with onRefreshComplete or its
     * indicator stays shown.
     */
    private PullToRefreshScrollView sv_mainsqr;
    //to avoid duplicate load
    private int taskbusy = 0;
    //if to the end
    private int totheend = 0;

    //small + button, go to ChooseClass;
    private ImageButton ibtn_add;

    /**
     * Inner ScrollView of sv_mainsqr; it takes the touch listener and is scrolled to the bottom
     * after a load-more.
     */
    private ScrollView sv_real;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        view_to_return = inflater.inflate(R.layout.activity_main_memsqr, container, false);
        ll_pot = (LinearLayout)view_to_return.findViewById(R.id.ll_pot);
        gl_main = (Gallery)view_to_return.findViewById(R.id.gallery1);

        //get hot from net via asynctask
        new MyHotAsyncTask().execute();

        //this is used to display different pages(points), refreshpot is the function.
        gl_main.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Fires for user swipes and for the animated setSelection in gallaryNext, so the
                // dots follow both.
                refreshPot(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //open the clicked hand pick lemma
        gl_main.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
                // The cast holds because ImageAdapter returns the ViewHotLemmaInMemsqr instances
                // themselves as item views.
                Intent intent = new Intent(view_to_return.getContext(), LemmaActivity.class);
                intent.putExtra("lemma_id",((ViewHotLemmaInMemsqr) view).lemma_id);
                intent.putExtra("lemmaname",((ViewHotLemmaInMemsqr) view).lemma_name);
                intent.putExtra("class_name",((ViewHotLemmaInMemsqr) view).class_name);
                intent.putExtra("lemma_img",((ViewHotLemmaInMemsqr) view).lemma_img);
                startActivity(intent);
            }
        });

        //auto-advance the gallary
        workthread = new WorkThread();
        // The field is set before start, so the loop test workthread==this passes on its first
        // check.
        workthread.start();

        ibtn_add = (ImageButton)view_to_return.findViewById(R.id.ibtn_add);
        ibtn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When not logged in, the main activity's action bar is moved to navigation item 1
                // instead, if that activity is known.
                if(Login.iflogin) {
                    //go to choose class activity
                    Intent intent = new Intent(view_to_return.getContext(), ChooseclassActivity.class);
                    // Request code 0 is matched in onActivityResult.
                    startActivityForResult(intent, 0);
                }else{
                    if(ENV.MAINATY!=null)
                        ENV.MAINATY.getActionBar().setSelectedNavigationItem(1);
                }
            }
        });
        sv_mainsqr = (PullToRefreshScrollView)view_to_return.findViewById(R.id.sv_mainsqr);
        sv_real = sv_mainsqr.getRefreshableView();
        sv_real.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any action other than MOVE, including DOWN and UP, shows the button again, so it
                // reappears when the finger lifts.
                if(motionEvent.getAction()==MotionEvent.ACTION_MOVE){
                    ibtn_add.setVisibility(View.GONE);
                }else{
                    ibtn_add.setVisibility(View.VISIBLE);
                }
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls.
                return false;
            }
        });


        // BOTH enables pull-down (refresh, type 0) and pull-up (load more, type 1).
        sv_mainsqr.setMode(PullToRefreshBase.Mode.BOTH);
        sv_mainsqr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> scrollViewPullToRefreshBase) {
                // Refresh does not check taskbusy, so it can run while a load-more is still
                // running.
                new MyAsnycTask(0).execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> scrollViewPullToRefreshBase) {
                // Load-more starts only when no task is running and the last page was full.
                if(taskbusy==0&&totheend==0)
                    new MyAsnycTask(1).execute();
                else{
                    sv_mainsqr.onRefreshComplete();
                    // A load still running is no end of the list.
                    if(totheend==1)
                        Toast.makeText(view_to_return.getContext(),"没有更多内容~",Toast.LENGTH_SHORT).show();
                }
            }
        });


        //load from net dynamically.
        gl_whole = (GridLayout)view_to_return.findViewById(R.id.gl_whole);
        ll_nomore = (LinearLayout)view_to_return.findViewById(R.id.ll_nomore);
        new MyAsnycTask(0).execute("all");

        //set margins, now layout is linearLayout, the margins...
        int wwidth = ENV.ENV_SCR_WIDTH;
        //如果改布局，这里还要改margin

        LinearLayout.LayoutParams lp_whole = (LinearLayout.LayoutParams)gl_whole.getLayoutParams();
        // All three margins are 2.67% of screen width; for example, 1080 px gives (int)28.836 = 28
        // px.
        lp_whole.leftMargin = (int)(wwidth *0.0267);
        lp_whole.topMargin = (int)(wwidth *0.0267);
        lp_whole.bottomMargin = (int)(wwidth * 0.0267);
        gl_whole.setLayoutParams(lp_whole);
        return view_to_return;
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent intent){
        // Only STAT_FRAGCREATEOK for request 0 moves the action bar to navigation item 2.
        if(requestcode==0 && resultcode==API.STAT_FRAGCREATEOK){
            ENV.MAINATY.getActionBar().setSelectedNavigationItem(2);
        }
    }

    /**
     * Fetches the hot list and builds one view per item in the background. A failed request
     * returns an empty list, not null, so the gallery is then given an empty adapter and the dots
     * are cleared.
     */
    class MyHotAsyncTask extends AsyncTask<String,Integer,List<ViewHotLemmaInMemsqr>>{
        @Override
        protected List<ViewHotLemmaInMemsqr> doInBackground(String... strings){

            String url = API.API_BASE + API.API_SQRHOT;

            JSONArray json = HttpReq.getJsonArrayFromUrl(url);//获得json
            List<ViewHotLemmaInMemsqr> ret = new ArrayList<>();
            if(json==null){
                Log.d("sql load:", "load null...");
            }else{
                // An item that fails to parse is skipped and the rest are kept.
                for(int i=0;i<json.length();i++){
                    try{
                        ret.add(new ViewHotLemmaInMemsqr(view_to_return.getContext(),json.getJSONObject(i), ENV.ENV_SCR_WIDTH));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(List<ViewHotLemmaInMemsqr> views){
            if(views!=null){
                // Must be assigned before the adapter is set, because ImageAdapter reads this list
                // in getCount and getView.
                sqr_hot_view = views;
                gl_main.setAdapter(new ImageAdapter(view_to_return.getContext()));

                // One dot per hot item; the first is marked current, matching the gallery's
                // initial selection of 0.
                ll_pot.removeAllViews();
                for(int i=0;i<views.size();i++){
                    ImageView imageView = new ImageView(view_to_return.getContext());
                    if(i==0){
                        imageView.setBackgroundResource(R.drawable.feature_point_cur);
                    }else{
                        imageView.setBackgroundResource(R.drawable.feature_point);
                    }
                    ll_pot.addView(imageView);
                }
            }
        }
    }

    /**
     * Serves the prebuilt hot views from sqr_hot_view. convertView is ignored and each position
     * always returns the same instance; getItem returns only the position.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c){
            mContext = c;
        }

        @Override
        public int getCount(){
            return sqr_hot_view.size();
        }

        @Override
        public Object getItem(int i){
            return i;
        }

        @Override
        public long getItemId(int i){
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHotLemmaInMemsqr ret = sqr_hot_view.get(i);
            // Gallery requires its own LayoutParams type on its children.
            ret.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
            return ret;
        }
    }

    //用于修改点的颜色
    private void refreshPot(int pos){
        // A position at or beyond the dot count is ignored; for example, before any dots exist ct
        // is 0 and nothing changes.
        int ct = ll_pot.getChildCount();
        if(pos<ct){
            for(int i=0;i<ct;i++){
                ((ImageView)ll_pot.getChildAt(i)).setBackgroundResource(R.drawable.feature_point);
            }
            ((ImageView)ll_pot.getChildAt(pos)).setBackgroundResource(R.drawable.feature_point_cur);
        }
    }

    //class for  lemmas
    class MyAsnycTask extends AsyncTask<String,Integer,List<View>>{
        /**
         * offset is recomputed in doInBackground from type, so the initial 0 here is not used.
         */
        int type = 0; //0 is new init or refresh, 1 is load more
        int offset = 0;
        public MyAsnycTask(int typeinit){
            type = typeinit;
        }
        @Override
        protected List<View> doInBackground(String... strings){
            // Set in the background and cleared in onPostExecute on both the null and success
            // paths.
            taskbusy = 1;
            // Counts from the grid's current children. Type 0 requests from 0, and type 1
            // continues after the lemmas already shown; for example, 8 shown gives
            // ?offset=8&limit=8.
            int itemsnow = Tools.getRealLemmaCount(gl_whole.getChildCount());
            if(type==0){
                offset = 0;
            }else{
                offset = itemsnow;
            }
            //offset = how many items already have on gridlayout, only count lemma views (not class views)
            String url = API.API_BASE + API.API_SQR + "?offset="+offset+"&limit=8";
            JSONArray json = HttpReq.getJsonArrayFromUrl(url);//获得json
            List<View> ret = new ArrayList<>();
            if(json==null){
                Log.d("SQR load:", "load null...");
                // A null result makes onPostExecute keep the old grid and only end the refresh.
                return null;
            }else{
                //如果是新的列表了，则再未到底端。
                if(type==0)totheend=0;
                // A page shorter than the limit of 8 marks the end; for example, 5 items sets
                // totheend=1. Type 0 clears it first, so a refresh reopens load-more.
                if(json.length()<8)totheend=1;
                int step;
                // step shifts the slot count so the eight-slot layout continues across pages
                // instead of restarting at slot 0.
                if(type==0)step = 0;
                else{
                    step = itemsnow;
                }
                for(int i=0;i<json.length();i++){
                    try{
                        // Any eight consecutive i cover every slot once. Slots 4 and 7 first
                        // insert a class tile, slots 0 and 5 give 2×2 lemmas, and the rest give
                        // single lemmas, so a full page of eight parsed items yields 10 views.
                        int slot = (i+step)%8;
                        if(slot==4||slot==7){//add class view ,like profile,to here
                            // ClassMemory.ALL_CLASS must not be empty, since Random.nextInt(0)
                            // throws IllegalArgumentException, which the JSONException catch does
                            // not handle.
                            int class_index = new Random().nextInt(ClassMemory.ALL_CLASS.size());
                            // On a 1080 px screen this is (int)674.78 = 674 px, the same width as
                            // a double lemma tile.
                            int viewsize = (int)(ENV.ENV_SCR_WIDTH *0.6248); //如果改布局，这里要改width
                            ViewClassInMemsqr avc = new ViewClassInMemsqr(view_to_return.getContext(),class_index,viewsize);
                            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                            // The class tile spans two columns and keeps the default single row.
                            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED,2);
                            avc.setLayoutParams(lp);
                            ret.add(avc);
                        }
                        if(slot==0||slot==5){//add lemma like view
                            //1 or 2 means if is double width
                            ViewLemmaInMemsqr av = new ViewLemmaInMemsqr(view_to_return.getContext(),json.getJSONObject(i), (int)(ENV.ENV_SCR_WIDTH *0.6248), 2);
                            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                            lp.rowSpec = GridLayout.spec(GridLayout.UNDEFINED,2);
                            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED,2);
                            //set margins
                            if(slot==0){//横向的间隙画在右边
                                // Slot 0 gets a right and a bottom gap of 1.61% of width, for
                                // example 17 px at 1080; slot 5 gets only the bottom gap.
                                lp.setMargins(0,0, (int)(ENV.ENV_SCR_WIDTH *0.0161),
                                        (int)(ENV.ENV_SCR_WIDTH *0.0161));
                            }else{
                                lp.setMargins(0,0,0,(int)(ENV.ENV_SCR_WIDTH *0.0161));
                            }

                            av.setLayoutParams(lp);
                            ret.add(av);
                        }else{
                            //1 or 2 means if is double width
                            ViewLemmaInMemsqr av = new ViewLemmaInMemsqr(view_to_return.getContext(),json.getJSONObject(i), (int)(ENV.ENV_SCR_WIDTH *0.3108),1);
                            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();//如果参数改变，这里的width(view)不需要改变
                            //set margins
                            if(slot==3){//横向的间隙画在右边
                                lp.setMargins(0,0, (int)(ENV.ENV_SCR_WIDTH *0.0161),
                                        (int)(ENV.ENV_SCR_WIDTH *0.0161));
                            }else{
                                lp.setMargins(0,0,0,(int)(ENV.ENV_SCR_WIDTH *0.0161));
                            }
                            av.setLayoutParams(lp);
                            ret.add(av);
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
            return ret;
        }
        @Override
        protected void onPostExecute(List<View> views){
            // Old items are cleared only once the new page has arrived, so a refresh never leaves
            // the grid blank while waiting. A failed request (null) keeps them.
            if(views==null){
                taskbusy = 0;
                sv_mainsqr.onRefreshComplete();
                return;
            }
            // A refresh replaces the grid, while a load-more appends to it.
            if(type==0)gl_whole.removeAllViews();
            // Fewer than 10 views means the page held fewer than eight parsed lemmas.
            if(views.size()<10)ll_nomore.setVisibility(View.VISIBLE);
            else{
                ll_nomore.setVisibility(View.GONE);
            }

            for(int i=0;i<views.size();i++){
                final View v = views.get(i);
                // The runtime class name is captured so the click can pick LemmaActivity or
                // ClassActivity.
                final String class_type = v.getClass().getName();
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        //此处用于判断是class还是lemma点击，由于有一个父view，所以暂时用class_type
                        if(class_type.equals("com.valvovo.memory.view.ViewLemmaInMemsqr")){
                            intent = new Intent(view_to_return.getContext(), LemmaActivity.class);
                            intent.putExtra("lemma_id",((ViewLemmaInMemsqr) v).lemma_id);
                            intent.putExtra("lemmaname",((ViewLemmaInMemsqr) v).lemma_name);
                            intent.putExtra("class_name",((ViewLemmaInMemsqr) v).class_name);
                            intent.putExtra("lemma_img",((ViewLemmaInMemsqr) v).lemma_img);
                        }else{
                            intent = new Intent(view_to_return.getContext(), ClassActivity.class);
                            // Every view that is not a ViewLemmaInMemsqr is a class tile here,
                            // which makes the cast hold.
                            intent.putExtra("class_name",((ViewClassInMemsqr) v).class_name);
                        }

                        // Request code 0 is shared with the add button, so STAT_FRAGCREATEOK
                        // from these screens also switches tabs in onActivityResult.
                        startActivityForResult(intent, 0);
                    }
                });

                // Views are added in build order, and the slot pattern relies on that order.
                gl_whole.addView(v);

            }
            // Cleared before ending the refresh, so a pull-up right after this can start a new
            // load.
            taskbusy = 0;
            sv_mainsqr.onRefreshComplete();

            //如果是新加入内容，直接滑到底端
            if(type==1){
                // The Handler binds to the main looper, since onPostExecute runs there; posting
                // runs the scroll only after this method returns.
                Handler mHandler = new Handler();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sv_real.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }
    }
    //custom Thread class,自定义线程类
    private class WorkThread extends Thread{
        @Override
        public void run(){
            //循环
            while(workthread==this){
                try{
                    // The gallery advances every 3.4 s. The thread loops until onDestroyView lets
                    // it go, and gallary_run only decides whether a tick is posted.
                    Thread.sleep(3400);
                }catch(Exception e){
                    e.printStackTrace();
                }
                //需要运行着状态才滚
                if(gallary_run){
                    // The message carries no data; handler treats any message as one advance step.
                    Message msg = new Message();
                    handler.sendMessage(msg);
                }
            }
        }
    }

    //定义Handler对象
    Handler handler = new Handler(){
        //当有消息发送出来的时候就执行Handler的这个方法
        @Override
        public void handleMessage(Message msg){
            //处理UI
            gallaryNext();
        }
    };

    /**
     * Moves to the next hot item and wraps around: for size 5, position 4 goes to (4+1)%5 = 0, and
     * an invalid position of -1 goes to 0. The animated setSelection fires onItemSelected, which
     * updates the dots.
     */
    private void gallaryNext(){
        if(gl_main!=null){
            int size = gl_main.getCount();
            if(size!=0){
                int pos = gl_main.getSelectedItemPosition();
                int next_pos = (pos+1)%size;
                gl_main.setSelection(next_pos,true);
                Log.d("in gallaryNext():","size:"+size+";pos:"+pos+";next:"+next_pos);
            }
        }
    }

    //to control if gallary is rolling
    private boolean gallary_run = true;
    /**
     * volatile, so the worker thread sees the null written by onDestroyView and leaves its loop.
     */
    volatile WorkThread workthread = null;

    @Override
    public void onStop(){
        super.onStop();
        // Only stops the ticks; the thread keeps sleeping in its loop until onDestroyView.
        gallary_run =false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Ticks resume on the next wake-up after the current 3.4 s sleep.
        gallary_run = true;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The view's auto-advance thread ends with it; onCreateView starts a new one.
        workthread = null;
    }

    public void imageViewOutAniamtion(int position){
        // Needs the hot list to be loaded and position to be within it, or get throws.
        ViewHotLemmaInMemsqr img = sqr_hot_view.get(position);
        img.startAnimation(AnimationUtils.loadAnimation(view_to_return.getContext(), R.anim.home_res_video_gallery_out));
    }
}
