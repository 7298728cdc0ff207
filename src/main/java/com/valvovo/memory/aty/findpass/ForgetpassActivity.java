/*
 * First step of password recovery: it checks the shape of the phone number, makes a six-digit
 * code, sends it by SMS in the background, and unlocks the next step only when the typed code
 * matches. After each send, a worker thread posts a message to the main-thread handler about once
 * a second. CountDown turns those messages into a resend countdown on the button, and the two
 * share counting_down. A matching code opens Forgetpass2Activity with the phone number, and its
 * RESULT_OK makes this screen finish too.
 */
package com.valvovo.memory.aty.findpass;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Majesty.sms.SmsSender;
import com.valvovo.memory.R;

import java.security.SecureRandom;

public class ForgetpassActivity extends Activity{
    private Button btn_getcode,btn_next;
    private EditText et_phone,et_code;
    /**
     * code holds the most recently generated code; both the live text check and the next button
     * compare the user's input against it.
     */
    private String phone,code="you can not guess it";
    /**
     * Seconds left before another code may be sent; zero means no countdown, and the worker thread
     * stops once it reads zero.
     */
    private int counting_down=0;
    private CountDownThread countDownTask;
    /**
     * The handler is created with the activity on the main thread, so CountDown can touch the
     * button even though the messages come from CountDownThread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            CountDown();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_forgetpass);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setTitle("找回密码");

        et_phone=(EditText)this.findViewById(R.id.et_phone);
        et_code=(EditText)this.findViewById(R.id.et_code);
        countDownTask=new CountDownThread();

        btn_getcode=(Button)this.findViewById(R.id.btn_getcode);
        btn_getcode.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                phone=et_phone.getText().toString().trim();
                // Only length and first character are checked: "13800000000" passes, while
                // "2380000000" or a 10-character number shows the format toast.
                if(phone.length()!=11||!phone.startsWith("1")){
                    Toast.makeText(ForgetpassActivity.this, "手机号格式错误", Toast.LENGTH_SHORT).show();
                }else{
                    // nextInt(1000000) gives 0 to 999999 and %06d pads it, so 42 becomes "000042"
                    // and every code has six characters.
                    code=String.format("%06d",new SecureRandom().nextInt(1000000));
                    new SendSMSTask().execute(phone,code+",15");
                    // The button stays disabled until CountDown sees the counter at zero and
                    // enables it again.
                    btn_getcode.setEnabled(false);
                }
            }

        });

        btn_next=(Button)this.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String user_code=et_code.getText().toString();
                // The match is checked again at click time, on top of the enable state that the
                // text watcher keeps.
                if(user_code.equals(code)){
                    Intent intent=new Intent(ForgetpassActivity.this,Forgetpass2Activity.class);
                    intent.putExtra("phone", phone);
                    startActivityForResult(intent, 0);
                }
            }
        });

        et_code.addTextChangedListener(new TextWatcher(){

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                String user_code = et_code.getText().toString();
                // Runs on every edit, so deleting a digit from a correct code disables the next
                // button again.
                if (user_code.equals(code)){
                    Toast.makeText(ForgetpassActivity.this, "验证码正确~", Toast.LENGTH_SHORT).show();
                    btn_next.setEnabled(true);
                }else{
                    btn_next.setEnabled(false);
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // RESULT_OK comes from Forgetpass2Activity after a successful password change.
        if(requestCode==0&&(resultCode==RESULT_OK)){
            this.setResult(RESULT_OK);
            this.finish();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Setting the counter to zero makes a running CountDownThread leave its loop on its next
        // check instead of ticking after the screen is gone.
        counting_down=0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId()==android.R.id.home){
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void CountDown(){
        // With counting_down at 60, the button reads "60秒后重新发送" and the counter drops to 59; once
        // it reaches zero, the next tick restores the label and enables the button.
        if(counting_down>0){
            btn_getcode.setText(counting_down+"秒后重新发送");
            counting_down--;
        }else{
            btn_getcode.setText("发送验证码");
            btn_getcode.setEnabled(true);
        }
    }

    // Ticks the resend countdown once per second until it reaches zero
    private class CountDownThread extends Thread{
        @Override
        public void run() {
            for(;;){
                Message msg=new Message();
                handler.sendMessage(msg);
                // The check comes after posting, so a message is still sent while the count reads
                // zero, and that message lets CountDown reset the button before the thread ends.
                if(counting_down==0) break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class SendSMSTask extends AsyncTask<String,Integer,Boolean>{

        @Override
        protected Boolean doInBackground(String... arg0) {
            return SmsSender.SendSMS(arg0[0], arg0[1]);
        }

        @Override
        protected void onPostExecute(Boolean ret){
            if(ret) Toast.makeText(ForgetpassActivity.this, "短信发送成功~", Toast.LENGTH_SHORT).show();
            // The countdown starts whether or not the send succeeded, so a failed send also locks
            // the button for 60 seconds.
            counting_down=60;
            btn_getcode.setEnabled(false);
            // A new thread is made for every send because a Thread can be started only once.
            countDownTask=new CountDownThread();
            countDownTask.start();
        }
    }
}
