/*
 * Lets the user choose between no automatic stop and a stop time picked on a 24-hour TimePicker,
 * writing each change straight to GlobalData.Settings. onCreate shows the stored value in the
 * radio buttons and the picker before it attaches any listeners. HandleReturn reports result code
 * 1 so SetActivity refreshes its first list.
 */
package com.lornero.vlearner;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.lornero.vlearner.code.GlobalData;

public class SetClockActivity extends Activity {
	private Button return_button;
	private RadioGroup select_set_clock;
	private RadioButton setclock0;
	private RadioButton setclock1;
	private TimePicker time_picker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_clock);
		GetView();
		return_button.setOnClickListener(ClickReturnButton);

		// 设置24小时制
		time_picker.setIs24HourView(true);
		
		int stoptime = GlobalData.Settings.GetAutoStopTime();
		// 10000 stands for no auto stop; any other value is minutes, so 1290 sets the picker to
		// 21:30.
		if(stoptime == 10000) {
			setclock0.setChecked(true);
			time_picker.setEnabled(false);
		} else {
			setclock1.setChecked(true);
			time_picker.setEnabled(true);
			time_picker.setCurrentHour(stoptime/60);
			time_picker.setCurrentMinute(stoptime%60);
		}
		
		//添加监听事件
		select_set_clock.setOnCheckedChangeListener(SelectSetClockChange);
		// Attached only after the initial setChecked and picker values are set, so loading the
		// stored time does not write it back.
		time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Each hour or minute change is saved at once, so the return button has nothing
				// left to save.
				GlobalData.Settings.SetAutoStopTime(hourOfDay, minute);
			}
		});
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
	
	final RadioGroup.OnCheckedChangeListener SelectSetClockChange = new RadioGroup.OnCheckedChangeListener(){  
		@Override  
        public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId == R.id.setclock0) {
				time_picker.setEnabled(false);
				GlobalData.Settings.SetNoAutoStopTime();
				
			} else if(checkedId == R.id.setclock1) {
				time_picker.setEnabled(true);
				// Switching to a timed stop saves whatever time the picker currently shows, even
				// if the user never moves it.
				GlobalData.Settings.SetAutoStopTime(time_picker.getCurrentHour(), time_picker.getCurrentMinute());
			}
        }  
	};  
	
	private void GetView() {
		return_button = (Button) findViewById(R.id.return_button);
		select_set_clock = (RadioGroup) findViewById(R.id.select_set_clock);
		setclock0 = (RadioButton) findViewById(R.id.setclock0);
		setclock1 = (RadioButton) findViewById(R.id.setclock1);
		time_picker = (TimePicker) findViewById(R.id.time_picker);
	}

	private void HandleReturn() {
		// setResult must come before finish for the code to reach SetActivity's onActivityResult.
		setResult(1);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

}
