/*
 * Lets the user pick a loop count from four radio choices, 0 or 2 to 4, and saves the choice to
 * GlobalData.Settings as soon as it changes. HandleReturn sets result code 1 so SetActivity
 * rebuilds its first list with the new count.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lornero.vlearner.code.GlobalData;

public class SetLoopTimeActivity extends Activity {
	private Button return_button;
	private RadioGroup select_loop_time;
	private RadioButton looptime0;
	private RadioButton looptime2;
	private RadioButton looptime3;
	private RadioButton looptime4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_loop_time);
		GetView();
		return_button.setOnClickListener(ClickReturnButton);
		
		//添加监听事件
		select_loop_time.setOnCheckedChangeListener(SelectLoopTimeChange);
		
		// 初始化数据
		int looptime = GlobalData.Settings.GetLoopTime();
		// The change listener is already attached here, so the setChecked call below fires it and
		// SetLoopTime stores the same value that was just read. A stored count other than 0, 2, 3
		// or 4 leaves every button unchecked.
		switch(looptime) {
			case 0:
				looptime0.setChecked(true);
			break;
			
			case 2:
				looptime2.setChecked(true);
			break;
        
			case 3:
				looptime3.setChecked(true);
			break;
			
			case 4:
				looptime4.setChecked(true);
			break;
		}
	}

	// 点击返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			HandleReturn();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}	
	
	private View.OnClickListener ClickReturnButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HandleReturn();
		}
	};
	
	final RadioGroup.OnCheckedChangeListener SelectLoopTimeChange = new RadioGroup.OnCheckedChangeListener(){  
		@Override  
        public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each button id maps to a fixed count; 0 is the value that SetActivity shows as
			// unlimited.
			if(checkedId == R.id.looptime0) {
				GlobalData.Settings.SetLoopTime(0);
			} else if(checkedId == R.id.looptime2) {
				GlobalData.Settings.SetLoopTime(2);
			} else if(checkedId == R.id.looptime3) {
				GlobalData.Settings.SetLoopTime(3);
			} else if(checkedId == R.id.looptime4) {
				GlobalData.Settings.SetLoopTime(4);
			}
        }  
	};  
	
	private void GetView() {
		return_button = (Button) findViewById(R.id.return_button);
		select_loop_time = (RadioGroup) findViewById(R.id.select_loop_time);
		looptime0 = (RadioButton) findViewById(R.id.looptime0);
		looptime2 = (RadioButton) findViewById(R.id.looptime2);
		looptime3 = (RadioButton) findViewById(R.id.looptime3);
		looptime4 = (RadioButton) findViewById(R.id.looptime4);
	}

	private void HandleReturn() {
		// setResult goes before finish so the code reaches SetActivity's onActivityResult.
		setResult(1);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

}
