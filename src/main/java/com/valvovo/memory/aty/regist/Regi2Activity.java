/*
 * Second registration step: takes the phone number passed by RegiActivity, lets the user pick an
 * avatar from the gallery, set a name and set a password, then registers through Reg.Regist.
 * Picking an image runs UploadHeadAsyncTask, and its returned file id replaces head_url. A
 * registration sent without a successful upload therefore keeps the default head_url. On success
 * the activity returns RESULT_OK, which makes RegiActivity finish as well.
 */
package com.valvovo.memory.aty.regist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.net.API;
import com.valvovo.memory.net.Img;
import com.valvovo.memory.net.Reg;

public class Regi2Activity extends Activity 
{
	private EditText et_name;
	private EditText et_pass;
	private ImageView iv_head;
	private Button btn_regcommit;
	/**
	 * Set once from the phone extra in onCreate; used in the title and sent to Reg.Regist.
	 */
	private String phone;
	private String head_url = "http://203.0.113.5/file/group1/M00/00/0A/wKh6AVUw0VSARfq0AAAZTtR2Rys318.img_140*140";
	/**
	 * Local path of the last picked image, kept so the preview can be decoded once its upload
	 * succeeds.
	 */
	private String head_path;
	private CheckBox cb_showpass;
	private ProgressDialog pd_reg;
	private ProgressDialog pd_uploadhead;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regi2);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		phone = getIntent().getStringExtra("phone");
		getActionBar().setTitle("注册(2/2) - "+phone);
		et_name = (EditText)findViewById(R.id.et_name);
		et_pass = (EditText)findViewById(R.id.et_pass);
		iv_head = (ImageView)findViewById(R.id.iv_head);
		btn_regcommit = (Button)findViewById(R.id.btn_regcommit);
		
		btn_regcommit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// RegTask passes these to Reg.Regist in this order: name, phone, head URL,
				// password. The dialog is created after execute, but onPostExecute is posted to
				// the main thread and cannot run before this handler returns, so pd_reg is set by
				// then.
				new RegTask().execute(et_name.getText().toString(),
									  phone,
									  head_url,
									  et_pass.getText().toString());
				pd_reg = new ProgressDialog(Regi2Activity.this);
				pd_reg.show();
			}
		});
		
		cb_showpass = (CheckBox)findViewById(R.id.cb_showpass);
		cb_showpass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1)
			{
				// Checked shows the password as plain text; unchecked masks it again.
				if(cb_showpass.isChecked())
					et_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					et_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());	
			}   	
		});
		
		iv_head.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				 // Opens the gallery picker; its request code 0 is matched in onActivityResult.
				 Intent intent= new Intent(Intent.ACTION_PICK, 
				 MediaStore.Images.Media.EXTERNAL_CONTENT_URI);				 
				 startActivityForResult(intent, 0);				
			}	
		});    	   	
	}
	
	class RegTask extends AsyncTask<String,Integer,Boolean>
    {
		@Override
    	protected Boolean doInBackground(String... arg0) 
    	{
			return Reg.Regist(arg0[0], arg0[1], arg0[2], arg0[3]);
    	}
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Regist gives null when the server cannot be reached; that is a failure too.
			if(Boolean.TRUE.equals(result))
			{
				// RegiActivity's onActivityResult checks for this RESULT_OK to close the first
				// step too.
				pd_reg.cancel();
				Toast.makeText(Regi2Activity.this, "注册成功，欢迎使用~", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				pd_reg.cancel();
				Toast.makeText(Regi2Activity.this, "注册失败！", Toast.LENGTH_SHORT).show();
			}
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
        {
				//返回操作
			case android.R.id.home:
				finish();
				break; 
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==0)
        {
            if(RESULT_OK==resultCode && data != null)
            {
				Uri selectedImage = data.getData();
                // The upload takes a file path, so the picked content URI is resolved to a path
                // through the MediaStore DATA column.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(
                        selectedImage, filePathColumn, null, null, null);
                // No cursor, row or path column gives no path, and then no upload.
                int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
                if (cursor != null) cursor.close();
                if (picturePath == null) return;
				
				Log.d("find a head pic :",picturePath);
				head_path = picturePath;
                pd_uploadhead = new ProgressDialog(this);
                pd_uploadhead.setTitle("上传头像中，请稍后！");
                pd_uploadhead.show();
				new UploadHeadAsyncTask().execute(picturePath);
            }
		}
	}
	
	class UploadHeadAsyncTask extends AsyncTask<String,Integer,String>
	{

		@Override
		protected String doInBackground(String... arg0)
		{
			return Img.doFileUpload(arg0[0]);
		}
		
		@Override
		protected void onPostExecute(String ret)
		{
			// The dialog closes whether or not the upload worked; a null reply leaves head_url and
			// the preview as they were.
			pd_uploadhead.cancel();
			if(ret!=null)
			{
				// The returned id is appended to API_BASE_IMG after /file/, and registration later
				// sends this URL.
				head_url=API.API_BASE_IMG + "/file/"+ret;
				iv_head.setImageBitmap(BitmapFactory.decodeFile(head_path));
			}
		}
	}
}
