/*
 * Shows the home screen for a user who is not logged in, where a single button opens
 * LoginActivity.
 */
package com.valvovo.memory.aty.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valvovo.memory.R;
import com.valvovo.memory.aty.LoginActivity;

/**
 * 主界面-未登录 fragment
 */

public class MainNotloginFrag extends Fragment{
	private Button btn_main_login2use;
			
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    		Bundle savedInstanceState){
        // 获得该Fragment的view
        final View view_to_return = inflater.inflate(R.layout.activity_main_notlogin, container, false);

		// 登录链接点击
        btn_main_login2use = (Button) view_to_return.findViewById(R.id.btn_main_login2use);
        btn_main_login2use.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 打开新的活动（登录界面）
				Intent intent = new Intent(view_to_return.getContext(), LoginActivity.class);
                startActivity(intent);
			}
        });
		
        return view_to_return;
    }
}
