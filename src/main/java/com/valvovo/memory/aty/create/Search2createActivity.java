/*
 * Lets the user type a lemma name for one memory class, searches the server for matching lemmas as
 * they type, and shows the matches in a two-column grid next to a create option. Every text change
 * stores the trimmed name in lemma_name and starts a background search. The search result rebuilds
 * the grid and decides whether the create panel stays visible. Tapping a match opens
 * LemmaActivity, and tapping the add row opens ChoosepicActivity. A creation-ok result from either
 * child closes this screen with that same result.
 */
package com.valvovo.memory.aty.create;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.aty.LemmaActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.HttpReq;
import com.valvovo.memory.net.Lemma;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.view.ViewLemmaInMemsqr;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class Search2createActivity extends Activity{
    private LinearLayout ll_add;
    private TextView tv_classname,tv_lemmaname;
    private GridLayout gl_existslemma;
    private LinearLayout ll_createlemma,ll_lemmaexist;
    private EditText et_lemma;
    private ProgressDialog pd_search;
    /**
     * Latest trimmed text from et_lemma; the search result handler compares each match against it,
     * and the add click forwards it, so both see whatever was typed last.
     */
    private String lemma_name=null;
    private String classname,classcolor,classid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search2create);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        pd_search=new ProgressDialog(this);

        ll_add=(LinearLayout)this.findViewById(R.id.ll_add);
        tv_lemmaname=(TextView)findViewById(R.id.tv_lemmaname);
        gl_existslemma=(GridLayout)findViewById(R.id.gl_existslemma);
        ll_createlemma=(LinearLayout)findViewById(R.id.ll_createlemma);
        ll_lemmaexist=(LinearLayout)findViewById(R.id.ll_lemmaexist);
        et_lemma=(EditText)findViewById(R.id.et_lemma);

        ll_createlemma.setVisibility(View.GONE);
        ll_lemmaexist.setVisibility(View.GONE);

        // The starting intent must supply classid, because the class name and color below are
        // looked up from it.
        classid=this.getIntent().getStringExtra("classid");
        Log.d("get class id:",classid);
        ClassMemory classmemory=ClassMemory.getClassById(classid);
        classname=classmemory.name;
        classcolor=classmemory.color;
        tv_classname=(TextView)findViewById(R.id.tv_classname);
        tv_classname.setText(classname);
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // class color has to be in a form such as "#RRGGBB".
        tv_classname.setBackgroundColor(Color.parseColor(classcolor));

        et_lemma.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable arg0) {
                String lname=arg0.toString().trim();
                lemma_name=lname;
                // Text that is empty after trimming, such as "   ", never reaches the server; it
                // just hides both result panels.
                if(!lname.equals("")){
                    // This dialog is cancelled in onPostExecute on both the no-result path and the
                    // filled-grid path.
                    pd_search.show();
                    new MakeSeachedLemmaTask().execute(lname);
                }
                else{
                    ll_createlemma.setVisibility(View.GONE);
                    ll_lemmaexist.setVisibility(View.GONE);
                }
                // The label follows every edit, including clearing the field, so it always shows
                // the name that the add row will send.
                tv_lemmaname.setText(lemma_name);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {

            }
        });


        ll_add.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Search2createActivity.this,ChoosepicActivity.class);
                intent.putExtra("lemmaname", lemma_name);
                intent.putExtra("class_name", classname);
                // Request code 0 is the one onActivityResult checks, and the lemma click below
                // reuses it, so either child can close this screen.
                startActivityForResult(intent,0);
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent){
        // Only this pair closes the screen; going back from a child, or any other result, leaves
        // the search open.
        if(requestCode==0&&resultCode==API.STAT_FRAGCREATEOK){
            this.setResult(API.STAT_FRAGCREATEOK);
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId()==android.R.id.home){
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class MakeSeachedLemmaTask extends AsyncTask<String,Integer,JSONArray>{

        @Override
        protected JSONArray doInBackground(String... params) {
            // The typed name is percent-encoded so that spaces and non-ASCII characters survive as
            // a query parameter.
            String word=URLEncoder.encode(params[0]);
            return HttpReq.getJsonArrayFromUrl(API.API_BASE + API.API_SEARCHLEMMA + "?lemma="+word);
        }

        @Override
        protected void onPostExecute(JSONArray ret){
            gl_existslemma.removeAllViews();
            // Each search starts with the old tiles removed and the create panel shown; only an
            // exact match in this class hides it again, further down.
            ll_createlemma.setVisibility(View.VISIBLE);
            // A null response and an empty array are handled alike: no match panel, create still
            // offered.
            if(ret==null||ret.length()==0){
                ll_lemmaexist.setVisibility(View.GONE);
                pd_search.cancel();
                return;
            }
            ll_lemmaexist.setVisibility(View.VISIBLE);
            for(int i=0;i<ret.length();i++){
                try {
                    // Each tile is 0.4573 of the screen width; on a 1080-pixel screen that is 493
                    // pixels.
                    ViewLemmaInMemsqr av= new ViewLemmaInMemsqr(Search2createActivity.this, ret.getJSONObject(i), (int)(ENV.ENV_SCR_WIDTH*0.4573), 2);
                    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                    // Even indexes are the left column and get a right margin as the gap between
                    // columns, e.g. 1080*0.032 = 34 pixels, giving 493+34+493 = 1020 per row;
                    // every tile gets the same bottom margin.
                    if(i%2==0) lp.setMargins(0, 0, (int)(ENV.ENV_SCR_WIDTH*0.032), (int)(ENV.ENV_SCR_WIDTH*0.032));
                    else lp.setMargins(0, 0, 0, (int)(ENV.ENV_SCR_WIDTH*0.032));
                    av.setLayoutParams(lp);
                    gl_existslemma.addView(av);
                    av.setOnClickListener(onLemmaClick);
                    Log.d("2 lemma name:",av.lemma_name+"_"+lemma_name);
                    // The lemma already exists in this class, so it cannot be created again
                    if(av.lemma_name.equals(lemma_name)&&av.class_id.equals(classid)){
                        ll_createlemma.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // A malformed entry is skipped and the loop goes on with the next one, so one
                    // bad object does not empty the grid.
                    e.printStackTrace();
                }
            }
            pd_search.cancel();
        }
    }


    /**
     * The cast below holds because this listener is only attached to the ViewLemmaInMemsqr tiles
     * built in onPostExecute.
     */
    private View.OnClickListener onLemmaClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if(v!=null){
                ViewLemmaInMemsqr abv=(ViewLemmaInMemsqr)v;

                Intent intent=new Intent(Search2createActivity.this,LemmaActivity.class);
                intent.putExtra("lemmaname", abv.lemma_name);
                intent.putExtra("lemma_id", abv.lemma_id);
                intent.putExtra("class_name", abv.class_name);
                intent.putExtra("lemma_img", abv.lemma_img);
                startActivityForResult(intent,0);
            }
        }

    };

    class MyAsyncTask extends AsyncTask<String,Integer,Lemma>{
        @Override
        protected Lemma doInBackground(String... arg0) {
            return Lemma.createLemma(Login.token, lemma_name,classname);
        }

        @Override
        protected void onPostExecute(Lemma ret){
            if(ret!=null){
                Intent intent=new Intent(Search2createActivity.this,ChoosepicActivity.class);
                intent.putExtra("lemmaname", ret.lemma_name);
                intent.putExtra("lemma_id", ret.lemma_id);
                intent.putExtra("class_name", ret.lemma_class_name);
                Search2createActivity.this.startActivityForResult(intent,0);
            }else{
                Toast.makeText(Search2createActivity.this,"创建词条失败！",Toast.LENGTH_SHORT).show();
            }

        }
    }
}
