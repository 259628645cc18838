/*
 * Shows a static contact screen whose only behavior is closing itself, from its return button or
 * the Back key, with a slide-to-the-right animation.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class ContactActivity extends Activity {

	private Button return_button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		
		GetView();   //获取控件对象
		return_button.setOnClickListener(ClickReturnButton);  //返回
	}
	
	/**
	 * Back is handled here rather than by default handling so it goes through HandleReturn and its
	 * animation; returning true marks the key as consumed.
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
	}
	
	private void HandleReturn(){
		ContactActivity.this.finish();  //关闭此页面
		ContactActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private View.OnClickListener ClickReturnButton = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			HandleReturn();
		}
	};	
}
