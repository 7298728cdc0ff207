/*
 * Second step of password recovery: it takes the phone number passed from the code-verification
 * screen, asks for the new password twice, and sends it in the background. A mismatch stops at a
 * toast. A successful change returns RESULT_OK, which the previous screen takes as its signal to
 * close as well.
 */
package com.valvovo.memory.aty.findpass;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valvovo.memory.R;
import com.valvovo.memory.net.Reg;

public class Forgetpass2Activity extends Activity {
    private Button btn_finish;
    private String phone;
    private String pass1,pass2;
    private EditText et_pass1,et_pass2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpass2);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setTitle("设置新密码");

        phone=this.getIntent().getStringExtra("phone");

        btn_finish=(Button)this.findViewById(R.id.btn_finish);

        btn_finish.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Both fields are read at click time, so the latest text is compared.
                pass1=((EditText)findViewById(R.id.et_pass1)).getText().toString();
                pass2=((EditText)findViewById(R.id.et_pass2)).getText().toString();
                if(!pass1.equals(pass2)){
                    Toast.makeText(Forgetpass2Activity.this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The argument order phone, password matches arg0[0] and arg0[1] in
                // doInBackground.
                new MyAsyncTask().execute(phone,pass1);
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId()==android.R.id.home){
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class MyAsyncTask extends AsyncTask<String,Integer,Boolean>{

        @Override
        protected Boolean doInBackground(String... arg0) {
            return Reg.SetPasswd(arg0[0], arg0[1]);
        }

        @Override
        protected void onPostExecute(Boolean ret){
            if(ret){
                Toast.makeText(Forgetpass2Activity.this, "修改成功", Toast.LENGTH_SHORT).show();
                // ForgetpassActivity waits for RESULT_OK with request code 0 and then finishes
                // too, so the user lands back past both recovery screens.
                setResult(RESULT_OK);
                finish();
            }else{
                // On failure the screen stays open so the passwords can be sent again.
                Toast.makeText(Forgetpass2Activity.this, "修改失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
