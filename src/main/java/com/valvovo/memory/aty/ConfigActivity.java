/*
 * Builds a settings screen from five fixed-size list views whose rows are ViewConfigItem
 * instances, and routes row taps through one shared item-click listener keyed on item id. Editing
 * the avatar, nickname, private-space flag or anonymity flag each starts an AsyncTask that sends
 * the whole profile through User.setUserInfo, changing only one field, and then updates the
 * matching Login static field on success. Avatar changes run as a chain: gallery pick, then
 * onActivityResult, then UploadHeadAsyncTask, then ModifyUserHeadTask. The tasks reach rows
 * through view fields that are only set once getView has built those rows.
 */
package com.valvovo.memory.aty;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.net.User;
import com.valvovo.memory.view.ViewConfigItem;

import java.net.URLEncoder;

/**
 * 设置
 * **/
public class ConfigActivity extends Activity{
	/**
	 * ViewConfigItem:左边是文字，可选右边有箭头或者图标
	 * 界面:布局,listview
	 * -------------------
	 * |                  |
	 * |   head           |
	 * |                  |
	 * |   name           |       lv_01
	 * |------------------|
	 * |   zone_public    |
	 * |                  |
	 * |   anonymous      |       lv_02
	 * |------------------|
	 * |关于               |
	 * |给我们评分         |       lv_03
	 * |------------------|
	 * |清除图片缓存(...MB)|       lv_04
	 * |------------------|
	 * |                  |
	 * |                  |
	 * |    退出          |       lv_05
	 * |                  |
	 * |------------------|
	 * 
	 * 
	 * 
	 * **/
	ListView lv_01;
	ListView lv_02;
	ListView lv_03;
	ListView lv_04;
	ListView lv_05;
	
	/**
	 * ChooseImage
	 * **/
	//上传头像中
    private ProgressDialog pd_uploadhead;
	/**
	 * Set in onActivityResult from the gallery pick; read again after the server accepts the new
	 * avatar URL, so the preview is decoded from the local file rather than downloaded.
	 */
	String picturePath;
	/**
	 * Written on the upload worker thread and copied into Login.head only when ModifyUserHeadTask
	 * succeeds.
	 */
	String newheadurl;
	/**
	 * Captured when the dialog is confirmed, so the success handler can show the same name it
	 * sent.
	 */
	String newname;
	
	//修改头像URL返回值：新头像
	ViewConfigItem view_config_item_head;
	/**公私开关，修改返回值：公开私密*/
	private View.OnClickListener onClickListener_zonepub=new View.OnClickListener(){ 	    
		 @Override
		public void onClick(View v) {
			 //由于状态发生变化,所以原来应该是反值Toggle
			 boolean aim_state=!((ToggleButton)v).isChecked();
	         // The row shows the inverse of Login.zone_public, and the toggle has already flipped
	         // by the time this runs, so the negated state is the value to send: a toggle that is
	         // now checked (private) sends false, which becomes "0".
	         new ChangeZonepubTask().execute(aim_state);
	  }  	 
	 }; 
	ViewConfigItem view_config_item_zonepub;
	private View.OnClickListener onClickListener_anone=new View.OnClickListener() {      
		 @Override
		 public void onClick(View v) {
		 ToggleButton toggle=(ToggleButton)v;
		 // Unlike the private-space row, this toggle maps directly, so checked sends true, which
		 // becomes "1".
		 boolean aim_state=toggle.isChecked();
	    new ChangeAnoneTask().execute(aim_state);
		  }
	}; 
	//修改匿名:真假 ；返回值：真假
	ViewConfigItem view_config_item_anone;
	//修改昵称返回值：新昵称
	ViewConfigItem view_config_item_name;
	//修改得到的缓存size：几MB；
	ViewConfigItem view_config_item_dropcache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		/**初始化菜单栏**/
		ActionBar actionBar=getActionBar();
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which closes the
		// screen.
		actionBar.setDisplayHomeAsUpEnabled(true); 
		//设置标题
		actionBar.setTitle("我的设置");
		//上传头像中
		pd_uploadhead=new ProgressDialog(ConfigActivity.this); 
		/**初始化id**/
		lv_01=(ListView) this.findViewById(R.id.lv_01);
		lv_02=(ListView) this.findViewById(R.id.lv_02);
		lv_03=(ListView) this.findViewById(R.id.lv_03);
		lv_04=(ListView) this.findViewById(R.id.lv_04);
		lv_05=(ListView) this.findViewById(R.id.lv_05);
		
		//为每个区域item绑定adapter
		lv_01.setAdapter(new BaseAdapter() {		
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				//lv_01显示用户名与头像两行
				if(position==0){
				    // Each call builds a new row and starts a fresh download, and the field always
				    // points at the newest row, so later task results land on whatever row is
				    // currently shown.
				    view=new ViewConfigItem(ConfigActivity.this,"我的头像",Login.head,2);
				    view_config_item_head=(ViewConfigItem)view;
				    new LoadUserHeadTask().execute(Login.head);
				}else{
					view=new ViewConfigItem(ConfigActivity.this,"昵称",Login.name,1);
					view_config_item_name=(ViewConfigItem)view;
				}
				return view;
			}	
			@Override
			public long getItemId(int position) {
				// Each adapter adds its own base of ten to the position so the shared listener can
				// tell the lists apart; for example, the nickname row in lv_01 has id 11 and the
				// cache row in lv_04 has id 40.
				return position+10;
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public int getCount() {			
				return 2;
			}
		});
		lv_02.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				//lv_02显示公私开关
				if(position==0){
					
					// For example, Login.zone_public "0" (private) is shown as "1", so the "私密空间"
					// toggle appears on; any other value is shown as "0".
					String zone_publicstr="";
					//==0私密，转化为 true,  即:==1的api，公开
					//但意义与 toggleButton 刚好相反
					if(Login.zone_public.equals("0")){
						zone_publicstr="1";
					}else{
						zone_publicstr="0";
					}
					
					view=new ViewConfigItem(ConfigActivity.this,"私密空间",zone_publicstr,3);
				    view_config_item_zonepub=(ViewConfigItem)view;
				    //绑定点击事件，修改归属空间的值
				    view_config_item_zonepub.tbtn_switch.setOnClickListener(onClickListener_zonepub);
				}else{
					// The anonymity flag is shown as stored, with no inversion.
					view=new ViewConfigItem(ConfigActivity.this,"记忆共鸣是否匿名",Login.anonymous,3);
					view_config_item_anone=(ViewConfigItem)view;
					view_config_item_anone.tbtn_switch.setOnClickListener(onClickListener_anone);
				}
				return view;
			}
			@Override
			public long getItemId(int position) {
				return position+20;
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public int getCount() {
				return 2;
			}		
		});
		lv_03.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				//lv_03：显示"关于"和“给我们评分”
				if(position==0){
					return new ViewConfigItem(ConfigActivity.this,"关于","",0);
				}else{
					return new ViewConfigItem(ConfigActivity.this,"给我们评分","",0);
				}
			}	
			@Override
			public long getItemId(int position) {
				return position+30;
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public int getCount() {
				return 2;
			}		
		});
		lv_04.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				//lv_04:显示 清除图片缓存及当前缓存大小
				View view=new ViewConfigItem(ConfigActivity.this,"清除图片缓存("+Img.getImgCacheSize()+"MB)","",4);
				// Kept so the cache-clear handler can rewrite this row's label with the new size.
				view_config_item_dropcache=(ViewConfigItem)view;
				return view;
			}		
			@Override
			public long getItemId(int position) {
				return position+40;
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public int getCount() {
				return 1;
			}		
		});
		lv_05.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				//lv_05:显示“退出”
				return new ViewConfigItem(ConfigActivity.this,"退出当前账号","",5);
			}	
			@Override
			public long getItemId(int position) {
				return position+50;
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public int getCount() {
				return 1;
			}		
		});
		//为每个listview绑定同一个监听器
		lv_01.setOnItemClickListener(onItemClickListener);
		// The toggle rows in lv_02 change state through their own click listeners on tbtn_switch,
		// not through this listener.
		lv_02.setOnItemClickListener(onItemClickListener);
		lv_03.setOnItemClickListener(onItemClickListener);
		lv_04.setOnItemClickListener(onItemClickListener);
		lv_05.setOnItemClickListener(onItemClickListener);
	}
	//点击区域事件
	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			
			//根据id知道点击的是哪里
			switch((int)id){
			// Request code 0 is the value onActivityResult checks before reading the picked image.
			case 10: //修改头像
				//到gallery选了一张图片
				     Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                     startActivityForResult(i, 0);
				break;
			case 11: //修改昵称
				// The dialog starts empty, and the entered text is trimmed before it is sent, so
				// an all-space entry is sent as an empty name.
				final EditText  et_msg=new EditText(ConfigActivity.this);
				et_msg.setSingleLine(true);
			        new AlertDialog.Builder(ConfigActivity.this).setTitle("修改昵称")
			        .setIcon(android.R.drawable.ic_dialog_info)
			        .setView(et_msg)
			        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	String msg=et_msg.getText().toString().trim();
			            	newname=msg;
			            	//向服务器修改
			                new ModifyUserNameTask().execute(msg);
			            }
			        })
			        .setNegativeButton("取消", null)
			        .show();
				break;
			case 30: //关于
				Intent intent_about=new Intent(ConfigActivity.this,AboutActivity.class);
				startActivity(intent_about);
				break;
			case 40: //清除图片缓存
				// The size is read again after clearing, so the label shows the new value rather
				// than the old one.
				Img.clearImgCache();
				Toast.makeText(ConfigActivity.this,"清除缓存成功！",Toast.LENGTH_SHORT).show();
				//修改文字
				view_config_item_dropcache.tv_configname.setText("清除图片缓存("+Img.getImgCacheSize()+"MB)");
				((BaseAdapter)(lv_04.getAdapter())).notifyDataSetChanged();
				break;
			case 50: //退出
				// Calls Login's logout method and then its cache-drop method before closing this
				// screen.
				Login.Logout();
				Login.DropLoginCache(ConfigActivity.this);
				ConfigActivity.this.finish();
				break;
			}
		}	 
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result does nothing and shows no message.
		if (requestCode == 0 && Activity.RESULT_OK == resultCode && data != null) {
			Uri selectedImage=data.getData();
			//从返回的数据中得到选中图片的路径
	        String [] filePathColumn={MediaStore.Images.Media.DATA};
	        //查询图片
	        Cursor cursor=getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	        //获取图片在sd卡中的路径；没有游标、行或路径列时为null，不上传
	        int columnIndex=cursor==null?-1:cursor.getColumnIndex(filePathColumn[0]);
	        // A null cursor gives index -1; that, a missing column or an empty cursor each leave
	        // picturePath null, which leads to the failure toast and no upload.
	        picturePath=columnIndex>=0&&cursor.moveToFirst()?cursor.getString(columnIndex):null;
	        if(cursor!=null) cursor.close();
	        if(picturePath==null){
	        	Toast.makeText(ConfigActivity.this, "上传头像失败！", Toast.LENGTH_SHORT).show();
	        	return;
	        }
	        Log.d("find a head pic :",picturePath);
	        // The same dialog is reused by the toggle tasks, so its title is set each time before
	        // it is shown.
	        pd_uploadhead.setTitle("上传头像中，请稍后！");
	        pd_uploadhead.show();
	        new UploadHeadAsyncTask().execute(picturePath);
	    
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			handled=true;
			break;
		default:
			handled=super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}  
	
/////////////////////////////////////////////////////////////////////////
	
	//异步类
	//获取头像并返回
	class LoadUserHeadTask extends AsyncTask<String,Integer,Bitmap>{
		@Override
		protected Bitmap doInBackground(String... params) {
			// Login.head may be null before a profile is loaded; no request is made in that case,
			// and the row keeps whatever image it was built with.
			if(params[0]==null){
				return null;
			}
			return Img.loadImageFromNetwork(params[0]);
		}	
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result!=null){
				//替换头像位图
				view_config_item_head.iv_head.setImageBitmap(result);
			}
		}
	}
	
	
	//上传头像并且修改服务器头像地址
	class UploadHeadAsyncTask extends AsyncTask<String,Integer,String>{
		@Override
		protected String doInBackground(String... params) {
			// The upload returns a file name; newheadurl is set to API_BASE_IMG + "/file/" + that
			// name, and the same URL is passed on to ModifyUserHeadTask when the name is not null.
			String img_url=Img.doFileUpload(params[0]);
	    	//获得图片新地址
	    	newheadurl=API.API_BASE_IMG + "/file/"+img_url;
			return img_url;
		}	
		@Override
		protected void onPostExecute(String result) {
	    	// The dialog is closed before the result is checked, so it disappears on both success
	    	// and failure.
	    	pd_uploadhead.cancel();
			if(result==null){
				Toast.makeText(ConfigActivity.this, "上传头像失败！", Toast.LENGTH_SHORT).show();
			}else{
				//修改服务器里的头像url地址
		        new ModifyUserHeadTask().execute(API.API_BASE_IMG + "/file/"+result);
			}
		}
	}
	
	//修改用户头像
	class ModifyUserHeadTask extends AsyncTask<String,Integer,Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			// Only the head argument changes; the name, anonymity flag and private-space flag are
			// resent from Login unchanged, with the name URL-encoded first.
			return User.setUserInfo(Login.userid,URLEncoder.encode(Login.name),params[0],Login.anonymous,Login.zone_public);
		}	
		@Override
		protected void onPostExecute(Boolean result) {
			// Login.head is updated only here, so a failed server update leaves the stored URL as
			// it was.
			if(result){
				Toast.makeText(ConfigActivity.this,"修改头像成功！",Toast.LENGTH_SHORT).show();
				//就地替换图片
				view_config_item_head.iv_head.setImageBitmap(BitmapFactory.decodeFile(picturePath));
				((BaseAdapter)lv_01.getAdapter()).notifyDataSetChanged();
				//更新本地头像地址
				Login.head=newheadurl;
			}else{
				Toast.makeText(ConfigActivity.this,"修改头像失败！",Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
	//修改用户昵称
	class ModifyUserNameTask extends AsyncTask<String,Integer,Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			// The new name is URL-encoded, while Login.name stays unchanged until the server
			// reports success.
			return User.setUserInfo(Login.userid,URLEncoder.encode(params[0]),Login.head,Login.anonymous,Login.zone_public);
		}	
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// Both the visible name and Login.name come from newname, which holds the trimmed
				// text that was sent.
				Toast.makeText(ConfigActivity.this,"修改昵称成功！",Toast.LENGTH_SHORT).show();
				//更新本地昵称
				Login.name=newname;
				//替换可见用户名
				view_config_item_name.tv_name.setText(newname);
				((BaseAdapter)lv_01.getAdapter()).notifyDataSetChanged();
			}else{
				Toast.makeText(ConfigActivity.this,"修改昵称失败！",Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	//修改私密空间
	class ChangeZonepubTask extends AsyncTask<Boolean,Integer,Boolean>{
		//目标状态
		String aim_state;
		//进入后台前显示菊花
		@Override
		protected void onPreExecute() {
			// Shares pd_uploadhead with the avatar upload, retitled for this sync.
			pd_uploadhead.setTitle("同步配置中。。。");
			pd_uploadhead.show();
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			//打开了
			if(params[0]){
				// Maps the boolean to the "1"/"0" strings that Login.zone_public stores; the field
				// is read again in onPostExecute.
				aim_state="1";
			}else{
				aim_state="0";
			}
			return User.setUserInfo(Login.userid,URLEncoder.encode(Login.name),Login.head,Login.anonymous,aim_state);
		}	
		@Override
		protected void onPostExecute(Boolean result) {
			pd_uploadhead.cancel();
			if(result){
				Toast.makeText(ConfigActivity.this,"修改成功~",Toast.LENGTH_SHORT).show();
				Login.zone_public=aim_state;
			}else{
				// Restores the pre-click toggle state: for example, a tap that turned the toggle
				// on sent "0", and on failure setChecked(false) turns it back off.
				Toast.makeText(ConfigActivity.this,"修改失败！",Toast.LENGTH_SHORT).show();
				//恢复开关状态
				view_config_item_zonepub.tbtn_switch.setChecked(aim_state.equals("1"));
			}
		}
	}
	
	
	//修改匿名
	class ChangeAnoneTask extends AsyncTask<Boolean,Integer,Boolean>{
		//目标状态
		String aim_state;
		
		//进入后台前显示菊花
		@Override
		protected void onPreExecute() {
			pd_uploadhead.setTitle("同步配置中。。。");
			pd_uploadhead.show();
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			//打开了
			if(params[0]){
				aim_state="1";
			}else{
				aim_state="0";
			}
			// Only the anonymity argument changes; the other fields are resent from Login.
			return User.setUserInfo(Login.userid,URLEncoder.encode(Login.name),Login.head,aim_state,Login.zone_public);
		}	
		@Override
		protected void onPostExecute(Boolean result) {
			pd_uploadhead.cancel();
			if(result){
				Toast.makeText(ConfigActivity.this,"修改成功~",Toast.LENGTH_SHORT).show();
				Login.anonymous=aim_state;
			}else{
				// Here the toggle maps directly, so the restore negates: a failed attempt to send
				// "1" sets the toggle back to unchecked.
				Toast.makeText(ConfigActivity.this,"修改失败！",Toast.LENGTH_SHORT).show();
				//恢复开关状态
				view_config_item_anone.tbtn_switch.setChecked(!aim_state.equals("1"));
			}
		}
	}
	
	
	

}
