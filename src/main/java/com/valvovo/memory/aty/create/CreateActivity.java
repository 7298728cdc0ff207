/*
 * Composes a new entry for a lemma and sends it to the server. onCreate reads the lemma, class and
 * two picture lists from the launching intent, shows them as clickable thumbnails, and opens
 * ChooseposActivity for a place, whose result onActivityResult turns into the position string. The
 * confirm button captures the text and both toggles, then starts UpLoadImageTask. That task
 * uploads local pictures with a progress dialog, joins their URLs with the recommended ids into
 * images, and then starts MyAsyncTask. MyAsyncTask calls Frag.createFragWithLemma or
 * Frag.createFrag. On success it shares or opens the class page, sets a result and finishes; on
 * failure it only shows a toast.
 */
package com.valvovo.memory.aty.create;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valvovo.memory.R;
import com.valvovo.memory.aty.MymemInClassActivity;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.view.ViewPicChooseItem;
import com.valvovo.memory.wxapi.ShareUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.senab.photoview.main.ImagePagerActivity;

public class CreateActivity extends Activity{
	
	private EditText et_content;
	private Button btn_createok;
	private ToggleButton tb_ifshowme;
	private ToggleButton tb_ifshare;
	private String ifshared;		//是否分享
	/**
	 * Holds "1" or "0", taken from its toggle when the confirm button is pressed; ifshared also
	 * picks the branch taken after a successful create.
	 */
	private String ifshowme;
	private String content;
	private LinearLayout ll_images;
	private LinearLayout ll_pos;		//地点
	private TextView tv_posname;		//地点的名字
	private TextView tv_lemmaname;		//记忆名
	private TextView tv_classname;		//记忆类别
	
	private String position_name;
	
	private String pos, addr, city, citycode, lati, longi;	//位置信息
	private ProgressDialog mProgressDialog;	//上传图片中的对话框
	private String lemma_id=null;
	private String lemma_name=null;
	private String class_name=null;
	/**
	 * Built by UpLoadImageTask.onPostExecute and read by MyAsyncTask, which is only started after
	 * that build.
	 */
	private StringBuilder images= null;
	/**
	 * Copied from Login.token when the confirm button is pressed.
	 */
	private String token=null;
	private String position="";//存储着lati, longi, pos, addr, city, citycode
	
	private ArrayList<String> choosen_pic_path=null;//本地上传了的图片
	private ArrayList<String> choosen_pic_recomm=null;//系统推荐的图片的url
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_create);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = this.getIntent();
		lemma_id = intent.getStringExtra("lemma_id");
		lemma_name = intent.getStringExtra("lemmaname");
		class_name = intent.getStringExtra("class_name");
		
		choosen_pic_path = intent.getStringArrayListExtra("choosen_pic_path");
		choosen_pic_recomm = intent.getStringArrayListExtra("choosen_pic_recomm");
		// Both lists are read here before any null check, so the launching intent must supply both
		// extras.
		Log.d("get the pic path:", "path:"+choosen_pic_path.size()+"_net:"+choosen_pic_recomm.size());
		
		//获取View
		tv_lemmaname = (TextView)this.findViewById(R.id.tv_lemmaname);
		tv_classname = (TextView)this.findViewById(R.id.tv_classname);
		tv_posname = (TextView)this.findViewById(R.id.tv_posname);
		tb_ifshowme = (ToggleButton)this.findViewById(R.id.tb_ifshowme);
		tb_ifshare = (ToggleButton)this.findViewById(R.id.tb_ifshare);
		et_content = (EditText)this.findViewById(R.id.et_content);
		ll_images = (LinearLayout)this.findViewById(R.id.ll_images);
		
		tv_lemmaname.setText(lemma_name);
		tv_classname.setText(class_name);
		
		//判断颜色
		ClassMemory cm = ClassMemory.getClassByName(class_name);
		// The class colour is applied only when the name resolves; cm.color must be a string
		// Color.parseColor accepts, such as "#RRGGBB".
		if (cm!=null) {
			tv_classname.setBackgroundColor(Color.parseColor(cm.color));
		}
		
		//点击空间，地点选择
		ll_pos = (LinearLayout)this.findViewById(R.id.ll_pos);
		ll_pos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CreateActivity.this,ChooseposActivity.class);
				// Request code 0 is the one onActivityResult checks.
				CreateActivity.this.startActivityForResult(intent,0);
			}
			
		});
		
		//装入图片
		int img_count = 0;
		if (choosen_pic_path!=null) {
			for (int i=0;i<choosen_pic_path.size();i++) {
				// Each thumbnail is 180/750 of the screen width with integer division, e.g. 1080
				// px gives 259.
				ViewPicChooseItem viewPicChooseItem = new ViewPicChooseItem(CreateActivity.this, (ENV.ENV_SCR_WIDTH*180/750), choosen_pic_path.get(i));
	    		viewPicChooseItem.clearChoose();
				ll_images.addView(viewPicChooseItem);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)viewPicChooseItem.getLayoutParams();
				lp.setMargins(0, 0, 5, 0);
				viewPicChooseItem.setLayoutParams(lp);

				viewPicChooseItem.showPic(0);//文件,0=LOCAL,1=ONLINE
				viewPicChooseItem.setOnClickListener(onImgShowClick);
				img_wholeurl.add("file://"+choosen_pic_path.get(i));
				viewPicChooseItem.setTag(img_count++);
			}
		}
    	if (choosen_pic_recomm!=null) {
			for (int i=0;i<choosen_pic_recomm.size();i++) {
				ViewPicChooseItem viewPicChooseItem = new ViewPicChooseItem(CreateActivity.this,(ENV.ENV_SCR_WIDTH*180/750),choosen_pic_recomm.get(i));
	    		viewPicChooseItem.clearChoose();
				ll_images.addView(viewPicChooseItem);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)viewPicChooseItem.getLayoutParams();
				lp.setMargins(0, 0, 5, 0);
				viewPicChooseItem.setLayoutParams(lp);

				viewPicChooseItem.showPic(1);//网络文件,0=LOCAL,1=ONLINE
				viewPicChooseItem.setOnClickListener(onImgShowClick);
				// Recommended pictures are viewed from a server URL built from API.API_BASE_IMG,
				// "/file/", the id and a fixed suffix.
				img_wholeurl.add(API.API_BASE_IMG + "/file/"+choosen_pic_recomm.get(i)+"_300*300");
				viewPicChooseItem.setTag(img_count++);
			}
		}
		
		btn_createok = (Button)this.findViewById(R.id.btn_createok);
		btn_createok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				content = et_content.getText().toString();
				if (tb_ifshowme.isChecked()) {
					ifshowme = "1";
				} else{
					ifshowme = "0";
				}
				
				if (tb_ifshare.isChecked()) {
					ifshared = "1";
				} else{
					ifshared = "0";
				}
				
				token = Login.token;
				
				// Only the upload starts here; the create request follows from its onPostExecute.
				new UpLoadImageTask().execute();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any other result code leaves the earlier place untouched, and position stays empty if
		// none was ever chosen.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				pos = intent.getStringExtra("pos_name");
				addr = intent.getStringExtra("pos_addr");
				city = intent.getStringExtra("city");
				citycode = intent.getStringExtra("citycode");
				lati = intent.getStringExtra("lati");
				longi = intent.getStringExtra("longi");

				position_name = pos;
				// Tab-joined in a fixed order, e.g. "39.9\t116.4\t" followed by name, address,
				// city and city code.
				position = lati+"\t"+longi+"\t"+pos+"\t"+addr+"\t"+city+"\t"+citycode;
				
				tv_posname.setText(position_name);
				Log.d("new position found:", position);
			}
		}
	} 
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
		switch(item.getItemId()){
	    	case android.R.id.home:
	    		this.finish();
	    		break;
	    	default:
	    		result = super.onOptionsItemSelected(item);
	    		break;
	    }
	    return result;
	}

	/**
	 * Filled by onCreate in the same order as the thumbnail tags.
	 */
	ArrayList<String> img_wholeurl = new ArrayList<String>();
	View.OnClickListener onImgShowClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(CreateActivity.this, ImagePagerActivity.class);
			intent.putExtra("image_urls", img_wholeurl);
			// The tag set in onCreate is the index of this thumbnail's URL in img_wholeurl.
			intent.putExtra("image_index", (Integer)view.getTag());//按显示顺序输入
			CreateActivity.this.startActivity(intent);
		}
	};
	
	class UpLoadImageTask extends AsyncTask<String, Integer, ArrayList<String> >{
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(CreateActivity.this);
			mProgressDialog.setTitle("上传图片中。。。");
			// The maximum is the number of local pictures only, since recommended pictures need no
			// upload.
			mProgressDialog.setMax(choosen_pic_path.size());
			mProgressDialog.setProgress(0);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
		}
		
		@Override
		protected ArrayList<String> doInBackground(String... arg0) {
			ArrayList<String> ret = null;
			// With no local pictures the result is null, which onPostExecute treats as no uploaded
			// URLs.
			if (choosen_pic_path==null || choosen_pic_path.size() == 0) {
				return ret;
			} else{
				ret = new ArrayList<String>();
				for (int i=0;i<choosen_pic_path.size();i++) {
					String img_url = Img.doFileUpload(choosen_pic_path.get(i));
					// A failed upload is skipped but still advances the progress, so ret can hold
					// fewer URLs than there are pictures.
					if (img_url != null ) {
						ret.add(img_url);
					}
					publishProgress(i+1);
				}
			}
			return ret;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog.setProgress(values[0]);
		}
		@Override
		protected void onPostExecute(ArrayList<String> ret) {
			mProgressDialog.dismiss();
			// Uploaded URLs come first, then recommended ids, each followed by ';'; with ["a","b"]
			// and ["c"] the string becomes "a;b;c;" and the trailing ';' is removed below, while
			// no pictures leave it empty.
			images = new StringBuilder();
			if (ret!=null) {
				for (int i=0;i<ret.size();i++) {
					images.append(ret.get(i));
					images.append(";");
				}
			}
			
			if (choosen_pic_recomm!=null) {
				for (int i=0;i<choosen_pic_recomm.size();i++) {
					images.append(choosen_pic_recomm.get(i));
					images.append(";");
				}
			}
			if (images.length()>0&&images.charAt(images.length()-1)==';') {
				images.deleteCharAt(images.length()-1);
			} 
			
			// Started here so that images is complete before MyAsyncTask reads it.
			new MyAsyncTask().execute();
		}
	}
	
	class MyAsyncTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			Log.d("start to create a frag:", lemma_id+lemma_name+class_name+images+content+position+ifshared+ifshowme);
			// Without a lemma id the raw strings are sent; with one, the name, class, content and
			// position are URL-encoded with the platform default charset, while token, images and
			// the flags go as they are.
			if (lemma_id == null) {
				return Frag.createFragWithLemma(lemma_name,class_name,token,images.toString(),content,position,ifshared,ifshowme);
			} else{
				return Frag.createFrag(lemma_id,
						URLEncoder.encode(lemma_name),
						URLEncoder.encode(class_name),
						token ,images.toString(),
						URLEncoder.encode(content),
						URLEncoder.encode(position),
						ifshared,ifshowme);
			}	
		}
		
		@Override
		protected void onPostExecute(Boolean ret) {
			// After a successful share, the share picture is the first local path, else the first
			// recommended picture's server URL, else an empty string.
			if (ret) {
				Toast.makeText(CreateActivity.this, "创建成功！", Toast.LENGTH_SHORT).show();
				if (ifshared.equals("1")) {
					//如果是要分享的，那么直接进行分享。跳转回分享的界面
					String imgpath = "";
					if (choosen_pic_path.size()>0) {
						imgpath = choosen_pic_path.get(0);
					} else if(choosen_pic_recomm.size()>0){
						imgpath = API.API_BASE_IMG + "/file/"+choosen_pic_recomm.get(0);
					}
					
					//参数（context，imgpath，class_name,lemma_name,content,date,scene）
					ShareUtil.SharePic(CreateActivity.this,imgpath,class_name,lemma_name,content,new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),1);
				} else{
					//如果不需要分享，那就直接跳转到这个记忆内吧
					ClassMemory cm = ClassMemory.getClassByName(class_name);
					// The class page opens only if the class name resolves; either branch then
					// sets the result and finishes.
					if (cm!=null) {
						Intent inclassintent = new Intent(CreateActivity.this,MymemInClassActivity.class);
						inclassintent.putExtra("class_name", class_name);
						inclassintent.putExtra("class_color", cm.color);
						inclassintent.putExtra("user_id", Login.userid);
						CreateActivity.this.startActivity(inclassintent);
					}
				}
				// STAT_FRAGCREATEOK tells the caller that an entry was created.
				CreateActivity.this.setResult(API.STAT_FRAGCREATEOK);
				CreateActivity.this.finish();
			}else{
				Toast.makeText(CreateActivity.this, "创建失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
}
