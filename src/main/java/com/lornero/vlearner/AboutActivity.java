/*
 * Shows the app version from GlobalData and offers two actions. Going back closes the screen with
 * a slide-out animation. The home button opens the home page in whatever app handles a view
 * intent.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lornero.vlearner.code.GlobalData;

public class AboutActivity extends Activity {
	
	private Button return_button;
	private TextView version;
	private Button home_button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		GetView();   //获取控件对象
		return_button.setOnClickListener(ClickReturnButton);  //返回
		
		version.setText(GlobalData.version);  //显示版本号
		home_button.setOnClickListener(ClickHomeButton);
	}
	
	/**
	 * Back is consumed here so it takes the same close-and-animate path as the return button; all
	 * other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	  	  HandleReturn();
	    	rc = true;
	    }
	    else rc = super.onKeyDown(keyCode, event);
	    return rc;
	}
	
	private void GetView(){
		return_button = (Button)findViewById(R.id.return_button);
		version = (TextView)findViewById(R.id.version);
		home_button = (Button)findViewById(R.id.home_button);
	}
	
	private void HandleReturn(){
		// overridePendingTransition comes right after finish so the slide animation replaces the
		// default exit transition.
		AboutActivity.this.finish();  //关闭此页面
		AboutActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private View.OnClickListener ClickReturnButton = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			HandleReturn();
		}
	};
	
	private View.OnClickListener ClickHomeButton = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An implicit ACTION_VIEW intent lets the system pick a browser; if no app can handle
			// it, startActivity throws.
			Intent intent = new Intent(); 
	        intent.setAction(Intent.ACTION_VIEW);
	        Uri content_url = Uri.parse("http://www.homepage.example");   //打开主页
	        intent.setData(content_url);
	        startActivity(intent);
		}
	};
}
